// Stand-in for Connect SDK's TextInputControl: typing into the TV's text field.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;

public interface TextInputControl extends CapabilityMethods {
    /**
     * Receives a plain Object, unlike Connect SDK, whose status listener receives a
     * TextInputStatusInfo.
     */
    interface TextInputStatusListener extends ResponseListener<Object> {
    }

    TextInputControl getTextInputControl();
    CapabilityPriorityLevel getTextInputControlCapabilityLevel();
    ServiceSubscription<TextInputStatusListener> subscribeTextInputStatus(TextInputStatusListener listener);
    void sendText(String input);
    void sendEnter();
    void sendDelete();
}
