/*
 * Two unrelated groups of members. The abstract methods are atomic-update hooks for a future's
 * listener, waiter and value fields. The static helpers split text, strip leading zeros and toggle
 * the light-status-bar flag.
 */
package unnamed;

import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers the channel and renderer code share. The abstract members are the
 * compare-and-set steps a future's state updater gives (SynchronizedAtomicUpdater).
 */
public abstract class StringUtils {

    public abstract boolean compareAndSetListener(FutureBase future, ListenerNode expect);

    public abstract boolean compareAndSetWaiter(FutureBase future, WaiterNode expect, WaiterNode update);

    public abstract boolean compareAndSetValue(FutureBase future, Object expect, Object update);

    public abstract void setNext(WaiterNode waiter, WaiterNode next);

    public abstract void setThread(WaiterNode waiter, Thread thread);

    private static int indexOf(String text, String other, int from, boolean ignoreCase) {
        // Tries every start position at which other still fits; it returns -1 when none matches,
        // including when other is longer than text.
        for (int i = from; i + other.length() <= text.length(); i++) {
            if (text.regionMatches(ignoreCase, i, other, 0, other.length())) {
                return i;
            }
        }
        return -1;
    }

    /** Splits at every occurrence of a non-empty delimiter, keeping empty parts. */
    public static List<String> split(CharSequence text, String delimiter) {
        String s = text.toString();
        List<String> parts = new ArrayList<>();
        int from = 0;
        int at;
        // Example: "a,,b" split on "," gives "a", "" and "b"; each match moves from past the
        // delimiter.
        while ((at = indexOf(s, delimiter, from, false)) >= 0) {
            parts.add(s.substring(from, at));
            from = at + delimiter.length();
        }
        parts.add(s.substring(from));
        return parts;
    }

    /** Drops leading zeros of a digit string, keeping one digit: "007" gives "7". */
    public static String normalizeNumber(String digits) {
        int i = 0;
        // Stops one short of the end, so "000" keeps "0" and an empty string stays empty.
        while (i < digits.length() - 1 && digits.charAt(i) == '0') {
            i++;
        }
        return digits.substring(i);
    }

    /** Dark status bar icons on a light bar, or the reverse. */
    public static void applyStatusBarLight(Window window, boolean light) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Read-modify-write keeps the other visibility flags untouched; only the light-status-bar
        // bit changes.
        decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
