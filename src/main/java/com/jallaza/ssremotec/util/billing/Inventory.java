/*
 * Holds SKU details and purchases in two maps keyed by SKU. Package-private adders fill the maps,
 * and callers read them by SKU or by item type.
 */
package com.jallaza.ssremotec.util.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a block of information about in-app items.
 */
public class Inventory {
    Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    Inventory() { }

    /**
     * Returns null when no purchase for this SKU was added.
     */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /**
     * Order follows HashMap iteration, so it is unspecified; returns an empty list when nothing
     * matches.
     */
    List<String> getSkusOfType(String itemType) {
        List<String> ret = new ArrayList<String>();
        for (Purchase p : purchaseMap.values()) {
            if (p.getItemType().equals(itemType)) {
                ret.add(p.getSku());
            }
        }
        return ret;
    }

    void addSkuDetails(SkuDetails d) {
        skuDetailsMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        // A later purchase with the same SKU replaces the earlier one.
        purchaseMap.put(p.getSku(), p);
    }

}
