package app.localupdate;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;

import app.update.ABUpdateManager;
import app.update.PayloadParser;

public class AbInstallRunnable implements Runnable {
    public PowerManager.WakeLock wakeLock = null;
    public PowerManager powerManager = null;
    public Context context;
    public String packagePath = null;

    public AbInstallRunnable(Context context, Handler handler, String packagePath) {
        this.context = context;
        this.packagePath = packagePath;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * The wake lock is held for the whole install call and released in finally, so an exception
     * never leaves it held.
     */
    public void run() {
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK |
                            PowerManager.ON_AFTER_RELEASE, "ABInstallRunnable");
            wakeLock.acquire();
        }

        try {
            installPayload();
        } catch (Exception e) {
            Log.d("ABInstallRunnable", "ABInstallRunnable exception:" + e.toString());
            e.printStackTrace();
        } finally {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    /**
     * Parses the package at packagePath, binds the callback, then passes its url, offset, size and
     * headers to the update engine. Any failure is only logged here, so run never sees it.
     */
    public final void installPayload() {
        try {
            PayloadParser.Payload payload = PayloadParser.parse(new File(packagePath));
            Log.e("ABInstallRunnable", payload.toString());
            ABUpdateManager abUpdateManager = new ABUpdateManager(context);
            abUpdateManager.engine.bind(abUpdateManager.engineCallback);
            abUpdateManager.engine.applyPayload(payload.url, payload.offset, payload.size, payload.headers);
        } catch (Exception e) {
            Log.e("ABInstallRunnable", "e=" + e.toString());
        }

    }
}
