package com.jallaza.ssremotec.util.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing client over the store's billing service. Without a store that answers, setup
 * fails and nothing is ever reported as bought. Purchase signatures are not verified here.
 */
public class IabHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) { super(message); }
    }

    private static final String[] STORE_DESC = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/"
            + "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
    private static final String[] HELPER_DESC = ("-1001:Remote exception/-1002:Bad response received/"
            + "-1003:Not set up/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response").split("/");

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private boolean mAsyncInProgress;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx) {
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }

    public static String getResponseDesc(int code) {
        if (code >= 0 && code < STORE_DESC.length) return STORE_DESC[code];
        if (code <= -1001 && -1001 - code < HELPER_DESC.length) return HELPER_DESC[-1001 - code];
        return code + ":Unknown IAB Helper Error";
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response = 3;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = -1001;
                }
                if (response != 0) mService = null;
                logDebug("Billing setup: " + getResponseDesc(response));
                if (listener != null) listener.onIabSetupFinished(new IabResult(response, "Setting up in-app billing"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            if (listener != null) listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        if (mServiceConn != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                logDebug("Service was not bound");
            }
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        try {
            if (mService == null) {
                result = new IabResult(-1003, "Billing is not set up");
            } else {
                Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
                int response = getResponseCode(buyIntentBundle);
                if (response != 0) {
                    result = new IabResult(response, "Unable to buy item");
                } else {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
            }
        } catch (Exception e) {
            result = new IabResult(-1004, "Failed to send intent.");
        }
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(resultCode == Activity.RESULT_CANCELED ? -1005 : -1006, "Purchase not completed");
        } else if (data == null) {
            result = new IabResult(-1002, "Null data in IAB result");
        } else {
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            try {
                if (response == 0 && purchaseData != null) {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData);
                    result = new IabResult(0, "Success");
                } else {
                    result = new IabResult(response == 0 ? -1002 : response, "Problem purchasing item.");
                }
            } catch (JSONException e) {
                result = new IabResult(-1002, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        synchronized (this) {
            if (mAsyncInProgress) throw new IabAsyncInProgressException("An inventory query is in progress");
            mAsyncInProgress = true;
        }
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                int response = -1003;
                try {
                    if (service != null) response = queryPurchases(service, inv);
                    if (response == 0) response = querySkuDetails(service, inv);
                } catch (JSONException e) {
                    response = -1002;
                } catch (RemoteException e) {
                    response = -1001;
                }
                final IabResult result = new IabResult(response, "Inventory refresh");
                synchronized (IabHelper.this) {
                    mAsyncInProgress = false;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        logDebug("Inventory: " + result);
                        if (listener != null) listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            if (response != 0) return response;
            List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            if (data == null) return -1002;
            for (String json : data) inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, json));
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && !continueToken.isEmpty());
        return 0;
    }

    private int querySkuDetails(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException {
        ArrayList<String> skus = new ArrayList<String>(inv.getSkusOfType(ITEM_TYPE_INAPP));
        if (skus.isEmpty()) return 0;
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = service.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = getResponseCode(details);
        if (response != 0) return response;
        List<String> list = details.getStringArrayList("DETAILS_LIST");
        if (list == null) return -1002;
        for (String json : list) inv.addSkuDetails(new SkuDetails(json));
        return 0;
    }

    private static int getResponseCode(Bundle b) {
        if (b == null) return -1002;
        Object o = b.get("RESPONSE_CODE");
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }
}
