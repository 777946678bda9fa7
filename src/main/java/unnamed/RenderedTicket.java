package unnamed;

import android.graphics.Bitmap;

/** A rendered ticket: the image, the QR code's rows and the footer's rows. */
public final class RenderedTicket {
    public final Bitmap bitmap;
    public final RenderSection primarySection;
    public final RenderSection secondarySection;

    public RenderedTicket(Bitmap bitmap, RenderSection primarySection, RenderSection secondarySection) {
        this.bitmap = bitmap;
        this.primarySection = primarySection;
        this.secondarySection = secondarySection;
    }
}
