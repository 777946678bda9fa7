/*
 * Collects optional formats and extra hints, then builds the scan intent and starts it for a
 * result on the given activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Starts the camera scanner app for a result (request code 49374), with the hints as extras. */
public final class QrScanIntent {
    public final Activity activity;
    /**
     * Keyed by extra name, with no order kept, as a HashMap gives none.
     */
    public final HashMap<String, Object> hints = new HashMap<>();
    public Collection<String> desiredFormats;

    public QrScanIntent(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (desiredFormats != null) {
            // The formats go as one comma-separated list, so QR_CODE and EAN_13 become
            // "QR_CODE,EAN_13".
            intent.putExtra("SCAN_FORMATS", String.join(",", desiredFormats));
        }
        for (Map.Entry<String, Object> hint : hints.entrySet()) {
            String key = hint.getKey();
            Object value = hint.getValue();
            // Each value is written with the putExtra for its exact class, so a Short, for
            // example, falls through to the string branch.
            if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value instanceof Double) {
                intent.putExtra(key, (Double) value);
            } else if (value instanceof Float) {
                intent.putExtra(key, (Float) value);
            } else if (value instanceof Bundle) {
                intent.putExtra(key, (Bundle) value);
            } else {
                // A null hint becomes the text "null".
                intent.putExtra(key, String.valueOf(value));
            }
        }
        // The result comes back to the activity's onActivityResult with this request code.
        activity.startActivityForResult(intent, 49374);
    }
}
