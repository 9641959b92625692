package com.connectsdk.service.command;

import java.util.HashMap;

/**
 * An HTTP request to the TV: target URL, payload, extra headers and method. send() hands it to
 * the processor, which performs it and reports to the response listener.
 */
public class SamsungServiceCommand<T> {

    public interface ServiceCommandProcessor {
        void sendCommand(SamsungServiceCommand<?> serviceCommand);
    }

    public HashMap<String, String> mAdditionalHeader = new HashMap<String, String>();
    ServiceCommandProcessor mProcessor;
    String mTarget;
    Object mPayload;
    T mResponseListener;
    String mHttpMethod;

    public SamsungServiceCommand(ServiceCommandProcessor processor, String target, Object payload, T responseListener) {
        mProcessor = processor;
        mTarget = target;
        mPayload = payload;
        mResponseListener = responseListener;
    }

    public void addHeader(String key, String value) {
        mAdditionalHeader.put(key, value);
    }

    /**
     * The Content-Type header given with addHeader.
     */
    public String getContentType() {
        return mAdditionalHeader.get("Content-Type");
    }

    public String getHttpMethod() {
        return mHttpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        mHttpMethod = httpMethod;
    }

    public String getTarget() {
        return mTarget;
    }

    public Object getPayload() {
        return mPayload;
    }

    public T getResponseListener() {
        return mResponseListener;
    }

    public void send() {
        mProcessor.sendCommand(this);
    }
}
