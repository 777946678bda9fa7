/*
 * The start: runs the app under Robolectric with the stand-ins and plays the UI side (a stand-in
 * for the Flutter UI). It reads the file named by -Dstart.file, one JSON object a line: a call
 * {"channel","method","args"} or a host event {"event", ...}, and prints one JSON line for every
 * reply and every message the app sends to the UI side. See README.md for the line format.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import market.onepay.pos.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ChannelReply;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private Object lastReply;
    private final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    private ActivityController<MainActivity> controller;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("start.file");
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONObject o = new JSONObject(fromLastReply(line.replace("{updatesDir}", updatesDir().getPath())));
            if (o.has("event")) {
                Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
                HostEvents.apply(this, o);
                settle(before, new boolean[1]);
                HostEvents.afterEvent(this);
            } else {
                call(o.getString("channel"), o.getString("method"), fromJson(o.opt("args")));
            }
        }
        idle();
    }

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    MainActivity activity() {
        if (controller == null) {
            launch(null);
        }
        return controller.get();
    }

    /** Starts the app, ending the one that runs; the URI is the deep link it is launched with. */
    void launch(String uri) {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Intent intent = new Intent(app(), MainActivity.class).setAction(Intent.ACTION_MAIN);
        if (uri != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        FlutterActivity.lastMessenger.uiSide = this::onUiMessage;
        idle();
    }

    /** As the UI side reads what it got: {reply:0.timestamp} is that value of the last answer. */
    private String fromLastReply(String line) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{reply:([\\w.]+)}").matcher(line);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            Object value = lastReply;
            for (String step : m.group(1).split("\\.")) {
                value = value instanceof List ? ((List<?>) value).get(Integer.parseInt(step)) : ((Map<?, ?>) value).get(step);
            }
            m.appendReplacement(out, String.valueOf(value));
        }
        return m.appendTail(out).toString();
    }

    /** The folder the update plugin downloads into; call lines may name it as {updatesDir}. */
    File updatesDir() {
        return new File(app().getFilesDir(), "updates");
    }

    void pause() {
        activity();
        controller.pause().stop();
        idle();
    }

    void resume() {
        controller.restart().start().resume();
        idle();
    }

    void newIntent(String uri) {
        activity();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        idle();
    }

    /** The UI side gets a message; a key event is answered as not handled, so views get it. */
    private void onUiMessage(String channel, String method, Object args, MethodChannel.Result reply) {
        JSONObject m = new JSONObject();
        try {
            m.put("channel", channel).put("method", method).put("args", toJson(args));
            print("message", m);
            // Every message that expects a reply gets {handled: false}, whatever its channel or
            // method, so nothing here ever counts as handled; the Flutter UI instead answers each
            // channel from the handler registered for it, and replies handled true for a key event
            // that it consumes.
            if (reply != null) {
                reply.success(new JSONObject().put("handled", false));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a call and waits while the app still works on it off the main thread. */
    void call(String channel, String method, Object args) throws Exception {
        MainActivity activity = activity();
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        boolean[] answered = new boolean[1];
        activity.messenger.send(channel, new MethodCall(method, args), new ChannelReply((kind, value) -> {
            answered[0] = true;
            lastReply = value;
            try {
                print(kind, kind.equals("error") ? new JSONArray(toJson(value).toString()) : toJson(value));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        settle(before, answered);
        HostEvents.afterCall(this);
    }

    /** Runs the main looper until answered, or until the threads started since before have ended. */
    void settle(Set<Thread> before, boolean[] answered) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!answered[0] && System.currentTimeMillis() < deadline) {
            idle();
            if (answered[0] || !working(before)) {
                break;
            }
            Thread.sleep(10);
        }
        idle();
    }

    private static boolean working(Set<Thread> before) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.isAlive() && !t.isDaemon()) {
                return true;
            }
        }
        return false;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text as key presses, delayMs apart on the device clock; '\n' is Enter. */
    void type(String text, long delayMs) {
        KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        MainActivity activity = activity();
        for (char ch : text.toCharArray()) {
            KeyEvent[] events = ch == '\n'
                    ? new KeyEvent[]{new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER),
                            new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)}
                    : map.getEvents(new char[]{ch});
            // The showing dialog's window has the focus; else the activity's.
            Dialog dialog = ShadowDialog.getLatestDialog();
            for (KeyEvent event : events) {
                if (dialog != null && dialog.isShowing()) dialog.dispatchKeyEvent(event);
                else activity.dispatchKeyEvent(event);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delayMs));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A tap on the dialog's button with that text. */
    void tapDialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog == null ? null : findButton(dialog.getWindow().getDecorView(), text);
        if (button == null) {
            print("hostError", "no dialog button " + text);
            return;
        }
        button.performClick();
        idle();
    }

    private static View findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The result coming back for the last activity started for that request code. */
    void activityResult(int requestCode, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf((Activity) activity());
        ShadowActivity.IntentForResult started;
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            if (started.requestCode == requestCode) {
                shadow.receiveResult(started.intent, resultCode, data);
                idle();
                return;
            }
        }
        activity().onActivityResult(requestCode, resultCode, data);
        idle();
    }

    void print(String key, Object value) {
        try {
            out.println(new JSONObject().put(key, value == null ? JSONObject.NULL : value));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Object fromJson(Object v) throws Exception {
        if (v instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject o = (JSONObject) v;
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                map.put(k, fromJson(o.get(k)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) {
                list.add(fromJson(((JSONArray) v).get(i)));
            }
            return list;
        }
        if (v instanceof Long && (Long) v == ((Long) v).intValue()) {
            return ((Long) v).intValue();
        }
        return v == JSONObject.NULL ? null : v;
    }

    static Object toJson(Object v) throws Exception {
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                o.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return o;
        }
        if (v instanceof List || v instanceof Object[]) {
            JSONArray a = new JSONArray();
            for (Object item : v instanceof List ? (List<?>) v : java.util.Arrays.asList((Object[]) v)) {
                a.put(toJson(item));
            }
            return a;
        }
        return v == null ? JSONObject.NULL : v;
    }
}
