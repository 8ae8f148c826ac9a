/*
 * Robolectric tests of package verification. The first two tests check PackageCertVerifier's
 * whole-file signature against a cert zip, built with TestPackages. The rest feed metadata lines
 * to OtaPackageVerifier and compare the codes it returns against device properties set in setUp.
 * Tests that change a property rely on later cases seeing the new value, so the order of
 * statements inside versionRules matters.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The whole-file signature check and the version rules of OtaPackageVerifier. */
@RunWith(RobolectricTestRunner.class)
public class PackageVerifierTest {
    private Context context;
    private File dir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dir = context.getCacheDir();
        // These device values are what meta()'s base lines are measured against: ota_version,
        // from_version and google_patch are built to pass.
        SystemProperties.set("ro.build.version.ota", "PFX_11.A_0002_202301010000");
        SystemProperties.set("ro.build.version.security_patch", "2023-01-05");
    }

    @Test
    public void signatureVerifiesOnlyWithTheDeviceKey() throws Exception {
        TestPackages.Signer device = new TestPackages.Signer();
        File certs = TestPackages.write(new File(dir, "otacerts.zip"), device.certZip());
        byte[] zip = TestPackages.withMetadata("ota-type=AB");
        byte[] signed = device.sign(zip);

        assertTrue(PackageCertVerifier.verifyPackage(TestPackages.write(new File(dir, "good.zip"), signed), certs));
        assertFalse(PackageCertVerifier.verifyPackage(
                TestPackages.write(new File(dir, "other.zip"), new TestPackages.Signer().sign(zip)), certs));
        byte[] tampered = signed.clone();
        // Flipping one bit inside the signed bytes must break verification.
        tampered[40] ^= 1;
        assertFalse(PackageCertVerifier.verifyPackage(TestPackages.write(new File(dir, "tampered.zip"), tampered), certs));
        // The zip has an empty comment and so carries no signature footer.
        assertFalse(PackageCertVerifier.verifyPackage(TestPackages.write(new File(dir, "unsigned.zip"), zip), certs));
    }

    @Test
    public void missingPackageOrCertsFail() throws Exception {
        File missing = new File(dir, "missing.zip");
        assertFalse(PackageCertVerifier.verifyLocalPackage(missing));
        // A file that does not exist fails both checks rather than throwing.
        assertFalse(PackageCertVerifier.verifyZipPackage(missing));
        // This machine has no /system/etc/security/otacerts.zip.
        File present = TestPackages.write(new File(dir, "present.zip"), TestPackages.withMetadata("ota-type=AB"));
        assertFalse(PackageCertVerifier.verifyLocalPackage(present));
    }

    /**
     * Each metadata list becomes one OtaPackage whose path points at a file never written, so only
     * the version rules decide the code.
     */
    private int verify(List<String>... contents) {
        List<OtaPackageVerifier.OtaPackage> packages = new ArrayList<>();
        for (int i = 0; i < contents.length; i++) {
            // Files that are not on disk are not signature-checked.
            packages.add(new OtaPackageVerifier.OtaPackage(contents[i], new File(dir, "absent" + i + ".zip").getPath()));
        }
        return OtaPackageVerifier.verifyOtaPackage(context, packages, 20, true);
    }

    private static List<String> meta(String... lines) {
        // The base lines match the device: same prefix and build number 0002, a later build time,
        // from_version equal to the device's version and the same patch date.
        List<String> list = new ArrayList<>(Arrays.asList("ota-type=AB", "google_patch=20230105",
                "ota_version=PFX_11.A_0002_202302010000", "from_version=PFX_11.A_0002_202301010000"));
        // Extra lines come after the base ones and repeat a key, changing one field per case.
        list.addAll(Arrays.asList(lines));
        return list;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void versionRules() {
        assertEquals(0, verify(meta()));
        // A patch date older than the device's is rejected with -106 unless allow_downgrade=yes is
        // present.
        assertEquals(-106, verify(meta("google_patch=20220101")));
        assertEquals(0, verify(meta("google_patch=20220101", "allow_downgrade=yes")));
        assertEquals(-110, verify(meta("ota_version=OTHER_11.A_0002_202302010000")));
        SystemProperties.set("ro.build.oplus_nv_id", "00000001");
        // Hex ff does not match the device's 00000001, while "1" does, so the comparison ignores
        // leading zeros.
        assertEquals(-108, verify(meta("oplus_hex_nv_id=ff")));
        assertEquals(0, verify(meta("oplus_hex_nv_id=1")));
        // Build number 0001 is below the device's 0002, giving -109; a from_version that is not
        // the device's gives -112.
        assertEquals(-109, verify(meta("ota_version=PFX_11.A_0001_202302010000")));
        assertEquals(-112, verify(meta("from_version=PFX_11.A_0001_202201010000")));
        // Without an ota-type line the code is -100.
        assertEquals(-100, verify(Arrays.asList("no_type=1")));

        List<String> best = meta("check_components_prop=true", "my_componet_version_a=2");
        assertEquals(0, verify(best, meta("my_componet_version_a=2")));
        // With check_components_prop=true in the first package, another package's
        // my_componet_version_a must equal it: 2 passes, 3 gives -113.
        assertEquals(-113, verify(best, meta("my_componet_version_a=3")));
        SystemProperties.set("ro.oplus.image.b.version", "5");
        assertEquals(0, verify(best, meta("from_componet_version_b=5")));
        // from_componet_version_b must equal the device's ro.oplus.image.b.version (5), so 4 gives
        // -114.
        assertEquals(-114, verify(best, meta("from_componet_version_b=4")));
        SystemProperties.set("ro.build.version.ota", "PFX_11.A_9_202301010000");
        // Build 10 over device build 9 passes, which a text comparison would order the other way,
        // so the build field is compared as a number.
        assertEquals(0, verify(meta("ota_version=PFX_11.A_10_202302010000", "from_version=PFX_11.A_9_202301010000")));
    }
}
