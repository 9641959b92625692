/*
 * Robolectric tests of the pro upgrade flow, with a fake in-app billing store installed before the
 * remote screen opens. tapMouseOk presses OK on the mouse tab and returns the reminder dialog, if
 * one was shown. click presses a dialog button and drains the main looper. The tests cover a base
 * store whose buy and more-info paths change nothing, a store that already owns the item at start,
 * and restoring from the details screen a purchase made elsewhere. They also cover cancelled and
 * completed purchases started from both the details screen and the reminder. Billing state is read
 * through the application's item info.
 */
package com.jallaza.ssremotec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.jallaza.ssremotec.tvstub.FakeStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProUpgradeTest {
    private TvFixture fx;
    /**
     * The Robolectric application, cast to the app class to reach its billing item info; the
     * activities the tests build share it.
     */
    private final RemotecApplication app = (RemotecApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        fx = new TvFixture("UE40F6400");
    }

    @After
    public void tearDown() {
        fx.stop();
    }

    /** Opens the mouse tab and taps OK; returns the reminder shown, or null when none. */
    static AlertDialog tapMouseOk(RemoteCtrlActivity a) {
        a.findViewById(R.id.tab_mouse).performClick();
        TvFixture.waitFor("the mouse tab", () -> a.findViewById(R.id.btn_ok) != null, 10000);
        // Clears Robolectric's record of dialogs, so getLatestDialog returns only a dialog this OK
        // press showed, or null when there is none.
        ShadowDialog.reset();
        a.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidBuyAndMoreEndQuietly() {
        // With the base FakeStore, buying from the reminder and from the details screen must leave
        // the item unbillable and both screens open.
        FakeStore.install(app, new FakeStore());
        RemoteCtrlActivity a = fx.openRemote().get();
        AlertDialog reminder = tapMouseOk(a);
        assertNotNull(reminder);
        click(reminder, AlertDialog.BUTTON_POSITIVE);
        assertFalse(app.getItemInfo().isBillable());
        assertFalse(a.isFinishing());

        // Drops earlier started activities, so the next one read is the details screen opened by
        // the neutral button.
        shadowOf(a).clearNextStartedActivities();
        click(tapMouseOk(a), AlertDialog.BUTTON_NEUTRAL);
        Intent more = shadowOf(a).getNextStartedActivity();
        assertEquals(ProFeatureDetailsActivity.class.getName(), more.getComponent().getClassName());
        ProFeatureDetailsActivity pro = Robolectric.buildActivity(ProFeatureDetailsActivity.class, more).setup().get();
        pro.findViewById(R.id.btn_buy_pro).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pro.isFinishing());
        assertFalse(app.getItemInfo().isBillable());
    }

    @Test
    public void paidStoreAtStartSkipsAdsAndReminder() throws Exception {
        // The store owns the item before the remote opens. The app must therefore be billable at
        // start, hide the banner, and pass OK straight to the TV as KEY_ENTER with no reminder.
        PaidStore.install(app, true);
        RemoteCtrlActivity a = fx.openRemote().get();
        assertTrue(app.getItemInfo().isBillable());
        assertEquals(View.GONE, a.findViewById(R.id.ad_smart_remote_banner).getVisibility());
        assertNull(tapMouseOk(a));
        assertNotNull(fx.tv.await("key KEY_ENTER", 5000));
    }

    @Test
    public void restoreOnTheDetailsScreenFindsAPurchaseMadeElsewhere() {
        PaidStore store = PaidStore.install(app, false);
        RemoteCtrlActivity a = fx.openRemote().get();
        shadowOf(a).clearNextStartedActivities();
        click(tapMouseOk(a), AlertDialog.BUTTON_NEUTRAL);
        ProFeatureDetailsActivity pro = Robolectric.buildActivity(ProFeatureDetailsActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // Ownership is switched on only after the details screen has opened, so restore has to
        // query the store again; the result is polled for up to 10 s.
        store.owned = true;
        pro.findViewById(R.id.btn_restore_pro).performClick();
        TvFixture.waitFor("the restored purchase", () -> app.getItemInfo().isBillable(), 10000);
    }

    @Test
    public void storeFlowsFromBothScreensCancelQuietlyOrMakeItemBillable() {
        PaidStore store = PaidStore.install(app, false);
        RemoteCtrlActivity a = fx.openRemote().get();
        assertFalse(app.getItemInfo().isBillable());
        shadowOf(a).clearNextStartedActivities();
        click(tapMouseOk(a), AlertDialog.BUTTON_NEUTRAL);
        ProFeatureDetailsActivity pro = Robolectric.buildActivity(ProFeatureDetailsActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        pro.findViewById(R.id.btn_buy_pro).performClick();
        assertEquals("full_pro_s_feature", store.lastBuySku);
        // Returns RESULT_CANCELED for the buy screen's request code. The details screen must stay
        // open and the item must stay unbillable.
        shadowOf(pro).callOnActivityResult(shadowOf(pro).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        assertFalse(pro.isFinishing());
        assertFalse(app.getItemInfo().isBillable());

        store.lastBuySku = null;
        click(tapMouseOk(a), AlertDialog.BUTTON_POSITIVE);
        assertEquals("full_pro_s_feature", store.lastBuySku);
        // A successful purchase result: response code 0 with the store's purchase JSON, whose
        // developer payload is the package name.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", store.purchaseJson());
        shadowOf(a).callOnActivityResult(shadowOf(a).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, data);
        assertTrue(app.getItemInfo().isBillable());
        // Confirming the dialog shown after the purchase must finish the remote screen.
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }
}
