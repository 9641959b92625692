package com.jallaza.ssremotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/** Test-only store: answers the app's billing service binding; owns the pro item when owned is set. */
public class PaidStore extends IInAppBillingService.Stub {
    public volatile boolean owned;
    public String lastBuySku;
    private final Application app;

    private PaidStore(Application app, boolean owned) {
        this.app = app;
        this.owned = owned;
    }

    /** Registers the store for the app's bind intent; call before the app sets billing up. */
    public static PaidStore install(Application app, boolean owned) {
        PaidStore store = new PaidStore(app, owned);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), store);
        return store;
    }

    /** The purchase JSON the store hands back for the pro item. */
    public String purchaseJson() {
        return "{\"productId\":\"full_pro_s_feature\",\"purchaseState\":0,\"developerPayload\":\"" + app.getPackageName() + "\"}";
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        Bundle b = new Bundle();
        b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        lastBuySku = sku;
        Bundle b = new Bundle();
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
        ArrayList<String> data = new ArrayList<String>();
        if (owned) data.add(purchaseJson());
        Bundle b = new Bundle();
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return b;
    }
}
