/*
 * Exercises the beam screen opened from the remote: the storage permission request and its
 * rationale, picking pictures, listing them in a grid, and sending one to the TV through a local
 * HTTP server. It then checks the screen's keys, and that leaving deletes the cached copies and
 * stops the server. Pics answers name queries for picked content URIs, png writes pictures to
 * import, answer replies to the screen's chooser, and hasText searches a view tree. The single
 * test runs these steps in order, and each step relies on the state left by the one before.
 */
package com.jallaza.ssremotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BeamTest {
    private TvFixture fx;

    @After
    public void tearDown() {
        if (fx != null) fx.stop();
    }

    /** The picker's side: names the picked item; its bytes come through registerInputStream. */
    public static class Pics extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{uri.getLastPathSegment()});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the same image type.
            return "image/png";
        }

        /**
         * Insert, delete and update change nothing, so only queries and registered streams matter
         * here.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Writes a black size-by-size RGB PNG to dir/name. Its file length is later compared with the
     * byte count the TV is told.
     */
    private static File png(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /**
     * Depth-first search for a TextView whose text equals text exactly, returning true at the
     * first match.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Answers the picker that the screen started with result. */
    private static void answer(BeamActivity a, Intent result) {
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        Intent get = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        // Replies RESULT_OK with result, keyed to the chooser intent that was started.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void beamListsPickedPicturesPlaysOneKeysWorkAndLeavingCleansUp() throws Exception {
        fx = new TvFixture("UE40F6400");
        ActivityController<RemoteCtrlActivity> r = fx.openRemote();
        Context app = r.get().getApplication();
        // Gives Wi-Fi a loopback address, so the URL the TV receives points at 127.0.0.1.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        r.get().findViewById(R.id.beam).performClick();
        ActivityController<BeamActivity> b = Robolectric.buildActivity(BeamActivity.class, shadowOf(r.get()).getNextStartedActivity()).setup();
        BeamActivity a = b.get();

        a.findViewById(R.id.fab_add_media).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Discards any for-result start queued by the first tap, so that answer later reads the
        // one that follows the grant.
        shadowOf(a).getNextStartedActivityForResult();
        // Once denied, the button explains the need, and the explanation's action asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        a.findViewById(R.id.fab_add_media).performClick();
        // Runs posted main-thread work, so the snackbar is shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.media_perm_required), ConnectTest.snackbar(a).getText().toString());
        a.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // A different request object shows that the snackbar action asked again.
        assertNotSame(asked, shadowOf(a).getLastRequestedPermission());
        shadowOf(r.get().getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The permission is granted in the shadow application first, then the grant is delivered
        // with request code 109.
        a.onRequestPermissionsResult(109, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        File dir = new File(app.getFilesDir(), "pics");
        dir.mkdirs();
        File sunset = png(dir, "sunset.png", 40);
        File beach = png(dir, "beach.png", 20);
        // Registers Pics under test.pics, so names for that authority come from its query and
        // bytes come from the stream registered next.
        Robolectric.setupContentProvider(Pics.class, "test.pics");
        Uri content = Uri.parse("content://test.pics/sunset.png");
        shadowOf(app.getContentResolver()).registerInputStream(content, new FileInputStream(sunset));
        // One pick holds two items, a content URI and a file URI, so both ways of importing run.
        ClipData clip = ClipData.newRawUri("", content);
        clip.addItem(new ClipData.Item(Uri.fromFile(beach)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        answer(a, picked);

        GridView grid = a.findViewById(R.id.media_grid);
        Set<String> names = new HashSet<String>();
        // Importing finishes later. Each poll idles the main looper 20 ms, clears the names and
        // re-reads them from the grid's children, for up to 20 s.
        TvFixture.waitFor("both names in the grid", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            names.clear();
            for (int i = 0; i < grid.getChildCount(); i++) names.add(((TextView) grid.getChildAt(i).findViewById(R.id.image_name)).getText().toString());
            return names.contains("sunset.png") && names.contains("beach.png");
        }, 20000);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.empty_text).getVisibility());

        // Adapter order is not assumed. Items are strings ending in the file name, so sunset.png
        // sits at position 0 or 1.
        int pos = ((String) grid.getAdapter().getItem(0)).endsWith("sunset.png") ? 0 : 1;
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
        String media = fx.tv.await("media ", 10000);
        assertNotNull(media);
        assertTrue(media, media.matches("media " + sunset.length() + " bytes http://127\\.0\\.0\\.1:\\d+/sunset\\.png"));
        TvFixture.waitFor("play", () -> fx.tv.getLog().contains("play"), 10000);
        // By the time play is logged, the log must also hold stop.
        assertTrue(fx.tv.getLog().contains("stop"));

        a.findViewById(R.id.fab_add_media).performClick();
        // A file URI to a file that was never written fails to import. The failure text appears
        // and the grid keeps its 2 items.
        answer(a, new Intent().setData(Uri.fromFile(new File(dir, "gone.png"))));
        TvFixture.waitFor("the import-failed snackbar",
                () -> hasText(a.getWindow().getDecorView(), a.getString(R.string.failed_to_import_format)), 5000);
        assertEquals(2, grid.getAdapter().getCount());

        a.findViewById(R.id.btn_exit).performClick();
        assertNotNull(fx.tv.await("key KEY_EXIT", 10000));
        Thread.sleep(150);
        a.findViewById(R.id.btn_ok).performClick();
        assertNotNull(fx.tv.await("key KEY_ENTER", 10000));

        // Imported pictures are copied into the cache dir under their own names, and destroying
        // the screen deletes both copies.
        File cached = new File(a.getCacheDir(), "sunset.png");
        assertTrue(cached.exists());
        b.pause().stop().destroy();
        assertFalse(cached.exists());
        assertFalse(new File(a.getCacheDir(), "beach.png").exists());
        // The port is parsed from the URL the TV received. Only an IOException, meaning the
        // connection was refused, passes; a successful connect fails the test.
        try (Socket s = new Socket("127.0.0.1", URI.create(media.substring(media.indexOf("http"))).getPort())) {
            fail("the beam server still answers");
        } catch (java.io.IOException expected) {
            // stopped
        }
        r.pause().stop().destroy();
    }
}
