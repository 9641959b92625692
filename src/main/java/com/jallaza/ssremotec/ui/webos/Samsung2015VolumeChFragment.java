/*
 * Builds the volume, channel and color-key pad for a Samsung TV connection and turns each button
 * press into a remote key code. onCreateView inflates the same 2016 pad layout as the 2016
 * variant. It wires the buttons to this fragment's onClick only when a provider reports a
 * connected device, so a pad created while disconnected stays inert. onClick looks up the device
 * and its KeyControl on every press. It then sends a key directly or hands off to a helper: color
 * and exit keys go through the typed service from getService, and power goes through
 * handlePowerKey, optionally behind a confirmation dialog.
 */
package com.jallaza.ssremotec.ui.webos;

import android.preference.PreferenceManager;
import android.view.View;

import com.connectsdk.service.Samsung2013TVRemoteService;
import com.jallaza.ssremotec.R;
import com.jallaza.ssremotec.ui.common.VolumeChFragment;

public class Samsung2015VolumeChFragment extends VolumeChFragment<Samsung2013TVRemoteService> implements View.OnClickListener {

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        android.view.View v = inflater.inflate(com.jallaza.ssremotec.R.layout.fragment_volch_pad_2016, container, false);

        // The single-argument onViewCreated is inherited and is not the framework callback, which
        // also takes a Bundle; here it runs before any button is bound.
        onViewCreated(v);

        com.jallaza.ssremotec.ISmartTvProvider provider = getTvProvider();
        // Both checks must pass; with no provider or no connected device the inflated view is
        // returned with no listeners, and the buttons do nothing until the view is created again.
        if ((provider != null) && (provider.getConnectedDevice() != null)) {
            bindButton(v, com.jallaza.ssremotec.R.id.btn_browser, true, this);
            bindButton(v, com.jallaza.ssremotec.R.id.btn_power, true, this);
            bindButton(v, com.jallaza.ssremotec.R.id.btn_ext_input, true, this);
            bindButton(v, com.jallaza.ssremotec.R.id.btn_volume_up, true, this);
            bindButton(v, com.jallaza.ssremotec.R.id.btn_volume_down, true, this);
            // Only the volume and channel buttons also get long-press handling, set up after their
            // click listener is bound.
            setupLongPress(v, com.jallaza.ssremotec.R.id.btn_volume_up);
            setupLongPress(v, com.jallaza.ssremotec.R.id.btn_volume_down);

            bindButton(v, com.jallaza.ssremotec.R.id.btn_home, true, this);
            bindButton(v, com.jallaza.ssremotec.R.id.btn_mute, true, this);
            bindButton(v, com.jallaza.ssremotec.R.id.btn_channel_up, true, this);
            bindButton(v, com.jallaza.ssremotec.R.id.btn_channel_down, true, this);
            setupLongPress(v, com.jallaza.ssremotec.R.id.btn_channel_up);
            setupLongPress(v, com.jallaza.ssremotec.R.id.btn_channel_down);

            bindButton(v, com.jallaza.ssremotec.R.id.btn_back, true, this);
            bindButton(v, com.jallaza.ssremotec.R.id.btn_exit, true, this);
            bindButton(v, com.jallaza.ssremotec.R.id.btn_red, true, this);
            bindButton(v, com.jallaza.ssremotec.R.id.btn_green, true, this);
            bindButton(v, com.jallaza.ssremotec.R.id.btn_yellow, true, this);
            bindButton(v, com.jallaza.ssremotec.R.id.btn_blue, true, this);
        }
        return v;
    }

    @Override
    protected void handleColorKey(int id) {
        // Color keys are sent through the typed service rather than the device's KeyControl, so a
        // null service drops the press even when onClick found a capability.
        com.connectsdk.service.Samsung2013TVRemoteService tv = getService();
        if (tv != null) {
            com.connectsdk.service.samsung.Keycode keycode = null;
            // An id outside the four color buttons leaves keycode null and nothing is sent; the
            // blue button is sent as KEY_CYAN.
            switch (id) {
                case com.jallaza.ssremotec.R.id.btn_red:
                    keycode = com.connectsdk.service.samsung.Keycode.KEY_RED;
                    break;
                case com.jallaza.ssremotec.R.id.btn_green:
                    keycode = com.connectsdk.service.samsung.Keycode.KEY_GREEN;
                    break;
                case com.jallaza.ssremotec.R.id.btn_yellow:
                    keycode = com.connectsdk.service.samsung.Keycode.KEY_YELLOW;
                    break;
                case com.jallaza.ssremotec.R.id.btn_blue:
                    keycode = com.connectsdk.service.samsung.Keycode.KEY_CYAN;
                    break;
            }
            if (keycode != null) {
                tv.sendKeyCode(keycode, null);
            }
        }
    }

    /**
     * Sends KEY_EXIT and backs the exit button.
     */
    @Override
    protected void handleExit() {
        // A null service sends nothing, and since no response listener is passed this method never
        // sees the command's outcome.
        com.connectsdk.service.Samsung2013TVRemoteService tv = getService();
        if (tv != null) {
            tv.sendKeyCode(com.connectsdk.service.samsung.Keycode.KEY_EXIT, null);
        }
    }

    @Override
    public String getServiceName() {
        return "Samsung TV";
    }

    @Override
    protected void handlePowerKey(com.connectsdk.service.capability.KeyControl keyControl) {
        // The caller must pass a non-null KeyControl because it is used directly; both callbacks
        // are empty, so success and failure of the power command are both ignored.
        keyControl.sendKeyCode(com.connectsdk.service.samsung.Keycode.KEY_POWER, new com.connectsdk.service.capability.listeners.ResponseListener<Object>() {

            @Override
            public void onSuccess(Object o) {
            }

            @Override
            public void onError(com.connectsdk.service.command.ServiceCommandError error) {
            }
        });
    }

    @Override
    public void onClick(android.view.View v) {
        com.connectsdk.service.capability.KeyControl keyControl;
        // The device is read on every click, so a press after the device is gone finds null and
        // sends nothing.
        com.connectsdk.device.ConnectableDevice tv = getTvProvider().getConnectedDevice();
        if (tv != null) {
            keyControl = tv.getCapability(com.connectsdk.service.capability.KeyControl.class);
            // Without a KeyControl capability every case is skipped, including the color and exit
            // ones that would use the typed service.
            if (keyControl != null) {
                switch (v.getId()) {

                    case com.jallaza.ssremotec.R.id.btn_channel_up:
                        sendChannelStep(tv.getCapability(com.connectsdk.service.capability.KeyControl.class), true);
                        break;
                    case com.jallaza.ssremotec.R.id.btn_channel_down:
                        sendChannelStep(tv.getCapability(com.connectsdk.service.capability.KeyControl.class), false);
                        break;
                    case com.jallaza.ssremotec.R.id.btn_home:
                        keyControl.sendKeyCode(com.connectsdk.service.samsung.Keycode.KEY_HOME, null);
                        break;
                    case com.jallaza.ssremotec.R.id.btn_mute:
                        sendMute(tv.getCapability(com.connectsdk.service.capability.KeyControl.class));
                        break;
                    case com.jallaza.ssremotec.R.id.btn_volume_up:
                        keyControl.sendKeyCode(com.connectsdk.service.samsung.Keycode.KEY_VOLUP, null);
                        break;
                    case com.jallaza.ssremotec.R.id.btn_volume_down:
                        keyControl.sendKeyCode(com.connectsdk.service.samsung.Keycode.KEY_VOLDOWN, null);
                        break;
                    case com.jallaza.ssremotec.R.id.btn_ext_input:
                        keyControl.sendKeyCode(com.connectsdk.service.samsung.Keycode.KEY_SOURCE, null);
                        break;
                    // Color buttons fall through to handleColorKey, which picks the key from the
                    // id.
                    case com.jallaza.ssremotec.R.id.btn_red:
                    case com.jallaza.ssremotec.R.id.btn_green:
                    case com.jallaza.ssremotec.R.id.btn_yellow:
                    case com.jallaza.ssremotec.R.id.btn_blue:
                        handleColorKey(v.getId());
                        break;
                    case com.jallaza.ssremotec.R.id.btn_browser:
                        keyControl.sendKeyCode(com.connectsdk.service.samsung.Keycode.KEY_CONVERGENCE, null);
                        break;
                    case com.jallaza.ssremotec.R.id.btn_exit:
                        handleExit();
                        break;
                    case com.jallaza.ssremotec.R.id.btn_power:
                        // Check preference and display dialog if necessary.
                        boolean easyOff = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("prefkey_easyoff", true);
                        if (easyOff) {
                            handlePowerKey(tv.getCapability(com.connectsdk.service.capability.KeyControl.class));
                        } else {
                            new android.support.v7.app.AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.alert_title_poweroff)
                                    .setMessage(R.string.alert_poweroff_message)
                                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(android.content.DialogInterface dialog, int which) {
                                            // The capability is fetched again when OK is tapped
                                            // rather than reused from the click that opened the
                                            // dialog.
                                            handlePowerKey(tv.getCapability(com.connectsdk.service.capability.KeyControl.class));
                                        }
                                    })
                                    .show();
                        }
                        break;
                    case com.jallaza.ssremotec.R.id.btn_back:
                        // Back goes to the inherited sendBack with a fresh capability lookup, the
                        // same pattern used for mute and channel steps.
                        sendBack(tv.getCapability(com.connectsdk.service.capability.KeyControl.class));
                        break;
                }
            }
        }
    }
}
