/*
 * Robolectric test that the launcher activity, on a fresh app with nothing saved, starts the
 * discovery screen, and that discovery opens with its waiting view visible.
 */
package com.jallaza.ssremotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherWithNoSavedTvOpensDiscoveryWithItsWaitingView() {
        AutoConnectActivity launcher = Robolectric.buildActivity(AutoConnectActivity.class).setup().get();
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(DiscoveryActivity.class.getName(), next.getComponent().getClassName());

        // Builds the discovery screen from the exact intent the launcher started, then tears it
        // down in lifecycle order.
        ActivityController<DiscoveryActivity> discovery = Robolectric.buildActivity(DiscoveryActivity.class, next).setup();
        assertEquals(View.VISIBLE, discovery.get().findViewById(R.id.discovery_waiting).getVisibility());
        discovery.pause().stop().destroy();
    }
}
