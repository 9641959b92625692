/*
 * Builds the volume and channel pad for a Samsung TV and turns button presses into Samsung key
 * codes. onCreateView inflates the layout and binds the buttons only when the provider reports a
 * connected device. onClick then fetches that device's KeyControl capability and dispatches on the
 * view id. Some keys are sent directly, others go through base-class helpers or the color, exit
 * and power handlers here. The power key may first ask for confirmation, and it closes the
 * activity once the TV answers.
 */
package com.jallaza.ssremotec.ui.webos;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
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

public class SamsungVolumeChFragment extends VolumeChFragment<Samsung2013TVRemoteService> implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_volch_pad, container, false);
        // Hands the view to the base class before binding; when no device is connected none of the
        // bindButton calls below run, so the layout still shows.
        onViewCreated(parentView);

        ISmartTvProvider provider = getTvProvider();
        // Both the provider and its connected device must be present, or the buttons are left
        // unbound.
        if (provider != null && provider.getConnectedDevice() != null) {
            bindButton(parentView, R.id.btn_channel_list, true, this);
            bindButton(parentView, R.id.btn_power, true, this);
            bindButton(parentView, R.id.btn_idlehome, true, this);
            bindButton(parentView, R.id.btn_volume_up, true, this);
            bindButton(parentView, R.id.btn_volume_down, true, this);
            // Long press is set up only for the volume and channel up/down pairs.
            setupLongPress(parentView, R.id.btn_volume_up);
            setupLongPress(parentView, R.id.btn_volume_down);
            bindButton(parentView, R.id.btn_home, true, this);
            bindButton(parentView, R.id.btn_mute, true, this);
            bindButton(parentView, R.id.btn_channel_up, true, this);
            bindButton(parentView, R.id.btn_channel_down, true, this);
            setupLongPress(parentView, R.id.btn_channel_up);
            setupLongPress(parentView, R.id.btn_channel_down);
            bindButton(parentView, R.id.btn_back, true, this);
            bindButton(parentView, R.id.btn_exit, true, this);
            bindButton(parentView, R.id.btn_red, true, this);
            bindButton(parentView, R.id.btn_green, true, this);
            bindButton(parentView, R.id.btn_yellow, true, this);
            bindButton(parentView, R.id.btn_blue, true, this);
        }

        return parentView;
    }

    @Override
    protected void handleColorKey(int id) {
        final Samsung2013TVRemoteService service = getService();
        if (service != null) {
            // maps a color button id to the matching Samsung key code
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
                // The blue button is mapped to KEY_CYAN.
                case R.id.btn_blue:
                    service.sendKeyCode(Keycode.KEY_CYAN, null);
                    break;
            }
        }
    }

    /**
     * This sends KEY_EXIT, and the exit button is routed here from onClick.
     */
    @Override
    protected void handleExit() {
        final Samsung2013TVRemoteService service = getService();
        if (service != null) {
            service.sendKeyCode(Keycode.KEY_EXIT, null);
        }
    }

    @Override
    public String getServiceName() {
        return "Samsung TV";
    }

    @Override
    protected void handlePowerKey(final KeyControl powerControl) {
        powerControl.sendKeyCode(Keycode.KEY_POWEROFF, new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object object) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The device is read again on every click; with no device, or one without KeyControl, the
        // click is ignored.
        final ConnectableDevice tv = getTvProvider().getConnectedDevice();

        if (tv != null) {
            KeyControl keyControl = tv.getCapability(KeyControl.class);
            if (keyControl != null) {
                switch (v.getId()) {
                    case R.id.btn_power:
                        // "prefkey_easyoff" defaults to true, so power off is sent at once unless
                        // the user turned it off. Otherwise a dialog with only an OK button asks
                        // first, and closing it any other way sends nothing.
                        boolean easyOff = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("prefkey_easyoff", true);
                        if(easyOff) {
                            handlePowerKey(tv.getCapability(KeyControl.class));
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.alert_title_poweroff)
                                    .setMessage(R.string.alert_poweroff_message)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Looks up the capability again when OK is pressed, on
                                            // the device captured when the click happened.
                                            handlePowerKey(tv.getCapability(KeyControl.class));
                                        }
                                    })
                                    .show();
                        }

                        break;
                    case R.id.btn_idlehome:
                        // The idle-home button sends KEY_AV3, while the home button further down
                        // sends KEY_CONTENTS.
                        keyControl.sendKeyCode(Keycode.KEY_AV3, null);
                        break;
                    case R.id.btn_green:
                    case R.id.btn_red:
                    case R.id.btn_yellow:
                    case R.id.btn_blue:
                        handleColorKey(v.getId());
                        break;
                    case R.id.btn_volume_up:
                        keyControl.sendKeyCode(Keycode.KEY_VOLUP, null);
                        break;
                    case R.id.btn_channel_up:
                        // Channel steps, mute and back are delegated to base-class helpers, which
                        // receive the KeyControl capability.
                        sendChannelStep(tv.getCapability(KeyControl.class), true);
                        break;
                    case R.id.btn_channel_down:
                        sendChannelStep(tv.getCapability(KeyControl.class), false);
                        break;
                    case R.id.btn_volume_down:
                        keyControl.sendKeyCode(Keycode.KEY_VOLDOWN, null);
                        break;
                    case R.id.btn_mute:
                        sendMute(tv.getCapability(KeyControl.class));
                        break;
                    case R.id.btn_home:
                        keyControl.sendKeyCode(Keycode.KEY_CONTENTS, null);
                        break;
                    case R.id.btn_back:
                        sendBack(tv.getCapability(KeyControl.class));
                        break;
                    case R.id.btn_channel_list:
                        keyControl.sendKeyCode(Keycode.KEY_CH_LIST, null);
                        break;
                    case R.id.btn_exit:
                        // The exit button is routed to handleExit.
                        handleExit();
                        break;
                }
            }
        }

    }


}
