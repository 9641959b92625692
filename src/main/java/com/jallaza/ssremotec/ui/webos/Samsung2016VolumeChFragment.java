/*
 * Builds the Samsung TV volume, channel and color-key pad from the 2016 layout and routes each
 * press to a key code. Buttons are wired to onClick only if a provider exists and reports a
 * connected device when the view is created. Each click resolves the device and its KeyControl
 * afresh. Most keys go straight to KeyControl, and mute, back and channel steps go to inherited
 * helpers. Color and exit keys go through the typed service from getService, and power goes
 * through handlePowerKey, optionally after a confirmation dialog.
 */
package com.jallaza.ssremotec.ui.webos;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.Samsung2013TVRemoteService;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.samsung.Keycode;
import com.jallaza.ssremotec.ISmartTvProvider;
import com.jallaza.ssremotec.R;
import com.jallaza.ssremotec.ui.common.VolumeChFragment;

public class Samsung2016VolumeChFragment extends VolumeChFragment<Samsung2013TVRemoteService> implements View.OnClickListener {

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        android.view.View v = inflater.inflate(com.jallaza.ssremotec.R.layout.fragment_volch_pad_2016, container, false);

        // Runs the inherited single-argument onViewCreated before binding; it is not the framework
        // callback, which takes a Bundle.
        onViewCreated(v);

        ISmartTvProvider provider = getTvProvider();
        // When either check fails the layout is returned without listeners, so the buttons stay
        // inert until the view is rebuilt after connecting.
        if ((provider != null) && (provider.getConnectedDevice() != null)) {
            bindButton(v, R.id.btn_browser, true, this);
            bindButton(v, R.id.btn_power, true, this);
            bindButton(v, R.id.btn_ext_input, true, this);
            bindButton(v, R.id.btn_volume_up, true, this);
            bindButton(v, R.id.btn_volume_down, true, this);
            // Volume and channel buttons get long-press handling in addition to their click
            // listener.
            setupLongPress(v, R.id.btn_volume_up);
            setupLongPress(v, R.id.btn_volume_down);

            bindButton(v, R.id.btn_home, true, this);
            bindButton(v, R.id.btn_mute, true, this);
            bindButton(v, R.id.btn_channel_up, true, this);
            bindButton(v, R.id.btn_channel_down, true, this);
            setupLongPress(v, R.id.btn_channel_up);
            setupLongPress(v, R.id.btn_channel_down);

            bindButton(v, R.id.btn_back, true, this);
            bindButton(v, R.id.btn_exit, true, this);
            bindButton(v, R.id.btn_red, true, this);
            bindButton(v, R.id.btn_green, true, this);
            bindButton(v, R.id.btn_yellow, true, this);
            bindButton(v, R.id.btn_blue, true, this);
        }
        return v;
    }

    @Override
    protected void handleColorKey(int id) {
        // Sending through the typed service means a missing service drops the color press even
        // though onClick already found KeyControl.
        Samsung2013TVRemoteService tv = getService();
        if (tv != null) {
            Keycode keycode = null;
            // Only the four color ids set a keycode, and any other id leaves it null so nothing is
            // sent; blue is sent as KEY_CYAN.
            switch (id) {
                case R.id.btn_red:
                    keycode = com.connectsdk.service.samsung.Keycode.KEY_RED;
                    break;
                case R.id.btn_green:
                    keycode = com.connectsdk.service.samsung.Keycode.KEY_GREEN;
                    break;
                case R.id.btn_yellow:
                    keycode = com.connectsdk.service.samsung.Keycode.KEY_YELLOW;
                    break;
                case R.id.btn_blue:
                    keycode = com.connectsdk.service.samsung.Keycode.KEY_CYAN;
                    break;
            }
            if (keycode != null) {
                tv.sendKeyCode(keycode, null);
            }
        }
    }

    /**
     * Sends KEY_EXIT for the exit button.
     */
    @Override
    protected void handleExit() {
        // No response listener is given, so the success or failure of the exit key is not seen
        // here.
        Samsung2013TVRemoteService tv = getService();
        if (tv != null) {
            tv.sendKeyCode(com.connectsdk.service.samsung.Keycode.KEY_EXIT, null);
        }
    }

    @Override
    public String getServiceName() {
        return "Samsung TV";
    }

    @Override
    protected void handlePowerKey(KeyControl keyControl) {
        // keyControl must be non-null because it is used directly; the empty callbacks discard the
        // command's result.
        keyControl.sendKeyCode(com.connectsdk.service.samsung.Keycode.KEY_POWER, new ResponseListener<Object>() {

            @Override
            public void onSuccess(Object o) {
            }

            @Override
            public void onError(ServiceCommandError error) {
            }
        });
    }

    @Override
    public void onClick(android.view.View v) {
        KeyControl keyControl;
        // getConnectedDevice is read on every press, so a press after the device drops sends
        // nothing.
        ConnectableDevice tv = getTvProvider().getConnectedDevice();
        if (tv != null) {
            keyControl = tv.getCapability(KeyControl.class);
            // Without KeyControl every case is skipped, including those that would go through the
            // typed service.
            if (keyControl != null) {
                switch (v.getId()) {

                    case R.id.btn_channel_up:
                        sendChannelStep(tv.getCapability(KeyControl.class), true);
                        break;
                    case R.id.btn_channel_down:
                        sendChannelStep(tv.getCapability(KeyControl.class), false);
                        break;
                    case R.id.btn_home:
                        keyControl.sendKeyCode(com.connectsdk.service.samsung.Keycode.KEY_HOME, null);
                        break;
                    case R.id.btn_mute:
                        sendMute(tv.getCapability(KeyControl.class));
                        break;
                    case R.id.btn_volume_up:
                        keyControl.sendKeyCode(com.connectsdk.service.samsung.Keycode.KEY_VOLUP, null);
                        break;
                    case R.id.btn_volume_down:
                        keyControl.sendKeyCode(com.connectsdk.service.samsung.Keycode.KEY_VOLDOWN, null);
                        break;
                    case R.id.btn_ext_input:
                        keyControl.sendKeyCode(com.connectsdk.service.samsung.Keycode.KEY_SOURCE, null);
                        break;
                    // All four colors share one path; handleColorKey maps the id to a key.
                    case R.id.btn_red:
                    case R.id.btn_green:
                    case R.id.btn_yellow:
                    case R.id.btn_blue:
                        handleColorKey(v.getId());
                        break;
                    case R.id.btn_browser:
                        keyControl.sendKeyCode(com.connectsdk.service.samsung.Keycode.KEY_CONVERGENCE, null);
                        break;
                    case R.id.btn_exit:
                        handleExit();
                        break;
                    case R.id.btn_power:
                        // Check preference and display dialog if necessary.
                        boolean easyOff = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("prefkey_easyoff", true);
                        if (easyOff) {
                            handlePowerKey(tv.getCapability(KeyControl.class));
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.alert_title_poweroff)
                                    .setMessage(R.string.alert_poweroff_message)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The capability is looked up again when OK is tapped,
                                            // not captured from the original click.
                                            handlePowerKey(tv.getCapability(KeyControl.class));
                                        }
                                    })
                                    .show();
                        }
                        break;
                    case R.id.btn_back:
                        // Back uses the inherited sendBack, the same delegation used for mute and
                        // channel steps.
                        sendBack(tv.getCapability(KeyControl.class));
                        break;
                }
            }
        }
    }
}
