package com.jallaza.ssremotec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteKeysTest extends RemoteScreen {
    /**
     * First-page keys expected for UE40H6400; UE40J6200 and UE55KS7000 differ only by HOME in
     * place of CONTENTS.
     */
    static final String PAD_2014 = "SOURCE CONVERGENCE VOLUP VOLDOWN MUTE CONTENTS RETURN EXIT CHUP CHDOWN RED GREEN YELLOW CYAN";

    /** Clicks every button the page binds, but power, in layout order; returns the key names the TV got. */
    String pressAll(View v) throws Exception {
        StringBuilder keys = new StringBuilder();
        if (v.hasOnClickListeners() && v.getVisibility() == View.VISIBLE && v.getId() != R.id.btn_power) {
            // expect returns the whole log entry, such as "key KEY_VOLUP"; substring(8) drops the
            // 8-character "key KEY_" prefix, leaving "VOLUP".
            keys.append(' ').append(expect("key KEY_", v::performClick).substring(8));
        }
        // Children are visited after their parent and in child order, so the joined names follow
        // the page's layout.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            keys.append(pressAll(((ViewGroup) v).getChildAt(i)));
        }
        return keys.toString();
    }

    @Test
    public void everyButtonOfTheFourPagesSendsItsKey() throws Exception {
        open("UE40F6400", false);
        assertEquals(" AV3 CH_LIST VOLUP VOLDOWN MUTE CONTENTS RETURN EXIT CHUP CHDOWN RED GREEN YELLOW CYAN", pressAll(page(0)));
        assertEquals(" 1 2 3 4 5 6 7 8 9 TOOLS 0 INFO MENU RETURN EXIT", pressAll(page(1)));
        assertEquals(" REWIND PLAY FF STOP PAUSE REC CAPTION GUIDE EXIT TV PRECH ESAVING PANNEL_CHDOWN ASPECT TOPMENU FAVCH"
                + " SOURCE DTV_SIGNAL", pressAll(page(2)));
        assertEquals(" SLEEP AUTO_ARC_ANTENNA_AIR HDMI4 PIP_CHDOWN PIP_ONOFF PIP_CHUP CONVERGENCE PMODE APP_LIST RETURN"
                + " AUTO_ARC_ANTENNA_SATELLITE EXIT", pressAll(page(3)));

        View up = page(0).findViewById(R.id.btn_volume_up);
        int n = f.tv.getLog().size();
        // Holds volume up with the pressed state and a long click, then alternates real sleeps
        // with fake-time steps so the repeats fire and reach the TV. Clearing the pressed state
        // must stop them after three VOLUP keys in all.
        up.setPressed(true);
        up.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 2; i++) {
            Thread.sleep(300);
            idleFor(250);
        }
        up.setPressed(false);
        Thread.sleep(300);
        idleFor(1000);
        Thread.sleep(300);
        assertEquals("[key KEY_VOLUP, key KEY_VOLUP, key KEY_VOLUP]", since(n).toString());
    }

    @Test
    public void padOf2014SendsItsKeys() throws Exception {
        open("UE40H6400", false);
        assertEquals(" " + PAD_2014, pressAll(page(0)));
    }

    @Test
    public void padOf2015SendsItsKeys() throws Exception {
        open("UE40J6200", false);
        assertEquals(" " + PAD_2014.replace("CONTENTS", "HOME"), pressAll(page(0)));
    }

    @Test
    public void padOf2016SendsItsKeys() throws Exception {
        open("UE55KS7000", false);
        assertEquals(" " + PAD_2014.replace("CONTENTS", "HOME"), pressAll(page(0)));
    }

    @Test
    public void powerSendsPowerOffAndTheScreenClosesOnTheAnswer() throws Exception {
        open("UE40F6400", false);
        View power = page(0).findViewById(R.id.btn_power);
        // pressAll skips power; here its POWEROFF must be sent and the screen must then finish
        // within 3 s.
        expect("key KEY_POWEROFF", power::performClick);
        TvFixture.waitFor("the screen to close", a::isFinishing, 3000);
    }
}
