package market.onepay.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ChannelReply;
import unnamed.MethodCall;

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
        assertTrue(((Long) clock.get("monotonicMs")) >= 0);
        assertTrue(clock.containsKey("bootCount"));

        call(activity, "noSuchMethod");
        assertEquals("notImplemented", answer[0]);
    }
}
