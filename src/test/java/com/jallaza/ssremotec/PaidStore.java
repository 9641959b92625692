package com.jallaza.ssremotec;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.jallaza.ssremotec.tvstub.FakeStore;

/**
 * Test-only store on top of the unpaid stand-in: owns the pro item while owned is set, and answers a
 * buy request with a buy screen whose result the test hands back.
 */
public class PaidStore extends FakeStore {
    public volatile boolean owned;
    public String lastBuySku;
    private final Application app;

    private PaidStore(Application app, boolean owned) {
        this.app = app;
        this.owned = owned;
    }

    /** Registers the store for the app's bind intent; call before the app sets billing up. */
    public static PaidStore install(Application app, boolean owned) {
        return install(app, new PaidStore(app, owned));
    }

    /** The purchase JSON the store hands back for the pro item. */
    public String purchaseJson() {
        return "{\"productId\":\"full_pro_s_feature\",\"purchaseState\":0,\"developerPayload\":\"" + app.getPackageName() + "\"}";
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
        Bundle b = super.getPurchases(apiVersion, packageName, type, token);
        if (owned) b.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchaseJson());
        return b;
    }
}
