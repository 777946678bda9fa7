/*
 * Stand-in for the Flutter activity (the Flutter engine and its UI are not part of this code). It
 * makes the engine's messenger, lets the app register its channel and plugins, attaches the
 * plugins to the engine and the activity, hands activity results to their listeners, and sends
 * key events to the UI side on flutter/keyevent.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ActivityBindingImpl;
import unnamed.KeyEventHandler;
import unnamed.KeyEventResponder;
import unnamed.KeyResponder;
import unnamed.KeyboardDispatcher;
import unnamed.PosChannelHandler;

public abstract class FlutterActivity extends Activity {
    /** The messenger of the activity that was created last, for whoever plays the UI side. */
    public static volatile BinaryMessenger lastMessenger;

    public final BinaryMessenger messenger = new BinaryMessenger();
    public final List<Object> plugins = new ArrayList<>();
    private FlutterPluginBinding pluginBinding;
    private ActivityBindingImpl activityBinding;
    private final KeyboardDispatcher keyboard = new KeyboardDispatcher(
            new KeyResponder[]{this::sendKeyEventToUi}, this::dispatchToViews);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastMessenger = messenger;
        pluginBinding = new FlutterPluginBinding(getApplicationContext(), messenger);
        activityBinding = new ActivityBindingImpl(this);
        // Flutter's own configureFlutterEngine receives a FlutterEngine; this stub hands over only
        // the messenger.
        configureFlutterEngine(messenger);
    }

    /** Where the app registers its own channels and plugins. */
    public void configureFlutterEngine(BinaryMessenger messenger) {
    }

    /**
     * Flutter's activity has no addPlugin; there, plugins are added through the engine's plugin
     * registry.
     */
    public final void addPlugin(Object plugin) {
        plugins.add(plugin);
        if (plugin instanceof FlutterPlugin) {
            ((FlutterPlugin) plugin).onAttachedToEngine(pluginBinding);
        }
        if (plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    @Override
    protected void onDestroy() {
        for (Object plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            if (plugin instanceof FlutterPlugin) {
                ((FlutterPlugin) plugin).onDetachedFromEngine(pluginBinding);
            }
        }
        plugins.clear();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!activityBinding.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return keyboard.handleEvent(event);
    }

    /** What the UI side did not handle goes to the activity's own views. */
    private void dispatchToViews(KeyEvent event) {
        super.dispatchKeyEvent(event);
    }

    /** The UI side answers a JSON object with "handled"; PosChannelHandler reads it. */
    private void sendKeyEventToUi(KeyEvent event, KeyEventResponder callback) {
        Map<String, Object> message = new HashMap<>();
        // Only type, keyCode and codePoint are sent, while Flutter's key event channel message
        // also carries fields such as keymap, scanCode and metaState.
        message.put("type", event.getAction() == KeyEvent.ACTION_DOWN ? "keydown" : "keyup");
        message.put("keyCode", event.getKeyCode());
        message.put("codePoint", event.getUnicodeChar());
        KeyEventHandler handler = new PosChannelHandler(new PosChannelHandler(callback));
        messenger.invokeOnUi("flutter/keyevent", "keyEvent", message, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                handler.onKeyEventResult(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                handler.onKeyEventResult(null);
            }

            @Override
            public void notImplemented() {
                handler.onKeyEventResult(null);
            }
        });
    }
}
