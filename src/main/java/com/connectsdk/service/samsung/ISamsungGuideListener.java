/*
 * Callbacks that deliver guide data and new guide URLs as strings.
 */
package com.connectsdk.service.samsung;

public interface ISamsungGuideListener {
    void onRetrieveGuide(String s);

    void onNewGuideUrl(String s);
}
