/*
 * Checks that the remote screen stays in touch with the FakeTv and leaves only when asked. The
 * screen must send a keep-alive every six seconds and need two back presses close together to
 * exit. Switching to discovery must wait for a confirmation, and a disconnect must bring a dialog
 * whose OK closes the screen.
 */
package com.jallaza.ssremotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StayingConnectedTest extends RemoteScreen {

    /**
     * Drains intents already recorded, so the one returned comes from this click alone, or is null
     * when the click started nothing.
     */
    Intent started(int button) {
        while (shadowOf(a).getNextStartedActivity() != null) ;
        a.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    void pressOk(AlertDialog dialog) {
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keepAliveReachesTheTvEverySixSecondsAndBackTwiceExits() throws Exception {
        open("UE55KS7000", false);
        int gets = f.tv.descriptionGets();
        // Just short of six seconds, no keep-alive may have gone out. The real 300 ms sleep gives
        // a request sent from another thread time to arrive before the count is checked.
        idleFor(5900);
        Thread.sleep(300);
        assertEquals(gets, f.tv.descriptionGets());
        // The last 100 ms reach six seconds, so exactly one request must follow, and six seconds
        // more must bring the second.
        idleFor(100);
        TvFixture.waitFor("a keep-alive", () -> f.tv.descriptionGets() == gets + 1, 3000);
        idleFor(6000);
        TvFixture.waitFor("the next keep-alive", () -> f.tv.descriptionGets() == gets + 2, 3000);

        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.back_again), ((TextView) a.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // Two seconds after the first press, the second press must not exit; only the third, right
        // after it, may finish the screen.
        idleFor(2000);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void discoveryButtonAsksFirstAndSettingsAndBeamOpenTheirScreens() throws Exception {
        open("UE40F6400", false);
        assertEquals(SettingsActivity.class.getName(), started(R.id.settings).getComponent().getClassName());
        assertEquals(BeamActivity.class.getName(), started(R.id.beam).getComponent().getClassName());
        // Discovery starts nothing at once; only OK on the dialog it opens finishes this screen
        // and starts the discovery screen.
        assertNull(started(R.id.discovery));
        pressOk((AlertDialog) ShadowDialog.getLatestDialog());
        assertTrue(a.isFinishing());
        assertEquals(DiscoveryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disconnectShowsTheDialogAndOkClosesTheScreen() throws Exception {
        open("UE40F6400", false);
        ((ISmartTvProvider) a.getApplication()).getConnectedDevice().disconnect();
        TvFixture.waitFor("the disconnected dialog", () -> ShadowDialog.getLatestDialog() != null, 3000);
        assertFalse(a.isFinishing());
        pressOk((AlertDialog) ShadowDialog.getLatestDialog());
        assertTrue(a.isFinishing());
    }
}
