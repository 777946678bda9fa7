/*
 * Static helpers for row ranges, index bounds and runtime permissions, plus two abstract light-bar
 * setters for subclasses. The permission helpers call the Context and Activity methods directly,
 * and those methods exist only from API 23 on.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * Range and permission checks. As a base class it is a window-insets controller: the subclass
 * that SystemBarsController picks sets light status and navigation bars for its API level.
 */
public abstract class CheckUtils {

    public abstract void setLightStatusBar(boolean light);

    public abstract void setLightNavigationBar(boolean light);

    /** The rows from start up to end, end excluded; empty when end is not above start. */
    public static RenderSection ordered(int start, int end) {
        // RenderSection gets an inclusive end: ordered(3, 6) gives 3 to 5, and ordered(4, 4) gives
        // 4 to 3, which is the empty case.
        return new RenderSection(start, end - 1);
    }

    public static void checkRange(int toIndex, int size) {
        // toIndex equal to size passes because it is an exclusive end; only a larger value throws.
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
