package unnamed;

import android.content.pm.PackageManager;

/** The PackageInfoFlags of the API 33+ getPackageInfo calls (the flags type exists only there). */
public final class PackageFlags {
    private PackageFlags() {
    }

    /** Plain package info: version name and code. */
    public static PackageManager.PackageInfoFlags flags() {
        return PackageManager.PackageInfoFlags.of(0L);
    }

    /** The version fields need no extra flag. */
    public static PackageManager.PackageInfoFlags versionFlags() {
        return PackageManager.PackageInfoFlags.of(0L);
    }

    /** Package info with signingInfo filled in. */
    public static PackageManager.PackageInfoFlags signingCertificateFlags() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES);
    }
}
