/*
 * A ticket element that draws one string at a fixed baseline, choosing its x position by kind.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * One row of text at a baseline. Kind 1 is centred on the paper (the paint aligns CENTER), kind 0
 * starts at the left edge of the 356 px text column (the paint aligns LEFT).
 */
public final class TextLine implements TicketElement {
    public final float baseline;
    public final int kind;
    public final Paint paint;
    public final String text;

    public TextLine(float baseline, int kind, Paint paint, String text) {
        this.baseline = baseline;
        this.kind = kind;
        this.paint = paint;
        this.text = text;
    }

    @Override
    public void draw(Canvas canvas) {
        switch (kind) {
            case 1:
                // With CENTER alignment the paint centres the text on x 192.
                canvas.drawText(text, 192.0F, baseline, paint);
                return;
            default:
                // Every kind except 1 falls through to here and starts at x 14, the left edge of
                // the text column.
                canvas.drawText(text, 14.0F, baseline, paint);
        }
    }
}
