/* Stand-in for Flutter's MethodChannel: registers a handler and calls the UI side. */
package unnamed;

import io.flutter.plugin.common.BinaryMessenger;

public class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler == null ? null : handler::onMethodCall);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.invokeOnUi(name, method, arguments, null);
    }
}
