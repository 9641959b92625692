/*
 * Parses a store purchase record from JSON into its item type, product id, purchase state and
 * developer payload, which are then read through plain getters.
 */
package com.jallaza.ssremotec.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the store reports it.
 */
public class Purchase {
    String mItemType;
    String mSku;
    int mPurchaseState;
    String mDeveloperPayload;

    /**
     * Missing keys do not throw: optString gives an empty string and optInt gives 0. Only text
     * that is not a JSON object throws JSONException.
     */
    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getItemType() { return mItemType; }
    public String getSku() { return mSku; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
}
