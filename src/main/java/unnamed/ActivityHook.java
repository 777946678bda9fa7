/*
 * Uses the main handler to debounce bursts from the keyboard scanner. Kind 1 posts a task tagged
 * with activity.keyboardScanner as its token, and kind 0 removes every callback under that token.
 * Both kinds must use the same activity and token, or a cancel will not reach the posted task.
 */
package unnamed;

import android.os.SystemClock;

import market.onepay.pos.MainActivity;

/**
 * The keyboard scanner's hooks into the activity. Kind 0 is told of a burst; kind 1 schedules work
 * on the main handler.
 */
public final class ActivityHook {
    public final MainActivity activity;
    public final int kind;

    public ActivityHook(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    public void notifyBurst() {
        switch (kind) {
            case 0:
                // Every further character of a burst puts the flush off, so only the flush
                // scheduled after the last one runs.
                activity.mainHandler.removeCallbacksAndMessages(activity.keyboardScanner);
                return;
            default:
        }
    }

    public void schedule(long delayMs, Runnable task) {
        switch (kind) {
            case 1:
                // The keyboard scanner is the token, so notifyBurst can take the task back.
                activity.mainHandler.postAtTime(task, activity.keyboardScanner,
                        SystemClock.uptimeMillis() + delayMs);
                return;
            default:
        }
    }
}
