/*
 * Device stand-in for RecoverySystem.verifyPackage: the platform's version uses PKCS7 calls that
 * this JVM does not have. This Robolectric shadow (registered for every test in
 * robolectric.properties) does the device's whole-file signature check with BouncyCastle: the
 * zip comment ends with the signature's start, 0xff 0xff and the comment's length; the signature
 * is a detached CMS SignedData over every byte before the comment length field, and must verify
 * with the key of a certificate in the device's cert zip.
 */
package device;

import android.os.RecoverySystem;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {

    @Implementation
    protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener,
                                        File deviceCertsZipFile) throws IOException, GeneralSecurityException {
        byte[] signature;
        byte[] signed;
        try (RandomAccessFile raf = new RandomAccessFile(packageFile, "r")) {
            long length = raf.length();
            if (length < 22) {
                throw new SignatureException("no signature in file (no footer)");
            }
            byte[] footer = new byte[6];
            raf.seek(length - 6);
            raf.readFully(footer);
            if ((footer[2] & 0xff) != 0xff || (footer[3] & 0xff) != 0xff) {
                throw new SignatureException("no signature in file (no footer)");
            }
            int commentSize = (footer[4] & 0xff) | (footer[5] & 0xff) << 8;
            int signatureStart = (footer[0] & 0xff) | (footer[1] & 0xff) << 8;
            int eocdSize = commentSize + 22;
            if (eocdSize > length || signatureStart > eocdSize || signatureStart < 6) {
                throw new SignatureException("signature block outside the end record");
            }
            byte[] eocd = new byte[eocdSize];
            raf.seek(length - eocdSize);
            raf.readFully(eocd);
            if (eocd[0] != 'P' || eocd[1] != 'K' || eocd[2] != 5 || eocd[3] != 6) {
                throw new SignatureException("no signature in file (bad footer)");
            }
            for (int i = 4; i < eocd.length - 3; i++) {
                if (eocd[i] == 'P' && eocd[i + 1] == 'K' && eocd[i + 2] == 5 && eocd[i + 3] == 6) {
                    throw new SignatureException("EOCD marker found after start of EOCD");
                }
            }
            signature = new byte[signatureStart];
            System.arraycopy(eocd, eocdSize - signatureStart, signature, 0, signatureStart);
            long signedLength = length - commentSize - 2;
            if (signedLength > Integer.MAX_VALUE) {
                throw new IOException("package too large");
            }
            signed = new byte[(int) signedLength];
            raf.seek(0);
            raf.readFully(signed);
        }

        // A null cert zip is not replaced here by the system's default OTA cert zip, as
        // RecoverySystem does; ZipFile then throws NullPointerException.
        List<X509Certificate> trusted = readCertificates(deviceCertsZipFile);
        try {
            ContentInfo info = ContentInfo.getInstance(new ASN1InputStream(signature).readObject());
            CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(signed), info);
            for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
                for (X509Certificate cert : trusted) {
                    try {
                        if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert.getPublicKey()))) {
                            if (listener != null) {
                                // Progress is reported once, at 100, and only after verification
                                // succeeds; RecoverySystem reports it in steps while it reads the
                                // file.
                                listener.onProgress(100);
                            }
                            return;
                        }
                    } catch (CMSException e) {
                        // Another key's signature does not verify with this certificate.
                    }
                }
            }
        } catch (CMSException | OperatorCreationException | RuntimeException e) {
            throw new SignatureException("signature could not be read: " + e.getMessage(), e);
        }
        throw new SignatureException("signature didn't verify");
    }

    private static List<X509Certificate> readCertificates(File certsZip) throws IOException, GeneralSecurityException {
        List<X509Certificate> certs = new ArrayList<>();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        try (ZipFile zip = new ZipFile(certsZip)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    certs.add((X509Certificate) factory.generateCertificate(
                            new ByteArrayInputStream(in.readAllBytes())));
                }
            }
        }
        return certs;
    }
}
