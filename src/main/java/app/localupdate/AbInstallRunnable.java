/*
 * Runs a package install on a worker thread while holding a partial wake lock. run acquires the
 * lock, calls installPayload and releases the lock in its finally block. installPayload does the
 * actual work by parsing the package file and then handing the parsed payload to the update engine
 * through a new ABUpdateManager. Failures inside installPayload are caught there and reported
 * through the handler.
 */
package app.localupdate;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;

import app.update.ABUpdateManager;
import app.update.PayloadParser;

public class AbInstallRunnable implements Runnable {
    /**
     * Non-null only while run is executing. It is acquired at the start of run and set back to
     * null after release.
     */
    public PowerManager.WakeLock wakeLock = null;
    public PowerManager powerManager = null;
    public Context context;
    public String packagePath = null;
    public Handler handler = null;

    public AbInstallRunnable(Context context, Handler handler, String packagePath) {
        this.context = context;
        this.packagePath = packagePath;
        this.handler = handler;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public void run() {
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK |
                            PowerManager.ON_AFTER_RELEASE, "ABInstallRunnable");
            // The lock is acquired with no timeout, so the finally block below is the only thing
            // that releases it.
            wakeLock.acquire();
        }

        try {
            installPayload();
        } catch (Exception e) {
            Log.d("ABInstallRunnable", "ABInstallRunnable exception:" + e.toString());
            e.printStackTrace();
        } finally {
            // The release is in finally, so the lock is dropped even when an exception escapes
            // installPayload.
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    /**
     * Parses the package at packagePath, binds the callback, then passes its url, offset, size and
     * headers to the update engine. A failure is reported to the handler as InstallRunnable does:
     * message 7002 with reason 7005.
     */
    public final void installPayload() {
        try {
            PayloadParser.Payload payload = PayloadParser.parse(new File(packagePath));
            Log.e("ABInstallRunnable", payload.toString());
            ABUpdateManager abUpdateManager = new ABUpdateManager(context);
            // The callback is bound before applyPayload is called, so it is registered before the
            // engine is asked to work on this payload.
            abUpdateManager.engine.bind(abUpdateManager.engineCallback);
            abUpdateManager.engine.applyPayload(payload.url, payload.offset, payload.size, payload.headers);
        } catch (Exception e) {
            Log.e("ABInstallRunnable", "e=" + e.toString());
            Message msg = handler.obtainMessage(7002);
            Bundle data = new Bundle();
            data.putInt("reason", 7005);
            msg.setData(data);
            handler.sendMessage(msg);
        }

    }
}
