/*
 * Draws two centred lines at x 192, the middle of the 384 px ticket, with baselines 24 and 46 px
 * below top, both black in the given typeface.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * The footer in the 56 px TicketRenderer reserves below top: the brand centred on the first row
 * and the hint in small capitals under it. Each shrinks to fit the 352 px column.
 */
public final class FooterLine implements TicketElement {
    public final float top;
    public final String brand;
    public final Typeface typeface;
    public final String hint;

    public FooterLine(float top, String brand, Typeface typeface, String hint) {
        this.top = top;
        this.brand = brand;
        this.typeface = typeface;
        this.hint = hint;
    }

    @Override
    public void draw(Canvas canvas) {
        // Paints are created on every draw from the current text, so the fitted size follows the
        // brand and hint strings, and no paint is kept between draws.
        Paint brandPaint = TicketRenderer.createTextPaint(typeface, brand, 24.0F, 16.0F, 352.0F, Paint.Align.CENTER, Color.BLACK);
        Paint hintPaint = TicketRenderer.createTextPaint(typeface, hint, 13.0F, 10.0F, 352.0F, Paint.Align.CENTER, Color.BLACK);

        canvas.drawText(brand, 192.0F, top + 24.0F, brandPaint);
        canvas.drawText(hint, 192.0F, top + 46.0F, hintPaint);
    }
}
