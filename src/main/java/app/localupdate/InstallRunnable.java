/*
 * Reboots the device into recovery to install the locally staged packages. loadPendingPackages
 * reads the '#'-separated paths saved under local_pkg_path and puts them in install order.
 * rebootToInstall turns those paths into recovery command lines, writes them to the bootloader
 * control block through the recovery service, and reboots. run holds a wake lock across these
 * steps. Before rebooting it queues a delayed status message, and if anything throws it sends
 * message 7002 with reason 7005 at once.
 */
package app.localupdate;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IRecoverySystem;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.update.FileManager;

public class InstallRunnable implements Runnable {

    private static final String TAG = "InstallRunnable";

    public static File RECOVERY_DIR = new File("/cache/recovery");
    public static File RECOVERY_LOG_DIR = new File(RECOVERY_DIR, "log");
    /**
     * This resolves to the same path as RECOVERY_LOG_DIR, /cache/recovery/log.
     */
    public static final File RECOVERY_LOG_FILE = new File(RECOVERY_DIR, "log");
    public PowerManager.WakeLock wakeLock = null;
    public Context context;
    public Handler handler = null;
    /**
     * loadPendingPackages appends to this list without clearing it, so entries build up if it runs
     * more than once.
     */
    public ArrayList<File> packageFiles = null;

    public InstallRunnable(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        packageFiles = new ArrayList<File>();
    }

    /**
     * Empty pieces are skipped, so an unset preference yields no files. Each system_vendor file is
     * inserted at the front, so a later one ends up ahead of an earlier one. Only the first
     * my_manifest file is moved to the end, and everything else keeps its stored order. For
     * example, a.zip#my_manifest.zip#system_vendor.zip becomes system_vendor.zip, a.zip,
     * my_manifest.zip.
     */
    public final ArrayList<File> loadPendingPackages() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("local_update_data",
                Context.MODE_PRIVATE);
        String localFilePath = sharedPreferences.getString("local_pkg_path", "");
        String[] filePathList = localFilePath.split("#");
        File manifest = null;
        for (int i = 0; i < filePathList.length; i++) {
            if (filePathList[i] == null || filePathList[i].equals("")) {
                continue;
            }
            File file = new File(filePathList[i]);
            if (file.getName().contains("system_vendor")) {
                packageFiles.add(0, file);
            } else if (file.getName().contains("my_manifest") && manifest == null) {
                manifest = file;
            } else {
                packageFiles.add(file);
            }
        }
        if (manifest != null) {
            packageFiles.add(manifest);
        }

        return packageFiles;
    }

    /**
     * Throws SecurityException unless the caller holds the RECOVERY permission. A null list
     * returns without rebooting. Every other path ends either in a reboot or in an IOException.
     */
    public static void rebootToInstall(Context context,
                               ArrayList<File> packageFileList)
            throws IOException {
        context.enforceCallingOrSelfPermission(Manifest.permission.RECOVERY, null);
        if (packageFileList == null) {
            Log.e(TAG, "installOplusLocalPackage failed before reboot, packageFileList is null!!!");
            return;
        }
        RECOVERY_LOG_DIR.delete();

        StringBuilder builder = new StringBuilder();
        boolean needFormatData = false;

        for (File file : packageFileList) {

            // getCanonicalPath resolves links and dot segments. It can throw IOException, which
            // ends the whole call.
            String path = file.getCanonicalPath();
            // This entry is not installed; it only turns on the wipe flag.
            if (path != null && path.equals("/--wipe_data")) {
                needFormatData = true;
                continue;
            }

            // The first four characters are dropped, so /mnt/sdcard/a.zip becomes
            // --update_package=/sdcard/a.zip.
            if (path != null && path.startsWith("/mnt")) {
                path = path.substring(4);
            }

            Log.w(TAG, "!!! REBOOT TO INSTALL " + path + " !!!");
            if (path != null) {
                builder.append("--update_package=" + path);
                builder.append("\n");
            }
        }

        // The wipe line is added after all package lines, so it is always last.
        if (needFormatData) {
            Log.w(TAG, "!!!WIPE DATA FOR OTA!!!");
            builder.append("--wipe_data");
            builder.append("\n");
        }

        // The builder output is already newline-separated, and the loop adds one more newline. Two
        // packages therefore give --update_package=/a, --update_package=/b and a trailing blank
        // line. An empty builder is skipped, which leaves the command empty.
        String commands[] = new String[] {builder.toString()};

        RECOVERY_LOG_FILE.delete();

        StringBuilder command = new StringBuilder();
        for (int i = 0; i < commands.length; ++i) {
            String str = commands[i];
            if (TextUtils.isEmpty(str)) {
                continue;
            }

            // Save the command for next boot
            command.append(str);
            command.append("\n");
        }

        try {
            IRecoverySystem recovery = IRecoverySystem.Stub.asInterface(
                    ServiceManager.getService("recovery"));
            // Without the command, recovery would have nothing to install: fail before rebooting.
            if (!recovery.setupBcb(command.toString())) {
                throw new IOException("Setup BCB failed");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new IOException("Setup BCB failed", e);
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A successful reboot does not return. If control comes back, the IOException makes the
        // caller treat it as a failure.
        pm.reboot(PowerManager.REBOOT_RECOVERY);
        throw new IOException("Reboot failed (no permissions?)");
    }

    /**
     * The message is posted 10000 ms later and is never cancelled. If the reboot fails, it still
     * arrives after the immediate failure message sent by run.
     */
    public final void sendStatusDelayed(int reason) {
        Message msg = handler.obtainMessage(7002);
        Bundle data = new Bundle();
        data.putInt("reason", reason);
        msg.setData(data);
        handler.sendMessageDelayed(msg, 10000L);
    }

    public void run() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    InstallRunnable.class.getSimpleName());
            wakeLock.acquire();
        }

        try {
            Log.d(TAG, "installMode = local_pkg");
            loadPendingPackages();
            // The reason passed here has the same value as the message code, 7002.
            sendStatusDelayed(7002);
            rebootToInstall(context, packageFiles);
        } catch (Exception e) {
            Log.i(TAG, "InstallRunnable  exception:" + e.toString());
            e.printStackTrace();
            Message msg = handler.obtainMessage(7002);
            Bundle data = new Bundle();
            data.putInt("reason", 7005);
            msg.setData(data);
            handler.sendMessage(msg);
            Log.i("CommonUtil", "deleteAllData...");
            Log.w("FileManager", "deleteLocalFile");
            FileManager.getLocalUpdateDir(context);
        } finally {
            // This is reached only when rebootToInstall returns or throws.
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }
}
