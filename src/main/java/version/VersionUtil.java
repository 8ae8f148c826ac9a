/*
 * Prefixes a version string for display unless it already carries the prefix.
 */
package version;

import android.text.TextUtils;

public class VersionUtil {

    /**
     * "" for an empty version. Otherwise the version under the prefix, for example ("Android",
     * "13") gives "Android 13"; a version that already starts with the prefix is kept as it is.
     */
    public static String formatVersion(String prefix, String version) {
        // TextUtils.isEmpty is true for null as well as "", so a null version also gives "".
        if (TextUtils.isEmpty(version)) {
            return "";
        }
        // The check is case-sensitive, so ("Android", "android 13") gives "Android android 13".
        if (version.startsWith(prefix)) {
            return version;
        }
        return prefix + " " + version;
    }
}
