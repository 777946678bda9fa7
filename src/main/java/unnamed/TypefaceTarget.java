/*
 * A base class holding the handler for its thread and the typeface that TypefaceDispatch fills in.
 */
package unnamed;

import android.graphics.Typeface;
import android.os.Handler;

/**
 * Takes a typeface loaded in the background; handler is the thread it must be set on.
 */
public class TypefaceTarget {
    public final Handler handler;
    public Typeface typeface;

    public TypefaceTarget(Handler handler) {
        this.handler = handler;
    }
}
