/*
 * Gson model that holds only the "event" field of a websocket connect reply.
 */
package com.connectsdk.service;

import com.google.gson.annotations.SerializedName;

public class SamsungTvWsConnectResponse {
    @SerializedName("event")
    String event;
    public static class SamsungTvWsConnectResponseData {

    }
}
