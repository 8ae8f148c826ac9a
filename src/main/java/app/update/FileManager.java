/*
 * Finds the app's private files directory, creating it when it is missing, and deletes a file or a
 * whole directory tree. getLocalUpdateDir builds on getFilesDirPath, so both run a mkdirs check on
 * the same directory. Failures of mkdirs or delete are only logged, never thrown or reported to
 * the caller, so callers must check the file system themselves.
 */
package app.update;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class FileManager {

    private static final String TAG = "FileManager";


    /**
     * The root dir of this app.
     *
     * @param context
     * @return absolute path of the app's files dir
     */
    public static String getFilesDirPath(Context context) {
        File filesDir = context.getFilesDir();
        Log.d(TAG, "getFilesDir = " + filesDir.getAbsolutePath());
        if (!filesDir.exists()) {
            if (!filesDir.mkdirs())
                Log.e(TAG, "download dir mkdirs failed!");
        }

        return filesDir.getAbsolutePath();
    }

    /**
     * Deletes children before their parent, depth first, because File.delete fails on a directory
     * that still holds entries; a missing target is logged and skipped.
     */
    public static void deleteRecursively(File target) {
        if (!target.exists()) {
            Log.e(TAG, target.getName() + " not exist");
            return;
        }
        if (target.isFile()) {
            if (!target.delete()) {
                Log.e(TAG, target.getName() + " delete failed");
            }
        } else if (target.isDirectory()) {
            File[] files = target.listFiles();
            // listFiles gives null on an I/O error, so null and empty both lead to a single delete
            // attempt with no recursion.
            if (files == null || files.length == 0) {
                // empty directory
                if (!target.delete()) {
                    Log.e(TAG, target.getName() + " delete failed");
                }
                return;
            }

            for (int i = 0; i < files.length; i++) {
                deleteRecursively(files[i]);
            }

            if (!target.delete()) {
                Log.e(TAG, target.getName() + " delete failed");
            }
        }

    }

    /**
     * @param context
     * @return the app's files dir, created if missing
     */
    public static File getLocalUpdateDir(Context context) {
        // Wraps the same path getFilesDirPath returns, so the second mkdirs check only matters if
        // the directory vanished in between.
        File dir = new File(getFilesDirPath(context));
        if (!dir.exists()) {
            if (!dir.mkdirs())
                Log.e(TAG, "localUpdate dir mkdirs failed!");
        }
        return dir;
    }
}
