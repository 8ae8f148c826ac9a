/*
 * Extracts a local update archive, given either as a file path or as a content URI, into the app's
 * local update directory. It then gathers the zip packages found in the extracted tree, records
 * their details in the "local_update_data" preferences and hands the package list to
 * OtaPackageVerifier. run works in two stages: extraction, where any failure code ends the run at
 * once, then a scan of the extracted files that reads the manifest package's metadata through
 * appendOavConfigInfo. Results reach the caller only as handler messages built by sendResult.
 */
package app.localupdate;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import app.update.FileManager;
import app.update.OtaPackageVerifier;
import app.update.OtaPackageVerifier.OtaPackage;

import com.example.myapplication2.R;

import version.VersionUtil;

import app.util.CursorUtil;

import ota.info.OtaInfo;

import androidx.savedstate.d_2;

import strings.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipLocalPackageRunnable implements Runnable {
    private static final String TAG = "UnzipLocalPackageRunnable";
    public Context context;
    public Handler handler;
    public String zipPath;
    /**
     * Filled during run's scan and never cleared, so running the same instance twice would hold
     * both runs' packages.
     */
    public List<OtaPackage> entries = new ArrayList<>();
    /**
     * Passed through to appendOavConfigInfo, where it decides whether packages of one specific
     * component name are accepted.
     */
    public int mode;

    public UnzipLocalPackageRunnable(
            Context context,
            Handler handler,
            String zipPath,
            int mode
    ) {
        this.context = context;
        this.handler = handler;
        this.zipPath = zipPath;
        this.mode = mode;
    }

    @Override
    public void run() {

        Log.d(TAG, "UnzipLocalPackageRunnable start !!!!");

        File zipFile = null;

        InputStream in = null;
        BufferedInputStream bs = null;
        BufferedOutputStream out = null;
        ZipInputStream zin = null;
        FileOutputStream fileOutputStream = null;

        // Stays -1 until extraction finishes; -102, -103 and -104 are sent early, and -105 marks
        // any exception during extraction.
        int result = -1;

        // Every entry is extracted under this directory, and the later scan walks the same
        // directory again.
        String unzipDstPath = FileManager.getLocalUpdateDir(context).getAbsolutePath();

        SharedPreferences.Editor editor = context.getSharedPreferences("local_update_data", Context.MODE_PRIVATE).edit();

        try{
            zipFile = new File(zipPath);
            // A path that names an existing file is read directly; anything else is treated as a
            // content URI string.
            if(zipFile.exists()){
                Log.d(TAG, "zipfile exist");
                // write local package size to shareData
                editor.putLong("local_pkg_size", zipFile.length());
                editor.apply();

                in = new FileInputStream(zipPath);
            } else {
                // 1,request URI permission
                Uri uri = Uri.parse(zipPath);
                try {
                    // Asking for a persistable read grant on a URI the app may not hold throws
                    // SecurityException, which ends the run with -102.
                    context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Log.d(TAG, "uri is granted");
                    if (uri == null) {
                        result = -103;
                        sendResult(result);
                        return;
                    }
                } catch(SecurityException e){
                    // uri不被允许
                    Log.e(TAG, "takePersistableUriPermission ex");
                    result = -102;
                    sendResult(result);
                    return;
                }

                // 2,query package size
                ContentResolver contentResolver = context.getContentResolver();
                Cursor cursor = null;
                long zipFileLength;
                try {
                    // Asks the provider for the "_size" column; a missing row, a null value or any
                    // query exception (including a null cursor) leaves the size at 0 rather than
                    // failing the run.
                    cursor = contentResolver.query(uri, new String[]{"_size"}, null, null, null);
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        zipFileLength = cursor.getLong(0);
                    } else {
                        zipFileLength = 0L;
                    }
                } catch (Exception e) {
                    Log.w("DocumentFile", "Failed query: " + e);
                    zipFileLength = 0L;
                } finally {
                    CursorUtil.closeQuietly(cursor);
                }

                // write local package size to shareData
                editor.putLong("local_pkg_size", zipFileLength);
                editor.apply();

                in = context.getContentResolver().openInputStream(uri);
            }

            // Checked after the input stream is opened, so on -104 the stream is still closed by
            // the finally block.
            boolean isEnoughSpace = LocalPackageUtil.hasEnoughSpace(context);

            if(!isEnoughSpace){
                result = -104;
                sendResult(result);
                return;
            }

            bs = new BufferedInputStream(in);
            zin = new ZipInputStream(bs);

            // The canonical form resolves "..", ".", and links so that each entry path can be
            // compared against it.
            String unzipDstCanonicalPath = new File(unzipDstPath).getCanonicalPath();

            ZipEntry entry = null;
            while ((entry = zin.getNextEntry()) != null) {

                Log.d(TAG, "unzip entry name = " + entry.getName());

                byte[] data = new byte[4096];
                String name = entry.getName();
                File file = new File(unzipDstPath + File.separator + name);
                String fileCanonicalPath = file.getCanonicalPath();
                // Rejects entries that resolve outside the target, e.g. "../x" resolves beside the
                // directory and throws, ending in -105; the trailing separator keeps a sibling
                // such as "update2" from passing as a child of "update".
                if (!fileCanonicalPath.equals(unzipDstCanonicalPath)
                        && !fileCanonicalPath.startsWith(unzipDstCanonicalPath + File.separator)) {
                    throw new IOException("zip entry outside of target dir: " + name);
                }

                Log.d(TAG, "unzip entry.isDirectory = " + entry.isDirectory());

                // Directory entries only create the folder; file entries below create any missing
                // parent folders themselves, because archives need not list directories before
                // their files.
                if (entry.isDirectory()){
                    file.mkdirs();
                    // record chmod result
                    LocalPackageUtil.logChmodResult(file,context);
                } else {
                    File filedir = new File(file.getParent());

                    Log.d(TAG, "unzip entryDir exist = " + filedir.exists());

                    if (!filedir.exists()){
                        Log.d(TAG, "unzip entryDir name = " + filedir.getName());
                        filedir.mkdirs();
                    }

                    if(file.exists()){
                        file.delete();
                    }
                    // Each file entry gets its own streams, and both are closed before the next
                    // entry, so the finally block only ever holds the last entry's streams.
                    fileOutputStream = new FileOutputStream(file);

                    out = new BufferedOutputStream(fileOutputStream, data.length);
                    int count = -1;
                    // Reading from the ZipInputStream stops at the end of the current entry, not
                    // at the end of the archive, so each loop copies exactly one entry.
                    while ((count = zin.read(data, 0, data.length)) != -1) {
                        out.write(data, 0, count);
                    }
                    out.flush();
                    out.close();

                    // record chmod result
                    LocalPackageUtil.logChmodResult(file, context);
                }
            }

            zin.close();

            // Set only after every entry is extracted without exception.
            result = 1;

        }catch (Exception e) {
            e.printStackTrace();
            result = -105;
        }finally{
            // Closing streams that were already closed in the loop is harmless; each close is
            // wrapped so one failure does not skip the rest.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if(result!=1){
            sendResult(result);
            return;
        }

        // Stays -100 when no zip file is found, no manifest package gives metadata, or
        // appendOavConfigInfo rejects the package.
        int retCode = -100;

        String rootPath = FileManager.getLocalUpdateDir(context).getAbsolutePath();
        SharedPreferences.Editor pathEditor = context.getSharedPreferences("local_update_data", Context.MODE_PRIVATE).edit();
        List<String> metaData = new ArrayList<>();
        // Returns null when the directory cannot be listed; otherwise it returns a flat list of
        // every file and folder beneath it.
        List<File> subFiles = getAllSubFiles(rootPath,new ArrayList<File>()) ;

        if(subFiles!=null&&subFiles.size()>0){
            String updatePkgPath = "";

            long length = 0;

            for (int i = 0; i < subFiles.size(); i++) {
                String filePath = subFiles.get(i).getPath();
                Log.d(TAG, "subFiles filePath = " + filePath);

                //拿到cal包的地址保存至sharedPreference中
                if (!subFiles.get(i).isDirectory() && filePath.endsWith("zip")) {
                    // Builds a "#"-separated list of every extracted zip path, not only the
                    // manifest one.
                    updatePkgPath = StringUtil.concat(updatePkgPath, "#", filePath);

                    //获取本地cal包的文件大小
                    length += subFiles.get(i).length();

                    //设置安装包及安装包描述信息
                    if(filePath.contains("my_manifest")){
                        File manifestFile = new File(filePath);
                        metaData = new ArrayList<>();
                        try {
                            // The opened stream and the entry name are passed to d_2.g, whose
                            // result replaces metaData; if the file cannot be opened, metaData
                            // stays as the new empty list.
                            metaData = d_2.g(manifestFile.exists() ? new FileInputStream(manifestFile)
                                            : context.getContentResolver().openInputStream(Uri.parse(filePath)),
                                    "META-INF/com/android/metadata");
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        // The manifest package goes to the front of entries and all other zips are
                        // appended, so the manifest package always comes first regardless of scan
                        // order.
                        entries.add(0,new OtaPackage(metaData,filePath));
                    }else{
                        entries.add(new OtaPackage(filePath) );
                    }
                }
            }

            // Paths and metadata are only written when a manifest package gave metadata; otherwise
            // retCode stays -100.
            if(!metaData.isEmpty()){
                //cal包的安装目录清单
                pathEditor.putString("local_pkg_path", updatePkgPath);
                pathEditor.apply();

                retCode = appendOavConfigInfo(context, metaData, length, mode);
            }
        } else {
            Log.d(TAG, "writeUpdateInfo subFiles = null");
        }

        if (retCode != 0){
            sendResult(retCode);
        } else {
            // Verification only runs when appendOavConfigInfo returned 0; its return value becomes
            // the final result.
            sendResult(OtaPackageVerifier.verifyOtaPackage(context, entries, 20, true));
        }
    }

    /**
     * Reads the package metadata map and writes the fields the local update screens read back from
     * "local_update_data". Returns -100 for a missing map or "ota-type", or for a component
     * refused in this mode. Returns -116 for an Android version mismatch, and 0 after everything
     * is written.
     */
    private int appendOavConfigInfo(Context context, List<String> metaData, long length, int mode) {

        int errorCode = -100;

        SharedPreferences.Editor editor = context.getSharedPreferences("local_update_data", Context.MODE_PRIVATE).edit();

        String systemVersion;
        String compileTime = "";

        // Only a map that contains "ota-type" goes on; a null map or one without that key returns
        // -100.
        Map<String, String> map = d_2.k(metaData);
        if (map == null || !map.containsKey("ota-type")) {
            return errorCode;
        }

        String componentName = map.get("component_name");

        // packages of this component are only accepted in mode 1
        if (TextUtils.equals("my_company", componentName) && mode != 1) {
            return errorCode;
        }

        // with major version upgrades disabled, the package must match the device's Android version
        boolean isDisableMajorvu = (1 == SystemProperties.getInt("ro.oplus.disable_majorvu", 0));

        // The version check is skipped whenever either formatted value is empty; otherwise the two
        // are compared case-insensitively with all spaces removed.
        if (isDisableMajorvu) {
            String osVersion = map.get("os_version");

            String androidVer = VersionUtil.formatVersion(
                    "Android",
                    map.get("android_version")
            );
            String realAndroidVer = VersionUtil.formatVersion(
                    "Android",
                    Build.VERSION.RELEASE
            );

            if (!TextUtils.isEmpty(androidVer) && !TextUtils.isEmpty(realAndroidVer)
                    && !(androidVer.replace(" ", "").equalsIgnoreCase(realAndroidVer.replace(" ", "")))) {
                return -116;
            }
        }

        // write local update pakage info
        editor.putString("local_pkg_ota_type", map.get("ota-type"));
        editor.putString("local_pkg_android_version", map.get("android_version"));
        editor.putString("local_pkg_base_ota_version", map.get("from_version"));
        editor.putString("local_pkg_target_ota_version", map.get("version_name"));
        editor.putString("local_pkg_security_patch", map.get("google_patch"));
        editor.putString("local_pkg_ota_patch_type", map.get("patch_type"));
        if (map.containsKey("wipe")) {
            editor.putString("local_pkg_wipe", map.get("wipe"));
        }

        String os_version = map.get("os_version");
        // Keeps the text after the first "V", e.g. "V13.0" becomes "13.0"; a null or empty
        // os_version falls back to "11".
        if (os_version != null && os_version.length() > 0) {
            if (os_version.contains("V")) {
                os_version = os_version.substring(os_version.indexOf("V") + 1);
            }
            systemVersion = os_version;
        } else {
            systemVersion = "11";
        }

        editor.putString("local_pkg_oplus_version", systemVersion);

        String ota_version = map.get("ota_version");
        String otaVersionType = context.getString(R.string.local_update_version_type_other);
        try {
            // Any ROM_ version without ".Y." gets the rom_w label, and versions with neither ROM_
            // nor PRE_ keep the "other" label.
            if (ota_version != null && ota_version.contains("ROM_")) {
                if (ota_version.contains(".Y.")) {
                    otaVersionType = context.getString(R.string.local_update_version_type_rom_y);
                } else if (ota_version.contains(".W.")) {
                    otaVersionType = context.getString(R.string.local_update_version_type_rom_w);
                } else {
                    otaVersionType = context.getString(R.string.local_update_version_type_rom_w);
                }
            } else if (ota_version != null && ota_version.contains("PRE_")) {
                otaVersionType = context.getString(R.string.local_update_version_type_pre_a);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LocalPcakgeInfoUtil", e.getMessage());
        }
        editor.putString("local_update_version_type", otaVersionType);

        try {
            if (ota_version != null && ota_version.contains("_")) {
                String[] ota_version_array = ota_version.split("_");
                // Needs exactly four "_"-separated parts with a fourth of at least 8 characters;
                // anything else leaves compileTime empty.
                if (ota_version_array != null && ota_version_array.length == 4 && ota_version_array[3].length() >= 8) {
                    String compileTimeOriginal = ota_version_array[3];
                    compileTimeOriginal = compileTimeOriginal.substring(0, 8);
                    // Splits the first 8 characters as 4.2.2, e.g. a fourth part "12345678xy"
                    // gives "1234.56.78".
                    compileTime = compileTimeOriginal.substring(0, 4) + "." + compileTimeOriginal.substring(4, 6) + "." + compileTimeOriginal.substring(6);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LocalPcakgeInfoUtil", e.getMessage());
        }
        editor.putString("local_update_compile_time", compileTime);

        // Overwrites the size stored during extraction with the summed length of the extracted zip
        // files.
        editor.putLong("local_pkg_size", length);
        Log.d("LocalPcakgeInfoUtil", "write file length : " + length);

        // Stores the device's current OTA version next to the package's, so both can be read back
        // together.
        editor.putString("old_otaVersion", OtaInfo.getOtaVersion());
        editor.putString("new_otaVersion", ota_version);

        editor.apply();

        return 0;
    }



    /**
     * Walks the tree depth first into fileList, adding each subdirectory's contents before the
     * subdirectory itself. Returns null only when the top path cannot be listed; an unlistable
     * subdirectory is skipped. An empty directory gives an empty list.
     */
    public List<File> getAllSubFiles(String path, List<File> fileList) {
        Log.d(TAG, "getAllSubFileList path = " + path);
        File dir = new File(path);
        File[] subFiles = dir.listFiles();
        if(subFiles==null){
            Log.d(TAG, "getAllSubFileList subFiles = null");
            return null;
        }
        for (int i = 0; i < subFiles.length; i++) {
            if (subFiles[i].isDirectory()) {
                path = subFiles[i].getPath();
                getAllSubFiles(path, fileList);
            }
            Log.d(TAG, "getAllSubFileList = " + subFiles[i].getPath());
            fileList.add(subFiles[i]);
        }
        return fileList;
    }



    /**
     * Sends one message per call with what 11103 and the integer under the "result" key; the
     * handler must be non-null before run starts.
     */
    public void sendResult(int result) {
        Log.d(TAG, "setResult ,result = " + result);
        Message message = handler.obtainMessage();
        message.what = 11103;
        Bundle bundle = new Bundle();
        bundle.putInt("result", result);
        message.setData(bundle);
        handler.sendMessage(message);
    }
}
