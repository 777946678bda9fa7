/*
 * Forwards each link to the UI side as an onDeepLink call carrying the link string, without
 * waiting for or reading a result.
 */
package unnamed;

import io.flutter.plugin.common.MethodChannel;

/** Hands a deep link that arrives while the app runs to the UI side, on the POS channel. */
public final class DeepLinkHandler {
    public final MethodChannel channel;

    public DeepLinkHandler(MethodChannel channel) {
        this.channel = channel;
    }

    public void onDeepLink(String link) {
        channel.invokeMethod("onDeepLink", link);
    }
}
