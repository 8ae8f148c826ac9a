/*
 * Robolectric tests of component package handling. A component package is an outer zip holding a
 * manifest zip and a nested vendor zip. Unpacking it should write both into the files directory,
 * record their paths and manifest fields in the local_update_data prefs, and then verify them. The
 * main test drives the whole flow through TypeReceiver and LocalService; the other calls
 * UnzipLocalPackageRunnable directly to check its failure codes.
 */
package com.example.myapplication2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.example.myapplication2.broadcast.TypeReceiver;
import com.example.myapplication2.service.LocalService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.localupdate.UnzipLocalPackageRunnable;
import app.update.TestPackages;

/** A component package is unpacked, its manifest read into the prefs, and its packages verified. */
@RunWith(RobolectricTestRunner.class)
public class ComponentPackageTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("local_update_data", Context.MODE_PRIVATE);
        // The device's free space: 4 GB under the files dir.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
    }

    private File componentPackage(String... metadata) throws Exception {
        // Both inner entries are themselves zips built by TestPackages; only the manifest's
        // metadata varies.
        byte[] manifest = TestPackages.withMetadata(metadata);
        byte[] vendor = TestPackages.withMetadata("ota-type=AB");
        return TestPackages.write(new File(app.getCacheDir(), "component/update.zip"),
                TestPackages.zip(TestPackages.entries("my_manifest.zip", manifest, "sub/system_vendor.zip", vendor)));
    }

    @Test
    public void componentPackageIsUnpackedDescribedAndVerified() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing services started during activity setup makes getNextStartedService return the
        // one TypeReceiver starts.
        shadowOf(app).clearStartedServices();
        File pkg = componentPackage("ota-type=AB", "android_version=13", "os_version=V13.1",
                "ota_version=ROM_11.Y.01_0001_12345678ab", "from_version=ROM_11.Y.01_0001_12345678aa",
                "google_patch=20230105");
        prefs.edit().putString("packagePath", pkg.getPath()).commit();

        app.sendBroadcast(new Intent(app, TypeReceiver.class).putExtra("isComponent", "yes"));
        shadowOf(Looper.getMainLooper()).idle();
        // Android creates the started LocalService and hands it the intent.
        LocalService service = Robolectric.buildService(LocalService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // Getting an empty task's result makes the test wait, relying on the work queued before it
        // to finish first; the later idle then delivers the UI updates it posted.
        service.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();

        File manifest = new File(app.getFilesDir(), "my_manifest.zip");
        File vendor = new File(app.getFilesDir(), "sub/system_vendor.zip");
        assertTrue(manifest.isFile() && vendor.isFile());
        String paths = prefs.getString("local_pkg_path", "");
        // Paths are stored '#'-separated, each prefixed by '#'.
        assertTrue(paths.contains("#" + manifest.getPath()) && paths.contains("#" + vendor.getPath()));
        assertEquals("AB", prefs.getString("local_pkg_ota_type", null));
        // os_version V13.1 is stored without its leading V.
        assertEquals("13.1", prefs.getString("local_pkg_oplus_version", null));
        // The last ota_version field, 12345678ab, contributes its first eight digits grouped
        // 4.2.2, giving 1234.56.78.
        assertEquals("1234.56.78", prefs.getString("local_update_compile_time", null));
        assertEquals(app.getString(R.string.local_update_version_type_rom_y),
                prefs.getString("local_update_version_type", null));
        // The recorded size is the sum of the unpacked files, not the outer zip.
        assertEquals(manifest.length() + vendor.length(), prefs.getLong("local_pkg_size", 0));
        TextView state = activity.findViewById(R.id.state);
        // This machine has no /system/etc/security/otacerts.zip, so the signature check fails.
        assertEquals("Decompression and verification failed\uff01", state.getText().toString());
    }

    private int unzip(File pkg) {
        final List<Integer> results = new ArrayList<>();
        // The runnable reports through a Handler on the main looper, so results are collected
        // there after idle.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                results.add(msg.getData().getInt("result"));
            }
        };
        // run executes on the test thread; the message is only delivered by the idle that follows.
        new UnzipLocalPackageRunnable(app, handler, pkg.getPath(), 0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one result must be posted per run.
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void manifestWithoutTypeAndEscapingEntryFail() throws Exception {
        // A manifest without ota-type fails with -100 before any manifest field reaches the prefs.
        assertEquals(-100, unzip(componentPackage("os_version=V13.1")));
        assertFalse(prefs.contains("local_pkg_ota_type"));
        assertFalse(prefs.contains("local_pkg_oplus_version"));

        File escaping = TestPackages.write(new File(app.getCacheDir(), "component/evil.zip"),
                TestPackages.zip(TestPackages.entries("../evil.zip", "x")));
        assertEquals(-105, unzip(escaping));
        // An entry named ../evil.zip would land beside the files directory; -105 means it was
        // refused and nothing was written there.
        assertFalse(new File(app.getFilesDir().getParentFile(), "evil.zip").exists());
    }
}
