/*
 * Checks the remote's channel tab against the fixture's TV. Rows show the TV's channels, tapping
 * one sets that channel, and the tab's buttons send keys. A list of 200 channels shows in full,
 * and the interstitial is checked on every seventh channel change only while the pro item is not
 * owned. For model UE55KS7000 the tab instead sends the key that opens the TV's own list.
 * openChannelTab opens the tab and waits for an expected row count, tap clicks a row by position,
 * and AdProbe replaces the activity's interstitial to count checks.
 */
package com.jallaza.ssremotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {
    private TvFixture fx;

    @After
    public void tearDown() {
        if (fx != null) fx.stop();
    }

    /** The activity's interstitial, counting how often a channel change asks it for an ad. */
    static class AdProbe extends InterstitialAd {
        int asked;

        AdProbe(Context c) {
            super(c);
        }

        /**
         * Counts each call and reports no ad loaded, so nothing is shown and the count is the only
         * effect.
         */
        @Override
        public boolean isLoaded() {
            asked++;
            return false;
        }
    }

    private ListView openChannelTab(RemoteCtrlActivity a) {
        return openChannelTab(a, 3);
    }

    /**
     * Waits up to 20 s until the list exists, has an adapter and holds exactly count rows. The
     * one-argument form expects 3.
     */
    private ListView openChannelTab(RemoteCtrlActivity a, int count) {
        a.findViewById(R.id.tab_2nd_screen).performClick();
        TvFixture.waitFor("the channel list", () -> {
            ListView l = a.findViewById(R.id.channel_list);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == count;
        }, 20000);
        return a.findViewById(R.id.channel_list);
    }

    private static void tap(ListView list, int pos) {
        // Builds the row from the adapter rather than from laid-out children, then fires the
        // list's item click at pos.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    @Test
    public void channelListShowsChannelsTapSetsChannelAndButtonsSendKeys() throws Exception {
        fx = new TvFixture("UE40F6400");
        ActivityController<RemoteCtrlActivity> c = fx.openRemote();
        RemoteCtrlActivity a = c.get();
        ListView list = openChannelTab(a);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.channel_waiting).getVisibility());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("7-1", ((TextView) row.findViewById(R.id.ch_name)).getText().toString());
        assertEquals("ITV", ((TextView) row.findViewById(R.id.ch_provider)).getText().toString());
        assertEquals("TV", ((TextView) row.findViewById(R.id.ch_type)).getText().toString());
        tap(list, 1);
        // The full logged line must match, which checks every value the app sends for the tapped
        // row.
        assertEquals("channel 7-1 DTV ptc 22 prog 4101", fx.tv.await("channel 7-1", 10000));
        int[] ids = {R.id.btn_info, R.id.btn_mute, R.id.btn_volume_up, R.id.btn_volume_down};
        String[] keys = {"KEY_INFO", "KEY_MUTE", "KEY_VOLUP", "KEY_VOLDOWN"};
        for (int i = 0; i < ids.length; i++) {
            Thread.sleep(150);
            a.findViewById(ids[i]).performClick();
            assertNotNull(keys[i], fx.tv.await("key " + keys[i], 10000));
        }
        c.pause().stop().destroy();
    }

    @Test
    public void listWithAOneByteCountOfOver127ChannelsShowsThemAll() throws Exception {
        fx = new TvFixture("UE40F6400");
        // 200 fits one byte only when read as unsigned; read as signed it would be -56, and the
        // list would not reach 200 rows.
        fx.tv.setChannelList(1, 200);
        ActivityController<RemoteCtrlActivity> c = fx.openRemote();
        openChannelTab(c.get(), 200);
        c.pause().stop().destroy();
    }

    @Test
    public void everySeventhChannelChangeAsksForAnAdUnlessPro() throws Exception {
        // The store reports the pro item as not owned, so channel changes count toward ads.
        PaidStore store = PaidStore.install(RuntimeEnvironment.getApplication(), false);
        fx = new TvFixture("UE40F6400");
        ActivityController<RemoteCtrlActivity> c = fx.openRemote();
        RemoteCtrlActivity a = c.get();
        AdProbe probe = new AdProbe(a);
        // Swaps the activity's private interstitialAd for the probe through reflection.
        Field f = RemoteCtrlActivity.class.getDeclaredField("interstitialAd");
        f.setAccessible(true);
        f.set(a, probe);
        ListView list = openChannelTab(a);
        // Seven taps cycle rows 0, 1, 2, 0, 1, 2, 0, and together they give exactly one ad check.
        for (int i = 0; i < 7; i++) tap(list, i % 3);
        assertEquals(1, probe.asked);

        // After ownership flips, the purchases-updated broadcast leads the app to see the item.
        // Once isBillable is true, seven more taps leave asked at 1.
        store.owned = true;
        a.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        RemotecApplication app = (RemotecApplication) a.getApplication();
        TvFixture.waitFor("the pro purchase", () -> app.getItemInfo().isBillable(), 10000);
        for (int i = 0; i < 7; i++) tap(list, i % 3);
        assertEquals(1, probe.asked);
        c.pause().stop().destroy();
    }

    @Test
    public void m2016ChannelTabOpensTheTvsOwnList() throws Exception {
        fx = new TvFixture("UE55KS7000");
        ActivityController<RemoteCtrlActivity> c = fx.openRemote();
        RemoteCtrlActivity a = c.get();
        a.findViewById(R.id.tab_2nd_screen).performClick();
        // This model's tab shows an open-list button instead of a channel list.
        TvFixture.waitFor("the open-list button", () -> a.findViewById(R.id.btn_open_tv) != null, 5000);
        a.findViewById(R.id.btn_open_tv).performClick();
        assertNotNull(fx.tv.await("key KEY_CH_LIST", 10000));
        c.pause().stop().destroy();
    }
}
