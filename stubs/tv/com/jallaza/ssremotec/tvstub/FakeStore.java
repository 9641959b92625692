// Stand-in for the store's in-app billing service (tests and start command only), registered through
// Robolectric for the app's billing bind intent. It always answers unpaid: billing supported, nothing
// owned, the pro item's details, and every buy request answered as not bought.
package com.jallaza.ssremotec.tvstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class FakeStore extends IInAppBillingService.Stub {
    static final String PRO_SKU = "full_pro_s_feature";

    /** Registers store for the app's billing bind intent; call before the app sets billing up. */
    public static <T extends FakeStore> T install(Application app, T store) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), store);
        return store;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> ids = skus.getStringArrayList("ITEM_ID_LIST");
        if (ids != null && ids.contains(PRO_SKU)) details.add("{\"productId\":\"" + PRO_SKU + "\",\"type\":\"" + type + "\"}");
        Bundle b = new Bundle();
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    /** This store has no buy screen: a buy request ends at once as cancelled by the user (1), nothing bought. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 1);
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
        Bundle b = new Bundle();
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        return b;
    }
}
