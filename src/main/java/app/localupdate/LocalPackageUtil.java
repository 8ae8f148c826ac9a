/*
 * Holds static helpers for the local copy: a free-space check against the stored package size and
 * a logged permission step on the copied file and its directories.
 */
package app.localupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

import androidx.savedstate.d_2;
import app.update.FileManager;

public class LocalPackageUtil {

    private static final String TAG = "LocalPcakgeInfoUtil";

    /**
     * The check needs 1.2 times the size stored under local_pkg_size. For example, a 1,000 MB
     * package needs 1,200 MB. With 900 MB free, 300 MB is stored as ab_update_free_memory_size and
     * the method returns false. A missing size reads as 0, so the check passes.
     */
    public static boolean hasEnoughSpace(Context context) {
        long dataFreeSpace = 0;
        SharedPreferences sharedPreferences = context.getSharedPreferences("local_update_data",
                Context.MODE_PRIVATE);
        String dir = FileManager.getFilesDirPath(context);
        StatFs stat = new StatFs(dir);
        long blockSize = stat.getBlockSizeLong();
        dataFreeSpace = stat.getAvailableBlocksLong() * blockSize;
        long fileSize = sharedPreferences.getLong("local_pkg_size", 0);
        long needDataSpace = (long) (fileSize * 1.2);
        Log.d(TAG, "needDataSpace: " + needDataSpace + " dataFreeSpace: " + dataFreeSpace);
        if (dataFreeSpace < needDataSpace) {
            SharedPreferences.Editor editor = context.getSharedPreferences("local_update_data",
                    Context.MODE_PRIVATE).edit();
            long needSpace = needDataSpace - dataFreeSpace;
            editor.putLong("ab_update_free_memory_size", needSpace);
            editor.apply();
            return false;
        }
        return true;
    }


    /**
     * d_2.a is applied to the files directory, the update directory and then the file. The &&
     * chain stops at the first false, and the combined result is only logged.
     */
    public static void logChmodResult(File targetFile, Context context) {
        boolean chmodResult = d_2.a(new File(FileManager.getFilesDirPath(context)))&&
                d_2.a(FileManager.getLocalUpdateDir(context)) &&
                d_2.a(targetFile);
        Log.e(TAG, "chmodResult = " + chmodResult + ", targetFile = " + targetFile.getAbsolutePath());
    }
}
