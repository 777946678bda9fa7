/*
 * Checks TicketRenderer's output pixel by pixel under Robolectric's native graphics, and calls its
 * text helpers directly. render builds one fixed receipt TicketSpec in which only the detail and
 * Pago Movil lines vary. The returned RenderedTicket gives the bitmap plus the row ranges of its
 * QR and footer sections. The QR strip is read back, checked to be pure black and white, and
 * decoded with ZXing. amountAtRight finds the detail rows between the two dashed dividers below
 * the QR and looks for ink near the right edge, while wrappingRules measures its limits against
 * ten M's at 18 px.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// Native graphics: the legacy Canvas shadow records draws instead of writing pixels.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketRendererTest {

    /**
     * Every field but the detail and Pago Movil lists is the same on each call, so two renders
     * differ only in those lines.
     */
    private static RenderedTicket render(List<String> details, List<String> pagoMovil) throws Exception {
        TicketSpec spec = new TicketSpec(TicketPreset.RECEIPT, "Arepera La Esquina", "TURNO #12 · MESA 4",
                "Gracias por su compra", "https://example.com/t/123", "Total $11.00", "12/05 14:30", "",
                "nimbus", "nimbus.example", false, details, "", pagoMovil);
        return TicketRenderer.renderTicket(spec, RuntimeEnvironment.getApplication());
    }

    @Test
    public void receiptQrDecodesBackToItsUrl() throws Exception {
        RenderedTicket ticket = render(
                Arrays.asList("Arepa  $3.50", "Cafe con leche  $2.00", "Jugo de naranja  $4.00"),
                Arrays.asList("Pago Movil: 0102 04141234567", "V-12345678"));
        Bitmap bitmap = ticket.bitmap;
        // The rest of the test assumes this 384-pixel width, both for pixel row strides and for x
        // ranges.
        assertEquals(384, bitmap.getWidth());
        // The fonts come from the assets, not the system fallback.
        assertFalse(TicketRenderer.boldTypeface.equals(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)));

        RenderSection qr = ticket.qrSection;
        // Section bounds are inclusive rows: a start of 100 and an end of 299 make 200 rows.
        int rows = qr.end - qr.start + 1;
        int[] pixels = new int[384 * rows];
        // Reads the full-width strip of the QR section, with a stride of 384, into pixels.
        bitmap.getPixels(pixels, 0, 384, 0, qr.start, 384, rows);
        // Any gray from anti-aliasing fails here; each pixel must be exactly opaque black or
        // white.
        for (int p : pixels) {
            assertTrue(p == Color.BLACK || p == Color.WHITE);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER lets the reader spend more effort locating the code in the strip.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // RGBLuminanceSource takes the ARGB ints as read, and HybridBinarizer thresholds them for
        // the reader.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(384, rows, pixels))), hints).getText();
        assertEquals("https://example.com/t/123", text);
        // The footer runs to the bitmap's last row and starts below the QR.
        assertEquals(bitmap.getHeight() - 1, ticket.footerSection.end);
        assertTrue(ticket.footerSection.start > qr.end);
    }

    /** True when the single detail line prints something at the right edge (its amount column). */
    private static boolean amountAtRight(String detail) throws Exception {
        RenderedTicket ticket = render(Arrays.asList(detail), Collections.emptyList());
        Bitmap bitmap = ticket.bitmap;
        // The detail rows sit between the two dashed dividers (7 on, 5 off from x = 14).
        int first = -1;
        int second = -1;
        for (int y = ticket.qrSection.end + 1; y < ticket.footerSection.start; y++) {
            // A dashed-divider row: x 14 to 20 all black, 21 to 25 not all black, 26 to 32 all
            // black again.
            if (dark(bitmap, 14, 20, y) && !dark(bitmap, 21, 25, y) && dark(bitmap, 26, 32, y)) {
                if (first < 0) {
                    // The detail rows start three rows below the first divider row found.
                    first = y + 3;
                } else if (y > first) {
                    second = y;
                    break;
                }
            }
        }
        assertTrue(first > 0 && second > first);
        for (int y = first; y < second; y++) {
            // x 330 to 369 lies near the right edge of the 384-pixel ticket, where a split amount
            // is drawn; only exact black counts as ink.
            for (int x = 330; x < 370; x++) {
                if (bitmap.getPixel(x, y) == Color.BLACK) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when every pixel from `from` to `to`, both included, is exactly black.
     */
    private static boolean dark(Bitmap bitmap, int from, int to, int y) {
        for (int x = from; x <= to; x++) {
            if (bitmap.getPixel(x, y) != Color.BLACK) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void detailAmountsSplitOnlyByTheirRules() throws Exception {
        // The right part after the double space, "x2 sin queso", is 12 characters, within the 16
        // allowed.
        assertTrue(amountAtRight("Arepa  x2 sin queso"));
        // Right part over 16 characters: printed as plain text.
        assertFalse(amountAtRight("Arepa  x2 sin queso ni salsa"));
        // Address and note lines are never split.
        assertFalse(amountAtRight("Dir: Calle 5  $1"));
        // Without a double space a trailing price still splits.
        assertTrue(amountAtRight("Cafe x2 Bs.45,00"));

        // The trailing price: "$" or "Bs" (dot and space optional), then digits.
        java.util.regex.Matcher m = TicketRenderer.amountPattern.pattern.matcher("Cafe con leche Bs. 45,00");
        assertTrue(m.matches());
        assertEquals(Arrays.asList("Cafe con leche Bs. 45,00", "Cafe con leche", "Bs. 45,00"),
                new PatternMatch(m, "Cafe con leche Bs. 45,00").groups());
        assertTrue(TicketRenderer.amountPattern.pattern.matcher("Arepa $3.50").matches());
        // Digits without "$" or "Bs" do not match.
        assertFalse(TicketRenderer.amountPattern.pattern.matcher("Arepa 3.50").matches());
        // A price with nothing before it does not match, so a description is required.
        assertFalse(TicketRenderer.amountPattern.pattern.matcher("$3.50").matches());
    }

    @Test
    public void wrappingRules() {
        Paint paint = new Paint();
        paint.setTextSize(18.0F);
        // The wrap width is whatever ten M's measure at 18 px, so the limits follow the font.
        float w = paint.measureText("MMMMMMMMMM");

        // Whitespace runs collapse, and text that fits is one row.
        assertEquals(Arrays.asList("a b"), TicketRenderer.wrapText(w, 3, paint, "  a \t  b  "));
        // Whitespace alone gives no rows at all.
        assertTrue(TicketRenderer.wrapText(w, 3, paint, "   ").isEmpty());

        // Exactly two " | " parts that each fit become the two rows.
        assertEquals(Arrays.asList("MESA 4", "JUAN PEREZ"), TicketRenderer.wrapText(w, 3, paint, "MESA 4 | JUAN PEREZ"));

        // Greedy word wrap, every row fits, capped to maxLines.
        String text = "uno dos tres cuatro cinco seis siete ocho nueve diez once doce";
        // With a 3-row cap the text is cut, so the rows form only a prefix of it.
        List<String> rows = TicketRenderer.wrapText(w, 3, paint, text);
        assertEquals(3, rows.size());
        for (String row : rows) {
            assertTrue(paint.measureText(row) <= w);
        }
        assertTrue(text.startsWith(String.join(" ", rows)));
        List<String> all = TicketRenderer.wrapText(w, 20, paint, text);
        // With room for 20 rows every word survives, joined back by single spaces.
        assertEquals(text, String.join(" ", all));
        for (int i = 0; i + 1 < all.size(); i++) {
            // Greedy filling: each row plus the next row's first word would be too wide.
            assertTrue(paint.measureText(all.get(i) + " " + all.get(i + 1).split(" ")[0]) > w);
        }

        // An over-long word is cut into pieces that fit; the last piece takes the next word.
        String word = "ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJ";
        // A 36-letter word wider than ten M's, followed by one short word.
        List<String> pieces = TicketRenderer.wrapText(w, 20, paint, word + " x");
        assertTrue(pieces.size() > 2);
        // Joining all pieces but the last with nothing, then adding the last, rebuilds the input,
        // so cutting neither adds nor drops characters.
        assertEquals(word + " x", String.join("", pieces.subList(0, pieces.size() - 1))
                + pieces.get(pieces.size() - 1));
        assertTrue(pieces.get(pieces.size() - 1).endsWith(" x"));

        // Fitting cuts by code points, keeps at least one, and never splits a surrogate pair.
        assertEquals("\uD83D\uDE00", TicketRenderer.fitTextToWidth(" \uD83D\uDE00\uD83D\uDE00 ", paint, 1.0F));
        // Text that already fits comes back unchanged.
        assertEquals("ABC", TicketRenderer.fitTextToWidth("ABC", paint, w));

        // The paint shrinks in half steps to fit, and never below the minimum.
        Paint fitted = TicketRenderer.createTextPaint(null, "MMMMMMMMMMMM", 18.0F, 12.0F, w, Paint.Align.CENTER, Color.BLACK);
        // The shrunk paint fits twelve M's into the width of ten and stays at or above 12.
        assertTrue(fitted.measureText("MMMMMMMMMMMM") <= w && fitted.getTextSize() >= 12.0F);
        // A width of 10 cannot be met, so the size stops at the 14 minimum.
        assertEquals(14.0F, TicketRenderer.createTextPaint(null, word, 18.0F, 14.0F, 10.0F, Paint.Align.CENTER, Color.BLACK).getTextSize(), 0.0F);
    }
}
