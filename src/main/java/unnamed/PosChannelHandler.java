/*
 * Connects Flutter method-channel calls to the POS activity's hardware features: device info and
 * QR scanning, network and clock state, kiosk lock, settings screens, ticket printing and
 * reprinting, printer listing and PIN key derivation. onMethodCall casts the delegate to
 * MainActivity and dispatches on the method name. Short calls reply at once, while scanning,
 * printing, Bluetooth listing and PBKDF2 are handed, together with the reply, to
 * BackgroundTasks.execute under a named task. State shared between calls lives on the activity:
 * the cached last ticket spec and bytes, the parked scan and printer-list replies that make later
 * calls answer BUSY, and the kiosk lock flag. In its key-event role the same class reads its
 * delegate differently, as onKeyEventResult shows.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import market.onepay.pos.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handlers del canal nativo del POS. Como respuesta de eventos de teclado, el delegado es otro
 * PosChannelHandler cuyo delegado recibe el valor "handled".
 */
public final class PosChannelHandler implements MethodChannel.MethodCallHandler, KeyEventHandler {

    /**
     * Untyped because its meaning depends on the entry point: onMethodCall casts it to
     * MainActivity, while onKeyEventResult casts it to PosChannelHandler and then that handler's
     * delegate to KeyEventResponder. A delegate of the wrong kind fails with ClassCastException at
     * the cast.
     */
    public final Object delegate;

    public PosChannelHandler(Object delegate) {
        this.delegate = delegate;
    }

    /**
     * Every case either replies directly or passes the reply to a task or helper that owns it,
     * then returns. Method names not listed fall to notImplemented.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MainActivity activity = (MainActivity) this.delegate;
        switch (call.method) {
            case "getDeviceInfo": {
                // A scanner probe is only started when none is bound yet and both the service and
                // a camera are present. QrScanTask then answers the call, so sendDeviceInfo is
                // skipped on this path.
                if (ScannerBinder.scanner == null && ScannerBinder.isServicePresent(activity) && ScannerBinder.hasCamera(activity)) {
                    // Same QrScanTask as scanQrCode uses, but with 1 instead of 0 as its last
                    // argument.
                    BackgroundTasks.execute("1pos-scanner-probe", new QrScanTask(activity, (ChannelReply) result, 1));
                    return;
                }
                // Reached when a scanner is already bound or the service or camera is missing.
                MainActivity.sendDeviceInfo(activity, (ChannelReply) result);
                return;
            }
            case "getConnectivity":
                ((ChannelReply) result).success(activity.getNetworkStatus());
                return;
            case "getClockState": {
                // -1 marks an unknown boot count, so the reply always has both keys.
                // elapsedRealtime counts from boot and includes deep sleep, so monotonicMs
                // readings are only comparable when they share the same bootCount.
                int bootCount = -1;
                try {
                    // Any failure, such as the setting being absent, is swallowed and leaves -1.
                    bootCount = Settings.Global.getInt(activity.getContentResolver(), "boot_count");
                } catch (Throwable unused) {
                }
                ((ChannelReply) result).success(MapsKt.mapOf(new Pair[]{
                        new Pair<>("monotonicMs", Long.valueOf(SystemClock.elapsedRealtime())),
                        new Pair<>("bootCount", Integer.valueOf(bootCount))
                }));
                return;
            }
            case "openBluetoothSettings":
                // openSettings uses only the first action in the array.
                openSettings(activity, result, new String[]{"android.settings.BLUETOOTH_SETTINGS"});
                return;
            case "openWifiSettings":
                openSettings(activity, result, new String[]{"android.settings.WIFI_SETTINGS"});
                return;
            case "setKioskLockTask": {
                // Two argument shapes are accepted: a map holding "enabled", or a bare Boolean.
                Map<?, ?> map = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
                Object enabledValue = map != null ? map.get("enabled") : null;
                Boolean boolArg = enabledValue instanceof Boolean ? (Boolean) enabledValue : null;
                // Example: {"enabled": true} or plain true enables; {"enabled": "yes"} is not a
                // Boolean, and the map itself is not one either, so it resolves to false and
                // disables.
                boolean enabled = boolArg != null ? boolArg : (call.arguments instanceof Boolean ? (Boolean) call.arguments : false);
                boolean kioskLockActive;
                try {
                    if (enabled) {
                        // Keeps the display awake for as long as kiosk mode is on; the disable
                        // branch clears the same flag.
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        Object systemService = activity.getSystemService("activity");
                        ActivityManager manager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
                        // Lock task is only started when the state is LOCK_TASK_MODE_NONE; a missing
                        // ActivityManager counts as not locked.
                        if ((manager != null ? manager.getLockTaskModeState() : ActivityManager.LOCK_TASK_MODE_NONE) == ActivityManager.LOCK_TASK_MODE_NONE) {
                            activity.startLockTask();
                        }
                        // Set even when lock task was already active from before, so a later
                        // disable will try stopLockTask.
                        activity.kioskLockActive = true;
                    } else {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // stopLockTask is only tried when the activity's flag says lock task was
                        // started. Its failure is ignored so the flag and the screen flag still
                        // reset.
                        if (activity.kioskLockActive) {
                            try {
                                activity.stopLockTask();
                            } catch (Throwable unused) {
                            }
                        }
                        activity.kioskLockActive = false;
                    }
                    // Read back from the activity so the reply matches the stored flag.
                    kioskLockActive = activity.kioskLockActive;
                } catch (Throwable e) {
                    // A failure in either branch, for example startLockTask throwing, leaves the
                    // flag false. The reply still says ok=true, so callers must look at
                    // kioskLockActive to know the outcome.
                    activity.kioskLockActive = false;
                    kioskLockActive = false;
                }
                Map resp = MapsKt.mapOf(new Pair[]{
                        new Pair<>("ok", Boolean.TRUE),
                        new Pair<>("kioskLockActive", Boolean.valueOf(kioskLockActive))
                });
                ((ChannelReply) result).success(resp);
                return;
            }
            case "testPrint58mm":
                // A non-map argument is passed as null, and handleTestPrint then treats it as an
                // empty map.
                handleTestPrint(
                        activity,
                        result,
                        call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null
                );
                return;
            case "printTicket":
                handlePrintTicket(activity, result, call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null);
                return;
            case "reprintLastTicket":
                handleReprint(activity, result, call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null);
                return;
            case "clearCachedLastTicket": {
                // In-memory copies go first, so even if the preferences edit throws,
                // handleReprint, which reads only these fields, finds nothing to reprint.
                activity.cachedTicketSpec = null;
                activity.cachedTicketBytes = null;
                try {
                    // Both keys are removed in one edit. apply() commits asynchronously, so the
                    // call does not wait for the disk write.
                    activity.getSharedPreferences("onepay_pos_hardware_prefs", Context.MODE_PRIVATE).edit().remove("1pos_last_ticket_spec_v1")
                            .remove("1pos_last_ticket_bytes_v1").apply();
                } catch (Throwable unused) {
                }
                Map map = Collections.singletonMap("ok", Boolean.TRUE);
                // The reply is guarded so a failure to deliver it cannot escape the handler.
                try {
                    ((ChannelReply) result).success(map);
                } catch (Throwable unused) {
                }
                return;
            }
            case "scanQrCode": {
                // Only one scan may be pending. The parked reply stays set until other code clears
                // it.
                if (activity.pendingScanCallback != null) {
                    ((ChannelReply) result).error("BUSY", "Ya hay un escaneo QR en curso", null);
                    return;
                }
                Object rawPrompt = call.arguments instanceof Map ? ((Map<?, ?>) call.arguments).get("prompt") : null;
                String prompt = rawPrompt instanceof String ? (String) rawPrompt : null;
                // Falls back to the default prompt when "prompt" is missing, not a string, or only
                // whitespace.
                activity.scanPrompt = (prompt != null ? StringsKt.isBlank(prompt) ? null : prompt : null) != null ? prompt : "Escanea el código QR zentro";
                ChannelReply reply = (ChannelReply) result;
                // Parked before routing, so a second scanQrCode arriving during the scan gets
                // BUSY. The same reply object goes on to the task or the optical scanner.
                activity.pendingScanCallback = reply;
                if (ScannerBinder.scanner == null && ScannerBinder.isServicePresent(activity) && ScannerBinder.hasCamera(activity)) {
                    BackgroundTasks.execute("1pos-scan-route", new QrScanTask(activity, reply, 0));
                    return;
                }
                MainActivity.showOpticalScanner(activity, reply);
                return;
            }
            case "listPrinters":
                handleListPrinters(activity, result);
                return;
            case "pbkdf2Sha256": {
                Map<?, ?> rawArgs = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
                // Missing or non-map arguments act as an empty map, so every field takes its
                // default and the empty pin then fails validation.
                Map<?, ?> args = rawArgs != null ? rawArgs : Collections.emptyMap();
                Object pinValue = args.get("pin");
                String pin = pinValue instanceof String ? (String) pinValue : null;
                if (pin == null) pin = "";
                Object saltValue = args.get("saltHex");
                String userSaltHex = saltValue instanceof String ? (String) saltValue : null;
                // Trimmed before the length checks, so surrounding spaces do not count toward the
                // 16..256 range.
                userSaltHex = userSaltHex != null ? StringsKt.trim(userSaltHex).toString() : "";
                Object itValue = args.get("iterations");
                Number itNum = itValue instanceof Number ? (Number) itValue : null;
                int iterations = itNum != null ? itNum.intValue() : 0;
                Object klValue = args.get("derivedKeyLength");
                Number klNum = klValue instanceof Number ? (Number) klValue : null;
                // An absent or non-numeric length gives 32, while absent iterations give 0, which
                // is rejected.
                int keyLength = klNum != null ? klNum.intValue() : 32;
                // Accepted ranges: a non-empty pin, a salt text of even length from 16 to 256,
                // iterations from 1 to 1000000 and a key length from 1 to 128. Example: a
                // 14-character salt, or iterations 1000001, gives INVALID_ARGS.
                boolean anyInvalid = pin.length() == 0 ||
                        userSaltHex.length() < 16 || userSaltHex.length() > 256 || userSaltHex.length() % 2 != 0 ||
                        iterations < 1 || iterations >= 1000001 || keyLength < 1 || keyLength >= 129;
                if (anyInvalid) {
                    ((ChannelReply) result).error("INVALID_ARGS", "Parámetros PBKDF2 inválidos", null);
                    return;
                }
                // The task receives the checked values and answers the reply itself.
                BackgroundTasks.execute("1pos-pin-pbkdf2", new PinKeyDeriver(pin, userSaltHex, iterations, keyLength, activity, (ChannelReply) result));
                return;
            }
            default:
                ((ChannelReply) result).notImplemented();
        }
    }

    @Override
    public void onKeyEventResult(Object message) {
        // Here the delegate is another PosChannelHandler. The handled flag goes to that handler's
        // own delegate.
        PosChannelHandler owner = (PosChannelHandler) this.delegate;
        boolean handled = false;
        // A null message counts as not handled.
        if (message != null) {
            try {
                // Expects a JSONObject with a boolean "handled" field.
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                // An unreadable field is logged, and handled stays false so the responder is still
                // told.
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventResponder) owner.delegate).onKeyHandled(handled);
    }

    /* --- printTicket -------------------------------------------------------------------- */

    private void handlePrintTicket(MainActivity activity, MethodChannel.Result result, Map<?, ?> rawArguments) {
        // Each argument is read leniently: a value of the wrong type counts as absent, text is
        // sanitized, and empty results fall back to fixed defaults. So the handler queues a print
        // for any input.
        String printerAddress;
        TicketPreset ticketType;
        List<String> detailLines;
        Map<?, ?> args = rawArguments != null ? rawArguments : Collections.emptyMap();
        Object address = args.get("printerAddress");
        printerAddress = address instanceof String ? (String) address : null;
        // One shared empty list is the default for both the detail and the Pago Móvil lines.
        List<String> defaultLines = Collections.emptyList();
        Object presetValue = args.get("preset");
        String presetRaw = presetValue instanceof String ? (String) presetValue : null;
        // Trimmed and then upper-cased with Locale.US, so case-mapping rules of the device locale
        // cannot change the match.
        String preset = presetRaw != null ? StringsKt.trim(presetRaw).toString() : null;
        if (preset != null) {
            preset = preset.toUpperCase(Locale.US);
        }
        String presetKey = preset == null ? "" : preset;
        // Example: " precuenta " becomes "PRECUENTA" and maps to PRE_CUENTA. A missing or unknown
        // preset gives RECEIPT.
        switch (presetKey) {
            case "TAB":
            case "CUENTAS":
            case "BARRA":
                ticketType = TicketPreset.TAB;
                break;
            case "ORDER":
            case "WEBSHOP":
                ticketType = TicketPreset.ORDER;
                break;
            case "PRECUENTA":
            case "PRE_CUENTA":
                ticketType = TicketPreset.PRE_CUENTA;
                break;
            case "TEST":
            case "TEST_58MM":
                ticketType = TicketPreset.TEST_58MM;
                break;
            default:
                ticketType = TicketPreset.RECEIPT;
                break;
        }
        Object merchantValue = args.get("merchantName");
        // The fallback key is only read when "merchantName" is absent or null, not when it holds a
        // non-string.
        if (merchantValue == null) {
            merchantValue = args.get("storeName");
        }
        String mRaw = merchantValue instanceof String ? (String) merchantValue : null;
        String merchant = mRaw == null ? "" : mRaw;
        String clean = PrinterHelper.sanitizeDeviceName(merchant.toUpperCase((Locale.US)));
        // If sanitizing leaves nothing, a fixed merchant name is used.
        String merchantName = clean.length() == 0 ? "ZENTRO COMERCIO" : clean;
        Object turnValue = args.get("turnNumber");
        boolean turnNumParseFailed = false;
        // Double and Float values are rounded with Math.rint, which rounds halves to even: 12.5
        // gives 12 and 13.5 gives 14. NaN and infinite values fail the MAX_VALUE test and give
        // null. Other Number types are truncated by longValue.
        Long turnNumParsed = (turnValue instanceof Double) ? (Math.abs(((Number) turnValue).doubleValue()) <= Double.MAX_VALUE ? Long.valueOf((long) Math.rint(((Number) turnValue).doubleValue())) : null) : (turnValue instanceof Float) ? (Math.abs(((Number) turnValue).floatValue()) <= Float.MAX_VALUE ? Long.valueOf((long) Math.rint(((Number) turnValue).floatValue())) : null) : (turnValue instanceof Number) ? Long.valueOf(((Number) turnValue).longValue()) : null;
        // Only numeric turn values can set this flag: one that is non-finite, or whose rounded
        // value is outside 1..999999, marks the parse as failed. A string turn never does.
        if (turnValue != null && (turnValue instanceof Double ? (Math.abs(((Number) turnValue).doubleValue()) > Double.MAX_VALUE || turnNumParsed == null || turnNumParsed.longValue() < 1 || turnNumParsed.longValue() >= 1000000) : turnValue instanceof Float ? (Math.abs(((Number) turnValue).floatValue()) > Float.MAX_VALUE || turnNumParsed == null || turnNumParsed.longValue() < 1 || turnNumParsed.longValue() >= 1000000) : ((turnValue instanceof Number) && (turnNumParsed == null || turnNumParsed.longValue() < 1 || turnNumParsed.longValue() >= 1000000)))) {
            turnNumParseFailed = true;
        }
        // Un texto admite el prefijo "TURNO #" o "#" antes del número
        Long turnNum = (turnValue instanceof Double) ? (Math.abs(((Number) turnValue).doubleValue()) <= Double.MAX_VALUE ? Long.valueOf((long) Math.rint(((Number) turnValue).doubleValue())) : null) : (turnValue instanceof Float) ? (Math.abs(((Number) turnValue).floatValue()) <= Float.MAX_VALUE ? Long.valueOf((long) Math.rint(((Number) turnValue).floatValue())) : null) : (turnValue instanceof Number) ? Long.valueOf(((Number) turnValue).longValue()) : turnValue instanceof String ? StringsKt.toLongOrNull(StringsKt.trim(Pattern.compile("^(?:TURNO\\s*#*\\s*|#+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(StringsKt.trim((String) turnValue).toString()).replaceAll("")).toString()) : null;
        // Example: "Turno # 42" is trimmed and stripped to "42", giving 42, while "#0" gives 0,
        // which the range check below drops. Text that is not a number gives null.
        if (turnNum != null) {
            long turnNumLong = turnNum;
            // An out-of-range turn is dropped, so turnInt is either null or 1..999999 and always
            // fits in an int.
            if (turnNumLong < 1 || turnNumLong >= 1000000) {
                turnNum = null;
            }
        }
        Integer turnInt = turnNum != null ? Integer.valueOf((int) turnNum.longValue()) : null;
        Object displayTurnValue = args.get("displayTurn");
        String displayTurnStr = displayTurnValue instanceof String ? (String) displayTurnValue : null;
        String normalizedDisplayTurn = null;
        // Only RECEIPT tickets get a turn label on the header; other presets leave
        // normalizedDisplayTurn null.
        if (ticketType == TicketPreset.RECEIPT) {
            // A failed numeric turn suppresses the label entirely, even if displayTurn holds
            // usable text.
            boolean invalidTurn = turnNumParseFailed || (turnInt != null && (turnInt > 999999 || turnInt <= 0));
            if (!invalidTurn) {
                String rawDisplay = displayTurnStr == null ? "" : displayTurnStr;
                String clean2 = PrinterHelper.sanitizeDeviceName(rawDisplay);
                // The same prefix pattern as for the turn number, here applied after sanitizing.
                String stripped = Pattern.compile("^(?:TURNO\\s*#*\\s*|#+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(clean2).replaceAll("");
                String compact = StringsKt.trim(stripped).toString();
                // Empty text, the literal "null" in any case, and any text containing "-" are
                // discarded.
                if (compact.length() == 0 || compact.equalsIgnoreCase("null") || StringsKt.contains(compact, "-", false)) {
                    compact = null;
                } else {
                    boolean onlyDigits = true;
                    int i = 0;
                    while (true) {
                        if (i >= compact.length()) {
                            break;
                        }
                        if (Character.isDigit(compact.charAt(i))) {
                            i++;
                        } else {
                            onlyDigits = false;
                            break;
                        }
                    }
                    // Un texto con otros caracteres se conserva tal cual
                    if (onlyDigits) {
                        Long parsed = StringsKt.toLongOrNull(compact);
                        // An all-digit text outside 1..999999 is discarded. An in-range one is
                        // passed through StringUtils.normalizeNumber.
                        compact = (parsed == null || parsed < 1 || parsed >= 1000000) ? null : StringUtils.normalizeNumber(compact);
                    }
                }
                // With a numeric turn, a surviving display text wins over the number. Example:
                // turnNumber 7 with displayTurn "A-7" drops the text because of the dash, so the
                // label is built from normalizeNumber("7").
                if (turnInt != null) {
                    normalizedDisplayTurn = "TURNO #" + (compact != null ? compact : StringUtils.normalizeNumber(String.valueOf(turnInt)));
                } else if (compact != null && compact.length() > 0) {
                    boolean allDigits = true;
                    int j = 0;
                    while (true) {
                        if (j < compact.length()) {
                            if (Character.isDigit(compact.charAt(j))) {
                                j++;
                            } else {
                                allDigits = false;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (allDigits) {
                        normalizedDisplayTurn = "TURNO #" + compact;
                    }
                }
            }
        }
        // The same null-only fallback as the merchant: "headerLine" is read only when
        // "serialHeaderLine" is absent or null.
        Object headerValue = args.get("serialHeaderLine");
        if (headerValue == null) {
            headerValue = args.get("headerLine");
        }
        String headerRaw = headerValue instanceof String ? (String) headerValue : null;
        String header = headerRaw == null ? "" : headerRaw;
        String headerSafe = PrinterHelper.sanitizeDeviceName(header);
        String headerLine = headerSafe.length() == 0 ? "TICKET ZENTRO" : headerSafe;
        // The label is not added twice: a header that already starts with "TURNO #" in any case is
        // left as is. Example: label "TURNO #7" with header "MESA 3" gives "TURNO #7 · MESA 3".
        if (normalizedDisplayTurn != null && !StringsKt.startsWith(headerLine, "TURNO #", true)) {
            headerLine = normalizedDisplayTurn + " · " + headerLine;
        }
        Object subtitleValue = args.get("subtitleLine");
        if (subtitleValue == null) {
            subtitleValue = args.get("subtitle");
        }
        String subtitleRaw = subtitleValue instanceof String ? (String) subtitleValue : null;
        String subtitleSafe = PrinterHelper.sanitizeDeviceName(subtitleRaw == null ? "" : subtitleRaw);
        // The QR text is only trimmed, not sanitized. A missing or empty value gives a fixed
        // default.
        Object qrValue = args.get("qrContent");
        if (qrValue == null) {
            qrValue = args.get("qrPayload");
        }
        String qrRaw = qrValue instanceof String ? (String) qrValue : null;
        String qrContentStr = qrRaw != null ? StringsKt.trim(qrRaw).toString() : null;
        String qrTrimmed = qrContentStr == null ? "" : qrContentStr;
        String qrSafe = qrTrimmed.length() != 0 ? qrTrimmed : "https://zentro.example";
        Object valueLineValue = args.get("primaryValueLine");
        if (valueLineValue == null) {
            valueLineValue = args.get("totalLine");
        }
        String valueRaw = valueLineValue instanceof String ? (String) valueLineValue : null;
        String valueLine = PrinterHelper.sanitizeDeviceName(valueRaw == null ? "" : valueRaw);
        String safeValueLine = valueLine.length() == 0 ? "ZENTRO POS" : valueLine;
        Object timestampValue = args.get("timestampLabel");
        String tsRaw = timestampValue instanceof String ? (String) timestampValue : null;
        // Kotlin take keeps at most the first 12 characters after sanitizing.
        String timestampLabel = StringsKt.take(PrinterHelper.sanitizeDeviceName(tsRaw == null ? "" : tsRaw), 12);
        Object nextDueValue = args.get("nextDueLine");
        String nextRaw = nextDueValue instanceof String ? (String) nextDueValue : null;
        String nextDueLine = PrinterHelper.sanitizeDeviceName(nextRaw == null ? "" : nextRaw);
        Object footerBrandValue = args.get("footerBrand");
        String footerRaw = footerBrandValue instanceof String ? (String) footerBrandValue : null;
        String footerBrandRaw = PrinterHelper.sanitizeDeviceName(footerRaw == null ? "" : footerRaw);
        String footerBrand = footerBrandRaw.length() == 0 ? "zentro" : footerBrandRaw;
        Object footerHintValue = args.get("footerHint");
        String hintRaw = footerHintValue instanceof String ? (String) footerHintValue : null;
        String footerHintRaw = PrinterHelper.sanitizeDeviceName(hintRaw == null ? "" : hintRaw);
        String footerHint = footerHintRaw.length() == 0 ? "ZENTRO.EXAMPLE" : footerHintRaw;
        Object squareQrValue = args.get("standardSquareQr");
        Boolean sq = squareQrValue instanceof Boolean ? (Boolean) squareQrValue : null;
        // Any non-Boolean value, including a missing one, counts as false.
        boolean standardSquareQr = sq != null ? sq : false;
        Object rateNoteValue = args.get("rateNoteLine");
        String noteRaw = rateNoteValue instanceof String ? (String) rateNoteValue : null;
        String rateNoteLine = PrinterHelper.sanitizeDeviceName(noteRaw != null ? noteRaw : "");
        Object detailValue = args.get("detailLines");
        List<?> detail = detailValue instanceof List ? (List<?>) detailValue : null;
        if (detail != null) {
            List<String> sanitized = new ArrayList<>();
            Iterator<?> it = detail.iterator();
            while (it.hasNext()) {
                Object item = it.next();
                String text = item != null ? item.toString() : null;
                // Each item's toString goes through sanitizeReceiptText, a different sanitizer
                // from the one the other fields use. Null items are skipped.
                String cleanLine = text != null ? PrinterHelper.sanitizeReceiptText(text) : null;
                if (cleanLine != null) {
                    sanitized.add(cleanLine);
                }
            }
            List<String> nonBlank = new ArrayList<>();
            for (String line : sanitized) {
                if (line.length() > 0) {
                    nonBlank.add(line);
                }
            }
            // Blank lines are removed before ListLimiter.limit is given a bound of 40.
            detailLines = ListLimiter.limit(40, nonBlank);
        } else {
            detailLines = null;
        }
        List<String> detailLinesOrDefault = detailLines;
        if (detailLinesOrDefault == null) {
            detailLinesOrDefault = defaultLines;
        }
        Object pagoMovilValue = args.get("pagoMovilLines");
        List<?> pagoRaw = pagoMovilValue instanceof List ? (List<?>) pagoMovilValue : null;
        List<String> pagoMovilLines = null;
        if (pagoRaw != null) {
            List<String> sanitizedPago = new ArrayList<>();
            Iterator<?> pagoIterator = pagoRaw.iterator();
            while (pagoIterator.hasNext()) {
                Object pagoItem = pagoIterator.next();
                String pagoText = pagoItem != null ? pagoItem.toString() : null;
                // Pago Móvil lines use sanitizeDeviceName, and then the same blank filtering with
                // a bound of 6.
                String cleanPagoLine = pagoText != null ? PrinterHelper.sanitizeDeviceName(pagoText) : null;
                if (cleanPagoLine != null) {
                    sanitizedPago.add(cleanPagoLine);
                }
            }
            List<String> nonBlankPago = new ArrayList<>();
            for (String pagoLine : sanitizedPago) {
                if (pagoLine.length() > 0) {
                    nonBlankPago.add(pagoLine);
                }
            }
            pagoMovilLines = ListLimiter.limit(6, nonBlankPago);
        }
        List<String> pagoMovilLinesOrDefault = pagoMovilLines;
        if (pagoMovilLinesOrDefault == null) {
            pagoMovilLinesOrDefault = defaultLines;
        }
        // A missing detail or Pago Móvil list reaches the spec as an empty list, not as null.
        TicketSpec spec = new TicketSpec(ticketType, merchantName, headerLine, subtitleSafe, qrSafe, safeValueLine, timestampLabel, nextDueLine, footerBrand, footerHint, standardSquareQr, detailLinesOrDefault, rateNoteLine, pagoMovilLinesOrDefault);
        // A TEST_58MM preset is kept as the last ticket only while no ticket is cached. Every other
        // type always is. Null bytes make PrintJob render from the spec.
        boolean keepAsLastTicket = ticketType != TicketPreset.TEST_58MM || activity.cachedTicketSpec == null;
        // Bytes are null, so the job works only from the spec. The job owns the reply from here
        // on.
        BackgroundTasks.execute("1pos-print", new PrintJob(null, spec, activity, keepAsLastTicket, printerAddress, (ChannelReply) result));
    }

    /* --- testPrint58mm ----------------------------------------------------------------- */

    private void handleTestPrint(MainActivity activity, MethodChannel.Result result, Map<?, ?> rawArguments) {
        // Each optional string falls back to its default when missing, not a string, or blank.
        Map<?, ?> args = rawArguments != null ? rawArguments : Collections.emptyMap();
        Object address = args.get("printerAddress");
        String printerAddress = address instanceof String ? (String) address : null;
        String storeName = "ZENTRO POS";
        Object storeValue = args.get("storeName");
        String storeRaw = storeValue instanceof String ? (String) storeValue : null;
        if (storeRaw != null) {
            storeRaw = StringsKt.isBlank(storeRaw) ? null : storeRaw;
        }
        if (storeRaw != null) {
            storeName = storeRaw;
        }
        String baseUrl = "https://zentro.example";
        Object baseUrlValue = args.get("apiBaseUrl");
        String baseUrlRaw = baseUrlValue instanceof String ? (String) baseUrlValue : null;
        if (baseUrlRaw != null) {
            baseUrlRaw = StringsKt.isBlank(baseUrlRaw) ? null : baseUrlRaw;
        }
        if (baseUrlRaw != null) {
            baseUrl = baseUrlRaw;
        }
        String appVersion;
        Object versionValue = args.get("appVersion");
        String versionRaw = versionValue instanceof String ? (String) versionValue : null;
        if (versionRaw != null) {
            versionRaw = StringsKt.isBlank(versionRaw) ? null : versionRaw;
        }
        if (versionRaw == null) {
            // Without a usable "appVersion", the version comes from the activity.
            appVersion = activity.getAppVersionName();
        } else {
            appVersion = versionRaw;
        }
        // The test spec is built from these three values only.
        TicketSpec spec = BackgroundTasks.buildTestSpec(storeName, baseUrl, appVersion);
        // As with the TEST_58MM preset, a test print is kept only when no ticket is cached.
        boolean keepAsLastTicket = activity.cachedTicketSpec == null;
        BackgroundTasks.execute("1pos-print", new PrintJob(null, spec, activity, keepAsLastTicket, printerAddress, (ChannelReply) result));
    }

    /* --- reprintLastTicket --------------------------------------------------------------- */

    private void handleReprint(MainActivity activity, MethodChannel.Result result, Map<?, ?> rawArguments) {
        Map<?, ?> args = rawArguments != null ? rawArguments : Collections.emptyMap();
        Object address = args.get("printerAddress");
        String printerAddress = address instanceof String ? (String) address : null;
        TicketSpec specSoFar = activity.cachedTicketSpec;
        byte[] bytesSoFar = activity.cachedTicketBytes;
        // An empty byte array counts as having nothing to reprint.
        if (specSoFar != null || (bytesSoFar != null && bytesSoFar.length != 0)) {
            // The spec is preferred and the cached bytes are passed along. A reprint never replaces
            // the kept ticket. Raw bytes are only sent alone when the spec is gone.
            if (specSoFar != null) {
                // keepAsLastTicket is false, so reprinting leaves the cached ticket as it is.
                BackgroundTasks.execute("1pos-print", new PrintJob(bytesSoFar, specSoFar, activity, false, printerAddress, (ChannelReply) result));
                return;
            } else {
                BackgroundTasks.execute("1pos-reprint-raw", new ReprintTask(activity, printerAddress, bytesSoFar, (ChannelReply) result));
                return;
            }
        }
        // Answered as a success, not an error, so the caller reads printed=false and the reason.
        Map out = MapsKt.mapOf(new Pair[]{
                new Pair<>("printed", Boolean.FALSE),
                new Pair<>("reason", "No hay ningún ticket reciente guardado para reimprimir."),
                new Pair<>("byteLength", Integer.valueOf(0)),
                new Pair<>("canReprint", Boolean.FALSE)
        });
        ((ChannelReply) result).success(out);
    }

    /* --- listPrinters ---------------------------------------------------------------------- */

    private void handleListPrinters(MainActivity activity, MethodChannel.Result result) {
        // Only one printer query may wait at a time, while its reply is parked on the activity.
        if (activity.pendingBtListCallback != null) {
            ((ChannelReply) result).error("BUSY", "Ya hay una consulta de impresoras en curso", null);
            return;
        }
        // BLUETOOTH_CONNECT only exists as a runtime permission from API 31. On those devices the
        // result is parked in pendingBtListCallback instead of being answered here. While it is set,
        // later calls get BUSY.
        if (!PrinterHelper.hasBluetoothConnect(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.pendingBtListCallback = (ChannelReply) result;
            // 4102: código de solicitud de los permisos Bluetooth
            CheckUtils.requestPermissions(activity, new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"}, 4102);
            return;
        }
        // Reached with the permission already granted or on releases before API 31.
        BackgroundTasks.execute("1pos-bt-list", new BluetoothListTask(0, activity, (ChannelReply) result));
    }

    /** Abre la pantalla de ajustes indicada o, si falla, los ajustes generales. */
    private void openSettings(MainActivity activity, MethodChannel.Result result, String[] intentActions) {
        // Either screen opening counts as success. If both fail, false is replied instead of an
        // error, so this method answers every call.
        try {
            activity.startActivity(new Intent(intentActions[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            ((ChannelReply) result).success(Boolean.TRUE);
        } catch (Throwable unused) {
            try {
                // Fallback to the general settings screen when the specific one cannot be opened.
                activity.startActivity(new Intent("android.settings.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                ((ChannelReply) result).success(Boolean.TRUE);
            } catch (Throwable unused2) {
                ((ChannelReply) result).success(Boolean.FALSE);
            }
        }
    }
}
