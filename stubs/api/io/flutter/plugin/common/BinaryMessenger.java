/*
 * Stand-in for the Flutter engine's messenger (the engine and its UI side are not part of this
 * code). It carries method calls from the UI side to the handlers the app registered, and the
 * app's own calls and messages to whatever plays the UI side.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

import unnamed.ChannelReply;

/**
 * Flutter's BinaryMessenger is an interface carrying ByteBuffer messages; this class passes
 * MethodCall objects directly.
 */
public final class BinaryMessenger {
    /** A handler registered on one channel. */
    public interface Handler {
        void onMethodCall(MethodCall call, ChannelReply reply);
    }

    /** Whoever plays the UI side: gets the app's calls; reply may answer them. */
    public interface UiSide {
        void onMessage(String channel, String method, Object arguments, MethodChannel.Result reply);
    }

    private final Map<String, Handler> handlers = new HashMap<>();
    public volatile UiSide uiSide;

    public synchronized void setHandler(String channel, Handler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A call from the UI side; a channel with no handler answers notImplemented, as Flutter does. */
    public void send(String channel, MethodCall call, ChannelReply reply) {
        Handler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, reply);
        } catch (RuntimeException e) {
            // Flutter's method channel sends the stack trace as the details; here they are null.
            reply.error("error", e.getMessage(), null);
        }
    }

    /** A call or message from the app to the UI side. */
    public void invokeOnUi(String channel, String method, Object arguments, MethodChannel.Result reply) {
        UiSide ui = uiSide;
        if (ui != null) {
            ui.onMessage(channel, method, arguments, reply);
        }
    }
}
