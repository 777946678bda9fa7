/* Stand-in for Flutter's FlutterPluginBinding: the application context and the messenger. */
package unnamed;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterPluginBinding {
    private final Context applicationContext;
    private final BinaryMessenger binaryMessenger;

    public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger) {
        this.applicationContext = applicationContext;
        this.binaryMessenger = binaryMessenger;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
