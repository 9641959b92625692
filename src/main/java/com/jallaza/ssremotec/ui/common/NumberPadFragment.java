/*
 * Number pad with a banner ad. onCreateView inflates the layout and sets up the ad first. It binds
 * the digit and menu buttons only when a device is connected. onClick fetches the provider's
 * KeyControl on each click; it sends key codes for the digits, back and quick menu, and hands
 * info, exit and TV settings to the subclass.
 */
package com.jallaza.ssremotec.ui.common;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.samsung.Keycode;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jallaza.ssremotec.IBillingManager;
import com.jallaza.ssremotec.ISmartTvProvider;
import com.jallaza.ssremotec.R;
import com.jallaza.ssremotec.util.tinacbilling.IItemInfo;

public abstract class NumberPadFragment<T> extends BaseRemoteFragment<T> implements View.OnClickListener {

    // Banner ad view
    private AdView adView;

    public NumberPadFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_number_pad, container, false);

        // The ad is handled before the connection check, so it is loaded or hidden even when no
        // device is connected and the buttons stay unbound.
        loadAd(root);

        ISmartTvProvider provider = getTvProvider();
        // When this returns early no button gets a listener, so the pad shows but sends nothing.
        if (provider == null || provider.getConnectedDevice() == null) {
            return root;
        }
        provider.getConnectedDevice();

        bindButton(root, R.id.btn_num0, true, this);
        bindButton(root, R.id.btn_num1, true, this);
        bindButton(root, R.id.btn_num2, true, this);
        bindButton(root, R.id.btn_num3, true, this);
        bindButton(root, R.id.btn_num4, true, this);
        bindButton(root, R.id.btn_num5, true, this);
        bindButton(root, R.id.btn_num6, true, this);
        bindButton(root, R.id.btn_num7, true, this);
        bindButton(root, R.id.btn_num8, true, this);
        bindButton(root, R.id.btn_num9, true, this);
        bindButton(root, R.id.btn_quickmenu, true, this);
        bindButton(root, R.id.btn_setting_tv, true, this);
        bindButton(root, R.id.btn_info, true, this);
        bindButton(root, R.id.btn_back, true, this);
        bindButton(root, R.id.btn_exit, true, this);

        return root;
    }

    private void loadAd(View root) {
        // The layout must contain this ad view id, since the result is used without a null check.
        adView = (AdView) root.findViewById(R.id.ad_smart_remote_banner);
        AdRequest adRequest = new AdRequest.Builder().build();
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity, so the ad is neither loaded nor hidden and stays as
        // inflated.
        if ( null != activity) {
            // set up billing item
            IBillingManager billingObj =
                    (IBillingManager)activity.getApplication();
            // The Application must implement IBillingManager, or this cast throws
            // ClassCastException.
            IItemInfo purchaedItem = billingObj.getItemInfo();

            // If no premiums, display ad.
            if(!purchaedItem.isBillable()){
                adView.loadAd(adRequest);
            } else {
                // GONE rather than INVISIBLE, so the banner's space is removed from the layout
                // too.
                adView.setVisibility(View.GONE);
            }
        }


    }

    @Override
    public void onClick(View v) {
        KeyControl keyControl = getTvProvider().getKeyControl();
        // The KeyControl is fetched per click, and a null one drops the click.
        if (keyControl == null)
            return;

        // Cases are matched by id, so their order does not matter; an unbound or unknown id sends
        // nothing.
        switch (v.getId()) {
            case R.id.btn_exit:
                handleExit();
                break;
            case R.id.btn_info:
                handleInfo();
                break;
            case R.id.btn_back:
                keyControl.back(null);
                break;
            case R.id.btn_num2:
                keyControl.sendKeyCode(Keycode.KEY_2, null);
                break;
            case R.id.btn_num5:
                keyControl.sendKeyCode(Keycode.KEY_5, null);
                break;
            case R.id.btn_num8:
                keyControl.sendKeyCode(Keycode.KEY_8, null);
                break;
            case R.id.btn_num0:
                keyControl.sendKeyCode(Keycode.KEY_0, null);
                break;
            case R.id.btn_num3:
                keyControl.sendKeyCode(Keycode.KEY_3, null);
                break;
            case R.id.btn_num6:
                keyControl.sendKeyCode(Keycode.KEY_6, null);
                break;
            case R.id.btn_num9:
                keyControl.sendKeyCode(Keycode.KEY_9, null);
                break;
            case R.id.btn_setting_tv:
                handleSettingTv();
                break;
            case R.id.btn_num1:
                keyControl.sendKeyCode(Keycode.KEY_1, null);
                break;
            case R.id.btn_num4:
                keyControl.sendKeyCode(Keycode.KEY_4, null);
                break;
            case R.id.btn_num7:
                keyControl.sendKeyCode(Keycode.KEY_7, null);
                break;
            case R.id.btn_quickmenu:
                keyControl.sendKeyCode(Keycode.KEY_TOOLS, null);
                break;
        }
    }

    /**
     * These hooks receive no KeyControl; the subclass obtains whatever it needs itself.
     */
    protected abstract void handleInfo();

    protected abstract void handleExit();

    protected abstract void handleSettingTv();

}
