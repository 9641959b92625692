// Stand-in for Connect SDK's TextInputStatusInfo: the state of the TV's text field.
package com.connectsdk.core;

public class TextInputStatusInfo {
    public enum TextInputType { DEFAULT, URL, NUMBER, PHONE_NUMBER, EMAIL }

    boolean focused, focusChanged, predictionEnabled, correctionEnabled, autoCapitalization, hiddenText;
    TextInputType textInputType = TextInputType.DEFAULT;

    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }
    public boolean isFocusChanged() { return focusChanged; }
    public void setFocusChanged(boolean focusChanged) { this.focusChanged = focusChanged; }
    public boolean isPredictionEnabled() { return predictionEnabled; }
    public void setPredictionEnabled(boolean enabled) { predictionEnabled = enabled; }
    public boolean isCorrectionEnabled() { return correctionEnabled; }
    public void setCorrectionEnabled(boolean enabled) { correctionEnabled = enabled; }
    /**
     * autoCapitalization and hiddenText have no setter in this stub, so they stay false; Connect
     * SDK's class has setters for both.
     */
    public boolean isAutoCapitalization() { return autoCapitalization; }
    public boolean isHiddenText() { return hiddenText; }
    public TextInputType getTextInputType() { return textInputType; }
    public void setTextInputType(TextInputType type) { textInputType = type; }
}
