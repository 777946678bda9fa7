/*
 * Lays out and rasterises a 384-pixel-wide, pure black-and-white ticket image from a TicketSpec: a
 * header block, a QR code drawn pixel by pixel into a packed one-bit buffer, optional detail rows
 * and a further line block, and a footer. renderTicket moves one RenderCursor down the page. Each
 * helper that adds text or a rule appends a TicketElement to the shared list and advances cursor.y
 * by the height it used, so call order sets vertical order. The final height is only known once
 * the list is complete; the list is then drawn onto one canvas and thresholded. wrapText,
 * wrapWord, fitTextToWidth and createTextPaint do the width fitting, and loaded typefaces are
 * cached in static fields shared by every call.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class TicketRenderer {

    /**
     * Cached bold and semi-bold typefaces, filled lazily by renderTicket with double-checked
     * locking on fontLock. Being volatile, a typeface written inside the lock is visible to
     * threads that read it without locking. renderTicket only writes them while they are null, so
     * the assets reached through the first Context passed in decide the fonts used by later
     * renders.
     */
    public static volatile Typeface semiBoldTypeface;
    public static volatile Typeface boldTypeface;

    // Splits a detail line into its text and a trailing price.
    public static final RenderSettings amountPattern =
            new RenderSettings("^(.+)\\s+(\\$\\d[\\d.,]*|Bs\\.?\\s*\\d[\\d.,]*)$");

    /**
     * Guards the one-time loading of both typefaces, so concurrent first calls that both see null
     * load each font at most once.
     */
    public static final Object fontLock = new Object();

    /**
     * Builds a filled, anti-aliased paint at maxSizeSp, then lowers the size in 0.5 steps until
     * text measures no wider than maxWidthPx or the size reaches minSizeSp. The minimum is tested
     * before measuring, so when both sizes are equal the text is never measured. Text still too
     * wide at the minimum is returned at the minimum size and overflowing; callers wrap it or cut
     * it afterwards. Example: max 20, min 17, text too wide at 20 tries 19.5, 19, 18.5 and so on,
     * stopping at the first size that fits or at 17.
     */
    public static Paint createTextPaint(
            Typeface typeface,
            String text,
            float maxSizeSp,
            float minSizeSp,
            float maxWidthPx,
            Paint.Align align,
            int color) {

        var paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setTypeface(typeface);
        paint.setTextSize(maxSizeSp);
        paint.setTextAlign(align);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setSubpixelText(false);

        // Shrink the text in half steps until it fits the width.
        float size = maxSizeSp;

        while (true) {
            if (size <= minSizeSp) {
                break;
            }

            float width = paint.measureText(text);

            if (width <= maxWidthPx) {
                break;
            }

            size -= 0.5f;

            // The clamp keeps the last step from dropping below the minimum when the range is not
            // a multiple of 0.5: from 18 with a minimum of 17.3, sizes 18 and 17.5 are tried, then
            // 17.3 is set instead of 17.0 and the next pass stops.
            paint.setTextSize(size < minSizeSp ? minSizeSp : size);
        }

        return paint;
    }

    /**
     * Trims text, sizes a centred black paint for the whole string, wraps it with wrapText under
     * maxLines and appends one TextLine per row while advancing cursor.y. Because the paint is
     * sized for the whole string, shrinking aims at a single row and wrapping only comes into play
     * once the minimum size is reached. Blank text or an empty wrap adds nothing and leaves the
     * cursor untouched.
     */
    public static final void addWrappedText(RenderCursor cursor, ArrayList list, String text, Typeface typeface, float maxSizeSp, float minSizeSp, float maxWidthPx, float lineGapSp, int maxLines) {
        String clean = StringsKt.trim(text).toString();

        if (clean.length() == 0) {
            return;
        }

        Paint paint = createTextPaint(typeface, clean, maxSizeSp, minSizeSp, maxWidthPx, Paint.Align.CENTER, Color.BLACK);
        List lines = wrapText(maxWidthPx, maxLines, paint, clean);

        if (lines.isEmpty()) {
            return;
        }

        // Rows are spaced by the font's ascent plus descent plus lineGapSp, rounded up to whole
        // pixels: ascent 18.6, descent 4.9 and gap 3 give ceil(26.5) = 27.
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float ascent = -metrics.ascent;
        float descent = metrics.descent;
        float lineHeight = (float) Math.ceil(ascent + descent + lineGapSp);

        Iterator iterator = lines.iterator();
        int index = 0;

        while (iterator.hasNext()) {
            String line = (String) iterator.next();
            // Each baseline sits one ascent below the cursor, so before every row cursor.y marks
            // that row's top edge.
            float baseline = cursor.y + ascent;
            boolean lastLine = index == lines.size() - 1;

            // This TextLine gets a centre-aligned paint; the plain detail rows later in
            // renderTicket pass 0 here together with a left-aligned paint.
            list.add(new TextLine(baseline, 1, paint, line));
            // The last row advances only by ascent plus descent, with no gap and no rounding,
            // leaving the space after the block to the caller's own cursor.y additions. With the
            // numbers above that is 23.5 rather than 27.
            cursor.y += lastLine ? ascent + descent : lineHeight;
            index++;
        }
    }

    /**
     * Appends a 2-px dashed rule made of 7-px dashes and 5-px gaps. The stroke is centred on
     * cursor.y + 1, so it covers cursor.y to cursor.y + 2, which is exactly the 2 px the cursor
     * then moves. A new Paint is built for every rule.
     */
    public static final void addDashedDivider(RenderCursor cursor, ArrayList list) {
        float y = cursor.y + 1.0F;
        float on = 7.0F;
        float offAndGap = 5.0F;
        DashPathEffect pathEffect = new DashPathEffect(new float[]{on, offAndGap}, 0.0F);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0F);
        paint.setPathEffect(pathEffect);

        list.add(new Divider(paint, y));

        cursor.y = cursor.y + 2.0F;
    }

    /**
     * Appends a solid 2.5-px rule centred on cursor.y + 1.25, so it covers cursor.y to cursor.y +
     * 2.5, the same amount the cursor then moves. The square cap extends each end of the line by
     * half the stroke width, 1.25 px.
     */
    public static final void addSolidDivider(RenderCursor cursor, ArrayList list) {
        float y = cursor.y + 1.25F;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5F);
        paint.setStrokeCap(Paint.Cap.SQUARE);

        list.add(new Divider(y, paint));

        cursor.y = cursor.y + 2.5F;
    }

    /**
     * Returns null when the layout cursor becomes NaN. A preset ordinal outside 0..4 throws
     * NoWhenBranchMatchedException, and an encoder result without a matrix QrEncodeException. The
     * result carries the bitmap, the QR row range and the footer row range.
     */
    public static RenderedTicket renderTicket(TicketSpec spec, Context context) throws QrEncodeException {
        // A null spec throws NullPointerException here, before any font loading or layout work
        // starts.
        spec.getClass();

        // Double-checked lazy load. The unlocked read is the fast path, and the value is read
        // again under fontLock so two threads that both saw null do not both load the asset. Any
        // Throwable from asset loading is caught and replaced by the built-in bold sans-serif, so
        // a missing font file does not stop the render.
        Typeface bold = boldTypeface;

        if (bold == null) {
            synchronized (fontLock) {
                bold = boldTypeface;

                if (bold == null) {
                    try {
                        bold = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                                "fonts/Montserrat-Bold.ttf");
                    } catch (Throwable ignored) {
                        bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
                    }

                    boldTypeface = bold;
                }
            }
        }

        // Same pattern for the semi-bold face, whose fallback is the normal-weight sans-serif
        // rather than a bold one.
        Typeface semiBold = semiBoldTypeface;

        if (semiBold == null) {
            synchronized (fontLock) {
                semiBold = semiBoldTypeface;

                if (semiBold == null) {
                    try {
                        semiBold = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                                "fonts/Montserrat-SemiBold.ttf");
                    } catch (Throwable ignored) {
                        semiBold = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
                    }

                    semiBoldTypeface = semiBold;
                }
            }
        }

        // list collects the elements in page order. cursor.y is the running top edge of free space
        // and starts at RenderCursor's initial value.
        ArrayList list = new ArrayList();
        RenderCursor cursor = new RenderCursor();
        boolean standardSquareQr = spec.standardSquareQr;

        // Non-standard tickets get a Spacer at the starting y and a 32-px top margin; standard
        // square-QR tickets get only 10 px.
        float topMargin = 10.0F;
        if (!standardSquareQr) {
            list.add(new Spacer(cursor.y));

            topMargin = 32.0F;
        }

        cursor.y += topMargin;

        String cleanMerchantName = PrinterHelper.sanitizeDeviceName(spec.merchantName);

        String merchantName = cleanMerchantName.toUpperCase(Locale.US);

        // A blank merchant name is replaced by a fixed label, so the header always has text.
        if (merchantName.length() == 0) {
            merchantName = "NIMBUS POS";
        }

        // Names longer than 18 characters drop from 30 to 25. Minimum and maximum are equal, so
        // the size is fixed and a long name wraps across rows of 352 px (limit three) instead of
        // shrinking.
        float merchantTextSize = merchantName.length() > 18 ? 25.0F : 30.0F;
        addWrappedText(cursor, list, merchantName, boldTypeface, merchantTextSize, merchantTextSize, 352.0F, 3.0F, 3);

        cursor.y += 8.0F;

        String headerSanitized = PrinterHelper.sanitizeDeviceName(spec.serialHeaderLine).toUpperCase(Locale.US);

        // The sanitised header is uppercased before the blank check, and a blank one is replaced
        // by a fixed default.
        if (headerSanitized.length() == 0) {
            headerSanitized = "TICKET #001";
        }

        // The header text sits between two solid rules, with 6 px of space on each side of the
        // text.
        addSolidDivider(cursor, list);

        cursor.y += 6.0F;

        addWrappedText(cursor, list, headerSanitized, boldTypeface, 20.0F, 17.0F, 352.0F, 3.0F, 2);

        cursor.y += 6.0F;

        addSolidDivider(cursor, list);

        cursor.y += 8.0F;

        // The prompt is chosen by the preset's ordinal, so it follows the declaration order of
        // that enum's constants rather than their names. The prompt itself is printed under the QR
        // code further down.
        String scanPrompt = switch (spec.preset.ordinal()) {
            case 0 -> "ESCANEA PARA PAGAR";
            case 1 -> "ESCANEA TU RECIBO DIGITAL";
            case 2 -> "ESCANEA TU ORDEN EN VIVO";
            case 3 -> "ESCANEA EN BARRA";
            case 4 -> "ESCANEA PARA VERIFICAR";

            default -> throw new NoWhenBranchMatchedException();
        };

        String safeSubtitle = PrinterHelper.sanitizeDeviceName(spec.subtitleLine);

        // A subtitle that only repeats the prompt, ignoring case, is skipped, because the prompt
        // is already printed below the code.
        if (safeSubtitle.length() > 0 && !safeSubtitle.equalsIgnoreCase(scanPrompt)) {
            addWrappedText(cursor, list, safeSubtitle, semiBoldTypeface, 18.0F, 16.0F, 352.0F, 3.0F, 3);

            cursor.y += 6.0F;
        }

        String primaryValueSafe = PrinterHelper.sanitizeDeviceName(spec.primaryValueLine);
        String timestampSafe = PrinterHelper.sanitizeDeviceName(spec.timestampLabel);
        String finalPrimaryLine = primaryValueSafe;

        // Value and timestamp share one row separated by two spaces when both are present. If only
        // one is present it is used alone, and if neither is, no row is added. Example: "12.00"
        // and "10:30" become "12.00  10:30".
        if (primaryValueSafe.length() > 0 && timestampSafe.length() > 0) {
            finalPrimaryLine = primaryValueSafe + "  " + timestampSafe;
        } else if (primaryValueSafe.length() <= 0) {
            finalPrimaryLine = timestampSafe;
        }

        if (finalPrimaryLine.length() > 0) {
            addWrappedText(cursor, list, finalPrimaryLine, boldTypeface, 24.0F, 19.0F, 356.0F, 4.0F, 3);

            cursor.y += 5.0F;
        }

        String rateNote = PrinterHelper.sanitizeDeviceName(spec.rateNoteLine);

        // The optional rate note is semi-bold, limited to two rows and followed by 5 px.
        if (rateNote.length() > 0) {
            addWrappedText(cursor, list, rateNote, semiBoldTypeface, 17.5F, 15.5F, 356.0F, 3.0F, 2);

            cursor.y += 5.0F;
        }

        String qrPayload = spec.qrContent;

        EncodeHintType qrVersionHint = EncodeHintType.QR_VERSION;
        Map defaultHints = Collections.emptyMap();
        // Version 3 is the smallest QR version whose matrix is 29 modules wide (17 + 4 × version),
        // the width the decorated layout is checked against below.
        Integer versionValue = 3;

        qrPayload = StringsKt.trim(qrPayload).toString();
        // A blank payload falls back to a fixed URL, so the code always encodes something.
        qrPayload = qrPayload.length() == 0 ? "https://nimbus.example" : qrPayload;

        Map qrHints = defaultHints;

        {
            // Any UTF-16 unit of 128 or above, surrogates included, switches the hints to a UTF-8
            // character set. Pure ASCII payloads keep the empty map, so the encoder runs with its
            // defaults.
            boolean allAscii = true;
            int asciiIdx = 0;

            while (true) {
                if (asciiIdx >= qrPayload.length()) {
                    break;
                }

                char asciiCheckCh = qrPayload.charAt(asciiIdx);

                if (asciiCheckCh < 0 || asciiCheckCh >= 128) {
                    allAscii = false;
                    break;
                }

                asciiIdx++;
            }

            if (!allAscii) {
                qrHints = Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8");
            }
        }

        QRCode encodeResult;

        // If encoding fails, the payload becomes the fallback URL with default hints. The retry
        // sits outside the try, so a second failure leaves renderTicket.
        try {
            encodeResult = BackgroundTasks.encode(qrPayload, qrHints);
        } catch (Exception ignored) {
            qrHints = defaultHints;
            qrPayload = "https://nimbus.example";
            encodeResult = BackgroundTasks.encode(qrPayload, qrHints);
        }

        // Decorated layouts expect at least 29 modules, so a smaller result, or a null matrix
        // counted as width 0, is encoded again at version 3 with any character-set hint kept. If
        // that throws, the fallback URL is encoded at version 3 instead, dropping the payload, and
        // a failure there propagates.
        if (!standardSquareQr) {
            ByteMatrix mat = encodeResult.getMatrix();
            int dim = mat != null ? mat.getWidth() : 0;

            if (dim < 29) {
                Map verHints;
                try {
                    if (qrHints.isEmpty()) {
                        verHints = Collections.singletonMap(qrVersionHint, versionValue);
                    } else {
                        // The existing hint map may be an immutable singletonMap, so the version
                        // hint is added to a mutable copy.
                        var mutableCopy = new LinkedHashMap(qrHints);
                        mutableCopy.put(qrVersionHint, versionValue);

                        verHints = mutableCopy;
                    }
                    encodeResult = BackgroundTasks.encode(qrPayload, verHints);
                } catch (Exception ignored) {
                    verHints = Collections.singletonMap(qrVersionHint, versionValue);

                    encodeResult = BackgroundTasks.encode("https://nimbus.example", verHints);
                }
            }
        }

        PackedMatrix packedMatrix;
        ByteMatrix qrMatrix = encodeResult.getMatrix();

        if (qrMatrix != null) {
            int moduleCount = qrMatrix.getWidth();
            // canvasHPx is the constant 288 after clamping into 96..384, and availableQrSize
            // starts at 288. The compact layout reserves a 44-px margin for the corner frame when
            // modules can still be at least 4 px with integer division: 29 modules give (288 - 44)
            // / 29 = 8 and qualify, while 65 modules give 244 / 65 = 3 and do not.
            int TARGET_QR_SIZE = 288;
            int canvasHPx = RangesKt.coerceIn(TARGET_QR_SIZE, 96, 384);
            int FRAME_MARGIN_PX = 44;
            int availableQrSize = Math.min(384, canvasHPx);

            int reservedPx;
            boolean useCompactLayout = !standardSquareQr && availableQrSize >= 176
                    && (availableQrSize - FRAME_MARGIN_PX) / moduleCount >= 4;

            if (useCompactLayout) {
                reservedPx = FRAME_MARGIN_PX;
                availableQrSize -= reservedPx;
            } else if (standardSquareQr) {
                reservedPx = 32;
                availableQrSize -= reservedPx;

                if (availableQrSize < 64) {
                    availableQrSize = 64;
                }
            } else {
                reservedPx = 24;
                availableQrSize -= reservedPx;

                if (availableQrSize < 64) {
                    availableQrSize = 64;
                }
            }

            // Modules are a whole number of pixels from 1 to 8. With 29 modules in compact mode:
            // 244 / 29 = 8, drawQrSize = 232, 232 + 44 = 276, and the height stays max(288, 276) =
            // 288. With 65 modules, not compact: 264 / 65 = 4, drawQrSize = 260, 260 + max(16, 32)
            // = 292 rows.
            int moduleScaleTarget = availableQrSize / moduleCount;
            int moduleScale = RangesKt.coerceIn(moduleScaleTarget, 1, 8);
            int drawQrSize = moduleCount * moduleScale;
            int EXTRA_SCAN_MARGIN_BOTTOM_COMPACT = Math.max(16, moduleScale * 8);

            int calculatedWithBorder = drawQrSize + (useCompactLayout
                    ? FRAME_MARGIN_PX
                    : EXTRA_SCAN_MARGIN_BOTTOM_COMPACT);

            int imageHeightPx = Math.max(canvasHPx, calculatedWithBorder);

            // One bit per pixel, 48 bytes per 384-pixel row, most significant bit first. The
            // unpacking loop further down reads this layout, so setPixelBit must be given the same
            // stride and width.
            byte[] bits = new byte[48 * imageHeightPx];

            // The code is centred on both axes. For 29 modules at scale 8: qrLeft = (384 - 232) /
            // 2 = 76 and qrTopOffset = (288 - 232) / 2 = 28.
            int qrLeft = ((384 - drawQrSize) / 2);
            int heightWithoutBorder = imageHeightPx - drawQrSize;
            int qrTopOffset = ((heightWithoutBorder) / 2);

            // decorated only turns on the centre badge and is passed to isDataCell. The finder
            // corners are redrawn in every non-standard mode, and dot rounding has its own 4-px
            // condition.
            boolean decorated = !standardSquareQr && moduleCount >= 29 && moduleScale >= 3;

            // Centre and all shape tests below are in module units, not pixels: 14.5 for 29
            // modules.
            double modules = moduleCount;
            double centerXQr = modules / 2.0;
            double centerYQr = modules / 2.0;

            // Badge half-width in modules is floor(modules * 0.112) + 0.35, clamped to 3.35..5.25,
            // and its corner radius is 0.6 of that. For 29 modules: floor(3.248) + 0.35 = 3.35. For
            // 37: 4.35. For 45: 5.35 is clamped to 5.25. It stays 0 when the code is not
            // decorated.
            double badgeHalfSize = decorated ? Math.max(3.35, Math.min(5.25, Math.floor(modules * 0.112) + 0.35)) : 0.0;

            double badgeCornerRatio = 0.6;
            // The inner area is 0.68 module narrower than the badge, and its corner radius is 0.56
            // of its half-width. For 29 modules that is 2.67 with a radius of about 1.50.
            double innerHalfSize = Math.max(0.0, badgeHalfSize - 0.68);
            double innerCornerRadius = Math.max(0.0, innerHalfSize * 0.56);
            double roundedDotRadius = 0.43;

            // Dot rounding applies off standard mode at 4 px per module or more; a radius of 0
            // turns it off.
            double dotRadius = (!standardSquareQr && moduleScale >= 4) ? roundedDotRadius : 0.0;

            // Each output pixel is mapped back to a module by sampling at its centre, (pixel +
            // 0.5) / scale. At scale 8, pixels 0 to 7 map to module 0 and pixel 8 to module 1. The
            // bounds checks drop any pixel outside the 384-pixel width or the buffer height.
            for (int y = 0; y < drawQrSize; y++) {
                int yOut = (qrTopOffset + y);

                if ((yOut >= 0 && yOut < imageHeightPx)) {
                    int xi = 0;

                    while (xi < drawQrSize) {
                        int xOut = (qrLeft + xi);

                        if ((xOut >= 0 && xOut < 384)) {
                            // The clamp keeps both module indexes inside the matrix.
                            int inSrcX = RangesKt.coerceIn(((int) Math.floor((xi + 0.5) / moduleScale)), 0, moduleCount - 1);
                            int inSrcY = RangesKt.coerceIn(((int) Math.floor((y + 0.5) / moduleScale)), 0, moduleCount - 1);

                            double pointX = (xi + 0.5) / moduleScale;
                            double pointY = (y + 0.5) / moduleScale;
                            boolean dark = false;

                            if (standardSquareQr) {
                                // Standard mode copies the matrix unchanged: a pixel is dark only
                                // when its module's byte is 1.
                                dark = qrMatrix.get(inSrcX, inSrcY) == 1;
                            } else {
                                // The three 7x7 finder corners ignore the matrix bits and are
                                // drawn by QrRenderer.isInFinderPattern in coordinates local to
                                // each corner. Only standard mode uses the raw matrix there.
                                if ((inSrcY < 7 && inSrcX < 7)) {
                                    dark = QrRenderer.isInFinderPattern(pointX, pointY);
                                } else {
                                    if (inSrcY < 7 && inSrcX >= moduleCount - 7) {
                                        dark = QrRenderer.isInFinderPattern(pointX - (moduleCount - 7), pointY);
                                    } else {
                                        if (inSrcY >= moduleCount - 7 && inSrcX < 7) {
                                            dark = QrRenderer.isInFinderPattern(pointX, pointY - (moduleCount - 7));
                                        } else {
                                            // Inside the rounded badge (half-width badgeHalfSize,
                                            // corner radius 0.6 of it) the matrix is ignored, and
                                            // the ring between the badge edge and the inner area
                                            // is left light.
                                            if (decorated && QrRenderer.isInRoundedRect(pointX, pointY, centerXQr, centerYQr, badgeHalfSize, badgeHalfSize * badgeCornerRatio)) {
                                                dark = false;

                                                // Inside the centre badge only the area around the shape outline stays dark.
                                                if (QrRenderer.isInRoundedRect(pointX, pointY, centerXQr, centerYQr, innerHalfSize, innerCornerRadius)) {
                                                    // Both axes are divided by the same width and offset
                                                    // by the same half-size, so the centre of the code
                                                    // maps to (0.5, 0.5) and the shape outline is read in
                                                    // an unstretched square box.
                                                    double nx = (pointX - (centerXQr - innerHalfSize)) / (innerHalfSize * 2.0);
                                                    double ny = (pointY - (centerYQr - innerHalfSize)) / (innerHalfSize * 2.0);

                                                    // Even-odd point-in-polygon test against the shape outline.
                                                    boolean insideShape = false;
                                                    double[] xs = QrRenderer.shapeOutlineX;
                                                    double[] ys = QrRenderer.shapeOutlineY;
                                                    // j starts at the last vertex so the first edge
                                                    // tested closes the outline from vertex 6 back to
                                                    // vertex 0. Both outline arrays must hold at least 7
                                                    // entries.
                                                    int j = 6;

                                                    int k = 0;

                                                    while (k < 7) {
                                                        double xk = xs[k];
                                                        double yk = ys[k];
                                                        double xj = xs[j];
                                                        double yj = ys[j];

                                                        if (((yk > ny) != (yj > ny))) {
                                                            // xIntersect is where the edge from vertex j to
                                                            // vertex k crosses the horizontal line through ny.
                                                            // Each crossing to the right of the point flips the
                                                            // parity, so an odd count means inside.
                                                            double xIntersect = (xj - xk) * (ny - yk) / (yj - yk + 1.0E-12d) + xk;

                                                            if (nx < xIntersect) {
                                                                insideShape = !insideShape;
                                                            }
                                                        }

                                                        j = k;
                                                        k++;
                                                    }

                                                    // Points inside the outline stay light; the rest of
                                                    // the inner area is dark.
                                                    dark = !insideShape;
                                                }
                                            } else {
                                                // Everywhere outside the finders and the badge, the
                                                // colour comes from QrRenderer.isDataCell, which is
                                                // given the badge geometry too.
                                                dark = QrRenderer.isDataCell(moduleCount, qrMatrix, decorated, centerXQr, centerYQr, badgeHalfSize, inSrcY, inSrcX);

                                                if (dark && dotRadius > 0.0) {
                                                    // localX and localY are the pixel centre's position
                                                    // inside its module, each between 0 and 1.
                                                    double localX = pointX - inSrcX;
                                                    double localY = pointY - inSrcY;

                                                    // For cells on the matrix edge these calls pass row
                                                    // or column -1 or moduleCount, so the rounding there
                                                    // follows whatever isDataCell returns for such
                                                    // indexes.
                                                    boolean hasTop = QrRenderer.isDataCell(moduleCount, qrMatrix, decorated, centerXQr, centerYQr, badgeHalfSize, inSrcY - 1, inSrcX);
                                                    boolean hasBottom = QrRenderer.isDataCell(moduleCount, qrMatrix, decorated, centerXQr, centerYQr, badgeHalfSize, inSrcY + 1, inSrcX);
                                                    boolean hasLeft = QrRenderer.isDataCell(moduleCount, qrMatrix, decorated, centerXQr, centerYQr, badgeHalfSize, inSrcY, inSrcX - 1);
                                                    boolean hasRight = QrRenderer.isDataCell(moduleCount, qrMatrix, decorated, centerXQr, centerYQr, badgeHalfSize, inSrcY, inSrcX + 1);
                                                    double farEdge = 1.0 - dotRadius;

                                                    // Round off each corner that has no dark neighbour on either side.
                                                    if (!hasTop && !hasLeft && localX < dotRadius && localY < dotRadius) {
                                                        dark = !((dotRadius - localY) * (dotRadius - localY) + (dotRadius - localX) * (dotRadius - localX) > dotRadius * dotRadius);
                                                    } else if (!hasTop && !hasRight && localX > farEdge && localY < dotRadius) {
                                                        dark = !((dotRadius - localY) * (dotRadius - localY) + (localX - farEdge) * (localX - farEdge) > dotRadius * dotRadius);
                                                    } else if (!hasBottom && !hasRight && localX > farEdge && localY > farEdge) {
                                                        dark = !((localY - farEdge) * (localY - farEdge) + (localX - farEdge) * (localX - farEdge) > dotRadius * dotRadius);
                                                    } else if (!hasBottom && !hasLeft && localX < dotRadius && localY > farEdge) {
                                                        dark = !((localY - farEdge) * (localY - farEdge) + (dotRadius - localX) * (dotRadius - localX) > dotRadius * dotRadius);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (dark) {
                                // Only dark pixels are written; the buffer starts all zero, which
                                // the unpacking loop turns into white.
                                QrRenderer.setPixelBit(bits, 48, 384, xOut, yOut);
                            }
                        }

                        xi++;
                    }
                }
            }

            // Corner frame around the QR code, drawn in the margin reserved for it.
            if (useCompactLayout) {
                // Frame arms reach max(18, 4 × scale) px past the code, kept at least 3 px inside
                // the left, top and right edges and 4 px above the bottom. For 29 modules at scale
                // 8: arm 32, boundLeft 76 - 32 = 44, qrRight 308, boundRight 339, boundTop -4
                // raised to 3, boundBottom 291 lowered to 288 - 4 = 284.
                int frameLineLength = Math.max(18, moduleScale * 4);

                int boundLeft = qrLeft - frameLineLength;
                if (boundLeft < 3) {
                    boundLeft = 3;
                }
                int qrRight = qrLeft + drawQrSize;
                int boundRight = qrRight + frameLineLength - 1;
                if (boundRight > 380) {
                    boundRight = 380;
                }
                int boundTop = qrTopOffset - frameLineLength;
                if (boundTop < 3) {
                    boundTop = 3;
                }
                int boundBottom = qrTopOffset + drawQrSize + frameLineLength - 1;
                if (boundBottom > imageHeightPx - 4) {
                    boundBottom = imageHeightPx - 4;
                }
                // The frame must span 28 px more than the code on both axes. With the numbers
                // above, 339 - 44 = 295 and 284 - 3 = 281 both reach 232 + 28 = 260, so it is
                // drawn.
                int minFrameSpan = drawQrSize + 28;

                // Skip the frame when there is not enough room around the code.
                if (boundRight - boundLeft >= minFrameSpan && boundBottom - boundTop >= minFrameSpan) {
                    // The diagonal cut is the smaller free gap right of and above the code, less
                    // max(5, scale), clamped to 9..14: min(339 - 308 - 8, 28 - 3 - 8) = min(23,
                    // 17) = 17, clamped to 14.
                    int cornerCut = RangesKt.coerceIn(Math.min(boundRight - qrRight - Math.max(5, moduleScale), qrTopOffset - boundTop - Math.max(5, moduleScale)), 9, 14);

                    // Top-left corner
                    for (int yi = boundTop; yi < boundTop + 4; yi++) {
                        for (int xi = boundLeft; xi < boundLeft + 24; xi++) {
                            QrRenderer.setPixelBit(bits, 48, 384, xi, yi);
                        }
                    }
                    for (int yi = boundTop; yi < boundTop + 24; yi++) {
                        for (int xi = boundLeft; xi < boundLeft + 4; xi++) {
                            QrRenderer.setPixelBit(bits, 48, 384, xi, yi);
                        }
                    }
                    // Bottom-left corner
                    for (int yi = boundBottom - 3; yi <= boundBottom; yi++) {
                        for (int xi = boundLeft; xi < boundLeft + 24; xi++) {
                            QrRenderer.setPixelBit(bits, 48, 384, xi, yi);
                        }
                    }
                    for (int yi = boundBottom - 23; yi <= boundBottom; yi++) {
                        for (int xi = boundLeft; xi < boundLeft + 4; xi++) {
                            QrRenderer.setPixelBit(bits, 48, 384, xi, yi);
                        }
                    }
                    // Bottom-right corner
                    for (int yi = boundBottom - 3; yi <= boundBottom; yi++) {
                        for (int xi = boundRight - 23; xi <= boundRight; xi++) {
                            QrRenderer.setPixelBit(bits, 48, 384, xi, yi);
                        }
                    }
                    for (int yi = boundBottom - 23; yi <= boundBottom; yi++) {
                        for (int xi = boundRight - 3; xi <= boundRight; xi++) {
                            QrRenderer.setPixelBit(bits, 48, 384, xi, yi);
                        }
                    }

                    // Top-right corner with a diagonal cut
                    int cutStartX = boundRight - cornerCut;
                    // The top stroke ends at the start of the cut and the right stroke begins
                    // cornerCut px down. With cornerCut 14, boundTop 3 and boundRight 339:
                    // cutStartX 325, top stroke from max(311, 76) = 311 to 325, right stroke rows
                    // 17 to min(252, 31) = 31.
                    int topLineStartX = Math.max(cutStartX - 14, boundLeft + 32);
                    for (int yi = boundTop; yi < boundTop + 4; yi++) {
                        for (int xi = topLineStartX; xi <= cutStartX; xi++) {
                            QrRenderer.setPixelBit(bits, 48, 384, xi, yi);
                        }
                    }
                    int rightLineStartY = boundTop + cornerCut;
                    int rightLineEndY = Math.min(boundBottom - 32, rightLineStartY + 14);
                    for (int yi = rightLineStartY; yi <= rightLineEndY; yi++) {
                        for (int xi = boundRight - 3; xi <= boundRight; xi++) {
                            QrRenderer.setPixelBit(bits, 48, 384, xi, yi);
                        }
                    }
                    // Row boundTop + step is filled from cutStartX to cutStartX + step. This forms
                    // a solid triangle whose slanted side runs from (cutStartX, boundTop) to
                    // (boundRight, boundTop + cornerCut), joining the two strokes at 45 degrees.
                    for (int step = 0; step <= cornerCut; step++) {
                        for (int dx = 0; dx <= step; dx++) {
                            QrRenderer.setPixelBit(bits, 48, 384, cutStartX + dx, boundTop + step);
                        }
                    }
                }
            }

            // Below, only the bits and height of this object are read back.
            packedMatrix = new PackedMatrix(bits, 384, 48, imageHeightPx, moduleCount, moduleScale, decorated);
        } else {
            Log.warn("ZXing QR matrix was null");

            throw new QrEncodeException("ZXing QR matrix was null");
        }

        float qrSectionY = cursor.y;

        // The QR section's top is snapped to a whole pixel and the cursor is moved to it, so every
        // later section follows the snapped position. A NaN cursor cannot be rounded and leads to
        // the null return.
        if (!Float.isNaN(qrSectionY)) {
            int qrTop = Math.round(qrSectionY);

            cursor.y = qrTop;

            byte[] qrBits = packedMatrix.bits;
            int qrHeightPx = packedMatrix.height;
            // Set bits become opaque black and clear bits opaque white.
            int[] pixels   = new int[384 * qrHeightPx];

            for (int yRep = 0; yRep < qrHeightPx; yRep++) {
                int xRep = 0;

                while (xRep < 384) {
                    // Extract bit from 1-bit packed matrix
                    int b = qrBits[yRep * 48 + (xRep >>> 3)] & 0xFF;
                    boolean bit = ((b & (1 << (7 - (xRep & 7)))) != 0) ? true : false;

                    pixels[yRep * 384 + xRep] = bit ? Color.BLACK : Color.WHITE;

                    xRep++;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(pixels, 384, qrHeightPx, Bitmap.Config.ARGB_8888);

            // Anti-aliasing, filtering and dithering are all off, so no pixel colours are blended
            // when this bitmap is drawn.
            var paint = new Paint();
            paint.setAntiAlias(false);
            paint.setFilterBitmap(false);
            paint.setDither(false);

            list.add(
                    new BitmapLine(bitmap, qrTop, paint)
            );

            // The code is followed by 4 px of space, then the scan prompt in bold, up to two rows.
            cursor.y = cursor.y + packedMatrix.height + 4.0F;

            addWrappedText(cursor, list, scanPrompt, boldTypeface, 17.0F, 14.5F, 358.0F, 3.0F, 2);

            cursor.y = cursor.y + 8.0F;

            // The optional next-due line is semi-bold, with 7 px after it.
            String nextDue = PrinterHelper.sanitizeDeviceName(spec.nextDueLine);

            if (nextDue.length() > 0) {
                addWrappedText(cursor, list, nextDue, semiBoldTypeface, 17.5F, 15.5F, 356.0F, 3.0F, 2);

                cursor.y = cursor.y + 7.0F;
            }

            // -----------------------------------------------------------------------------------
            // Sanitize details
            // -----------------------------------------------------------------------------------
            Iterable details = spec.detailLines;
            // Details are trimmed and blank ones removed, keeping their order; the size hint only
            // presizes the list.
            ArrayList sanitizedDetails = new ArrayList(CollectionsKt.collectionSizeOrDefault(details, 10));

            Iterator iterator = details.iterator();

            while (iterator.hasNext()) {
                sanitizedDetails.add(StringsKt.trim((String) iterator.next()).toString());
            }

            ArrayList filteredDetails = new ArrayList();

            Iterator filterIterator = sanitizedDetails.iterator();

            while (filterIterator.hasNext()) {
                String detail = (String) filterIterator.next();

                if (detail.length() > 0) {
                    filteredDetails.add(detail);
                }
            }

            // -----------------------------------------------------------------------------------
            // Sanitize Pago Móvil
            // -----------------------------------------------------------------------------------
            Iterable pagoMovilLines = spec.pagoMovilLines;
            // The second line list is passed through sanitizeDeviceName, not just trimmed, before
            // blank entries are removed.
            ArrayList sanitizedPagoMovil = new ArrayList(CollectionsKt.collectionSizeOrDefault(pagoMovilLines, 10));

            Iterator pagoMovilIterator = pagoMovilLines.iterator();

            while (pagoMovilIterator.hasNext()) {
                sanitizedPagoMovil.add(PrinterHelper.sanitizeDeviceName((String) pagoMovilIterator.next()));
            }

            ArrayList filteredPagoMovil = new ArrayList();

            Iterator pagoMovilFilterIterator = sanitizedPagoMovil.iterator();

            while (pagoMovilFilterIterator.hasNext()) {
                String pagoMovilLine = (String) pagoMovilFilterIterator.next();

                if (pagoMovilLine.length() > 0) {
                    filteredPagoMovil.add(pagoMovilLine);
                }
            }

            // -----------------------------------------------------------------------------------

            if (!filteredDetails.isEmpty()) {
                // Details sit between two dashed rules. A detail row advances the cursor by ascent
                // plus descent rounded up, plus 2 px between wrapped rows of one detail and 5 px
                // between details.
                addDashedDivider(cursor, list);

                cursor.y = cursor.y + 7.0F;

                Paint detailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

                detailPaint.setTypeface(semiBoldTypeface);
                detailPaint.setTextSize(18.0F);
                detailPaint.setTextAlign(Paint.Align.LEFT);
                detailPaint.setColor(Color.BLACK);
                detailPaint.setStyle(Paint.Style.FILL);
                detailPaint.setSubpixelText(false);

                // Metrics are read once because every detail row shares this fixed 18-size paint.
                Paint.FontMetrics detailFontMetrics  = detailPaint.getFontMetrics();
                float detailLineBaseline = -detailFontMetrics.ascent;
                float lineStep = detailLineBaseline + detailFontMetrics.descent;
                float detailRowHeight  = (float) Math.ceil(lineStep);

                Iterator detailIterator = filteredDetails.iterator();

                int detailIndex = 0;

                while (detailIterator.hasNext()) {
                    int nextDetailIndex = detailIndex + 1;
                    String line = (String) detailIterator.next();

                    // Each detail is first tried as two columns, text and amount. Lines starting
                    // with "Dir:" or "Nota:" in any case are never split and print as plain
                    // wrapped text.
                    String cleanLine = PrinterHelper.sanitizeReceiptText(line);
                    Pair splitPair = null;

                    if (cleanLine.length() == 0) {
                        splitPair = null;
                    } else if (StringsKt.startsWith(cleanLine, "Dir:", true) || StringsKt.startsWith(cleanLine, "Nota:", true)) {
                        splitPair = null;
                    } else {
                        // First choice is a split at the last double space: "Cafe grande  $3.50"
                        // gives "Cafe grande" and "$3.50". An empty side after sanitising, or a
                        // right side over 16 characters, rejects the split. splitIndex > 0 also
                        // rules out a double space at the very start.
                        int splitIndex = cleanLine.lastIndexOf("  ", cleanLine.length() - 1);

                        if (splitIndex > 0) {
                            String splitLeft  = cleanLine.substring(0, splitIndex);
                            String splitRight = cleanLine.substring(splitIndex + 2);

                            String cleanLeft  = PrinterHelper.sanitizeDeviceName(splitLeft);
                            String cleanRight = PrinterHelper.sanitizeDeviceName(splitRight);

                            if (cleanLeft.length() > 0 && cleanRight.length() > 0 && cleanRight.length() <= 16) {
                                splitPair = new Pair<>(cleanLeft, cleanRight);
                            }
                        }

                        // Otherwise look for a trailing price.
                        if (splitPair == null) {
                            // Fallback: the whole sanitised line must end in a dollar or "Bs"
                            // amount after whitespace. "Pan dulce $1.25" gives "Pan dulce" and
                            // "$1.25", and "Pan Bs. 12,50" gives "Pan" and "Bs. 12,50". The same
                            // emptiness and 16-character limits apply.
                            String fallbackCleanLine = PrinterHelper.sanitizeDeviceName(cleanLine);
                            RenderSettings settings = amountPattern;

                            Pattern compiledPattern = settings.pattern;

                            Matcher matcher = compiledPattern.matcher(fallbackCleanLine);

                            PatternMatch matchResult;

                            if (matcher.matches()) {
                                matchResult = new PatternMatch(matcher, fallbackCleanLine);
                            } else {
                                matchResult = null;
                            }

                            if (matchResult != null) {
                                String valuePartTrimmed = StringsKt.trim(matchResult.groups().get(1)).toString();
                                String amountPartTrimmed = StringsKt.trim(matchResult.groups().get(2)).toString();

                                splitPair = (valuePartTrimmed.length() > 0 && amountPartTrimmed.length() > 0 && amountPartTrimmed.length() <= 16)
                                        ? new Pair<>(valuePartTrimmed, amountPartTrimmed) : null;
                            } else {
                                splitPair = null;
                            }
                        }
                    }

                    if (splitPair != null) {
                        String valuePart = (String) splitPair.getFirst();
                        String amountPart = (String) splitPair.getSecond();

                        // Amounts are right-aligned in a column of at most 152 px, shrunk from 18
                        // toward 13.5 and then cut by fitTextToWidth if still too wide. The value
                        // column gets the rest of the 356-px line less a 12-px gap, never under
                        // 180 px: a 60-px amount leaves 356 - 60 - 12 = 284 px.
                        float MAX_AMOUNT_COLUMN_WIDTH_PX = 152.0F;

                        Paint amountPaint = createTextPaint(boldTypeface, amountPart, 18.0F, 13.5F, MAX_AMOUNT_COLUMN_WIDTH_PX, Paint.Align.RIGHT, Color.BLACK);
                        String fittedAmount = fitTextToWidth(amountPart, amountPaint, MAX_AMOUNT_COLUMN_WIDTH_PX);

                        float detailLineWidthPx = 356.0F;
                        float amountWidth = amountPaint.measureText(fittedAmount);

                        float detailWidthForValue = detailLineWidthPx - amountWidth - 12.0F;

                        if (detailWidthForValue < 180.0F) {
                            detailWidthForValue = 180.0F;
                        }

                        List wrappedValueRows = wrapText(detailWidthForValue, 3, detailPaint, valuePart);

                        int rowIndex = 0;

                        for (Iterator rowIterator = wrappedValueRows.iterator(); rowIterator.hasNext(); rowIndex++) {
                            String row = (String) rowIterator.next();
                            float currentBaseline = cursor.y + detailLineBaseline;

                            list.add(
                                    new ItemLine(row, currentBaseline, detailPaint, rowIndex == 0, fittedAmount, amountPaint)
                            );

                            float gap = 0.0F;

                            if (rowIndex < wrappedValueRows.size() - 1) {
                                gap = 2.0F;
                            }

                            cursor.y += detailRowHeight + gap;
                        }
                    } else {
                        float detailWrapWidth = 356.0F;

                        // The plain path wraps the original line after sanitizeDeviceName, not the
                        // sanitizeReceiptText result used for splitting, across the full 356 px.
                        String safePrinterLine = PrinterHelper.sanitizeDeviceName(line);
                        List plainRows = wrapText(detailWrapWidth, 3, detailPaint, safePrinterLine);

                        int plainRowIndex = 0;

                        for (Iterator plainRowIterator = plainRows.iterator(); plainRowIterator.hasNext(); plainRowIndex++) {
                            String plainRow = (String) plainRowIterator.next();
                            float currentBaseline = cursor.y + detailLineBaseline;

                            list.add(
                                    new TextLine(currentBaseline, 0, detailPaint, plainRow)
                            );

                            float gap = 0.0F;

                            if (plainRowIndex < plainRows.size() - 1) {
                                gap = 2.0F;
                            }

                            cursor.y += detailRowHeight + gap;
                        }
                    }

                    // The 5-px gap goes between details only, not after the last one.
                    if (detailIndex < filteredDetails.size() - 1) {
                        cursor.y = cursor.y + 5.0F;
                    }

                    detailIndex = nextDetailIndex;
                }

                cursor.y = cursor.y + 7.0F;

                addDashedDivider(cursor, list);

                // When the second line block follows, the closing rule of the details also opens
                // it, so only 6 px is added here; otherwise 9 px ends the section.
                cursor.y += !filteredPagoMovil.isEmpty() ? 6.0F : 9.0F;
            }

            if (!filteredPagoMovil.isEmpty()) {
                // The second block draws its own opening rule only when no details printed one
                // before it.
                if (filteredDetails.isEmpty()) {
                    addDashedDivider(cursor, list);

                    cursor.y = cursor.y + 6.0F;
                }

                Iterator pagoMovilLineIterator = filteredPagoMovil.iterator();
                int pagoMovilIndex = 0;

                while (pagoMovilLineIterator.hasNext()) {
                    int nextPagoMovilIndex = pagoMovilIndex + 1;

                    String pagoMovilLine = (String) pagoMovilLineIterator.next();

                    // Each line is centred in semi-bold, limited to two rows, with 4 px between
                    // lines.
                    addWrappedText(cursor, list, pagoMovilLine, semiBoldTypeface, 18.0F, 16.0F, 356.0F, 2.0F, 2);

                    if (pagoMovilIndex < filteredPagoMovil.size() - 1) {
                        cursor.y = cursor.y + 4.0F;
                    }

                    pagoMovilIndex = nextPagoMovilIndex;
                }

                cursor.y = cursor.y + 6.0F;

                addDashedDivider(cursor, list);

                cursor.y = cursor.y + 9.0F;
            }

            float footerSectionY = cursor.y;

            if (!Float.isNaN(footerSectionY)) {
                // The footer's top is snapped to a whole pixel and FooterLine is given that y. The
                // cursor moves 56 px past it, which reserves the footer's height in the final
                // image.
                float footerTopY = Math.round(footerSectionY);

                cursor.y = footerTopY + 56.0F;

                String cleanFooterBrand = PrinterHelper.sanitizeDeviceName(spec.footerBrand);
                String finalFooterBrand = cleanFooterBrand;

                if (cleanFooterBrand.length() == 0) {
                    // A blank brand or hint is replaced by a fixed default; the hint is uppercased
                    // before the check.
                    finalFooterBrand = "nimbus";
                }

                String cleanFooterHint = PrinterHelper.sanitizeDeviceName(spec.footerHint);

                String uppercaseHint = cleanFooterHint.toUpperCase(Locale.US);

                String finalFooterHint = uppercaseHint;

                if (uppercaseHint.length() == 0) {
                    finalFooterHint = "NIMBUS.EXAMPLE";
                }

                list.add(
                        new FooterLine(footerTopY, finalFooterBrand, boldTypeface, finalFooterHint)
                );

                // Image height is the cursor rounded up, at least 120 px: a cursor of 117.2 still
                // gives 120, and 412.3 gives 413.
                int contentHeight = (int) Math.ceil(cursor.y);
                int finalImageHeight = Math.max(120, contentHeight);

                Bitmap outputBitmap = Bitmap.createBitmap(384, finalImageHeight, Bitmap.Config.ARGB_8888);

                Canvas outputCanvas = new Canvas(outputBitmap);
                // White is painted first, so anti-aliased text edges blend toward white as greys
                // that the threshold then settles.
                outputCanvas.drawColor(Color.WHITE);

                Iterator elementIterator = list.iterator();

                while (elementIterator.hasNext()) {
                    ((TicketElement) elementIterator.next()).draw(outputCanvas);
                }

                int outputPixelCount = 384 * finalImageHeight;
                int[] outPixels = new int[outputPixelCount];

                outputBitmap.getPixels(outPixels, 0, 384, 0, 0, 384, finalImageHeight);

                // Threshold to pure black and white for the thermal printer.
                for (int pixelIdx = 0; pixelIdx < outPixels.length; pixelIdx++) {
                    int pixel = outPixels[pixelIdx];

                    // Pixels under half opacity become white. The rest get a luma from weights 77,
                    // 150 and 29, which sum to 256, so >>> 8 gives 0 to 255, and anything below
                    // 168 turns black. Grey 128 becomes black; grey 200 becomes white.
                    if (((pixel >>> 24) & 0xFF) < 128) {
                        outPixels[pixelIdx] = Color.WHITE;
                    } else {
                        int luma = (((pixel >>> 16) & 0xFF) * 77) + (((pixel >>> 8) & 0xFF) * 150) + ((pixel & 0xFF) * 29);
                        outPixels[pixelIdx] = ((luma >>> 8) < 168) ? Color.BLACK : Color.WHITE;
                    }
                }

                outputBitmap.setPixels(outPixels, 0, 384, 0, 0, 384, finalImageHeight);

                // The QR range runs from its snapped top over the packed height, clipped to the
                // image. The footer range runs from footerTopY, clamped into the image, to the
                // bottom edge.
                int validQrBottom = packedMatrix.height + qrTop;

                if (validQrBottom > finalImageHeight) {
                    validQrBottom = finalImageHeight;
                }

                int footerStart = (int) footerTopY;

                footerStart = RangesKt.coerceIn(footerStart, 0, finalImageHeight);

                return new RenderedTicket(outputBitmap, CheckUtils.ordered(qrTop, validQrBottom), CheckUtils.ordered(footerStart, finalImageHeight));

            } else {
                Log.error("Cannot round NaN value.");
            }

        } else {
            Log.error("Cannot round NaN value.");
        }

        return null;
    }

    /**
     * Trims text and, when it is wider than maxWidthPx, keeps the longest prefix of whole code
     * points that fits, with no ellipsis added. The first code point is kept even when it alone is
     * too wide, so the result is empty only for blank input. Surrogate pairs are never split.
     */
    public static String fitTextToWidth(
            String text,
            Paint paint,
            float maxWidthPx) {

        String clean = StringsKt.trim(text).toString();

        if (clean.length() == 0 || paint.measureText(clean) <= maxWidthPx) {
            return clean;
        }

        var truncated = new StringBuilder(clean.length());

        int index = 0;

        while (index < clean.length()) {
            int cp = clean.codePointAt(index);
            int charCount = Character.charCount(cp);
            String next = truncated.toString() + clean.substring(index, index + charCount);

            // Each step measures the whole candidate prefix rather than adding up character
            // widths, so the test matches how the prefix is drawn.
            if (truncated.length() > 0 && paint.measureText(next) > maxWidthPx) {
                break;
            }

            truncated.append(clean, index, index + charCount);
            index += charCount;
        }

        return truncated.toString();
    }

    /**
     * Collapses whitespace to single spaces. The result is one row if it fits, or the two " | "
     * parts if there are exactly two non-blank ones and each fits; otherwise a greedy word wrap
     * runs. Empty input gives an empty list. The word-wrap rows go with maxLines to
     * ListLimiter.limit, whose result is returned, while the one-row and two-part results return
     * directly.
     */
    public static List wrapText(float maxWidthPx, int maxLines, Paint paint, String text) {
        String normalized = StringsKt.trim(text).toString();
        Pattern whitespacePattern = Pattern.compile("\\s+");

        // Runs of any whitespace, tabs and newlines included, become one space, so widths are
        // measured on the string as printed.
        String inputText = whitespacePattern.matcher(normalized).replaceAll(" ");

        if (inputText.length() == 0) {
            return Collections.emptyList();
        }

        if (paint.measureText(inputText) <= maxWidthPx) {
            return Collections.singletonList(inputText);
        }

        // A line made of exactly two " | "-separated parts that each fit is printed as those two rows.
        if (StringsKt.contains(inputText, " | ", false)) {
            String[] delimiters = new String[]{" | "};
            String delimiter = delimiters[0];

            Iterable parts;

            if (delimiter.length() <= 0) {
                List delimitersList = Arrays.asList(delimiters);
                delimitersList.getClass();

                SplitSequence splitSequence = new SplitSequence(inputText, new DelimiterPredicate(3, delimitersList));
                SequenceIterable rangeIterable = new SequenceIterable(splitSequence);
                ArrayList splitParts = new ArrayList(CollectionsKt.collectionSizeOrDefault(rangeIterable, 10));

                Iterator rangeIterator = rangeIterable.iterator();

                while (true) {
                    SectionIterator sectionIterator = (SectionIterator) rangeIterator;

                    if (!sectionIterator.hasNext()) {
                        break;
                    }

                    IntProgression range = (IntRange) sectionIterator.next();
                    range.getClass();

                    splitParts.add(inputText.subSequence(range.getFirst(), range.getLast() + 1).toString());
                }

                parts = splitParts;
            } else {
                parts = StringUtils.split(inputText, delimiter);
            }

            ArrayList trimmedRows = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));

            Iterator partIterator = parts.iterator();

            while (partIterator.hasNext()) {
                trimmedRows.add(StringsKt.trim((String) partIterator.next()).toString());
            }

            ArrayList nonBlankRows = new ArrayList();
            Iterator nonBlankIterator = trimmedRows.iterator();

            while (nonBlankIterator.hasNext()) {
                String rowText = (String) nonBlankIterator.next();

                if (rowText.length() > 0) {
                    nonBlankRows.add(rowText);
                }
            }

            // One part, three or more parts, or any part too wide sends the whole string to the
            // word wrap below.
            if (nonBlankRows.size() == 2) {
                boolean allFit = true;
                Iterator fitIterator = nonBlankRows.iterator();

                while (fitIterator.hasNext()) {
                    if (!(paint.measureText((String) fitIterator.next()) <= maxWidthPx)) {
                        allFit = false;
                        break;
                    }
                }

                if (allFit) {
                    return nonBlankRows;
                }
            }
        }

        // Greedy fill: a word joins the current row with one space while the result fits.
        // Otherwise the row is closed and the word starts a new row through wrapWord, which needs
        // current to be empty first. Empty strings from the split are skipped.
        List words = StringsKt.split(inputText, new char[]{' '}, false, 0);
        ArrayList wrappedResult = new ArrayList();

        var activeRow = new LineBuffer();
        activeRow.current = "";

        Iterator wordIterator = words.iterator();

        while (wordIterator.hasNext()) {
            String word = (String) wordIterator.next();

            if (word.length() != 0) {
                if (activeRow.current.length() == 0) {
                    wrapWord(paint, maxWidthPx, activeRow, wrappedResult, word);
                } else {
                    String merged = activeRow.current + " " + word;
                    if (paint.measureText(merged) <= maxWidthPx) {
                        activeRow.current = merged;
                    } else {
                        wrappedResult.add(activeRow.current);
                        activeRow.current = "";
                        wrapWord(paint, maxWidthPx, activeRow, wrappedResult, word);
                    }
                }
            }
        }

        // The last open row, which may be the remainder of a broken word, is kept.
        if (activeRow.current.length() > 0) {
            wrappedResult.add(activeRow.current);
        }

        return ListLimiter.limit(maxLines, wrappedResult);
    }

    /**
     * Starts a new row with word and overwrites buffer.current, so callers clear or close the row
     * first. A word that fits becomes the whole current row. A longer one is cut into code-point
     * pieces: each full piece is appended to list as its own row, and the last partial piece stays
     * in buffer so following words can still join it. If 10 characters fit and the word has 25,
     * two 10-character rows are added and 5 characters stay current.
     */
    public static final void wrapWord(Paint paint, float maxWidthPx, LineBuffer buffer, ArrayList list, String word) {
        if (paint.measureText(word) <= maxWidthPx) {
            buffer.current = word;

            return;
        }

        // Break an over-long word into pieces that each fit the width.
        String piece = "";

        int index = 0;

        while (index < word.length()) {
            int cp = word.codePointAt(index);
            int charCount = Character.charCount(cp);
            String nextChar = word.substring(index, index + charCount);
            String next = piece + nextChar;

            // Requiring a non-empty piece keeps at least one code point per row, so a single
            // character wider than the limit becomes its own row instead of producing an empty
            // one.
            if (piece.length() > 0 && paint.measureText(next) > maxWidthPx) {
                list.add(piece);
                piece = nextChar;
            } else {
                piece = next;
            }

            index += charCount;
        }

        buffer.current = piece;
    }
}
