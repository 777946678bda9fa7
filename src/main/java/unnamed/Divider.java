/*
 * Draws one line from x 14 to x 370 at height y; the two constructors differ only in argument
 * order and set the same fields.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A horizontal rule across the 356 px text column, centred on y. The paint carries the dash or the
 * solid stroke; the two constructors are the dashed and the solid call sites.
 */
public final class Divider implements TicketElement {
    public final Paint paint;
    public final float y;

    public Divider(Paint paint, float y) {
        this.paint = paint;
        this.y = y;
    }

    public Divider(float y, Paint paint) {
        this(paint, y);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawLine(14.0F, y, 370.0F, y, paint);
    }
}
