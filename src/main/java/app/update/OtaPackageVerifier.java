/*
 * Checks a chain of OTA update zip packages against the running device before install, returning 0
 * or a negative failure code. verifyOtaPackage walks the list in order; when more packages follow,
 * it reads the component-version entries from the first readable package's metadata and hands them
 * to every later package, switching those packages to component mode. Each package has its
 * signature checked, and then its metadata lines, read and cached by OtaPackage.getZipFileContent,
 * are compared with system properties and the device OTA version. The first failing package stops
 * the walk, and a failure also sets retry flags in the local_update_data preferences.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import androidx.savedstate.d_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import ota.info.OtaInfo;

public class OtaPackageVerifier {
    private static final String TAG = "VerifyOTAPackageUtil";

    /**
     * Values for OtaPackage.verifyMode. Mode 0 compares the package with the device patch level,
     * prefix, NV id and number version. Mode 1 compares its component versions with the reference
     * package and with the device image versions.
     */
    private static final int TYPE_CHECK_OLD = 0;
    private static final int TYPE_CHECK_COMPONENT = 1;

    /**
     * Result codes: 0 is success and every failure is negative. The method returns one of them and
     * maps it to a report string after the loop.
     */
    private static final int VERIFY_SUCCESS = 0;
    private static final int VERIFY_FAILED_NO_PACKAGE = -100;
    private static final int VERIFY_EXCEPTION = -102;
    private static final int VERIFY_GOOGLE_PATCH_ERROR = -106;
    private static final int VERIFY_FILE_NV_MSG_DIFFRENT = -108;
    private static final int VERIFY_VERSION_ERROR_NUMBERVERSION = -109;
    private static final int VERIFY_VERSION_ERROR_PREFIX = -110;
    private static final int VERIFY_PKG_SIGN_ERROR = -111;
    private static final int VERIFY_VERSION_ERROR_INCREMENTAL_OTA = -112;
    private static final int VERIFY_VERSION_ERROR_COMPONENT_CONSISTENCY = -113;
    private static final int VERIFY_VERSION_ERROR_INCREMENTAL_COMPONENT = -114;

    /*
     * verifyOtaPackage : supports incremental update
     *   verifyMode == 0: checks google patch, prefix, nv and number version
     *   verifyMode == 1: checks the components against the first package of the list
     *   every package must verify successfully
     */
    public static int verifyOtaPackage(Context context, List<OtaPackage> packages, int verifyTrigger, boolean fotaParser) {
        // A null list fails at once without touching preferences. An empty list skips the loop and
        // returns VERIFY_SUCCESS.
        if(packages == null) return VERIFY_FAILED_NO_PACKAGE;

        // The loop runs only while result is VERIFY_SUCCESS. Each check below first stores its own
        // error code in result, so a plain continue ends the walk with that code. Only a passing
        // package sets result back to VERIFY_SUCCESS before going on to the next one.
        int result = VERIFY_SUCCESS;
        Iterator<OtaPackage> iterator = packages.iterator();
        // bestContent and bestComponents come from the first package that has a successor and
        // readable metadata. otaPackage is kept after the loop to name the package that stopped
        // the walk.
        Map<String,String> bestComponents = null;
        OtaPackage otaPackage = null;
        List<String> bestContent = null;
        while (result == VERIFY_SUCCESS && iterator.hasNext()) {
            otaPackage = iterator.next();

            // 获取最优包版本信息ota-version-component
            if (iterator.hasNext() && bestContent == null) {
                // This branch is taken only while no reference is known and another package
                // follows, so a lone or final package is never used as the reference. Example: in
                // a list of three, the first is read here and stays in mode 0, while the second
                // and third take the else branch.
                bestContent = otaPackage.getZipFileContent();
                if (bestContent != null) {
                    bestComponents = new HashMap<>();
                    boolean check = false;
                    for (String line : bestContent) {
                        // A line such as a_componet_version_b=7 becomes key a_componet_version_b
                        // with value 7. Splitting at the first = keeps any further = in the value.
                        if (line.contains("_componet_version_") && line.contains("=")) {
                            int equalsIndex = line.indexOf("=");
                            bestComponents.put(line.substring(0, equalsIndex), line.substring(equalsIndex + 1));
                        }
                        if (line.contains("check_components_prop=true")) {
                            check = true;
                        }
                    }
                    // The collected versions are kept only when some metadata line contains
                    // check_components_prop=true. Otherwise later packages still switch to
                    // component mode but get no components, so the consistency comparison is
                    // skipped for them.
                    if (!check) {
                        bestComponents = null;
                    }
                } else {
                    bestComponents = null;
                }
            } else if (bestContent != null) {
                // 列表版本参数
                otaPackage.verifyMode = TYPE_CHECK_COMPONENT;
                // Every package after the reference shares this same map instance, which is null
                // when the reference lacked the check flag.
                otaPackage.components = bestComponents;
            }

            try {
                boolean verified;
                if (otaPackage != null) {
                    File file = otaPackage.file;
                    // The signature is checked only for an existing regular file. For a missing
                    // path the metadata checks still run, which can succeed when content was
                    // supplied to the constructor.
                    if (file.exists() && file.isFile()) {
                        // fotaParser only selects which PackageCertVerifier method checks the
                        // file.
                        if (fotaParser) {
                            verified = PackageCertVerifier.verifyLocalPackage(file);
                        } else {
                            verified = PackageCertVerifier.verifyZipPackage(file);
                        }
                        if (!verified) {
                            // A false result ends the walk with VERIFY_PKG_SIGN_ERROR before any
                            // metadata is read.
                            result = VERIFY_PKG_SIGN_ERROR;
                            continue;
                        }
                    }
                    // Metadata lines are cached in the package, so the reference package is not
                    // read a second time here.
                    List<String> otaInfo = otaPackage.getZipFileContent();
                    Map<String, String> map = d_2.k(otaInfo);
                    // Without a map holding ota-type, control drops to VERIFY_FAILED_NO_PACKAGE
                    // below.
                    if (map != null && map.containsKey("ota-type")) {
                        boolean allowDowngrade = false;
                        for (String line : otaInfo) {
                            // The whole line must equal allow_downgrade=yes, ignoring case. A
                            // match anywhere in the metadata lets the package pass without any
                            // version checks, and the walk moves on to the next package.
                            if(line.equalsIgnoreCase("allow_downgrade=yes")) {
                                Log.d(TAG, "allow_downgrade canJumpVerify");
                                allowDowngrade = true;
                            }
                        }
                        if (allowDowngrade) {
                            result = VERIFY_SUCCESS;
                            continue;
                        }
                        if (otaPackage.verifyMode == TYPE_CHECK_OLD) {
                            String packageGooglePatchLevel = map.get("google_patch");
                            // Dashes are stripped from the device patch level so it can be
                            // compared with the package value as a plain string. The check is
                            // skipped when the package has no google_patch or the property is
                            // empty, and it fails only when the package value sorts lower.
                            String deviceGooglePatchLevel = SystemProperties.get(
                                "ro.build.version.security_patch", "").replace("-", "");
                            if (packageGooglePatchLevel != null && !deviceGooglePatchLevel.isEmpty() &&
                                    (packageGooglePatchLevel.compareTo(deviceGooglePatchLevel) < 0)) {
                                result = VERIFY_GOOGLE_PATCH_ERROR;
                                Log.e(TAG, "GooglePatchLevel not match deviceGooglePatchLevel = " +
                                          deviceGooglePatchLevel + " ,packageGooglePatchLevel = " +
                                          packageGooglePatchLevel);
                                continue;
                            }
                            // ota_version is read once here and reused by the number-version check
                            // further down.
                            String prefixVersionValue = map.get("ota_version");
                            if (prefixVersionValue != null) {
                                try {
                                    // The prefix is the text before the first underscore, so
                                    // ABC_1_2_3 gives ABC. A value without an underscore gives an
                                    // empty prefix, so two such values on both sides match each
                                    // other.
                                    String prefixNewOtaVersion = "";
                                    if (prefixVersionValue.contains("_")) {
                                        String[] splitNewOtaVersion = prefixVersionValue.split("_");
                                        prefixNewOtaVersion = splitNewOtaVersion[0];
                                    }
                                    String localOtaVersion = OtaInfo.getOtaVersion();
                                    String prefixOldOtaVersion = "";
                                    if (localOtaVersion != null && localOtaVersion.contains("_")) {
                                        String[] splitOldOtaVersion = localOtaVersion.split("_");
                                        prefixOldOtaVersion = splitOldOtaVersion[0];
                                    }
                                    // The comparison ignores case. A null device version yields an
                                    // empty prefix, so it only matches a package version without
                                    // an underscore.
                                    if (!prefixOldOtaVersion.equalsIgnoreCase(prefixNewOtaVersion)) {
                                        result = VERIFY_VERSION_ERROR_PREFIX;
                                        Log.e(TAG, "device prefix not match devicePrefix = " +
                                                   prefixOldOtaVersion + " ,packagePrefix = " + prefixNewOtaVersion);
                                        continue;
                                    }
                                } catch (Exception e) {
                                    result = VERIFY_VERSION_ERROR_PREFIX;
                                    Log.e(TAG, "Exception in parse prefix " + e.getMessage());
                                    e.printStackTrace();
                                    continue;
                                }
                            }

                            // Set before the try, so a mismatch or any parse exception inside ends
                            // the walk as an NV failure.
                            result = VERIFY_FILE_NV_MSG_DIFFRENT;
                            try {
                                boolean hasNvId = false;
                                for (String line : otaInfo) {
                                    // The key must appear at the start of a line. The value itself
                                    // is taken from the map and defaults to empty when absent.
                                    if (line.startsWith("oplus_hex_nv_id=")) {
                                        hasNvId = true;
                                    }
                                }
                                if (hasNvId) {
                                    String packageNv = map.get("oplus_hex_nv_id");
                                    if(packageNv == null) packageNv = "";
                                    String deviceNv = SystemProperties.get("ro.build.oplus_nv_id", "");
                                    // A device id that is empty or not exactly eight characters
                                    // becomes empty, which then matches only an empty package
                                    // value.
                                    if(TextUtils.isEmpty(deviceNv) || (deviceNv.length() != 8)) {
                                        deviceNv = "";
                                    } else {
                                        // the device nv id is a binary string, convert it to hex
                                        int value = 0;
                                        // Characters are read from the rightmost one leftward,
                                        // each digit multiplied by 2 to the power of its position.
                                        // Example: 00010011 gives 1 + 2 + 16 = 19, printed as hex
                                        // 13, which must equal the package value ignoring case. A
                                        // non-digit character makes parseInt throw, and that is
                                        // reported as an NV mismatch.
                                        int index = deviceNv.length()-1;
                                        for(int bit=0; index >= 0; bit++) {
                                            value = (int) (Math.pow(2, bit) * Integer.parseInt(""+deviceNv.charAt(index)) + value);
                                            index--;
                                        }
                                        deviceNv = Integer.toHexString(value);
                                    }

                                    if(!deviceNv.equalsIgnoreCase(packageNv)) {
                                        Log.e(TAG, "NV not match deviceNv = " + deviceNv + " ,packageNv = " + packageNv);
                                        continue;
                                    }
                                } else {
                                    Log.d(TAG, "do not oplus_hex_nv_id");
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Exception in parse oplus_hex_nv_id " + e.getMessage());
                                e.printStackTrace();
                                continue;
                            }

                            if (prefixVersionValue != null) {
                                // Set before parsing, so any failure below, including a thrown
                                // exception, ends the walk as a number-version error.
                                result = VERIFY_VERSION_ERROR_NUMBERVERSION;
                                try {
                                    // the ota version has four parts split by "_", the third one is the number version
                                    // if current version > version In Package, the verify failed.
                                    String prefixString = "";
                                    // Only a version of exactly four underscore-separated parts
                                    // yields a number version, taken from the third part; A_B_42_C
                                    // gives 42. Any other shape leaves an empty string.
                                    if (prefixVersionValue.contains("_")) {
                                        String[] splitVersions = prefixVersionValue.split("_");
                                        if (splitVersions.length == 4) {
                                            prefixString = splitVersions[2];
                                        }
                                    }

                                    String localVersion = OtaInfo.getOtaVersion();
                                    String nowVersionString = "";
                                    if (localVersion != null && localVersion.contains("_")) {
                                        String[] nowVersions = localVersion.split("_");
                                        if (nowVersions.length == 4) {
                                            nowVersionString = nowVersions[2];
                                        }
                                    }

                                    // 防止降级
                                    // Digit strings compare as numbers, so 10 is newer than 9.
                                    boolean numeric = prefixString.matches("\\d+") && nowVersionString.matches("\\d+");
                                    // If either side is not all digits, plain string order is used
                                    // instead. Two empty values pass, while an empty package
                                    // number against a non-empty device number fails because the
                                    // empty string sorts first. Only a package number strictly
                                    // lower than the device one stops the walk, so equal numbers
                                    // pass.
                                    if (numeric ? new BigInteger(prefixString).compareTo(new BigInteger(nowVersionString)) < 0
                                            : prefixString.compareTo(nowVersionString) < 0) {
                                        Log.e(TAG, "number version not match deviceNumberVersion = " +
                                                   nowVersionString + " ,packageNumberVersion = " + prefixString);
                                        continue;
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception in parse number_version " + e.getMessage());
                                    e.printStackTrace();
                                    continue;
                                }
                            }
                        } else if (otaPackage.verifyMode == TYPE_CHECK_COMPONENT) {
                            // Set before the checks, so a mismatch or exception leaves this code.
                            // With no reference components, the consistency step is skipped
                            // entirely.
                            result = VERIFY_VERSION_ERROR_COMPONENT_CONSISTENCY;
                            if (otaPackage.components != null) {
                                try {
                                    Iterator<Map.Entry<String, String>> iterBest = otaPackage.components.entrySet().iterator();
                                    boolean mismatch = false;
                                    while (iterBest.hasNext()) {
                                        Map.Entry<String,String> entry = iterBest.next();
                                        // Only keys present in both maps are compared, so a
                                        // component missing from this package's metadata is not a
                                        // mismatch. Example: if the reference has a=1, a package
                                        // with a=2 fails, while a package without a passes.
                                        String componentVersionValue = map.get(entry.getKey());
                                        if (componentVersionValue != null &&
                                            !TextUtils.equals(componentVersionValue, entry.getValue())) {
                                            Log.e(TAG, "component_consistency componet = " +
                                                       componentVersionValue + " ,entry.getValue() = " + entry.getValue());
                                            mismatch = true;
                                            break;
                                        }
                                    }
                                    if (mismatch) {
                                        continue;
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception in parse component_consistency " + e.getMessage());
                                    continue;
                                }
                            }

                            // Set before scanning, so a mismatch or exception ends the walk with
                            // this code.
                            result = VERIFY_VERSION_ERROR_INCREMENTAL_COMPONENT;
                            try {
                                String componentKey = null;
                                // If several lines start with from_componet_version_, the last one
                                // wins. A line without = makes substring throw, which the catch
                                // reports as this same failure.
                                for (String line : otaInfo) {
                                    if (line.startsWith("from_componet_version_")) {
                                        componentKey = line.substring(0, line.indexOf("="));
                                    }
                                }
                                if (!TextUtils.isEmpty(componentKey)) {
                                    // The key suffix names the system property. Example:
                                    // from_componet_version_modem reads
                                    // ro.oplus.image.modem.version, which must exactly equal the
                                    // value the map holds under the full key. A missing property
                                    // reads as empty and fails against any non-empty value.
                                    String componentVersionValue = SystemProperties.get(String.format("ro.oplus.image.%s.version",
                                            componentKey.replace("from_componet_version_", "")), "");
                                    String componentValue = map.get(componentKey);
                                    if (!TextUtils.equals(componentVersionValue, componentValue)) {
                                        Log.e(TAG, "incremental_component componentVersionValue = " +
                                                   componentVersionValue + " ,componentValue = " + componentValue);
                                        continue;
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Exception in parse incremental_component " + e.getMessage());
                                continue;
                            }
                        }

                        // This check runs in both modes. It is set before the check so a base
                        // mismatch ends the walk with this code.
                        result = VERIFY_VERSION_ERROR_INCREMENTAL_OTA;
                        try {
                            // 判断baseversion是否相等
                            String baseVersion = map.get("from_version");
                            String localOtaVersion = OtaInfo.getOtaVersion();
                            // A package without from_version passes here. Otherwise it must equal
                            // the device OTA version exactly, case included, and a null device
                            // version fails against it.
                            if (baseVersion != null) {
                                if (!TextUtils.equals(baseVersion, localOtaVersion)) {
                                    Log.e(TAG, "incremental_ota baseVersion = " + baseVersion + " ,deviceVersion = " + localOtaVersion);
                                    continue;
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception in parse incremental_ota " + e.getMessage());
                            continue;
                        }

                        // Reached only after every check for the package's mode has passed, so the
                        // loop goes on to the next package.
                        result = VERIFY_SUCCESS;
                        continue;
                    }
                }
                // Reached when the package is null or its metadata map lacks ota-type, and this
                // ends the walk.
                result = VERIFY_FAILED_NO_PACKAGE;
            } catch (Exception e) {
                Log.e(TAG, "Exception in verify package");
                e.printStackTrace();
                // Any other exception thrown during the checks above, such as from the signature
                // step, ends the walk with VERIFY_EXCEPTION.
                result = VERIFY_EXCEPTION;
            }
        }

        // check clear data
        if (result != VERIFY_SUCCESS && !TextUtils.equals(otaPackage.file.getName(), "local_update")) {
           // Runs only on failure, and only when the package that stopped the walk is not named
           // local_update. Both flags go to the private local_update_data preferences, and apply
           // queues the write asynchronously.
           SharedPreferences.Editor preference = context.getSharedPreferences("local_update_data",  Context.MODE_PRIVATE).edit();
           preference.putBoolean("last_install_failed", true);
           preference.putBoolean("clear_data_query_again", true);
           preference.apply();
           // The report parameters carry the caller's trigger value, a code#reason string chosen
           // from result, and the failing package's file name.
           Map<String, String> params = new HashMap<String, String>();
           params.put("verify_trigger", Integer.toString(verifyTrigger));
           String msg;
           // Each result code maps to a report string. Codes without a case here fall to the
           // default verify_failed string.
           switch (result) {
               case VERIFY_VERSION_ERROR_INCREMENTAL_COMPONENT:
                   msg = "-22#not_match_incremental_component_version";
                   break;
               case VERIFY_VERSION_ERROR_COMPONENT_CONSISTENCY:
                   msg = "-21#not_match_component_consistency";
                   break;
               case VERIFY_VERSION_ERROR_INCREMENTAL_OTA:
                   msg = "-20#not_match_incremental_ota_version";
                   break;
               case VERIFY_PKG_SIGN_ERROR:
                   msg = "-19#not_match_signature";
                   break;
               case VERIFY_VERSION_ERROR_PREFIX:
                   msg = "-13#not_match_prefix";
                   break;
               case VERIFY_VERSION_ERROR_NUMBERVERSION:
                   msg = "-12#not_match_number_version";
                   break;
               case VERIFY_FILE_NV_MSG_DIFFRENT:
                   msg = "-11#not_match_nv";
                   break;
               case -107:
                   msg = "-10#not_match_product_name";
                   break;
               case VERIFY_GOOGLE_PATCH_ERROR:
                   msg = "-9#not_match_google_patch";
                   break;
               case -103:
                   msg = "-8#file_not_exist";
                   break;
               case VERIFY_EXCEPTION:
                   msg = "-7#read_exception";
                   break;
               case VERIFY_FAILED_NO_PACKAGE:
                   msg = "-6#not_install_package";
                   break;
               case VERIFY_SUCCESS:
                   msg = "1#success";
                   break;
               default:
                   msg = "-14#verify_failed";
                   break;
           }
           params.put("msg", msg);
           params.put("error_package", otaPackage.file.getName());
        }

        return result;
    }

    /**
     * One package to verify: its file, its lazily cached metadata lines, and the mode and
     * reference components that verifyOtaPackage assigns to every package after the reference.
     */
    public static class OtaPackage {
        public File file;
        /**
         * Cached metadata lines. Null means the metadata has not been read yet or a read produced
         * nothing, and in either case the next getZipFileContent call reads again.
         */
        public List<String> content;
        /**
         * Reference component versions, used only when verifyMode is TYPE_CHECK_COMPONENT. May be
         * null.
         */
        public Map<String, String> components;
        public int verifyMode = TYPE_CHECK_OLD;

        public OtaPackage() {
        }

        public OtaPackage(String pathName) {
            file = new File(pathName);
        }

        /**
         * Supplying content up front means getZipFileContent never opens the file.
         */
        public OtaPackage(List<String> content, String pathName) {
            file = new File(pathName);
            this.content = content;
        }

        /**
         * Returns the lines of META-INF/com/android/metadata inside the zip, reading them once and
         * caching them in content. A zip without that entry gives an empty list, while a missing
         * file or a non-zip I/O error gives null.
         */
        public List<String> getZipFileContent() {
            if (content == null) {
                Log.d("ABUpdateUtils", "getZipFileContent enter");
                List<String> resultList = null;
                // A null or missing file skips reading and leaves content null.
                if (file != null && file.exists()) {
                    boolean needRevert = false;
                    ZipFile zipFile = null;
                    try {
                        zipFile = new ZipFile(file);
                        Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
                        ArrayList<String> allLine = new ArrayList<>();
                        while (enumeration.hasMoreElements()) {
                            ZipEntry entry = enumeration.nextElement();
                            // Entries are scanned until the metadata entry is found; its lines are
                            // read with a Scanner and the scan then stops.
                            if (entry.getName().equals("META-INF/com/android/metadata")) {
                                InputStream is = zipFile.getInputStream(entry);
                                String line;
                                Scanner scanner = new Scanner(is);
                                while (scanner.hasNextLine()) {
                                    line = scanner.nextLine();
                                    Log.d("ABUpdateUtils", "getZipFileContent line = " + line);
                                    allLine.add(line);
                                }
                                scanner.close();
                                break;
                            }
                        }
                        Log.d("ABUpdateUtils", "getZipFileContent end ");
                        resultList = allLine;
                    } catch (ZipException e) {
                        e.printStackTrace();
                        // fall back to reading the file as a zip stream
                        needRevert = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (zipFile != null) {
                            try {
                                zipFile.close();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                    if (needRevert) {
                        ZipInputStream zis = null;
                        Log.d("ABUpdateUtils", "getZipFileContent2 start ");
                        ArrayList<String> allLine = new ArrayList<>();
                        try {
                            // The streaming pass reads local entry headers from the start of the
                            // file instead of the central directory that ZipFile relies on.
                            zis = new ZipInputStream(new FileInputStream(file));
                            while (true) {
                                ZipEntry nextEntry = zis.getNextEntry();
                                if (nextEntry == null) {
                                    break;
                                } else if ("META-INF/com/android/metadata".equals(nextEntry.getName())) {
                                    String line;
                                    // The Scanner reads the current entry's data until that entry
                                    // ends. Closing the Scanner also closes zis.
                                    Scanner scanner = new Scanner(zis);
                                    while (scanner.hasNextLine()) {
                                        line = scanner.nextLine();
                                        Log.d("ABUpdateUtils", "getZipFileContent2 line = " + line);
                                        allLine.add(line);
                                    }
                                    scanner.close();
                                    break;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (zis != null) {
                                try {
                                    zis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        Log.d("ABUpdateUtils", "getZipFileContent2 end ");
                        // Even when the stream fails, the list replaces the result, possibly
                        // empty, so a file that needed the second pass never caches null.
                        resultList = allLine;
                    }
                } else {
                    Log.d("ABUpdateUtils", "File not exists");
                }
                // A null result is stored as null, so the next call retries the read.
                this.content = resultList;
            }
            return content;
        }
    }

}
