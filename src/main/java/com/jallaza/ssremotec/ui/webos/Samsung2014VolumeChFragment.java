/*
 * Builds the volume and channel screen for a Samsung TV and turns each button press into a key
 * sent to the device. onCreateView binds every button to this fragment's onClick only when a
 * provider and a connected device exist, and adds long-press handling to the volume and channel
 * buttons. On each press, onClick looks up the device's KeyControl, then either sends a key itself
 * or hands off to handleExit, handleColorKey, handlePowerKey or the inherited sendChannelStep,
 * sendMute and sendBack. handleExit and handleColorKey send through getService rather than through
 * that KeyControl.
 */
package com.jallaza.ssremotec.ui.webos;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.Samsung2013TVRemoteService;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.samsung.Keycode;
import com.jallaza.ssremotec.ISmartTvProvider;
import com.jallaza.ssremotec.R;
import com.jallaza.ssremotec.ui.common.VolumeChFragment;

public class Samsung2014VolumeChFragment extends VolumeChFragment<Samsung2013TVRemoteService> implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_volch_pad_2016, container, false);
        // Called with the freshly inflated root before the device check, so it runs even when no
        // buttons get bound.
        onViewCreated(root);

        ISmartTvProvider provider = getTvProvider();
        // Without a provider or a connected device, the layout is returned with no click listeners
        // set by this method.
        if (provider != null) {
            ConnectableDevice tv = provider.getConnectedDevice();
            if (tv != null) {

                bindButton(root, R.id.btn_browser, true, this);
                bindButton(root, R.id.btn_power, true, this);
                bindButton(root, R.id.btn_ext_input, true, this);

                bindButton(root, R.id.btn_volume_up, true, this);
                bindButton(root, R.id.btn_volume_down, true, this);
                // Only the volume and channel buttons get long-press handling; every other button
                // responds to single clicks.
                setupLongPress(root, R.id.btn_volume_up);
                setupLongPress(root, R.id.btn_volume_down);

                bindButton(root, R.id.btn_home, true, this);
                bindButton(root, R.id.btn_mute, true, this);

                bindButton(root, R.id.btn_channel_up, true, this);
                bindButton(root, R.id.btn_channel_down, true, this);
                setupLongPress(root, R.id.btn_channel_up);
                setupLongPress(root, R.id.btn_channel_down);

                bindButton(root, R.id.btn_back, true, this);
                bindButton(root, R.id.btn_exit, true, this);

                bindButton(root, R.id.btn_red, true, this);
                bindButton(root, R.id.btn_green, true, this);
                bindButton(root, R.id.btn_yellow, true, this);
                bindButton(root, R.id.btn_blue, true, this);
            }
        }

        return root;
    }

    @Override
    protected void handleColorKey(int id) {
        // Sends through the remote service, not the KeyControl that onClick looked up, and does
        // nothing when getService returns null.
        Samsung2013TVRemoteService service = getService();
        if (service != null) {
            // Ids other than the four colour buttons match no case and send nothing.
            switch (id) {
                case R.id.btn_green:
                    service.sendKeyCode(Keycode.KEY_GREEN, null);
                    break;
                case R.id.btn_red:
                    service.sendKeyCode(Keycode.KEY_RED, null);
                    break;
                case R.id.btn_yellow:
                    service.sendKeyCode(Keycode.KEY_YELLOW, null);
                    break;
                case R.id.btn_blue:
                    service.sendKeyCode(Keycode.KEY_CYAN, null);
                    break;
            }
        }
    }

    @Override
    protected void handleExit() {
        Samsung2013TVRemoteService service = getService();
        if (service != null) {
            service.sendKeyCode(Keycode.KEY_EXIT, null);
        }
    }

    @Override
    public String getServiceName() {
        return "Samsung TV";
    }

    @Override
    protected void handlePowerKey(KeyControl powerControl) {
    // The other keys pass a null listener, but power passes a listener whose callbacks are empty,
    // so both success and error results are dropped. powerControl is used without a null check, so
    // callers pass a non-null control.
    powerControl.sendKeyCode(Keycode.BD_KEY_POWER, new ResponseListener<Object>() {
        @Override
        public void onError(ServiceCommandError error) {

        }

        @Override
        public void onSuccess(Object object) {

        }
    });
    }

    @Override
    public void onClick(View v) {

        ISmartTvProvider provider = getTvProvider();
        // Looked up again on every click, and declared final so the power dialog's listener can
        // capture it.
        final ConnectableDevice tv = provider.getConnectedDevice();

        if ( tv != null) {
            // Fetched once per click. The channel, mute, back and power cases fetch it again, and
            // all of them run only when this first lookup is non-null.
            KeyControl keycontrol = tv.getCapability(KeyControl.class);

            if (keycontrol != null) {

                switch (v.getId()) {
                    case R.id.btn_volume_up:
                        keycontrol.sendKeyCode(Keycode.KEY_VOLUP, null);
                        break;
                    case R.id.btn_volume_down:
                        keycontrol.sendKeyCode(Keycode.KEY_VOLDOWN, null);
                        break;
                    case R.id.btn_ext_input:
                        keycontrol.sendKeyCode(Keycode.KEY_SOURCE, null);
                        break;
                    case R.id.btn_channel_up:
                        // true steps the channel up and false steps it down; the stepping itself
                        // happens in the inherited sendChannelStep.
                        sendChannelStep(tv.getCapability(KeyControl.class), true);
                        break;
                    case R.id.btn_channel_down:
                        sendChannelStep(tv.getCapability(KeyControl.class), false);
                        break;
                    case R.id.btn_home:
                        // The home button on this screen sends KEY_CONTENTS.
                        keycontrol.sendKeyCode(Keycode.KEY_CONTENTS, null);
                        break;
                    case R.id.btn_exit:
                        handleExit();
                        break;
                    case R.id.btn_mute:
                        sendMute(tv.getCapability(KeyControl.class));
                        break;
                    case R.id.btn_back:
                        sendBack(tv.getCapability(KeyControl.class));
                        break;
                    case R.id.btn_power:
                        // The preference defaults to true, so when it has never been set the power
                        // key is sent at once without a dialog.
                        boolean easyOff = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("prefkey_easyoff", true);
                        if (easyOff) {
                            handlePowerKey(tv.getCapability(KeyControl.class));
                        } else {
                            // Ask for confirmation before powering off
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.alert_title_poweroff)
                                    .setMessage(R.string.alert_poweroff_message)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            // The capability is fetched when OK is tapped, not
                                            // when the dialog is built. The dialog has only an OK
                                            // button, so dismissing it sends nothing.
                                            handlePowerKey(tv.getCapability(KeyControl.class));
                                        }
                                    })
                                    .show();

                        }
                        break;
                    case R.id.btn_browser:
                        keycontrol.sendKeyCode(Keycode.KEY_CONVERGENCE, null);
                        break;

                    // The four colour ids share one branch and are told apart inside
                    // handleColorKey.
                    case R.id.btn_green: case R.id.btn_red: case R.id.btn_yellow: case R.id.btn_blue:
                        handleColorKey(v.getId());
                        break;
                }


        }
    }
    }
}
