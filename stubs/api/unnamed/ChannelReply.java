/*
 * Stand-in for the reply the Flutter engine gives a handler: answered once, and always handed on
 * from the main thread, whichever thread answers.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

public final class ChannelReply implements MethodChannel.Result {
    /** Where the answer goes: the UI side's wait for it. */
    public interface Receiver {
        void onReply(String kind, Object value);
    }

    private final Receiver receiver;
    private boolean answered;

    public ChannelReply(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void success(Object result) {
        answer("reply", result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        answer("error", new Object[]{errorCode, errorMessage, errorDetails});
    }

    @Override
    public void notImplemented() {
        answer("notImplemented", true);
    }

    private void answer(String kind, Object value) {
        synchronized (this) {
            if (answered) {
                throw new IllegalStateException("Reply already submitted");
            }
            answered = true;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            receiver.onReply(kind, value);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> receiver.onReply(kind, value));
        }
    }
}
