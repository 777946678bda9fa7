package unnamed;

import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Text helpers the channel, printer and renderer code share. The abstract members are the
 * compare-and-set steps a future's state updater gives (SynchronizedAtomicUpdater).
 */
public abstract class StringUtils {

    public abstract boolean compareAndSetListener(FutureBase future, ListenerNode expect);

    public abstract boolean compareAndSetWaiter(FutureBase future, WaiterNode expect, WaiterNode update);

    public abstract boolean compareAndSetValue(FutureBase future, Object expect, Object update);

    public abstract void setNext(WaiterNode waiter, WaiterNode next);

    public abstract void setThread(WaiterNode waiter, Thread thread);

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static boolean isSpace(char ch) {
        return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
    }

    /** Drops leading and trailing white space, Unicode spaces included. */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && isSpace(text.charAt(start))) {
            start++;
        }
        while (end > start && isSpace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    public static boolean isBlank(CharSequence text) {
        return trim(text).length() == 0;
    }

    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase) {
        return indexOf(text.toString(), other.toString(), 0, ignoreCase) >= 0;
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    private static int indexOf(String text, String other, int from, boolean ignoreCase) {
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
        while ((at = indexOf(s, delimiter, from, false)) >= 0) {
            parts.add(s.substring(from, at));
            from = at + delimiter.length();
        }
        parts.add(s.substring(from));
        return parts;
    }

    /** Splits at every one of the given characters, keeping empty parts. */
    public static List<String> splitChars(CharSequence text, char[] delimiters) {
        List<String> parts = new ArrayList<>();
        int from = 0;
        for (int i = 0; i < text.length(); i++) {
            for (char delimiter : delimiters) {
                if (text.charAt(i) == delimiter) {
                    parts.add(text.subSequence(from, i).toString());
                    from = i + 1;
                    break;
                }
            }
        }
        parts.add(text.subSequence(from, text.length()).toString());
        return parts;
    }

    /** Keeps at most width characters. */
    public static String fitWidth(int width, String text) {
        return text.length() <= width ? text : text.substring(0, width);
    }

    /** Drops leading zeros of a digit string, keeping one digit: "007" gives "7". */
    public static String normalizeNumber(String digits) {
        int i = 0;
        while (i < digits.length() - 1 && digits.charAt(i) == '0') {
            i++;
        }
        return digits.substring(i);
    }

    public static Object[] copyToArray(Collection<?> collection, Object[] array) {
        return collection.toArray(array);
    }

    /** Dark status bar icons on a light bar, or the reverse. */
    public static void applyStatusBarLight(Window window, boolean light) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
