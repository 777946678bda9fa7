/*
 * Camera preview listener that forwards frames to an optional PreviewCallback.
 */
package unnamed;

import android.hardware.Camera;

/**
 * Hands a camera preview frame to the callback waiting for one.
 */
public final class PreviewCallbackAdapter implements Camera.PreviewCallback {
    public PreviewCallback callback;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Read once, so clearing the field during a call cannot lead to a call on null.
        PreviewCallback waiting = this.callback;
        if (waiting != null) {
            waiting.onPreview(data);
        }
    }
}
