/*
 * Static helpers for background work: a thread launcher, QR encoding with ZXing that turns encoder
 * failures into QrEncodeException, and TicketSpec plumbing. fromJson rebuilds a spec field by
 * field, and buildTestSpec assembles the spec for the test print from the store name, the API
 * address and the app version.
 */
package unnamed;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Work started off the main thread, and the ticket helpers that work calls. */
public abstract class BackgroundTasks {

    /** Runs the task on a new named thread, so a slow device call never blocks the caller. */
    public static void execute(String threadName, Runnable task) {
        // Each call starts its own thread with no pool or queue, so concurrent calls run in
        // parallel.
        new Thread(task, threadName).start();
    }

    /**
     * Encodes the payload as a QR code with the highest error correction, so the badge that
     * TicketRenderer cuts out of the centre still decodes.
     */
    public static QRCode encode(String payload, Map<EncodeHintType, ?> hints) throws QrEncodeException {
        try {
            return Encoder.encode(payload, ErrorCorrectionLevel.H, hints);
        } catch (WriterException | IllegalArgumentException e) {
            // Both ZXing's checked WriterException and an IllegalArgumentException from bad input
            // become one checked QrEncodeException that keeps only the message.
            throw new QrEncodeException(e.getMessage());
        }
    }

    /** Reads back what TicketSpec.toJson wrote. */
    public static TicketSpec fromJson(String json) throws JSONException {
        // Required keys use getString and throw JSONException when absent; the optional keys
        // default to an empty string, false or an empty list.
        JSONObject o = new JSONObject(json);
        return new TicketSpec(
                TicketPreset.valueOf(o.getString("preset")),
                o.getString("merchantName"),
                o.getString("serialHeaderLine"),
                o.optString("subtitleLine", ""),
                o.getString("qrContent"),
                o.getString("primaryValueLine"),
                o.getString("timestampLabel"),
                o.optString("nextDueLine", ""),
                o.getString("footerBrand"),
                o.getString("footerHint"),
                o.optBoolean("standardSquareQr", false),
                stringList(o.optJSONArray("detailLines")),
                o.optString("rateNoteLine", ""),
                stringList(o.optJSONArray("pagoMovilLines")));
    }

    /**
     * A missing array yields an empty mutable list rather than null, so TicketSpec always receives
     * a list.
     */
    private static List<String> stringList(JSONArray array) throws JSONException {
        List<String> out = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                out.add(array.getString(i));
            }
        }
        return out;
    }

    /** The 58 mm test ticket: store, app version and a QR code of the API address. */
    public static TicketSpec buildTestSpec(String storeName, String baseUrl, String appVersion) {
        // Locale.US makes upper-casing independent of the device language; an empty sanitized name
        // falls back to ZENTRO POS below.
        String merchant = PrinterHelper.sanitizeDeviceName(storeName.toUpperCase(Locale.US));
        String version = PrinterHelper.sanitizeDeviceName(appVersion);
        List<String> details = new ArrayList<>();
        details.add("Ancho de papel: 58mm (384 px)");
        // An empty sanitized version prints as a dash, so appVersion "" gives "Versión de la app:
        // -".
        details.add("Versión de la app: " + (version.length() == 0 ? "-" : version));
        // The arguments follow fromJson's order: the trimmed base URL is the QR content, the
        // timestamp and next-due lines stay empty, square QR is off, and there are no Pago Móvil
        // lines.
        return new TicketSpec(
                TicketPreset.TEST_58MM,
                merchant.length() == 0 ? "ZENTRO POS" : merchant,
                "PRUEBA DE IMPRESIÓN 58MM",
                "Si lees este ticket, la impresora funciona",
                StringsKt.trim(baseUrl).toString(),
                "IMPRESORA OK",
                "",
                "",
                "zentro",
                "ZENTRO.EXAMPLE",
                false,
                details,
                "",
                Collections.emptyList());
    }
}
