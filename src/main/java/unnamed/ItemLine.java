/*
 * Holds one row's text, baseline, paints and amount, and draws them onto the ticket canvas when
 * draw is called.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A detail row: item text from the left of the text column and, on the item's first row only, its
 * amount right-aligned to the column's right edge.
 */
public final class ItemLine implements TicketElement {
    public final String text;
    /**
     * The canvas y of the baseline, shared by the text and the amount so both sit on one line.
     */
    public final float baseline;
    public final Paint paint;
    public final boolean showAmount;
    public final String amount;
    public final Paint amountPaint;

    public ItemLine(String text, float baseline, Paint paint, boolean showAmount, String amount, Paint amountPaint) {
        this.text = text;
        this.baseline = baseline;
        this.paint = paint;
        this.showAmount = showAmount;
        this.amount = amount;
        this.amountPaint = amountPaint;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawText(text, 14.0F, baseline, paint);

        if (showAmount) {
            // Canvas.drawText places x by the paint's text alignment, so 370 is the right edge
            // only when amountPaint aligns right.
            canvas.drawText(amount, 370.0F, baseline, amountPaint);
        }
    }
}
