/*
 * Copies a chosen update package into the app's local update directory as localUpdate.zip and
 * reports one result code through sendResult. The package can be given as a file path or as a
 * content URI string. run holds a wake lock and first applies some checks that can end early
 * without copying: the d_2.h() case, low battery, a specific component package name, and low free
 * space. Otherwise it makes up to three copy attempts. On success it saves the copied file's path
 * under local_pkg_path in the local_update_data preferences, which is where
 * InstallRunnable.loadPendingPackages reads it.
 */
package app.localupdate;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import androidx.savedstate.d_2;
import app.update.FileManager;
import app.util.CursorUtil;

public class CopyRunnable implements Runnable {
    private static final String TAG = "CopyRunnable";

    /**
     * Acquired at the start of run and released at its end, after the result has been sent.
     */
    public PowerManager.WakeLock wakeLock = null;
    public Context context;
    /**
     * Tried first as a file-system path. If no file exists there, it is parsed as a content URI.
     */
    public String sourcePath = null;
    public Handler handler = null;

    public CopyRunnable(Context context, String sourcePath, Handler handler) {
        this.context = context;
        this.sourcePath = sourcePath;
        this.handler = handler;
    }

    public void run() {


        if (wakeLock == null) {
            PowerManager powerManager =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK
                            | PowerManager.ON_AFTER_RELEASE
                    , CopyRunnable.class.getSimpleName());
            wakeLock.acquire();
        }

        int result = 0;

        // When d_2.h() is true, result 1 is reported at once, and no battery, space or copy step
        // runs.
        if (d_2.h()) {
            result = 1;
            sendResult(result);
        } else {
            // Registering a null receiver for the sticky battery broadcast only returns the last
            // battery intent; no receiver stays registered.
            Intent intent = context.getApplicationContext()
                    .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            //当前power
            int level = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;
            // Both fallbacks are below 20: -1 when the level extra is missing, and 0 when no
            // intent came back. So an unknown level counts as low battery and gives -115. The raw
            // EXTRA_LEVEL is compared without scaling by EXTRA_SCALE.
            boolean isLowPower = level < 20;
            if (isLowPower) {
                Log.i("LocalPcakgeInfoUtil", "ota low power, skip install");
                result = -115;
                sendResult(result);
            } else if (sourcePath.contains("oplus_component_local.zip")) {
                result = 1;
                sendResult(result);
            } else if (!LocalPackageUtil.hasEnoughSpace(context)) {
                result = -104;
                sendResult(result);
            } else {
                // Each continue abandons the current attempt but keeps its failure code; only a
                // successful copy breaks out. If all three attempts fail, the code from the third
                // one is sent. For example, three permission failures send -102.
                for (int i = 0; i < 3; i++) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("local_update_data", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    InputStream in = null;
                    try {
                        File fromFile = new File(sourcePath);
                        Log.d(TAG, "path = " + sourcePath + "file name = " + fromFile.getName());
                        File targetFile = new File(FileManager.getLocalUpdateDir(context) + File.separator + "localUpdate.zip");
                        Log.d(TAG, "topath = " + targetFile.getAbsolutePath());

                        // Any earlier localUpdate.zip is removed before this attempt copies over
                        // it.
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }

                        long sourceFileSize = 0;
                        // No file at the path means it is treated as a URI. A persistable read
                        // grant keeps access across restarts. The SecurityException thrown when no
                        // such grant is offered gives -102.
                        if (!fromFile.exists()) {
                            Uri fromUri = Uri.parse(sourcePath);
                            try {
                                context.getContentResolver().
                                        takePersistableUriPermission(fromUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Log.d(TAG, "uri is granted");
                                if (fromUri == null) {
                                    result = -103;
                                    continue;
                                }
                            } catch (SecurityException ex) {
                                Log.e(TAG, "takePersistableUriPermission ex");
                                result = -102;
                                continue;
                            }
                            // get file size
                            ContentResolver contentResolver = context.getContentResolver();
                            Cursor cursor = null;
                            try {
                                // The size comes from the provider's _size column. If the query
                                // throws, the cursor is empty or the value is null, sourceFileSize
                                // stays 0. A null cursor ends up in the catch through the
                                // NullPointerException from moveToFirst.
                                cursor = contentResolver.query(fromUri, new String[]{"_size"}, null, null, null);
                                if (cursor.moveToFirst()) {
                                    if (!cursor.isNull(0)) {
                                        sourceFileSize = cursor.getLong(0);
                                    }
                                }
                            } catch (Exception e) {
                                Log.w("DocumentFile", "Failed query: " + e);
                            } finally {
                                CursorUtil.closeQuietly(cursor);
                            }
                            in = context.getContentResolver().openInputStream(fromUri);

                        } else {
                            in = new FileInputStream(sourcePath);
                            // For a real file, the size is its length in bytes.
                            sourceFileSize = fromFile.length();
                        }

                        // Under d_2.h(), the source size is compared with the free bytes in the
                        // files directory. For example, a 3 GB source with 1 GB free stores 2 GB
                        // as ab_update_free_memory_size and gives -104. An unknown size of 0
                        // always passes this check.
                        if (d_2.h()) {
                            StatFs stat = new StatFs(FileManager.getFilesDirPath(context));
                            long blockSize = stat.getBlockSizeLong();
                            long neededSpace = sourceFileSize - (stat.getAvailableBlocksLong() * blockSize);
                            if (neededSpace > 0) {
                                editor.putLong("ab_update_free_memory_size", neededSpace);
                                editor.apply();
                                result = -104;
                                continue;
                            }
                        }

                        Log.e("CopyRunnable", "start copy file");
                        // openInputStream can return null. That case is treated as a copy failure,
                        // not as an exception.
                        if (in == null) {
                            Log.e("CopyRunnable", "in is null");
                            result = -105;
                            continue;
                        }
                        // copyToFile signals failure by returning false, so the failure has to be
                        // checked here and not in the catch below.
                        if (!FileUtils.copyToFile(in, targetFile)) {
                            Log.d(TAG, "copyToFile fail!");
                            result = -105;
                            continue;
                        }
                        // The permission changes are only logged and do not affect the result.
                        LocalPackageUtil.logChmodResult(targetFile, context);
                        // A single path is stored with no '#' separators, so loadPendingPackages
                        // will find exactly one package.
                        editor.putString("local_pkg_path", targetFile.getAbsolutePath());
                        editor.apply();
                        result = 1;
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, e.getMessage());
                        result = -105;
                    } finally {
                        // Runs after every attempt, including those left through continue or
                        // break, so no attempt leaves its stream open.
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException ioException) {
                            Log.d(TAG, " close ioException," + ioException.getMessage());
                        }
                    }
                }
                // Sent once, after the loop, with the result of the final attempt.
                sendResult(result);
            }
        }

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Every outcome leaves run as message 11101 with an int named result. Success is 1 and
     * failures are negative codes.
     */
    public void sendResult(int result) {
        Log.d(TAG, "sendCMDToService, key = result," + "value = " + result);
        Message msg = handler.obtainMessage();
        msg.what = 11101;
        Bundle data = new Bundle();
        data.putInt("result", result);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
