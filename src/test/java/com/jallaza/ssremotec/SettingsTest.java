/*
 * Drives the settings list by tapping its rows and checks where each row leads. After the first
 * row is tapped, a remote opened through TvFixture must answer the power button with a dialog. It
 * must send the power-off key to the FakeTv only once the positive button is pressed. The second
 * row must start the licence screen, whose web view loads a bundled HTML asset and stays hidden
 * until its page-finished callback runs.
 */
package com.jallaza.ssremotec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Clicks the view the adapter builds for that row, then drains the main looper so work the
     * click posted has run before the caller checks anything.
     */
    private static void tapRow(SettingsActivity s, int row) {
        ListView list = s.getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void easyOffTurnedOffMakesPowerAskFirst() throws Exception {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapRow(s, 0);
        TvFixture fx = new TvFixture("UE40F6400");
        try {
            RemoteCtrlActivity a = fx.openRemote().get();
            // Clears dialogs recorded earlier, so the one read next can only be the one the power
            // button opened.
            ShadowDialog.reset();
            a.findViewById(R.id.btn_power).performClick();
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(ask);
            assertFalse(fx.tv.getLog().contains("key KEY_POWEROFF"));
            ProUpgradeTest.click(ask, AlertDialog.BUTTON_POSITIVE);
            assertNotNull(fx.tv.await("key KEY_POWEROFF", 5000));
        } finally {
            // Stops the fake TV and pairing server even when an assertion fails, so they do not
            // outlive the test.
            fx.stop();
        }
    }

    @Test
    public void licencesEntryShowsTheLicencePageOnceLoaded() throws Exception {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapRow(s, 1);
        Intent open = shadowOf(s).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), open.getComponent().getClassName());
        LicenseActivity l = Robolectric.buildActivity(LicenseActivity.class, open).setup().get();
        WebView page = l.findViewById(R.id.license);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("file:///android_asset/open_source_licenses.html", url);
        assertTrue(l.getAssets().open("open_source_licenses.html").available() > 0);
        assertNotEquals(View.VISIBLE, page.getVisibility());

        // Robolectric's web view only records the URL, so the page-finished callback is fired by
        // hand; idling the looper for a second then lets any delayed visibility change run.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.INVISIBLE, l.findViewById(R.id.license_progress).getVisibility());
    }
}
