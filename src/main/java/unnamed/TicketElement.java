/*
 * Elements draw themselves onto the given canvas at positions they already hold.
 */
package unnamed;

import android.graphics.Canvas;

/** One placed piece of a ticket; its position was fixed by the RenderCursor when it was built. */
public interface TicketElement {
    void draw(Canvas canvas);
}
