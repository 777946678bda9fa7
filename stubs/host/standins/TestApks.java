// Part of the host stand-ins: makes signed APKs for runs and tests of the update plugin. aapt
// writes the binary manifest, filler pads the size, apksig signs with a key made for the run.
package standins;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

public final class TestApks {
    private static final Map<String, KeyPair> keys = new HashMap<>();
    private static final Map<String, X509Certificate> certs = new HashMap<>();

    private TestApks() {
    }

    /** The self-signed certificate of the named signer, made on first use. */
    public static synchronized X509Certificate certificate(String signer) throws Exception {
        if (!certs.containsKey(signer)) {
            KeyPair key = KeyPairGenerator.getInstance("EC").generateKeyPair();
            X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
            gen.setSerialNumber(BigInteger.ONE);
            gen.setIssuerDN(new X500Principal("CN=" + signer));
            gen.setSubjectDN(new X500Principal("CN=" + signer));
            gen.setNotBefore(new Date(0));
            gen.setNotAfter(new Date(4_000_000_000_000L));
            gen.setPublicKey(key.getPublic());
            gen.setSignatureAlgorithm("SHA256withECDSA");
            keys.put(signer, key);
            certs.put(signer, gen.generate(key.getPrivate()));
        }
        return certs.get(signer);
    }

    public static File make(File out, String pkg, int versionCode, String signer, int filler) throws Exception {
        X509Certificate cert = certificate(signer);
        File work = Files.createTempDirectory("apk").toFile();
        Files.writeString(new File(work, "AndroidManifest.xml").toPath(),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                        + "\" android:versionCode=\"" + versionCode + "\"><uses-sdk android:minSdkVersion=\"24\"/></manifest>");
        File assets = new File(work, "assets");
        assets.mkdirs();
        byte[] pad = new byte[filler];
        new Random().nextBytes(pad);
        Files.write(new File(assets, "pad.bin").toPath(), pad);
        File unsigned = new File(work, "unsigned.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", work + "/AndroidManifest.xml", "-A",
                assets.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath())
                .inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        out.getParentFile().mkdirs();
        new ApkSigner.Builder(Collections.singletonList(
                new ApkSigner.SignerConfig.Builder("test", keys.get(signer).getPrivate(), Collections.singletonList(cert)).build()))
                .setInputApk(unsigned).setOutputApk(out).build().sign();
        return out;
    }
}
