/*
 * Checks, under Robolectric and against the TV started by TvFixture, how ads grant free time.
 * Declining the upgrade reminder grants nothing, and closing the interstitial grants about 30
 * seconds in which the mouse OK key reaches the TV. A rewarded video adds its amount and lets the
 * TV's keyboard request open the virtual keyboard. Each test gets a new fixture in setUp and stops
 * it in tearDown.
 */
package com.jallaza.ssremotec;

import static org.junit.Assert.*;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private TvFixture fx;
    private final RemotecApplication app = (RemotecApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        fx = new TvFixture("UE40F6400");
    }

    @After
    public void tearDown() {
        fx.stop();
    }

    /**
     * Free time left is the app's expiry minus now, and it must lie in (ms - 5000, ms]. For
     * example, 30000 accepts 25001 to 30000, which allows for time spent between the grant and
     * this check.
     */
    private void assertFreeTimeNear(long ms) {
        long left = app.getExpiryTime() - System.currentTimeMillis();
        assertTrue("free time left " + left, left > ms - 5000 && left <= ms);
    }

    @Test
    public void laterShowsNoAdAndAClosedInterstitialGivesMouseTime() throws Exception {
        RemoteCtrlActivity a = fx.openRemote().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ad_smart_remote_banner).getVisibility());
        AlertDialog reminder = ProUpgradeTest.tapMouseOk(a);
        Button later = reminder.getButton(AlertDialog.BUTTON_NEGATIVE);
        // Later starts disabled and only enables after its countdown, which is waited on for up to
        // 10 s.
        assertFalse(later.isEnabled());
        TvFixture.waitFor("Later's countdown", later::isEnabled, 10000);
        assertEquals(app.getString(R.string.later_timeout), later.getText().toString());
        ProUpgradeTest.click(reminder, AlertDialog.BUTTON_NEGATIVE);
        assertNull(a.findViewById(R.id.btn_ok));
        // Declining leaves the expiry at 0, so no free time was granted.
        assertEquals(0, app.getExpiryTime());

        // Fires the activity's own interstitial listener directly, as if a shown ad had just been
        // closed.
        InterstitialAd ad = ReflectionHelpers.getField(a, "interstitialAd");
        ad.getAdListener().onAdClosed();
        assertFreeTimeNear(30000);
        // While free time runs, tapping mouse OK shows no reminder and the Enter key reaches the
        // TV.
        assertNull(ProUpgradeTest.tapMouseOk(a));
        assertNotNull(fx.tv.await("key KEY_ENTER", 5000));
    }

    @Test
    public void rewardAddsItsAmountAndOpensTheKeyboard() {
        RemoteCtrlActivity a = fx.openRemote().get();
        View edit = a.findViewById(R.id.virtual_edittext);
        fx.tv.showKeyboard();
        TvFixture.waitFor("the TV's text field", () -> edit.getVisibility() == View.VISIBLE, 5000);
        // Without free time, the TV's text-field request shows the edit view but does not activate
        // the virtual keyboard.
        assertFalse(a.virtualKeyboard.isActive());
        fx.tv.hideKeyboard();
        TvFixture.waitFor("the field to close", () -> edit.getVisibility() != View.VISIBLE, 5000);

        RewardedVideoAd ad = ReflectionHelpers.getField(a, "rewardedVideoAd");
        // The reward's amount of 60000 is added as milliseconds of free time, after which the same
        // TV request does activate the keyboard.
        ad.getRewardedVideoAdListener().onRewarded(() -> 60000);
        assertFreeTimeNear(60000);
        fx.tv.showKeyboard();
        TvFixture.waitFor("the keyboard", () -> a.virtualKeyboard.isActive(), 5000);
    }
}
