/*
 * Media-key pad. onCreateView inflates the media layout and routes every button's click to this
 * fragment's onClick. onClick looks up the provider's KeyControl and maps the clicked view id to a
 * key code. The six transport buttons (rewind, play, fast forward, stop, pause, record) are left
 * to the subclass's sendMediaKey, and ids without a case of their own fall through to
 * sendExtraKey. Clicks are dropped while no provider or key control is available.
 */
package com.jallaza.ssremotec.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.samsung.Keycode;
import com.jallaza.ssremotec.ISmartTvProvider;
import com.jallaza.ssremotec.R;

public abstract class MediaFragment<T> extends BaseRemoteFragment<T> implements View.OnClickListener {
    public MediaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_media, container, false);

        ISmartTvProvider provider = getTvProvider();
        provider.getConnectedDevice();

        // Every button is enabled unconditionally; bindButton silently skips any id the layout
        // does not contain.
        bindButton(root, R.id.btn_rewind, true, this);
        bindButton(root, R.id.btn_play, true, this);
        bindButton(root, R.id.btn_fast_forward, true, this);
        bindButton(root, R.id.btn_stop, true, this);
        bindButton(root, R.id.btn_pause, true, this);
        bindButton(root, R.id.btn_record, true, this);
        bindButton(root, R.id.btn_subs, true, this);
        bindButton(root, R.id.btn_channel_guide, true, this);
        bindButton(root, R.id.btn_exit, true, this);
        bindButton(root, R.id.btn_tv, true, this);
        bindButton(root, R.id.btn_prev_ch, true, this);
        bindButton(root, R.id.btn_energy_save, true, this);
        bindButton(root, R.id.btn_3dmode, true, this);
        bindButton(root, R.id.btn_size, true, this);
        bindButton(root, R.id.btn_help, true, this);
        bindButton(root, R.id.btn_fav, true, this);
        bindButton(root, R.id.btn_ext_input, true, this);
        bindButton(root, R.id.btn_search, true, this);

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // The provider and KeyControl are fetched on each click rather than cached, so a
        // connection made or lost after the view was built is seen here; either being null makes
        // the click a no-op.
        ISmartTvProvider tv = getTvProvider();
        if (tv == null)
            return;

        KeyControl keyControl = tv.getKeyControl();
        if (keyControl == null)
            return;

        switch (v.getId()) {
            case R.id.btn_exit:
                keyControl.sendKeyCode(Keycode.KEY_EXIT, null);
                break;
            case R.id.btn_rewind:
            case R.id.btn_play:
            case R.id.btn_fast_forward:
            case R.id.btn_stop:
            case R.id.btn_pause:
            case R.id.btn_record:
                // The subclass receives the raw view id and picks the key for each transport
                // button itself.
                sendMediaKey(keyControl, v.getId());
                break;
            case R.id.btn_channel_guide:
                keyControl.sendKeyCode(Keycode.KEY_GUIDE, null);
                break;
            case R.id.btn_subs:
                keyControl.sendKeyCode(Keycode.KEY_CAPTION, null);
                break;
            default:
                // Ids that also have no case in sendExtraKey send nothing.
                sendExtraKey(keyControl, v.getId());
                break;
        }
    }

    /**
     * Second-level dispatch for the buttons that onClick does not handle directly; an id matching
     * no case here is ignored.
     */
    private void sendExtraKey(KeyControl keyControl, int viewId) {
        switch (viewId) {
            case R.id.btn_prev_ch:
                keyControl.sendKeyCode(Keycode.KEY_PRECH, null);
                break;
            case R.id.btn_size:
                keyControl.sendKeyCode(Keycode.KEY_ASPECT, null);
                break;
            case R.id.btn_ext_input:
                keyControl.sendKeyCode(Keycode.KEY_SOURCE, null);
                break;
            case R.id.btn_energy_save:
                keyControl.sendKeyCode(Keycode.KEY_ESAVING, null);
                break;
            case R.id.btn_help:
                keyControl.sendKeyCode(Keycode.KEY_TOPMENU, null);
                break;
            case R.id.btn_search:
                keyControl.sendKeyCode(Keycode.KEY_DTV_SIGNAL, null);
                break;
            case R.id.btn_tv:
                keyControl.sendKeyCode(Keycode.KEY_TV, null);
                break;
            case R.id.btn_3dmode:
                keyControl.sendKeyCode(Keycode.KEY_PANNEL_CHDOWN, null);
                break;
            case R.id.btn_fav:
                keyControl.sendKeyCode(Keycode.KEY_FAVCH, null);
                break;
        }
    }

    /**
     * Called from onClick only for the six transport ids, and always with a non-null KeyControl.
     */
    public abstract void sendMediaKey(KeyControl keyControl, int viewId);
}
