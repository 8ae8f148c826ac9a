/*
 * Returns the ro.build.version.ota system property, or an empty string when it is unset.
 */
package ota.info;

import android.os.SystemProperties;

public class OtaInfo {

    public static String getOtaVersion() {
        return SystemProperties.get("ro.build.version.ota", "");
    }
}
