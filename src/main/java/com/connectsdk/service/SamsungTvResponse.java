/*
 * Gson model of a TV's description reply, with fields bound to JSON keys by SerializedName.
 * isSupport arrives as a string that holds the feature flags named in the nested
 * SamsungTvSupportConfig.
 */
package com.connectsdk.service;

import com.google.gson.annotations.SerializedName;

public class SamsungTvResponse {
    @SerializedName("id")
    String id;
    @SerializedName("name")
    String name;
    @SerializedName("TokenAuthSupport")
    boolean tokenAuthSupport;
    @SerializedName("isSupport")
    String isSupport;
    @SerializedName("uri")
    String uri;

    /**
     * Removes every backslash from isSupport so that escaped quotes become plain ones. If the
     * reply had no isSupport key, the field is null and replace throws NullPointerException.
     */
    void validate(){
        isSupport = isSupport.replace("\\","");
    }

    public static class SamsungTvSupportConfig {
        @SerializedName("DMP_DRM_PLAYREADY")
        boolean DMP_DRM_PLAYREADY;
        @SerializedName("DMP_available")
        boolean DMP_available;
        @SerializedName("EDEN_available")
        boolean EDEN_available;
        @SerializedName("DMP_DRM_WIDEVINE")
        boolean DMP_DRM_WIDEVINE;
        @SerializedName("remote_available")
        boolean remote_available;
        @SerializedName("remote_touchPad")
        boolean remote_touchPad;
        @SerializedName("remote_fourDirections")
        boolean remote_fourDirections;
        @SerializedName("remote_voiceControl")
        boolean remote_voiceControl;

    }
}
