/*
 * Checks an OTA zip's signature against a certificate zip through RecoverySystem.verifyPackage and
 * turns every outcome into a boolean. verifyLocalPackage always uses the system otacerts file,
 * while verifyZipPackage picks a system_ext certificate file unless d_2.h() is true. Both entry
 * points return false early when the package file or the chosen certificate file is absent, and
 * only then call verifyPackage. Nothing is thrown to the caller.
 */
package app.update;

import android.os.RecoverySystem;
import android.util.Log;

import androidx.savedstate.d_2;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class PackageCertVerifier {

    public static boolean verifyLocalPackage(File otaPackageFile) {
        Log.d("CommonUtil", "verifyLocalPackageCert!");
        if (!otaPackageFile.exists()) {
            Log.w("CommonUtil", "verifyLocalPackageCert fail for non-exist file " + otaPackageFile);
            return false;
        }

        File otaCertFile = new File("/system/etc/security/otacerts.zip");

        if (!otaCertFile.exists()) {
            Log.w("CommonUtil", "cert verify file not exist!");
            return false;
        }

        return verifyPackage(otaPackageFile, otaCertFile);
    }

    /**
     * to verify a given package with certificate file.
     *
     * @param otaPackageFile   ota zip file
     * @param otaCertFile      corresponding certificate zip file
     * @return true if verification success, false otherwise
     */
    public static boolean verifyPackage(File otaPackageFile, File otaCertFile) {
        // Passing a null progress listener means no progress is reported while the call blocks. A
        // read failure raises IOException and a bad signature raises GeneralSecurityException;
        // both are caught below and give false, so false does not tell the two apart.
        try {
            // The verification will be done inside a public method of RecoverySystem,
            // and will throw GeneralSecurityException if the verification failed.
            RecoverySystem.verifyPackage(otaPackageFile, null, otaCertFile);
            Log.w("CommonUtil", "verifyPackage true");
            return true;
        } catch (IOException e) {
            Log.w("CommonUtil", "verifyPackage IOException :" + e.toString());
            e.printStackTrace();
            return false;
        } catch (GeneralSecurityException e) {
            Log.w("CommonUtil", "verifyPackage GeneralSecurityException " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public static boolean verifyZipPackage(File otaZipFile) {
        Log.d("CommonUtil", "verifyZipPackageCert!");
        if (!otaZipFile.exists()) {
            Log.w("CommonUtil", "verifyZipPackageCert fail for non-exist file " + otaZipFile);
            return false;
        }

        File otaCertFile = new File("/system_ext/etc/security/specialcerts.zip");
        // When d_2.h() returns true, the system otacerts file replaces the system_ext one, so this
        // method then checks against the same certificates as verifyLocalPackage.
        if (d_2.h()) {
            otaCertFile = new File("/system/etc/security/otacerts.zip");
        }

        if (!otaCertFile.exists()) {
            Log.w("CommonUtil", "cert verify file not exist!");
            return false;
        }

        return verifyPackage(otaZipFile, otaCertFile);
    }

}
