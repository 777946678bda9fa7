package unnamed;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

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

import market.onepay.pos.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handlers del canal nativo del POS. Como respuesta de eventos de teclado, el delegado es otro
 * PosChannelHandler cuyo delegado recibe el valor "handled".
 */
public final class PosChannelHandler implements MethodChannel.MethodCallHandler, KeyEventHandler {

    /**
     * This is a MainActivity for method calls and another PosChannelHandler for key event results;
     * a wrong type fails at the cast.
     */
    public final Object delegate;

    public PosChannelHandler(Object delegate) {
        this.delegate = delegate;
    }

    /**
     * Every branch either replies once or hands the result to a task or dialog that replies.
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
                    BackgroundTasks.execute("1pos-scanner-probe", new QrScanTask(activity, (ChannelReply) result, 1));
                    return;
                }
                MainActivity.sendDeviceInfo(activity, (ChannelReply) result);
                return;
            }
            case "getConnectivity":
                ((ChannelReply) result).success(activity.getNetworkStatus());
                return;
            case "getClockState": {
                // -1 marks a boot count that could not be read, so it cannot be mistaken for a
                // real count.
                int bootCount = -1;
                try {
                    // getInt throws when the setting is absent; Throwable also covers platforms
                    // without it.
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
                openSettings(activity, result, new String[]{"android.settings.BLUETOOTH_SETTINGS"});
                return;
            case "openWifiSettings":
                openSettings(activity, result, new String[]{"android.settings.WIFI_SETTINGS"});
                return;
            case "setKioskLockTask": {
                // "enabled" is read from a map argument, else a bare Boolean argument is used,
                // else false. A non-Boolean value such as the string "true" disables kiosk mode.
                Map<?, ?> map = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
                Object enabledValue = map != null ? map.get("enabled") : null;
                Boolean boolArg = enabledValue instanceof Boolean ? (Boolean) enabledValue : null;
                boolean enabled = boolArg != null ? boolArg : (call.arguments instanceof Boolean ? (Boolean) call.arguments : false);
                boolean kioskLockActive;
                try {
                    if (enabled) {
                        // 128 = mantener la pantalla encendida
                        activity.getWindow().addFlags(128);
                        Object systemService = activity.getSystemService("activity");
                        ActivityManager manager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
                        // Lock task is only started when the state is LOCK_TASK_MODE_NONE (0); a
                        // missing ActivityManager counts as not locked.
                        if ((manager != null ? manager.getLockTaskModeState() : 0) == 0) {
                            activity.startLockTask();
                        }
                        activity.kioskLockActive = true;
                    } else {
                        activity.getWindow().clearFlags(128);
                        // Lock task is only stopped when this activity flagged it active. A
                        // failure to stop still clears the flag below.
                        if (activity.kioskLockActive) {
                            try {
                                activity.stopLockTask();
                            } catch (Throwable unused) {
                            }
                        }
                        activity.kioskLockActive = false;
                    }
                    kioskLockActive = activity.kioskLockActive;
                } catch (Throwable e) {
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
                // The in-memory copies are cleared even if the preference write fails, and the
                // reply is always ok true.
                activity.cachedTicketSpec = null;
                activity.cachedTicketBytes = null;
                try {
                    activity.getSharedPreferences("onepay_pos_hardware_prefs", 0).edit().remove("1pos_last_ticket_spec_v1")
                            .remove("1pos_last_ticket_bytes_v1").apply();
                } catch (Throwable unused) {
                }
                Map map = Collections.singletonMap("ok", Boolean.TRUE);
                try {
                    ((ChannelReply) result).success(map);
                } catch (Throwable unused) {
                }
                return;
            }
            case "scanQrCode": {
                // Only one scan may be pending; a second request is refused without touching the
                // first reply.
                if (activity.pendingScanCallback != null) {
                    ((ChannelReply) result).error("BUSY", "Ya hay un escaneo QR en curso", null);
                    return;
                }
                Object rawPrompt = call.arguments instanceof Map ? ((Map<?, ?>) call.arguments).get("prompt") : null;
                String prompt = rawPrompt instanceof String ? (String) rawPrompt : null;
                // A non-blank prompt is kept as given, untrimmed; null, non-string or blank values
                // use the default.
                activity.scanPrompt = (prompt != null ? StringUtils.isBlank(prompt) ? null : prompt : null) != null ? prompt : "Escanea el código QR zentro";
                ChannelReply reply = (ChannelReply) result;
                // The reply is stored before dispatch, so a second call made while the background
                // route runs already gets BUSY.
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
                Map<?, ?> s = rawArgs != null ? rawArgs : PrefsDefaults.defaults;
                Object p = s.get("pin");
                String pin = p instanceof String ? (String) p : null;
                if (pin == null) pin = "";
                Object sh = s.get("saltHex");
                String userSaltHex = sh instanceof String ? (String) sh : null;
                userSaltHex = userSaltHex != null ? StringUtils.trim(userSaltHex).toString() : "";
                Object itValue = s.get("iterations");
                Number itNum = itValue instanceof Number ? (Number) itValue : null;
                // A fractional number is truncated by intValue(), so 1000.9 iterations becomes
                // 1000.
                int iterations = itNum != null ? itNum.intValue() : 0;
                Object klValue = s.get("derivedKeyLength");
                Number klNum = klValue instanceof Number ? (Number) klValue : null;
                int keyLength = klNum != null ? klNum.intValue() : 32;
                // Salt must be 16..256 hex characters and even in length, so 8..128 bytes; only
                // the length is checked here, not the characters. Iterations must be 1..1,000,000
                // and the key length 1..128. Missing args fall back to the defaults, and an empty
                // pin is rejected.
                boolean anyInvalid = pin.length() == 0 ||
                        userSaltHex.length() < 16 || userSaltHex.length() > 256 || userSaltHex.length() % 2 != 0 ||
                        iterations < 1 || iterations >= 1000001 || keyLength < 1 || keyLength >= 129;
                if (anyInvalid) {
                    ((ChannelReply) result).error("INVALID_ARGS", "Parámetros PBKDF2 inválidos", null);
                    return;
                }
                // The derivation runs off the calling thread, and PinKeyDeriver now owns the
                // reply.
                BackgroundTasks.execute("1pos-pin-pbkdf2", new PinKeyDeriver(pin, userSaltHex, iterations, keyLength, activity, (ChannelReply) result));
                return;
            }
            // Unknown method names are answered with notImplemented rather than left hanging.
            default:
                ((ChannelReply) result).notImplemented();
        }
    }

    @Override
    public void onKeyEventResult(Object message) {
        // The delegate chain is this handler, then another PosChannelHandler, then a
        // KeyEventResponder. message must be a JSONObject or null.
        PosChannelHandler owner = (PosChannelHandler) this.delegate;
        boolean handled = false;
        if (message != null) {
            try {
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventResponder) owner.delegate).onKeyHandled(handled);
    }

    /* --- printTicket -------------------------------------------------------------------- */

    private void handlePrintTicket(MainActivity activity, MethodChannel.Result result, Map<?, ?> rawArguments) {
        String printerAddress;
        TicketPreset ticketType;
        List<String> lines;
        Map<?, ?> args = rawArguments != null ? rawArguments : PrefsDefaults.defaults;
        Object address = args.get("printerAddress");
        printerAddress = address instanceof String ? (String) address : null;
        List<String> lines2 = PrintDefaults.defaultList;
        Object s = args.get("preset");
        String presetRaw = s instanceof String ? (String) s : null;
        // The preset is trimmed and uppercased with Locale.US so "tab " maps to TAB on any device
        // locale. A missing or unknown preset prints a RECEIPT.
        String preset = presetRaw != null ? StringUtils.trim(presetRaw).toString() : null;
        if (preset != null) {
            preset = preset.toUpperCase(Locale.US);
        }
        String preset2 = preset == null ? "" : preset;
        switch (preset2) {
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
        // storeName is only consulted when merchantName is absent. A merchantName of another type
        // yields the default instead.
        Object s2 = args.get("merchantName");
        if (s2 == null) {
            s2 = args.get("storeName");
        }
        String mRaw = s2 instanceof String ? (String) s2 : null;
        String merchant = mRaw == null ? "" : mRaw;
        String clean = PrinterHelper.sanitizeDeviceName(merchant.toUpperCase((Locale.US)));
        String merchantName = clean.length() == 0 ? "ZENTRO COMERCIO" : clean;
        Object s3 = args.get("turnNumber");
        boolean turnNumParseFailed = false;
        // Doubles and Floats are rounded with Math.rint, which rounds half to even: 2.5 gives 2
        // and 3.5 gives 4. NaN fails the abs() check and becomes null. Other Numbers are truncated
        // by longValue(). Strings give null here.
        Long turnNumParsed = (s3 instanceof Double) ? (Math.abs(((Number) s3).doubleValue()) <= Double.MAX_VALUE ? Long.valueOf((long) Math.rint(((Number) s3).doubleValue())) : null) : (s3 instanceof Float) ? (Math.abs(((Number) s3).floatValue()) <= Float.MAX_VALUE ? Long.valueOf((long) Math.rint(((Number) s3).floatValue())) : null) : (s3 instanceof Number) ? Long.valueOf(((Number) s3).longValue()) : null;
        // Only numeric input can set this flag; strings never do. It is set when a Double or Float
        // is NaN or infinite, or when the rounded value falls outside 1..999999. For example, 0.4
        // rounds to 0 and 999999.5 rounds half-to-even to 1000000, so both fail, while 999999.4
        // passes.
        if (s3 != null && (s3 instanceof Double ? (Math.abs(((Number) s3).doubleValue()) > Double.MAX_VALUE || turnNumParsed == null || turnNumParsed.longValue() < 1 || turnNumParsed.longValue() >= 1000000) : s3 instanceof Float ? (Math.abs(((Number) s3).floatValue()) > Float.MAX_VALUE || turnNumParsed == null || turnNumParsed.longValue() < 1 || turnNumParsed.longValue() >= 1000000) : ((s3 instanceof Number) && (turnNumParsed == null || turnNumParsed.longValue() < 1 || turnNumParsed.longValue() >= 1000000)))) {
            turnNumParseFailed = true;
        }
        // Un texto admite el prefijo "TURNO #" o "#" antes del número
        Long turnNum = (s3 instanceof Double) ? (Math.abs(((Number) s3).doubleValue()) <= Double.MAX_VALUE ? Long.valueOf((long) Math.rint(((Number) s3).doubleValue())) : null) : (s3 instanceof Float) ? (Math.abs(((Number) s3).floatValue()) <= Float.MAX_VALUE ? Long.valueOf((long) Math.rint(((Number) s3).floatValue())) : null) : (s3 instanceof Number) ? Long.valueOf(((Number) s3).longValue()) : s3 instanceof String ? LongParser.parseLong(StringUtils.trim(Pattern.compile("^(?:TURNO\\s*#*\\s*|#+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(StringUtils.trim((String) s3).toString()).replaceAll("")).toString()) : null;
        if (turnNum != null) {
            long turnNumLong = turnNum;
            // An out-of-range turn is dropped, so turnLong is either null or 1..999999 and always
            // fits in an int.
            if (turnNumLong < 1 || turnNumLong >= 1000000) {
                turnNum = null;
            }
        }
        Integer turnLong = turnNum != null ? Integer.valueOf((int) turnNum.longValue()) : null;
        Object s4 = args.get("displayTurn");
        String displayTurnStr = s4 instanceof String ? (String) s4 : null;
        String normalizedDisplayTurn = null;
        // The turn label is only built for RECEIPT tickets; other presets leave the header
        // untouched.
        if (ticketType == TicketPreset.RECEIPT) {
            // A bad numeric turnNumber suppresses the printed turn completely, even if displayTurn
            // is valid. A bad string turn only loses the numeric fallback.
            boolean invalidTooLong = turnNumParseFailed || (turnLong != null && (turnLong > 999999 || turnLong <= 0));
            if (!invalidTooLong) {
                String rawDisplay = displayTurnStr == null ? "" : displayTurnStr;
                String clean2 = PrinterHelper.sanitizeDeviceName(rawDisplay);
                String stripped = Pattern.compile("^(?:TURNO\\s*#*\\s*|#+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(clean2).replaceAll("");
                String compact = StringUtils.trim(stripped).toString();
                // Empty text, the literal "null" in any case, or any "-" rejects displayTurn, so
                // "-5" is never printed as a turn.
                if (compact.length() == 0 || compact.equalsIgnoreCase("null") || StringUtils.contains(compact, "-", false)) {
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
                        Long parsed = LongParser.parseLong(compact);
                        // Digit-only text outside 1..999999 becomes null here, and the numeric
                        // turn is then used instead.
                        compact = (parsed == null || parsed < 1 || parsed >= 1000000) ? null : StringUtils.normalizeNumber(compact);
                    }
                }
                // With a numeric turn, usable displayTurn text wins, including non-digit text such
                // as "A12". Without a numeric turn, only all-digit text is printed. For example,
                // turnNumber 7 with displayTurn "A-3" prints the normalized "7". "B12" alone
                // prints nothing.
                if (turnLong != null) {
                    normalizedDisplayTurn = "TURNO #" + (compact != null ? compact : StringUtils.normalizeNumber(String.valueOf(turnLong)));
                } else if (compact != null && compact.length() > 0) {
                    boolean allDigits = true;
                    int i2 = 0;
                    while (true) {
                        if (i2 < compact.length()) {
                            if (Character.isDigit(compact.charAt(i2))) {
                                i2++;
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
        Object s5 = args.get("serialHeaderLine");
        if (s5 == null) {
            s5 = args.get("headerLine");
        }
        String headerRaw = s5 instanceof String ? (String) s5 : null;
        String header = headerRaw == null ? "" : headerRaw;
        String headerSafe = PrinterHelper.sanitizeDeviceName(header);
        String headerSafe2 = headerSafe.length() == 0 ? "TICKET ZENTRO" : headerSafe;
        // The header is prefixed only when it does not already start with "TURNO #" in any case,
        // so the turn is never printed twice. Example: "TURNO #12 · " followed by the header.
        if (normalizedDisplayTurn != null && !StringUtils.startsWith(headerSafe2, "TURNO #", true)) {
            headerSafe2 = normalizedDisplayTurn + " · " + headerSafe2;
        }
        Object s6 = args.get("subtitleLine");
        if (s6 == null) {
            s6 = args.get("subtitle");
        }
        String subtitleRaw = s6 instanceof String ? (String) s6 : null;
        String subtitleSafe = PrinterHelper.sanitizeDeviceName(subtitleRaw == null ? "" : subtitleRaw);
        Object s7 = args.get("qrContent");
        if (s7 == null) {
            s7 = args.get("qrPayload");
        }
        String qrRaw = s7 instanceof String ? (String) s7 : null;
        // QR content is trimmed but not sanitized, so URL characters survive; empty content uses
        // the default URL.
        String qrContentStr = qrRaw != null ? StringUtils.trim(qrRaw).toString() : null;
        String qrTrimmed = qrContentStr == null ? "" : qrContentStr;
        String qrSafe = qrTrimmed.length() != 0 ? qrTrimmed : "https://zentro.example";
        Object s8 = args.get("primaryValueLine");
        if (s8 == null) {
            s8 = args.get("totalLine");
        }
        String valueRaw = s8 instanceof String ? (String) s8 : null;
        String valueLine = PrinterHelper.sanitizeDeviceName(valueRaw == null ? "" : valueRaw);
        String safeValueLine = valueLine.length() == 0 ? "ZENTRO POS" : valueLine;
        Object s9 = args.get("timestampLabel");
        String tsRaw = s9 instanceof String ? (String) s9 : null;
        String timestampLabel = StringUtils.fitWidth(12, PrinterHelper.sanitizeDeviceName(tsRaw == null ? "" : tsRaw));
        Object s10 = args.get("nextDueLine");
        String nextRaw = s10 instanceof String ? (String) s10 : null;
        String nextDueLine = PrinterHelper.sanitizeDeviceName(nextRaw == null ? "" : nextRaw);
        Object s11 = args.get("footerBrand");
        String footerRaw = s11 instanceof String ? (String) s11 : null;
        String footerBrandRaw = PrinterHelper.sanitizeDeviceName(footerRaw == null ? "" : footerRaw);
        String footerBrand = footerBrandRaw.length() == 0 ? "zentro" : footerBrandRaw;
        Object s12 = args.get("footerHint");
        String hintRaw = s12 instanceof String ? (String) s12 : null;
        String footerHintRaw = PrinterHelper.sanitizeDeviceName(hintRaw == null ? "" : hintRaw);
        String footerHint = footerHintRaw.length() == 0 ? "ZENTRO.EXAMPLE" : footerHintRaw;
        Object s13 = args.get("standardSquareQr");
        Boolean sq = s13 instanceof Boolean ? (Boolean) s13 : null;
        boolean standardSquareQr = sq != null ? sq : false;
        Object s14 = args.get("rateNoteLine");
        String noteRaw = s14 instanceof String ? (String) s14 : null;
        String rateNoteLine = PrinterHelper.sanitizeDeviceName(noteRaw != null ? noteRaw : "");
        Object s15 = args.get("detailLines");
        List<?> detail = s15 instanceof List ? (List<?>) s15 : null;
        // Items are converted with toString, so numbers are accepted. Nulls and entries that
        // sanitize to empty are dropped, and at most 40 lines are kept. A present but empty list
        // is not replaced by the default list.
        if (detail != null) {
            List<String> sanitized = new ArrayList<>();
            Iterator<?> it = detail.iterator();
            while (it.hasNext()) {
                Object item = it.next();
                String str = item != null ? item.toString() : null;
                String sanitizeReceiptText = str != null ? PrinterHelper.sanitizeReceiptText(str) : null;
                if (sanitizeReceiptText != null) {
                    sanitized.add(sanitizeReceiptText);
                }
            }
            List<String> nonBlank = new ArrayList<>();
            for (String l : sanitized) {
                if (l.length() > 0) {
                    nonBlank.add(l);
                }
            }
            lines = ListLimiter.limit(40, nonBlank);
        } else {
            lines = null;
        }
        List<String> lines3 = lines;
        if (lines3 == null) {
            lines3 = lines2;
        }
        Object s16 = args.get("pagoMovilLines");
        List<?> pagoRaw = s16 instanceof List ? (List<?>) s16 : null;
        List<String> lines4 = null;
        // Payment lines use the device-name sanitizer rather than the receipt one and are capped
        // at 6.
        if (pagoRaw != null) {
            List<String> sanitizedPago = new ArrayList<>();
            Iterator<?> it2 = pagoRaw.iterator();
            while (it2.hasNext()) {
                Object item2 = it2.next();
                String str2 = item2 != null ? item2.toString() : null;
                String sanitizeDeviceName = str2 != null ? PrinterHelper.sanitizeDeviceName(str2) : null;
                if (sanitizeDeviceName != null) {
                    sanitizedPago.add(sanitizeDeviceName);
                }
            }
            List<String> nonBlankPago = new ArrayList<>();
            for (String l2 : sanitizedPago) {
                if (l2.length() > 0) {
                    nonBlankPago.add(l2);
                }
            }
            lines4 = ListLimiter.limit(6, nonBlankPago);
        }
        List<String> lines5 = lines4;
        if (lines5 == null) {
            lines5 = lines2;
        }
        TicketSpec spec = new TicketSpec(ticketType, merchantName, headerSafe2, subtitleSafe, qrSafe, safeValueLine, timestampLabel, nextDueLine, footerBrand, footerHint, standardSquareQr, lines3, rateNoteLine, lines5);
        // A TEST_58MM preset counts toward the quota only while no ticket is cached. Every other
        // type always counts. Null bytes make PrintJob render from the spec.
        boolean countTowardsQuota = ticketType != TicketPreset.TEST_58MM || activity.cachedTicketSpec == null;
        BackgroundTasks.execute("1pos-print", new PrintJob(null, spec, activity, countTowardsQuota, printerAddress, (ChannelReply) result));
    }

    /* --- testPrint58mm ----------------------------------------------------------------- */

    private void handleTestPrint(MainActivity activity, MethodChannel.Result result, Map<?, ?> rawArguments) {
        Map<?, ?> args = rawArguments != null ? rawArguments : PrefsDefaults.defaults;
        Object address = args.get("printerAddress");
        String printerAddress = address instanceof String ? (String) address : null;
        String storeName = "ZENTRO POS";
        Object s = args.get("storeName");
        String sRaw = s instanceof String ? (String) s : null;
        // Blank values fall back to the defaults; non-blank values are used untrimmed.
        if (sRaw != null) {
            sRaw = StringUtils.isBlank(sRaw) ? null : sRaw;
        }
        if (sRaw != null) {
            storeName = sRaw;
        }
        String baseUrl = "https://zentro.example";
        Object u = args.get("apiBaseUrl");
        String uRaw = u instanceof String ? (String) u : null;
        if (uRaw != null) {
            uRaw = StringUtils.isBlank(uRaw) ? null : uRaw;
        }
        if (uRaw != null) {
            baseUrl = uRaw;
        }
        String appVersion;
        Object v = args.get("appVersion");
        String vRaw = v instanceof String ? (String) v : null;
        if (vRaw != null) {
            vRaw = StringUtils.isBlank(vRaw) ? null : vRaw;
        }
        if (vRaw == null) {
            appVersion = activity.getAppVersionName();
        } else {
            appVersion = vRaw;
        }
        TicketSpec spec = BackgroundTasks.buildTestSpec(storeName, baseUrl, appVersion);
        // As with the TEST_58MM preset, a test print counts only when no ticket is cached.
        boolean countTowardsQuota = activity.cachedTicketSpec == null;
        BackgroundTasks.execute("1pos-print", new PrintJob(null, spec, activity, countTowardsQuota, printerAddress, (ChannelReply) result));
    }

    /* --- reprintLastTicket --------------------------------------------------------------- */

    private void handleReprint(MainActivity activity, MethodChannel.Result result, Map<?, ?> rawArguments) {
        Map<?, ?> args = rawArguments != null ? rawArguments : PrefsDefaults.defaults;
        Object address = args.get("printerAddress");
        String printerAddress = address instanceof String ? (String) address : null;
        TicketSpec specSoFar = activity.cachedTicketSpec;
        byte[] bytesSoFar = activity.cachedTicketBytes;
        // An empty cached byte array counts as nothing to reprint.
        if (specSoFar != null || (bytesSoFar != null && bytesSoFar.length != 0)) {
            // The spec is preferred and the cached bytes are passed along. A reprint never counts
            // toward the quota. Raw bytes are only sent alone when the spec is gone.
            if (specSoFar != null) {
                BackgroundTasks.execute("1pos-print", new PrintJob(bytesSoFar, specSoFar, activity, false, printerAddress, (ChannelReply) result));
                return;
            } else {
                BackgroundTasks.execute("1pos-reprint-raw", new ReprintTask(activity, printerAddress, bytesSoFar, (ChannelReply) result));
                return;
            }
        }
        // Having nothing to reprint is reported as success with printed false, not as an error, so
        // callers must check the flags.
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
        // Only one printer query may be pending at a time.
        if (activity.pendingBtListCallback != null) {
            ((ChannelReply) result).error("BUSY", "Ya hay una consulta de impresoras en curso", null);
            return;
        }
        // BLUETOOTH_CONNECT only exists as a runtime permission from API 31. On those devices the
        // result is parked in pendingBtListCallback instead of being answered here. While it is set,
        // later calls get BUSY.
        if (!PrinterHelper.hasBluetoothConnect(activity) && Build.VERSION.SDK_INT >= 31) {
            activity.pendingBtListCallback = (ChannelReply) result;
            // 4102: código de solicitud de los permisos Bluetooth
            CheckUtils.requestPermissions(activity, new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"}, 4102);
            return;
        }
        BackgroundTasks.execute("1pos-bt-list", new BluetoothListTask(0, activity, (ChannelReply) result));
    }

    /** Abre la pantalla de ajustes indicada o, si falla, los ajustes generales. */
    private void openSettings(MainActivity activity, MethodChannel.Result result, String[] intentActions) {
        try {
            activity.startActivity(new Intent(intentActions[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            ((ChannelReply) result).success(Boolean.TRUE);
        } catch (Throwable unused) {
            try {
                activity.startActivity(new Intent("android.settings.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                ((ChannelReply) result).success(Boolean.TRUE);
            } catch (Throwable unused2) {
                ((ChannelReply) result).success(Boolean.FALSE);
            }
        }
    }
}
