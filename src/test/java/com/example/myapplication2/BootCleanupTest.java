/*
 * Robolectric test of boot cleanup. It fills the local update directory, sends
 * ACTION_BOOT_COMPLETED, and checks that the started DeleteFileService empties the directory and
 * stops itself. A second boot on the already empty directory must succeed the same way.
 */
package com.example.myapplication2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.example.myapplication2.service.DeleteFileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.update.FileManager;

/** At boot the update's files are deleted from the local update directory. */
@RunWith(RobolectricTestRunner.class)
public class BootCleanupTest {

    private void boot(Application app) {
        // Idling the main looper delivers the broadcast, so the receiver has started the service
        // before the next line asks for it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DeleteFileService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start but does not run the service, so the test builds it with
        // the recorded intent and runs one start command.
        DeleteFileService service = Robolectric.buildService(DeleteFileService.class, started)
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bootDeletesWhatTheUpdateLeft() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = FileManager.getLocalUpdateDir(app);
        new File(dir, "localUpdate.zip").createNewFile();
        // The nested directory checks that deletion recurses rather than failing on a non-empty
        // folder.
        new File(dir, "inner/deeper").mkdirs();
        new File(dir, "inner/deeper/system_vendor.zip").createNewFile();

        boot(app);
        assertEquals(0, dir.list().length);

        // A second boot finds nothing to delete and must still stop itself.
        boot(app);
        assertEquals(0, dir.list().length);
    }
}
