/*
 * Extends ServiceConfig with a client key and a class simple name, both stored under their own
 * keys. The JSON constructor and toJSONObject let the config round-trip through storage.
 */
package com.connectsdk.service.config;

import org.json.JSONException;
import org.json.JSONObject;

public class Samsung2014TVServiceConfig extends ServiceConfig {

    public static final String KEY_CLIENT_KEY = "clientKey";
    public static final String KEY_CLASS_SIMPLE_NAME = "classSimpleName";

    String mClientKey;

    String mClassSimpleName;

    public Samsung2014TVServiceConfig(String serviceUUID) {
        super(serviceUUID);
        this.mClientKey = null;
        this.mClassSimpleName = null;
    }

    public Samsung2014TVServiceConfig(String serviceUUID, String clientKey, String className) {
        super(serviceUUID);
        this.mClientKey = clientKey;
        this.mClassSimpleName = className;
    }

    /**
     * optString returns "" for a missing key. toJSONObject skips null values, because org.json put
     * with null removes the key. So a null key reloads as "", not null.
     */
    public Samsung2014TVServiceConfig(JSONObject obj) {
        super(obj);
        mClientKey = obj.optString(KEY_CLIENT_KEY);
        mClassSimpleName = obj.optString(KEY_CLASS_SIMPLE_NAME);
    }

    public String getClientKey() {
        return mClientKey;
    }

    /**
     * notifyUpdate lets the config's listener know the key changed. The constructors do not call
     * it.
     */
    public void setClientKey(String clientKey) {
        mClientKey = clientKey;
        notifyUpdate();
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject obj = super.toJSONObject();

        try {
            obj.put(KEY_CLIENT_KEY, mClientKey);
            obj.put(KEY_CLASS_SIMPLE_NAME, mClassSimpleName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    public String getClassSimpleName() {
        return mClassSimpleName;
    }
}
