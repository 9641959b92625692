// Stand-in for Connect SDK's ServiceCommandError: a failed command with its code.
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {
    final int code;

    public ServiceCommandError(String message) {
        this(0, message, null);
    }

    public ServiceCommandError(int code, String message, Object payload) {
        super(message);
        this.code = code;
    }

    public static ServiceCommandError getError(int code) {
        return new ServiceCommandError(code, "Error " + code, null);
    }

    public int getCode() {
        return code;
    }
}
