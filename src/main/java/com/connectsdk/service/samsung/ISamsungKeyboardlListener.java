/*
 * Callbacks for the TV keyboard's text, its showing, and its hiding.
 */
package com.connectsdk.service.samsung;

public interface ISamsungKeyboardlListener {
    void onUpdateKeyboardString(String s);

    void onShowKeyboard(String s);

    void onHideKeyboard();
}
