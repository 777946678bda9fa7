/*
 * Keeps only the scanned contents from the scanner app's full result; the other constructor
 * arguments are accepted and discarded.
 */
package unnamed;

import android.content.Intent;

/** What the camera scanner app sent back; only the read contents are used. */
public final class ScanResult {
    public final String contents;

    public ScanResult(String contents, String formatName, byte[] rawBytes, Integer orientation,
            String errorCorrectionLevel, String imagePath, Intent originalIntent) {
        this.contents = contents;
    }
}
