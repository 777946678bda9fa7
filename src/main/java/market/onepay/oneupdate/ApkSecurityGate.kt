/*
 * Runs an update APK through a fixed order of checks and returns the first failure as Rejected
 * with a Spanish reason, AlreadyUpToDate for an equal version code, or Approved. Path and
 * existence come first, then apksig signature verification, then an exact match of SHA-256
 * certificate digests against installedDigests, and only then the manifest's package name and
 * version code. installedDigests must be in the same lowercase hex form that sha256Hex produces,
 * or the set comparison fails.
 */
package market.onepay.oneupdate

import com.android.apksig.ApkVerifier
import com.android.apksig.apk.ApkUtils
import com.android.apksig.util.DataSources
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * Checks a downloaded APK before the package installer sees it: it must sit in the updates
 * directory, carry a valid signature by exactly the installed signer set, name the installed
 * package and have a higher version code.
 */
object ApkSecurityGate {

    sealed class Decision {
        data class Rejected(val reason: String) : Decision()
        data object AlreadyUpToDate : Decision()
        data object Approved : Decision()
    }

    fun verifyCandidateApk(
        source: File,
        updatesDir: File,
        packageName: String,
        installedVersionCode: Long,
        installedDigests: Set<String>,
    ): Decision {
        // The caller checks the raw path too; here the canonical file must still be a regular
        // file under the updates directory when it is opened.
        val dir = updatesDir.canonicalPath.let { if (it.endsWith(File.separator)) it else it + File.separator }
        // With dir /data/updates/, a file /data/updates-old/a.apk fails this prefix test; without
        // the added separator it would pass.
        if (!source.canonicalPath.startsWith(dir)) return Decision.Rejected("APK fuera del directorio de actualizaciones")
        if (!source.isFile) return Decision.Rejected("APK no encontrado")
        // Without the installed signer there is nothing to compare against.
        if (installedDigests.isEmpty()) return Decision.Rejected("No se pudo leer la firma instalada")

        // Any exception while reading or verifying the file becomes a rejection instead of
        // reaching the caller.
        val result = try {
            ApkVerifier.Builder(source).build().verify()
        } catch (e: Exception) {
            return Decision.Rejected("APK ilegible: " + (e.message ?: e.javaClass.simpleName))
        }
        if (!result.isVerified) return Decision.Rejected("Firma del APK inválida")
        // Set equality requires the same signer set: an extra or a missing certificate fails,
        // while order does not matter.
        val candidateDigests = result.signerCertificates.map { sha256Hex(it.encoded) }.toSet()
        if (candidateDigests != installedDigests) return Decision.Rejected("El APK está firmado por otro certificado")

        // The manifest is parsed only after the signature and signer checks pass, and a parse
        // failure is also a rejection.
        val (candidatePackage, candidateVersionCode) = try {
            RandomAccessFile(source, "r").use { raf ->
                val manifest = ApkUtils.getAndroidManifest(DataSources.asDataSource(raf))
                // Each read gets its own duplicate, so one parse does not move the position the
                // other starts from.
                val pkg = ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest.duplicate())
                Pair(pkg, ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifest.duplicate()))
            }
        } catch (e: Exception) {
            return Decision.Rejected("Manifiesto del APK ilegible: " + (e.message ?: e.javaClass.simpleName))
        }
        if (candidatePackage != packageName) return Decision.Rejected("El APK es de otro paquete ($candidatePackage)")
        // With installed 42, candidate 42 gives AlreadyUpToDate, 41 is rejected and 43 is
        // approved.
        if (candidateVersionCode == installedVersionCode) return Decision.AlreadyUpToDate
        if (candidateVersionCode < installedVersionCode) {
            return Decision.Rejected("El APK es una versión anterior ($candidateVersionCode < $installedVersionCode)")
        }
        return Decision.Approved
    }

    fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val out = StringBuilder(digest.size * 2)
        for (b in digest) {
            // Each byte gives two hex digits, high nibble first, and forDigit yields lowercase, so
            // byte 0xAB becomes "ab" and the result is 64 characters long.
            out.append(Character.forDigit((b.toInt() shr 4) and 0xF, 16))
            out.append(Character.forDigit(b.toInt() and 0xF, 16))
        }
        return out.toString()
    }
}
