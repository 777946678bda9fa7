/*
 * Requests one camera preview frame in two steps selected by kind. Kind 0 checks on the calling
 * thread that the controller is open; if so it posts a kind 1 copy to the controller's camera
 * thread, otherwise it logs and drops the request. Kind 1 then hands the callback to the session's
 * preview adapter and asks the camera for a single frame.
 */
package unnamed;

import android.hardware.Camera;
import android.util.Log;

public final class PreviewTask implements Runnable {
   public final int kind;
   public final CameraController controller;
   public final PreviewCallback callback;

   public PreviewTask(CameraController controller, PreviewCallback callback, int kind) {
      this.kind = kind;
      this.controller = controller;
      this.callback = callback;
   }

   public final void run() {
      final PreviewCallback callback = this.callback;
      final CameraController controller = this.controller;
      switch (kind) {
         case 0:
            if (!controller.isOpen) {
               Log.d("q5", "Camera is closed, not requesting preview");
            } else {
               controller.cameraThread.enqueue(new PreviewTask(controller, callback, 1));
            }
          break;
         default:
            CameraSession session = controller.session;
            Camera camera = session.camera;
            if (camera != null) {
               // The request is silently dropped when there is no camera or preview is not
               // running.
               if (session.previewing) {
                  PreviewCallbackAdapter adapter = session.previewCallback;
                  // The session reuses one adapter, so a newer request replaces the callback of
                  // any frame still pending.
                  adapter.callback = callback;
                  camera.setOneShotPreviewCallback(adapter);
               }
            }
            break;
      }

   }

}
