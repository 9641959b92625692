/*
 * Robolectric tests of the rate prompt shown when the remote screen opens, with the stored launch
 * count preset before each launch. launch tears down the previous remote screen, seeds the count,
 * and opens a new screen. It returns the latest dialog only when that dialog's positive button
 * carries the rate label. The tests check four cases: the seventh launch prompts, and Rate opens
 * the store page and sets never-show; Later leaves never-show unset; No silences later prompts;
 * and a debuggable build prompts at any count.
 */
package com.jallaza.ssremotec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v7.app.AlertDialog;

import com.jallaza.ssremotec.tvstub.FakeStore;
import com.jallaza.ssremotec.util.GlobalSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateTest {
    private TvFixture fx;
    private final RemotecApplication app = (RemotecApplication) RuntimeEnvironment.getApplication();
    private ActivityController<RemoteCtrlActivity> remote;

    @Before
    public void setUp() throws Exception {
        fx = new TvFixture("UE40F6400");
        FakeStore.install(app, new FakeStore());
    }

    @After
    public void tearDown() {
        fx.stop();
    }

    /** Launches the remote screen after `before` stored launches; returns the rate prompt, or null. */
    private AlertDialog launch(int before) {
        if (remote != null) remote.pause().stop().destroy();
        GlobalSetting.setLaunchCount(app, before);
        ShadowDialog.reset();
        remote = fx.openRemote();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Any other dialog shown last, or none at all, counts as no prompt.
        return d != null && app.getString(R.string.rate_dialog_ok).equals(d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()) ? d : null;
    }

    @Test
    public void seventhLaunchPromptsAndRateOpensTheStorePage() {
        // A stored count of 6 makes this the seventh launch; once the screen is torn down the
        // stored count reads 7.
        AlertDialog d = launch(6);
        assertNotNull(d);
        shadowOf(app).clearNextStartedActivities();
        ProUpgradeTest.click(d, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(GlobalSetting.getRateNeverShow(app));
        remote.pause().stop().destroy();
        assertEquals(7, GlobalSetting.getLaunchCount(app));
    }

    @Test
    public void laterChangesNothingAndNoSilencesLaterSevenths() {
        ProUpgradeTest.click(launch(6), AlertDialog.BUTTON_NEUTRAL);
        assertFalse(GlobalSetting.getRateNeverShow(app));
        // Stored counts of 6 and 13 give the 7th and 14th launches, both multiples of seven, so
        // both prompt. After No, the 21st launch (20 stored) must not prompt.
        ProUpgradeTest.click(launch(13), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(GlobalSetting.getRateNeverShow(app));
        assertNull(launch(20));
    }

    @Test
    public void debuggableBuildPromptsOnAnyLaunch() {
        assertNull(launch(2));
        // Setting FLAG_DEBUGGABLE on the application info makes the same stored count of 2 prompt.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertNotNull(launch(2));
    }
}
