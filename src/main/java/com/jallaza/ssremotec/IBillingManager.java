/*
 * Billing operations the application object provides for in-app purchases, from setting up and
 * disposing the IabHelper through launching, validating, recording and restoring purchases to
 * reporting item, expiry and free-time data; ProFeatureDetailsActivity reaches it by casting its
 * Application.
 */
package com.jallaza.ssremotec;

import android.app.Activity;

import com.jallaza.ssremotec.util.billing.IabHelper;
import com.jallaza.ssremotec.util.billing.Purchase;
import com.jallaza.ssremotec.util.tinacbilling.IItemInfo;

public interface IBillingManager {
    IabHelper getInAppBilling();

    IabHelper initBilling(boolean firstTime);

    void setRetryDelay(long delay);

    void launchPurchaseFlow(Activity activity, IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinished);

    boolean isPurchaseValid(Purchase purchase);

    void disposeBilling();

    void recordPurchase(Purchase purchase);

    void restorePurchases();

    IItemInfo getItemInfo();

    long getExpiryTime();

    void onBillingReady();

    void addFreeUseTime(long time);
}
