package com.jallaza.ssremotec.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of an in-app product.
 */
public class SkuDetails {
    String mItemType;
    String mSku;
    String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        mSku = new JSONObject(jsonSkuDetails).optString("productId");
    }

    public String getSku() { return mSku; }

    @Override
    public String toString() { return "SkuDetails:" + mJson; }
}
