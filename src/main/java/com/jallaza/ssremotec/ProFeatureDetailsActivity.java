/*
 * Screen offering the pro upgrade: the buy button starts a purchase through the Application's
 * IBillingManager, and the restore button asks the same object to restore earlier purchases.
 * Activity results are forwarded to the billing helper so it can finish the purchase flow and call
 * purchaseListener. That listener checks the result, records a valid purchase of the pro SKU and
 * shows a success dialog that closes the screen.
 */
package com.jallaza.ssremotec;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.jallaza.ssremotec.util.billing.IabHelper;
import com.jallaza.ssremotec.util.billing.IabResult;
import com.jallaza.ssremotec.util.billing.Purchase;

public class ProFeatureDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pro_feature_details);

        findViewById(R.id.btn_buy_pro).setOnClickListener(this);
        findViewById(R.id.btn_restore_pro).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_buy_pro:
                IBillingManager productInfo = (IBillingManager) getApplication();
                productInfo.launchPurchaseFlow(this, purchaseListener);
                break;
            case R.id.btn_restore_pro:
                ((IBillingManager) getApplication()).restorePurchases();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 101 is treated as a billing result; other codes only go to the
        // superclass.
        if (requestCode == 101) {
            IBillingManager productInfo = (IBillingManager) getApplication();
            IabHelper billingHelper = productInfo.getInAppBilling();
            billingHelper.handleActivityResult(requestCode, resultCode, data);
            Log.d("RT.Pro", "data : " + data);
        }
    }

    /**
     * Stops on a missing helper, a failed result or a purchase the billing manager rejects, and in
     * the last two cases also dismisses any progress dialog. Only the SKU "full_pro_s_feature" is
     * recorded and confirmed; any other SKU gets no action.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("RT.Pro", "Purchase finished: " + result + ", purchase: " + purchase);

            IBillingManager productInfo = (IBillingManager) getApplication();
            IabHelper billingHelper = productInfo.getInAppBilling();

            // no billing helper, nothing to do
            if (billingHelper == null) return;

            if (result.isFailure()) {
                showProgress(false);
                return;
            }
            if (!productInfo.isPurchaseValid(purchase)) {
                showProgress(false);
                return;
            }

            if (purchase.getSku().equals("full_pro_s_feature")) {
                Log.d("RT.Pro", "Purchase is premium upgrade. Congratulating user.");
                productInfo.recordPurchase(purchase);
                AlertDialog.Builder dlg = new AlertDialog.Builder(ProFeatureDetailsActivity.this);
                dlg.setMessage(R.string.purchased_success);
                // Back and outside taps cannot dismiss the dialog, so the only way out is OK,
                // which finishes this activity.
                dlg.setCancelable(false);
                dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dlg.show();
            }
        }
    };
    ProgressDialog progressDialog;

    /**
     * Dismisses any existing dialog before showing a new one so at most one is open; false only
     * dismisses and keeps the reference.
     */
    private synchronized void showProgress(boolean show) {
        if (show) {
            if (progressDialog != null)
                progressDialog.dismiss();
            progressDialog = ProgressDialog.show(getApplicationContext(), "", getString(R.string.wait_response), true, false);
        } else {
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }
}
