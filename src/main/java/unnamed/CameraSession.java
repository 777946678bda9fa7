/*
 * Mutable camera state: camera stays null and previewing false until they are set, while the
 * preview adapter is created once per session.
 */
package unnamed;

import android.hardware.Camera;

/**
 * The opened camera, whether its preview runs, and the adapter that takes its preview frames.
 */
public final class CameraSession {
    public Camera camera;
    public boolean previewing;
    public final PreviewCallbackAdapter previewCallback = new PreviewCallbackAdapter();
}
