/*
 * A ticket element that draws nothing and only records a y position for the layout.
 */
package unnamed;

import android.graphics.Canvas;

/** Holds the blank top margin of the decorated layout; it draws nothing. */
public final class Spacer implements TicketElement {
    public final float y;

    public Spacer(float y) {
        this.y = y;
    }

    @Override
    public void draw(Canvas canvas) {
    }
}
