/*
 * Stand-in for a device camera: makes one back camera visible both to camera2 (CameraManager) and
 * to the legacy Camera count, which ScannerBinder.hasCamera both asks.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

public final class CameraStandIn {
    private CameraStandIn() {
    }

    public static void install(Application app) {
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // These characteristics are empty, so LENS_FACING and other keys give null, while a device
        // camera reports them.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }
}
