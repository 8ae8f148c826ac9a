/*
 * Robolectric tests of "Install now". A START_INSTALL broadcast opens a dialog, and confirming it
 * queues an install on LocalService's executor. Recovery installs go through a RecoveryService
 * binder and then reboot; A/B installs pass the payload's url, range and headers to an
 * UpdateEngineService binder. Both binders are registered in setUp under the service names the
 * code looks up. The tests observe the outcome through those fakes, the status TextView's
 * main-thread texts and the reasons an install task posts to reasonHandler.
 */
package com.example.myapplication2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IRecoverySystem;
import android.os.IUpdateEngine;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.text.Editable;
import android.text.TextWatcher;

import com.example.myapplication2.service.LocalService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.localupdate.AbInstallRunnable;
import app.localupdate.InstallRunnable;
import app.update.TestPackages;
import device.RecoveryService;
import device.UpdateEngineService;

/** "Install now" writes recovery commands and reboots, or hands the payload to the update engine. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private Application app;
    private LocalService service;
    /**
     * Registered as the recovery binder; bootloaderCommand holds what the install wrote.
     */
    private RecoveryService recovery = new RecoveryService();
    /**
     * Registered as the update engine binder; it records the arguments it receives and calls back
     * on its worker thread.
     */
    private UpdateEngineService engine = new UpdateEngineService();
    /** The status texts set on the main thread. */
    private final List<String> statusTexts = Collections.synchronizedList(new ArrayList<>());
    /** The reasons an install task reports to reasonHandler. */
    private final List<Integer> reasons = new ArrayList<>();
    private Handler reasonHandler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowServiceManager.addBinderService("recovery", IRecoverySystem.class, recovery);
        ShadowServiceManager.addBinderService("android.os.UpdateEngineService", IUpdateEngine.class, engine);
        // Setting up MainActivity creates the statusText the watcher below attaches to.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Created but not started; installNow's broadcast path queues work on its executor.
        service = Robolectric.buildService(LocalService.class).create().get();
        MainActivity.statusText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only main-thread changes are kept, so the list reflects what the user would see,
                // in order.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    statusTexts.add(s.toString());
                }
            }

            public void afterTextChanged(Editable s) { }
        });
        reasonHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reasons.add(msg.getData().getInt("reason"));
            }
        };
    }

    private void installNow() throws Exception {
        app.sendBroadcast(new Intent("com.example.localUpdate.START_INSTALL"));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast shows a confirmation dialog; pressing its positive button is what starts
        // the install.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for the queued install by blocking on an empty task submitted after it.
        service.executor.submit(() -> { }).get();
    }

    private List<String> reboots() {
        return shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons();
    }

    @Test
    public void recoveryInstallWritesCommandsAndReboots() throws Exception {
        String dir = app.getFilesDir().getCanonicalPath();
        app.getSharedPreferences("local_update_data", Context.MODE_PRIVATE).edit().putString("local_pkg_path",
                "#" + dir + "/my_manifest.zip#/--wipe_data#/mnt/sdcard/a.zip#" + dir + "/system_vendor.zip").commit();

        installNow();
        assertNull(recovery.bootloaderCommand);
        // Without the RECOVERY permission nothing is written and no reboot happens.
        assertTrue(reboots().isEmpty());
        // The failure is reported at once, and the task returns instead of throwing.
        new InstallRunnable(app, reasonHandler).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Run directly, the task posts reason 7005 exactly once.
        assertEquals(Collections.singletonList(7005), reasons);

        shadowOf(app).grantPermissions(Manifest.permission.RECOVERY);
        installNow();
        assertEquals("--update_package=" + dir + "/system_vendor.zip\n--update_package=/sdcard/a.zip\n"
                + "--update_package=" + dir + "/my_manifest.zip\n--wipe_data\n\n", recovery.bootloaderCommand);
        assertEquals(Collections.singletonList("recovery"), reboots());
    }

    private File abPackage(byte[] payload) throws Exception {
        return TestPackages.write(new File(app.getCacheDir(), "ab.zip"), TestPackages.zip(TestPackages.entries(
                "payload_properties.txt", "FILE_HASH=abc\nFILE_SIZE=9\n", "stored:payload.bin", payload)));
    }

    private void installAb(File pkg) throws Exception {
        // Setting ro.virtual_ab.enabled sends the install down the A/B path.
        SystemProperties.set("ro.virtual_ab.enabled", "true");
        app.getSharedPreferences("local_update_data", Context.MODE_PRIVATE).edit()
                .putString("packagePath", pkg.getPath()).commit();
        installNow();
        // The engine calls back on its own thread, which ends; the texts are set on the main one.
        engine.worker.join(5000);
        assertFalse(engine.worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void abUpdateHandsPayloadToEngine() throws Exception {
        byte[] payload = new byte[100_000];
        // The marker at the payload's start is the only place those four bytes occur in the
        // archive, so searching for them finds the data offset.
        System.arraycopy("CrAU".getBytes(), 0, payload, 0, 4);
        File pkg = abPackage(payload);
        installAb(pkg);

        byte[] bytes = Files.readAllBytes(pkg.toPath());
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset.
        int offset = new String(bytes, "ISO-8859-1").indexOf("CrAU");
        assertEquals("file://" + pkg.getAbsolutePath(), engine.url);
        assertEquals(offset, engine.offset);
        assertEquals(payload.length, engine.size);
        assertArrayEquals(new String[]{"FILE_HASH=abc", "FILE_SIZE=9"}, engine.headers);
        // Progress must pass 66% and 100% on the main thread before the final restart message.
        assertTrue(statusTexts.toString(), statusTexts.contains("66%") && statusTexts.contains("100%"));
        assertEquals("After the update is completed, please restart the phone for system upgrade",
                statusTexts.get(statusTexts.size() - 1));
    }

    @Test
    public void failingEngineAndMissingPayload() throws Exception {
        installAb(abPackage("not a payload".getBytes()));
        // A payload without the marker makes the engine fail, and the last status text reports it.
        assertEquals("Update failed", statusTexts.get(statusTexts.size() - 1));

        // A fresh engine proves the next case never reaches it.
        engine = new UpdateEngineService();
        ShadowServiceManager.addBinderService("android.os.UpdateEngineService", IUpdateEngine.class, engine);
        File noPayload = TestPackages.write(new File(app.getCacheDir(), "nopayload.zip"),
                TestPackages.zip(TestPackages.entries("payload_properties.txt", "A=1\n")));
        new AbInstallRunnable(app, reasonHandler, noPayload.getPath()).run();
        shadowOf(Looper.getMainLooper()).idle();
        // A package without payload.bin posts reason 7005, and neither applyPayload data nor a
        // callback reaches the engine.
        assertEquals(Collections.singletonList(7005), reasons);
        assertNull(engine.url);
        assertNull(engine.callback);
    }
}
