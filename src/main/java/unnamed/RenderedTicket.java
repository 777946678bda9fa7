/*
 * Groups a ticket bitmap with the row ranges of its QR block and footer, either of which may be
 * empty.
 */
package unnamed;

import android.graphics.Bitmap;

/** A rendered ticket: the image, the QR code's rows and the footer's rows. */
public final class RenderedTicket {
    public final Bitmap bitmap;
    public final RenderSection qrSection;
    public final RenderSection footerSection;

    public RenderedTicket(Bitmap bitmap, RenderSection qrSection, RenderSection footerSection) {
        this.bitmap = bitmap;
        this.qrSection = qrSection;
        this.footerSection = footerSection;
    }
}
