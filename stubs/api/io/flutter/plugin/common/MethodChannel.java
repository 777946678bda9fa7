/* Stand-in for Flutter's MethodChannel as the telemetry plugin names it. */
package io.flutter.plugin.common;

import unnamed.MethodCall;
import unnamed.MethodResult;

public class MethodChannel {
    public interface Result extends MethodResult {
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler == null ? null : handler::onMethodCall);
    }
}
