// Stand-in for Connect SDK's ServiceCommand: a request that its processor sends.
package com.connectsdk.service.command;

/**
 * Holds no HTTP method, unlike Connect SDK's ServiceCommand, which carries one set by
 * setHttpMethod.
 */
public class ServiceCommand<T> {
    public interface ServiceCommandProcessor {
        void sendCommand(ServiceCommand<?> command);

        void unsubscribe(URLServiceSubscription<?> subscription);

        void unsubscribe(ServiceSubscription<?> subscription);
    }

    final ServiceCommandProcessor processor;
    final String target;
    final Object payload;
    final T responseListener;

    public ServiceCommand(ServiceCommandProcessor processor, String target, Object payload, T responseListener) {
        this.processor = processor;
        this.target = target;
        this.payload = payload;
        this.responseListener = responseListener;
    }

    public void send() {
        processor.sendCommand(this);
    }

    public String getTarget() {
        return target;
    }

    public Object getPayload() {
        return payload;
    }

    public T getResponseListener() {
        return responseListener;
    }
}
