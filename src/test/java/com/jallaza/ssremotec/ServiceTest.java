/*
 * Checks that the manifest declares RemotecService, so the package manager resolves an explicit
 * intent to it. It then checks that an instance made by Robolectric returns its LocalBinder on
 * bind and answers a start with START_NOT_STICKY.
 */
package com.jallaza.ssremotec;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.jallaza.ssremotec.service.RemotecService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Test
    public void declaredServiceBindsAndIsNotSticky() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, RemotecService.class);
        // resolveService gives null when no declared service matches, so a missing manifest entry
        // fails here before the service is ever built.
        ResolveInfo declared = app.getPackageManager().resolveService(intent, 0);
        assertNotNull(declared);
        assertEquals(RemotecService.class.getName(), declared.serviceInfo.name);

        RemotecService service = Robolectric.buildService(RemotecService.class, intent).create().get();
        assertTrue(service.onBind(intent) instanceof RemotecService.LocalBinder);
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
    }
}
