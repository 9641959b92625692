/*
 * Maps the number pad's exit, info and settings actions to Samsung key codes sent through the base
 * class's Samsung2013TVRemoteService. Each handler does nothing when that service is null. Each
 * key is sent with a null listener, so no reply is observed.
 */
package com.jallaza.ssremotec.ui.webos;

import android.view.View;

import com.connectsdk.service.Samsung2013TVRemoteService;
import com.connectsdk.service.samsung.Keycode;
import com.jallaza.ssremotec.ui.common.NumberPadFragment;

public class SamsungNumberPadFragment extends NumberPadFragment<Samsung2013TVRemoteService> implements View.OnClickListener {

    @Override
    protected void handleExit() {
        Samsung2013TVRemoteService service = getService();
        if(service != null) {
            service.sendKeyCode(Keycode.KEY_EXIT, null);
        }
    }

    @Override
    protected void handleInfo() {
        Samsung2013TVRemoteService service = getService();
        if(service != null) {
            service.sendKeyCode(Keycode.KEY_INFO, null);
        }
    }

    @Override
    protected void handleSettingTv() {
        // The settings action opens the TV's menu by sending KEY_MENU.
        Samsung2013TVRemoteService service = getService();
        if(service != null) {
            service.sendKeyCode(Keycode.KEY_MENU, null);
        }
    }

    @Override
    public String getServiceName() {
        return "Samsung TV";
    }
}
