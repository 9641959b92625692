package com.jallaza.ssremotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.Samsung2013AVService;
import com.connectsdk.service.Samsung2013TVRemoteService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private TvFixture f;

    @Before
    public void setUp() throws Exception {
        f = new TvFixture("UE40F6400");
    }

    @After
    public void tearDown() {
        f.stop();
    }

    private static ConnectableDevice device(String ip, String id, String model) throws Exception {
        ServiceDescription d = new ServiceDescription(id, "urn:x", "http://" + ip + ":7676/d.xml",
                "<root><device><friendlyName>TV " + ip + "</friendlyName>" + model + "<UDN>uuid:" + ip + "</UDN></device></root>");
        ConnectableDevice device = new ConnectableDevice(ip);
        DeviceService s = id.equals("Samsung TV") ? new Samsung2013TVRemoteService(d, new ServiceConfig(ip))
                : new Samsung2013AVService(d, new ServiceConfig(ip));
        device.addService(s);
        return device;
    }

    @Test
    public void listsTheTvOnceAndSkipsDevicesWithoutModelOrSamsungTvService() throws Exception {
        DiscoveryActivity a = f.discover().get();
        ListView list = a.findViewById(R.id.discovery_list);
        ConnectableDevice tv = (ConnectableDevice) list.getAdapter().getItem(0);
        // The listed TV is fed back to the listener only once all three of its services have
        // arrived, so the update below carries the device as discovery completed it.
        TvFixture.waitFor("the TV's three services", () -> tv.getServices().size() == 3, 15000);
        // Replaying an update for the TV already listed must not add a row. Of the next two
        // devices, one lacks a model and the other lacks the TV remote service, so neither may be
        // listed.
        a.discoveryListener.onDeviceUpdated(null, tv);
        a.discoveryListener.onDeviceAdded(null, device("10.0.0.5", "Samsung TV", ""));
        a.discoveryListener.onDeviceAdded(null, device("10.0.0.6", "Samsung2013AVService", "<modelName>UE40F6400</modelName>"));
        // Runs the queued main-thread work, so any list change the listener posted is applied
        // before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("[TV] Samsung UE40F6400", ((TextView) row.findViewById(R.id.friendly_name)).getText().toString());
        assertEquals("UE40F6400", ((TextView) row.findViewById(R.id.service_name)).getText().toString());
    }

    @Test
    public void fabStartsANewScanOnlyAfterTheLastOneEnded() {
        ActivityController<DiscoveryActivity> c = f.discover();
        DiscoveryActivity a = c.get();
        ListView list = a.findViewById(R.id.discovery_list);
        // The device object from the first scan; after a new scan the single row must hold a
        // different object.
        Object first = list.getAdapter().getItem(0);
        // This click comes while the first scan is still running, so the list and its item must
        // stay as they were.
        a.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertSame(first, list.getAdapter().getItem(0));

        // Reports a discovery failure to end the scan, then polls scanEnded until the manager has
        // been torn down.
        a.discoveryListener.onDiscoveryFailed(DiscoveryManager.getInstance(), ServiceCommandError.getError(10000));
        TvFixture.waitFor("the scan to end", DiscoveryTest::scanEnded, 5000);
        a.findViewById(R.id.fab).performClick();
        // With the scan over, a second click starts a new one, and its TV entry arrives as a new
        // object in the one row.
        TvFixture.waitFor("the TV from a new scan", () -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) != first, 15000);
        c.pause().stop().destroy();
    }

    /**
     * True when DiscoveryManager.getInstance throws IllegalStateException, that is, when no
     * instance is set up; the test takes this as the sign that the app ended its scan.
     */
    static boolean scanEnded() {
        try {
            DiscoveryManager.getInstance();
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }
}
