/*
 * Keeps only the productId of a store product's JSON. A missing key gives an empty string, and
 * malformed JSON throws.
 */
package com.jallaza.ssremotec.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of an in-app product.
 */
public class SkuDetails {
    String mSku;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mSku = new JSONObject(jsonSkuDetails).optString("productId");
    }

    public String getSku() { return mSku; }
}
