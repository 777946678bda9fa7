/*
 * Passes an activity event to the handler exposed by an EventProvider activity; other activities,
 * or a null handler, drop it.
 */
package unnamed;

import android.app.Activity;

public abstract class ActivityEventDispatcher {
    public static void dispatch(Activity activity, ActivityEvent event) {
        // Throws NullPointerException on a null event before any lookup.
        event.getClass();
        if (activity instanceof EventProvider) {
            EventHandler handler = ((EventProvider)activity).getEventHandler();
            if (handler != null) {
                handler.handle(event);
            }

        }
    }
}
