package com.jallaza.ssremotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private TvFixture fx;

    @After
    public void tearDown() {
        // fx is assigned inside each test, so it is still null if a test failed before the fixture
        // was built.
        if (fx != null) fx.stop();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Lets the guide's 10 ms steps run until every channel has its row and the wait dialog is gone. */
    private static void awaitRows(RemoteCtrlActivity a) {
        TvFixture.waitFor("the guide rows", () -> {
            // Each poll advances the paused main looper by 10 ms so the guide's delayed steps run;
            // without this the rows would never appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            ViewGroup names = a.findViewById(R.id.guide_container_name_column);
            return names != null && names.getChildCount() == 3 && !ShadowDialog.getLatestDialog().isShowing();
        }, 20000);
    }

    @Test
    public void guideRowsPlaceProgrammesTapSetsChannelRefreshRebuildsAndOpenSendsGuideKey() throws Exception {
        fx = new TvFixture("UE40F6400");
        ActivityController<RemoteCtrlActivity> c = fx.openRemote();
        RemoteCtrlActivity a = c.get();
        a.findViewById(R.id.tab_apps).performClick();
        awaitRows(a);
        ViewGroup names = a.findViewById(R.id.guide_container_name_column);
        ViewGroup lines = a.findViewById(R.id.guide_container);
        assertEquals(3, lines.getChildCount());
        assertEquals("7-1", text(names.getChildAt(1), R.id.txt_ch_number));
        assertEquals("ITV", text(names.getChildAt(1), R.id.txt_ch_name));
        ViewGroup line = (ViewGroup) lines.getChildAt(1);
        assertEquals(4, line.getChildCount());
        ViewGroup header = a.findViewById(R.id.guide_time_table);
        // The hour in the header's second cell is the start hour that programme offsets are
        // measured from.
        int startHour = Integer.parseInt(text(header.getChildAt(1), R.id.txt_hour).split(":")[0]);
        float hourWidth = a.getResources().getDimension(R.dimen.ch_guide_width);
        for (int i = 0; i < 4; i++) {
            View p = line.getChildAt(i);
            assertEquals("ITV programme " + (i + 1), text(p, R.id.ch_name));
            int hour = Integer.parseInt(text(p, R.id.ch_time).split(":")[0]);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) p.getLayoutParams();
            // The expected left margin is the programme's hour offset from the start hour, wrapped
            // into -12..11 by adding 36, taking mod 24 and subtracting 12, then multiplied by the
            // hour width. For example, start 23 and programme 1 give (1-23+36)%24-12 = 2 widths,
            // while start 1 and programme 23 give (58%24)-12 = -2 widths. Every programme is one
            // hour width wide.
            assertEquals((int) (hourWidth * ((hour - startHour + 36) % 24 - 12)), lp.leftMargin);
            assertEquals((int) hourWidth, lp.width);
        }

        names.getChildAt(2).performClick();
        assertEquals("channel 9-2 DTV ptc 23 prog 4102", fx.tv.await("channel 9-2", 10000));

        a.findViewById(R.id.btn_refresh).performClick();
        // Refresh empties the name column at once; rows come back only after the timed steps run
        // again.
        assertEquals(0, names.getChildCount());
        awaitRows(a);
        assertEquals(3, names.getChildCount());
        assertEquals(3, lines.getChildCount());

        a.findViewById(R.id.btn_open_tv_guide).performClick();
        assertNotNull(fx.tv.await("key KEY_GUIDE", 10000));

        // Leaving the tab ends the minute updates of the current-time line.
        FrameLayout.LayoutParams timeline = (FrameLayout.LayoutParams) a.findViewById(R.id.current_timeline).getLayoutParams();
        // -1 is a marker that no minute update would set. After 61 s of fake time, more than one
        // minute, an update still running would have overwritten it.
        timeline.leftMargin = -1;
        a.findViewById(R.id.tab_remocon).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(-1, timeline.leftMargin);
        c.pause().stop().destroy();
    }

    @Test
    public void m2016GuideTabAsksTheTvToOpenItsGuide() throws Exception {
        fx = new TvFixture("UE55KS7000");
        ActivityController<RemoteCtrlActivity> c = fx.openRemote();
        RemoteCtrlActivity a = c.get();
        a.findViewById(R.id.tab_apps).performClick();
        // For this model the tab shows a button that hands the guide over to the TV; the test
        // polls up to 5 s for it to appear.
        TvFixture.waitFor("the open-guide button", () -> a.findViewById(R.id.btn_open_tv) != null, 5000);
        a.findViewById(R.id.btn_open_tv).performClick();
        assertNotNull(fx.tv.await("key KEY_GUIDE", 10000));
        c.pause().stop().destroy();
    }
}
