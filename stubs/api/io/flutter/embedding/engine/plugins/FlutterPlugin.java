/* Stand-in for Flutter's plugin interface as the telemetry plugin names it. */
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /** What a plugin gets from the engine; one instance serves both plugin interfaces. */
    class FlutterPluginBinding extends unnamed.FlutterPluginBinding {
        public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger) {
            super(applicationContext, binaryMessenger);
        }
    }
}
