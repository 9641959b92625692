// Stand-in for Connect SDK's KeyControl: remote control keys.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.samsung.Keycode;

public interface KeyControl extends CapabilityMethods {
    String Any = "KeyControl.Any";
    /**
     * Lists only Any, unlike Connect SDK, whose list also names each key capability such as up,
     * down and OK.
     */
    String[] Capabilities = { Any };

    KeyControl getKeyControl();
    CapabilityPriorityLevel getKeyControlCapabilityLevel();
    void up(ResponseListener<Object> listener);
    void down(ResponseListener<Object> listener);
    void left(ResponseListener<Object> listener);
    void right(ResponseListener<Object> listener);
    void ok(ResponseListener<Object> listener);
    void back(ResponseListener<Object> listener);
    void home(ResponseListener<Object> listener);
    void sendKeyCode(Keycode keycode, ResponseListener<Object> listener);
}
