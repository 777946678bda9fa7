/*
 * A ticket element that draws its bitmap at x 0 and row top at the bitmap's own pixel size, so the
 * bitmap must already be the ticket's width.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/** A full-width bitmap (the QR block) drawn unscaled with its top at the given row. */
public final class BitmapLine implements TicketElement {
    public final Bitmap bitmap;
    public final int top;
    public final Paint paint;

    public BitmapLine(Bitmap bitmap, int top, Paint paint) {
        this.bitmap = bitmap;
        this.top = top;
        this.paint = paint;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0.0F, top, paint);
    }
}
