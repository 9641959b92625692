/*
 * Configures the shared mouse page for a Samsung TV with a pointer sensitivity of 1.7 and keyboard
 * requests through the typed service.
 */
package com.jallaza.ssremotec.ui.webos;

import com.connectsdk.service.Samsung2013TVRemoteService;
import com.jallaza.ssremotec.ui.common.MouseFragment;

public class SamsungMouseFragment extends MouseFragment<Samsung2013TVRemoteService> {

    @Override
    protected float getSensitivity() {
        return 1.7f;
    }

    @Override
    public void openKeyboard() {
        Samsung2013TVRemoteService tv = getService();
        if (tv != null) {
            tv.reportKeyboardShow("");
        }
    }

    @Override
    protected void handleIdleHome(com.connectsdk.service.capability.KeyControl keyControl) {
        // Idle home sends KEY_AV3 here, not the home key used by the 2016 mouse page.
        if (keyControl != null) {
            keyControl.sendKeyCode(com.connectsdk.service.samsung.Keycode.KEY_AV3, null);
        }
    }

    @Override
    public String getServiceName() {
        return "Samsung TV";
    }
}
