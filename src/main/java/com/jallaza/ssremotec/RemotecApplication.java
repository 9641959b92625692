package com.jallaza.ssremotec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.samsung.ISamsungPersistentData;
import com.jallaza.ssremotec.util.GlobalSetting;
import com.jallaza.ssremotec.util.billing.IabBroadcastReceiver;
import com.jallaza.ssremotec.util.billing.IabHelper;
import com.jallaza.ssremotec.util.billing.IabResult;
import com.jallaza.ssremotec.util.billing.Inventory;
import com.jallaza.ssremotec.util.billing.Purchase;
import com.jallaza.ssremotec.util.tinacbilling.IItemInfo;

/**
 * Holds the chosen TV, the Samsung token and the billing state for the whole app. The pro item
 * counts as bought only while a valid purchase of SKU_PRO is recorded.
 */
public class RemotecApplication extends Application implements ISmartTvProvider, IBillingManager, ISamsungPersistentData {
    private static final String SKU_PRO = "full_pro_s_feature";
    private static final int RC_PURCHASE = 101;

    private ConnectableDevice lastDevice;
    private ConnectableDevice selectedDevice;
    private IabHelper iabHelper;
    private IabBroadcastReceiver broadcastReceiver;
    private long expiryTime;
    private volatile Purchase proPurchase;

    private final IItemInfo proItemInfo = new IItemInfo() {
        @Override
        public boolean isBillable() {
            return proPurchase != null;
        }
    };

    private final IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (result.isSuccess()) {
                Purchase purchase = inv.getPurchase(SKU_PRO);
                recordPurchase(purchase != null && isPurchaseValid(purchase) ? purchase : null);
            }
        }
    };

    // //// ISmartTvProvider ///////

    @Override
    public void setLastDevice(ConnectableDevice deviceInfo) {
        lastDevice = deviceInfo;
    }

    @Override
    public void setSelectedDevice(ConnectableDevice deviceInfo) {
        selectedDevice = deviceInfo;
    }

    @Override
    public ConnectableDevice getConnectedDevice() {
        return selectedDevice;
    }

    @Override
    public ConnectableDevice getLastDevice() {
        return lastDevice;
    }

    @Override
    public MouseControl getMouseControl() {
        ConnectableDevice tv = selectedDevice;
        return tv == null ? null : tv.getCapability(MouseControl.class);
    }

    @Override
    public TextInputControl getTextInputControl() {
        ConnectableDevice tv = selectedDevice;
        return tv == null ? null : tv.getCapability(TextInputControl.class);
    }

    @Override
    public KeyControl getKeyControl() {
        ConnectableDevice tv = selectedDevice;
        return tv == null ? null : tv.getCapability(KeyControl.class);
    }

    // //// ISamsungPersistentData ///////

    @Override
    public void onNewToken(String token) {
        GlobalSetting.setToken(this, token);
    }

    @Override
    public String getToken() {
        return GlobalSetting.getToken(this);
    }

    // //// IBillingManager ///////

    @Override
    public IabHelper getInAppBilling() {
        return iabHelper;
    }

    /** A new billing helper, in place of any earlier one; the caller runs its setup. */
    @Override
    public IabHelper initBilling(boolean firstTime) {
        disposeBilling();
        iabHelper = new IabHelper(this);
        return iabHelper;
    }

    @Override
    public void setRetryDelay(long delay) {
    }

    @Override
    public void launchPurchaseFlow(Activity activity, IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinished) {
        if (iabHelper != null) {
            iabHelper.launchPurchaseFlow(activity, SKU_PRO, RC_PURCHASE, onIabPurchaseFinished, getPackageName());
        }
    }

    /**
     * A purchase counts only when it is in the purchased state and carries the payload that
     * launchPurchaseFlow sent.
     */
    @Override
    public boolean isPurchaseValid(Purchase purchase) {
        return purchase != null && purchase.getPurchaseState() == 0
                && getPackageName().equals(purchase.getDeveloperPayload());
    }

    @Override
    public void disposeBilling() {
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    @Override
    public void recordPurchase(Purchase purchase) {
        proPurchase = purchase;
    }

    @Override
    public void restorePurchases() {
        if (iabHelper == null) return;
        try {
            iabHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            // a query is already running and will record its result
        }
    }

    @Override
    public IItemInfo getItemInfo() {
        return proItemInfo;
    }

    @Override
    public long getExpiryTime() {
        return expiryTime;
    }

    @Override
    public void onBillingReady() {
        if (broadcastReceiver != null) return;
        broadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener() {
            @Override
            public void onIabBroadcast() {
                restorePurchases();
            }
        });
        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }
    }

    @Override
    public void addFreeUseTime(long ms) {
        expiryTime = Math.max(expiryTime, System.currentTimeMillis()) + ms;
    }
}
