/*
 * Maps the playback buttons of the shared media page to Samsung TV key codes sent through
 * KeyControl.
 */
package com.jallaza.ssremotec.ui.webos;

import android.view.View;

import com.connectsdk.service.Samsung2013TVRemoteService;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.samsung.Keycode;
import com.jallaza.ssremotec.R;
import com.jallaza.ssremotec.ui.common.MediaFragment;

public class SamsungMediaFragment extends MediaFragment<Samsung2013TVRemoteService> implements View.OnClickListener {

    @Override
    public void sendMediaKey(KeyControl keyControl, int viewId) {
        // A null KeyControl or any view id other than the six playback buttons sends nothing; each
        // key is sent with no response listener, so results are not observed.
        if (keyControl != null) {
            switch (viewId) {
                case R.id.btn_play:
                    keyControl.sendKeyCode(Keycode.KEY_PLAY, null);
                    break;
                case R.id.btn_pause:
                    keyControl.sendKeyCode(Keycode.KEY_PAUSE, null);
                    break;
                case R.id.btn_stop:
                    keyControl.sendKeyCode(Keycode.KEY_STOP, null);
                    break;
                case R.id.btn_rewind:
                    keyControl.sendKeyCode(Keycode.KEY_REWIND, null);
                    break;
                case R.id.btn_fast_forward:
                    keyControl.sendKeyCode(Keycode.KEY_FF, null);
                    break;
                case R.id.btn_record:
                    keyControl.sendKeyCode(Keycode.KEY_REC, null);
                    break;
            }
        }
    }

    @Override
    public String getServiceName() {
        return "Samsung TV";
    }
}
