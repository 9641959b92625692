/*
 * Provides a page of extra Samsung TV keys, such as sleep, picture-in-picture, web, screen mode
 * and the app list, and sends one key code per button press. Unlike the volume pads, every button
 * is bound whether or not a device is connected. onClick takes KeyControl from the provider rather
 * than from a connected device's capability. As a result, the presence of a provider and a
 * KeyControl is checked only when a button is pressed.
 */
package com.jallaza.ssremotec.ui.webos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.connectsdk.service.Samsung2013TVRemoteService;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.samsung.Keycode;
import com.jallaza.ssremotec.R;
import com.jallaza.ssremotec.ui.common.BaseRemoteFragment;

public class SamsungMediaEtcFragment extends BaseRemoteFragment<Samsung2013TVRemoteService> implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_media_etc, container, false);
        // Each id bound here needs a matching case in onClick; a bound id with no case is accepted
        // and silently ignored.
        bindButton(v, R.id.btn_sleep, true, this);
        bindButton(v, R.id.btn_history, true, this);
        bindButton(v, R.id.btn_more, true, this);
        bindButton(v, R.id.btn_pip_minus, true, this);
        bindButton(v, R.id.btn_pip, true, this);
        bindButton(v, R.id.btn_pip_plus, true, this);

        bindButton(v, R.id.btn_web, true, this);
        bindButton(v, R.id.btn_screen_mode, true, this);
        bindButton(v, R.id.btn_applist, true, this);

        bindButton(v, R.id.btn_back, true, this);
        bindButton(v, R.id.btn_message, true, this);
        bindButton(v, R.id.btn_exit, true, this);
        return v;
    }

    @Override
    public String getServiceName() {
        return "Samsung TV";
    }

    @Override
    public void onClick(View v) {
        com.jallaza.ssremotec.ISmartTvProvider tv = getTvProvider();
        // A null provider or KeyControl drops the press silently; every send passes no listener,
        // so its result is not observed here.
        if (tv != null) {
            KeyControl keyControl = tv.getKeyControl();
            if (keyControl != null) {
                switch (v.getId()) {
                    case R.id.btn_sleep:
                        keyControl.sendKeyCode(Keycode.KEY_SLEEP, null);
                        break;
                    case R.id.btn_history:
                        keyControl.sendKeyCode(Keycode.KEY_AUTO_ARC_ANTENNA_AIR, null);
                        break;
                    case R.id.btn_more:
                        keyControl.sendKeyCode(Keycode.KEY_HDMI4, null);
                        break;
                    case R.id.btn_pip_minus:
                        keyControl.sendKeyCode(Keycode.KEY_PIP_CHDOWN, null);
                        break;
                    case R.id.btn_pip:
                        keyControl.sendKeyCode(Keycode.KEY_PIP_ONOFF, null);
                        break;
                    case R.id.btn_pip_plus:
                        keyControl.sendKeyCode(Keycode.KEY_PIP_CHUP, null);
                        break;
                    case R.id.btn_web:
                        keyControl.sendKeyCode(Keycode.KEY_CONVERGENCE, null);
                        break;
                    case R.id.btn_screen_mode:
                        keyControl.sendKeyCode(Keycode.KEY_PMODE, null);
                        break;
                    case R.id.btn_applist:
                        keyControl.sendKeyCode(Keycode.KEY_APP_LIST, null);
                        break;
                    case R.id.btn_back:
                        // Back sends KEY_RETURN directly here, whereas the volume pads route back
                        // through the inherited sendBack.
                        keyControl.sendKeyCode(Keycode.KEY_RETURN, null);
                        break;
                    case R.id.btn_message:
                        keyControl.sendKeyCode(Keycode.KEY_AUTO_ARC_ANTENNA_SATELLITE, null);
                        break;
                    case R.id.btn_exit:
                        keyControl.sendKeyCode(Keycode.KEY_EXIT, null);
                        break;
                }
            }
        }
    }
}
