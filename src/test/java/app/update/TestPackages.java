/*
 * Test helpers that build update packages in memory: zips with compressed or stored entries, a
 * package with a metadata file, and a Signer. The Signer makes an EC key with a self-signed
 * certificate, wraps that certificate in a cert zip and signs whole zips. The usual flow is
 * entries → zip or withMetadata → Signer.sign → write. The tests then run verifiers against the
 * files written.
 */
package app.update;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds the packages the tests pick: zips, stored entries, and the device's whole-file signature. */
public class TestPackages {

    /** A zip of the named entries, in order; names starting with "stored:" are not compressed. */
    public static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                String name = e.getKey();
                // The "stored:" marker only chooses the method; the entry itself is named without
                // it.
                ZipEntry entry = new ZipEntry(name.replace("stored:", ""));
                if (name.startsWith("stored:")) {
                    // ZipOutputStream requires size and CRC before putNextEntry for a stored
                    // entry, because it writes them into the local header without a data
                    // descriptor.
                    CRC32 crc = new CRC32();
                    crc.update(e.getValue());
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(e.getValue().length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        // Read only after the try block has closed the stream, because closing writes the central
        // directory and end record.
        return bytes.toByteArray();
    }

    /**
     * Arguments alternate name, content; String content becomes bytes via getBytes, and the
     * LinkedHashMap keeps the given order, which zip then follows.
     */
    public static Map<String, byte[]> entries(Object... nameThenBytes) {
        Map<String, byte[]> map = new LinkedHashMap<>();
        for (int i = 0; i < nameThenBytes.length; i += 2) {
            Object value = nameThenBytes[i + 1];
            map.put((String) nameThenBytes[i], value instanceof String ? ((String) value).getBytes() : (byte[]) value);
        }
        return map;
    }

    /** A package holding META-INF/com/android/metadata with these lines. */
    public static byte[] withMetadata(String... lines) throws Exception {
        // Lines are joined with "\n" and end with one, so ("a", "b") gives "a\nb\n".
        return zip(entries("META-INF/com/android/metadata", String.join("\n", lines) + "\n"));
    }

    public static File write(File file, byte[] bytes) throws Exception {
        // Creates missing parent directories so tests can write into fresh subfolders such as
        // component/.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A signing key with its self-signed certificate. */
    public static class Signer {
        public final KeyPair keys;
        public final X509Certificate cert;

        public Signer() throws Exception {
            // A 256-bit EC key signed with SHA256withECDSA; issuer and subject are the same name,
            // which makes the certificate self-signed.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            keys = generator.generateKeyPair();
            X500Name name = new X500Name("CN=test");
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate());
            cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                    BigInteger.ONE, new Date(0), new Date(4102444800000L), name, keys.getPublic()).build(signer));
        }

        /** The device's cert zip holding this certificate. */
        public byte[] certZip() throws Exception {
            return zip(entries("testkey.x509.pem", cert.getEncoded()));
        }

        /**
         * Signs a zip whose comment is empty: a detached CMS signature over all but the comment
         * length field, stored as the comment with its 6-byte footer.
         */
        public byte[] sign(byte[] zip) throws Exception {
            // Dropping the last two bytes removes the zero comment-length field, leaving exactly
            // the bytes the signature covers.
            byte[] signed = java.util.Arrays.copyOf(zip, zip.length - 2);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate()), cert));
            generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
            // false keeps the content out of the CMS structure, making the signature detached; it
            // is encoded as DER.
            byte[] signature = generator.generate(new CMSProcessableByteArray(signed), false).getEncoded("DER");
            // The comment is the signature plus a 6-byte footer; for a 70-byte signature that is
            // 76, written little-endian as 0x4C, 0x00.
            int comment = signature.length + 6;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(signed);
            out.write(new byte[]{(byte) comment, (byte) (comment >> 8)});
            out.write(signature);
            // The footer's first field also equals comment, because the signature starts exactly
            // that many bytes before the end of the file; 0xff, 0xff follows, then the comment
            // size again.
            out.write(new byte[]{(byte) comment, (byte) (comment >> 8), (byte) 0xff, (byte) 0xff,
                    (byte) comment, (byte) (comment >> 8)});
            return out.toByteArray();
        }
    }
}
