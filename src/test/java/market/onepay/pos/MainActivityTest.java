/*
 * Checks that the POS channel answers simple calls and that key events go to the UI side before
 * the views. call sends a method with no arguments and idles the main looper once, leaving the
 * answer's kind and value in the shared answer field.
 */
package market.onepay.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ChannelReply;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Object[] answer = new Object[2];

    private void call(MainActivity activity, String method) {
        activity.messenger.send(MainActivity.CHANNEL, new MethodCall(method, null),
                new ChannelReply((kind, value) -> {
                    answer[0] = kind;
                    answer[1] = value;
                }));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsAndAnswersOnThePosChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        call(activity, "getClockState");
        assertEquals("reply", answer[0]);
        Map<?, ?> clock = (Map<?, ?>) answer[1];
        // monotonicMs arrives as a Long; bootCount is only checked for presence.
        assertTrue(((Long) clock.get("monotonicMs")) >= 0);
        assertTrue(clock.containsKey("bootCount"));

        call(activity, "noSuchMethod");
        // Unknown methods answer notImplemented rather than failing.
        assertEquals("notImplemented", answer[0]);
    }

    @Test
    public void keyEventsReachTheViewsOnlyWhenTheUiSideDidNotHandleThem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Integer> seen = new ArrayList<>();
        View view = new View(activity);
        view.setFocusableInTouchMode(true);
        // The listener records every key it receives and returns true.
        view.setOnKeyListener((v, keyCode, event) -> seen.add(keyCode));
        activity.setContentView(view);
        view.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject[] uiAnswer = new JSONObject[1];
        // The UI side answers at once with whatever JSON uiAnswer holds, so the activity has each
        // reply during dispatchKeyEvent.
        activity.messenger.uiSide = (channel, method, args, reply) -> reply.success(uiAnswer[0]);

        uiAnswer[0] = json("{\"handled\": true}");
        // Handled by the UI side, so KEYCODE_A never reaches the view.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        uiAnswer[0] = json("{\"handled\": false}");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        // An answer without "handled" counts as not handled.
        uiAnswer[0] = json("{}");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C));
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_C), seen);
    }

    /**
     * Wraps the checked JSONException so the helper can be used inside expressions.
     */
    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
