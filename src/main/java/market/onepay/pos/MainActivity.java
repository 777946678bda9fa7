/*
 * Hosts the Flutter UI of a point-of-sale terminal and gives it the device hardware through a
 * single method channel. onCreate binds the printer and scanner services and reloads the last
 * cached ticket, configureFlutterEngine installs the channel handler and deep-link forwarder, and
 * onStart/onStop register and remove the scan broadcast receiver. A scan request parks its
 * ChannelReply in pendingScanCallback, and each finishing path (optical dialog, camera activity
 * result, permission denial, stopScanning, launch errors) takes the reply and clears the field
 * before answering. Key events are filtered so that fast bursts typed by a hardware scanner are
 * buffered in keyboardScanner or swallowed. A deep link arriving before sendDeviceInfo waits in
 * pendingDeepLink and travels inside the device-info map, while later ones go straight to the
 * channel.
 */
package market.onepay.pos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import unnamed.ActivityAction;
import unnamed.ActivityHook;
import unnamed.ActivityProbe;
import unnamed.BackgroundTasks;
import unnamed.BluetoothListTask;
import unnamed.ButtonClick;
import unnamed.CancelListener;
import unnamed.CheckUtils;
import unnamed.DeepLinkHandler;
import unnamed.FlushRunnable;
import unnamed.KeyHandler;
import unnamed.KeyboardScanner;
import unnamed.ChannelReply;
import unnamed.PendingTask;
import unnamed.PosChannelHandler;
import unnamed.PrinterConnection;
import unnamed.QrScanIntent;
import unnamed.ReceiverRegistrar26;
import unnamed.ReceiverRegistrar33;
import unnamed.ScanReceiver;
import unnamed.ScanResult;
import unnamed.ScannerBinder;
import unnamed.StringUtils;
import unnamed.SunmiPrinter;
import unnamed.TicketSpec;

import market.onepay.onetelemetry.OneTelemetryPlugin;
import market.onepay.oneupdate.OneUpdatePlugin;

public final class MainActivity extends FlutterActivity {
    /**
     * Channel name the Flutter side must use, since MethodChannel pairs both ends by this exact
     * string.
     */
    public static final String CHANNEL = "market.onepay.pos/hardware";
    /**
     * Starting value of scanPrompt: the title of the optical scanner dialog and the PROMPT_MESSAGE
     * hint of the camera scan.
     */
    private static final String DEFAULT_PROMPT = "Escanea el código QR 1pay";
    /**
     * Sent with the NO_CAMERA error code by both showOpticalScanner and startQrScan when neither
     * an optical scanner nor a camera is usable.
     */
    private static final String NO_CAMERA_MSG =
            "Este terminal no cuenta con cámara integrada. Ingresa el código manual XXXX-XXXX.";

    /**
     * Bound to the main looper, so work posted through it runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Registered in onStart only when the scanner service is present, and removed again in onStop
     * or onDestroy.
     */
    public final ScanReceiver scanReceiver = new ScanReceiver(1, this);

    /**
     * Guards against registering the receiver twice and against unregistering one that was never
     * registered.
     */
    public boolean receiverRegistered;
    /**
     * Null until configureFlutterEngine runs; while null, handleIntentData stores links in
     * pendingDeepLink instead of forwarding them.
     */
    public DeepLinkHandler deepLinkHandler;
    /**
     * Holds only the latest undelivered link, so a newer one overwrites an older one;
     * sendDeviceInfo reads it and clears it.
     */
    public String pendingDeepLink;
    /**
     * Set by sendDeviceInfo; from then on, links arriving through onNewIntent are pushed to
     * Flutter at once.
     */
    public boolean deviceInfoSent;

    public String scanPrompt = DEFAULT_PROMPT;
    /**
     * Answered and cleared in onRequestPermissionsResult for request code 4102, whatever the grant
     * result was.
     */
    public ChannelReply pendingBtListCallback;

    /**
     * Non-null only while the optical scanner dialog is showing; dispatchKeyEvent skips all burst
     * handling while it is set.
     */
    public AlertDialog scannerDialog;
    /**
     * Reply for the single scan in progress; every path that answers it sets this field to null
     * first so no other path can answer it again.
     */
    public ChannelReply pendingScanCallback;

    /**
     * Status line of the open scanner dialog, kept so other code can update its text; null when no
     * dialog is open.
     */
    public TextView scannerStatusView;

    public PendingTask pendingTask;

    /**
     * Only reported to Flutter as kioskLockActive in the device-info map.
     */
    public boolean kioskLockActive;
    /**
     * Holds the burst-detection state used by dispatchKeyEvent and stopScanning: the character
     * buffer, its timestamps, the suppress deadline and the last swallowed key time.
     */
    public final KeyboardScanner keyboardScanner =
            new KeyboardScanner(
                    new ActivityProbe(0, this),
                    new ActivityHook(this, 0),
                    new ActivityHook(this, 1),
                    new ActivityAction(2, this));

    /**
     * Uptime of the last stopScanning call, used as the start of its 950 ms suppress window.
     */
    public long lastStopUptime;

    /**
     * Volatile so a write on one thread is seen by reads on another; both fields start out as
     * whatever onCreate reloads from preferences.
     */
    public volatile byte[] cachedTicketBytes;
    public volatile TicketSpec cachedTicketSpec;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The services are bound before anything else so that later capability checks and print
        // calls can find them.
        PrinterConnection.bindPrinterService(getApplicationContext());
        SunmiPrinter.bind(getApplicationContext());
        ScannerBinder.bind(getApplicationContext());
        // Persistencia de la última impresión (cross-session).
        try {
            SharedPreferences sp = getSharedPreferences("onepay_pos_hardware_prefs", MODE_PRIVATE);
            String specJson = sp.getString("1pos_last_ticket_spec_v1", null);
            String bytesB64 = sp.getString("1pos_last_ticket_bytes_v1", null);
            if (specJson != null && !StringsKt.isBlank(specJson)) {
                // Any exception here, such as bad JSON or bad Base64, is swallowed and leaves the
                // caches null; if the spec fails to parse, the bytes are not loaded either,
                // because both share one try block.
                cachedTicketSpec = BackgroundTasks.fromJson(specJson);
            }
            if (bytesB64 != null && !StringsKt.isBlank(bytesB64)) {
                cachedTicketBytes = Base64.decode(bytesB64, Base64.DEFAULT);
            }
        } catch (Throwable ignored) {}
        // Passing false means a link delivered at cold launch is always stored in pendingDeepLink
        // and never forwarded directly.
        handleIntentData(getIntent(), false);
    }

    @Override
    public final void configureFlutterEngine(BinaryMessenger messenger) {
        MethodChannel channel = new MethodChannel(messenger, CHANNEL);
        // Set up here so that deepLinkHandler exists before warm links can be forwarded through
        // the same channel.
        channel.setMethodCallHandler(new PosChannelHandler(this));
        deepLinkHandler = new DeepLinkHandler(channel);
        addPlugin(new OneUpdatePlugin());
        addPlugin(new OneTelemetryPlugin());
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registers only when the scanner service is present and no receiver is registered yet, so
        // calling onStart again never adds a second registration.
        if (ScannerBinder.isServicePresent(this) && !receiverRegistered) {
            try {
                IntentFilter filter = new IntentFilter("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // RECEIVER_EXPORTED lets broadcasts sent from outside this app, such as those
                    // of the scanner service, reach the receiver; the branch picks the
                    // registration helper that matches the API level.
                    ReceiverRegistrar33.register(this, scanReceiver, filter, null, null, RECEIVER_EXPORTED);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ReceiverRegistrar26.register(this, scanReceiver, filter, null, null, RECEIVER_EXPORTED);
                } else {
                    registerReceiver(scanReceiver, filter, null, null);
                }
                receiverRegistered = true;
            } catch (Throwable ignored) {
                // On failure the flag stays false, so the next onStart tries again.
                receiverRegistered = false;
            }
        }
    }

    @Override
    public final void onStop() {
        if (receiverRegistered) {
            // The flag is cleared before unregistering, so a throwing unregisterReceiver cannot
            // leave it stuck at true.
            receiverRegistered = false;
            try {
                unregisterReceiver(scanReceiver);
            } catch (Throwable ignored) {}
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // Repeats the onStop cleanup in case the receiver is still registered when the activity is
        // destroyed.
        if (receiverRegistered) {
            receiverRegistered = false;
            try {
                unregisterReceiver(scanReceiver);
            } catch (Throwable ignored) {}
        }
        keyboardScanner.reset();
        try {
            if (scannerDialog != null) {
                // The cancel listener is detached before dismissing, so the dialog no longer calls
                // back into the activity being torn down.
                scannerDialog.setOnCancelListener(null);
            }
            if (scannerDialog != null) {
                scannerDialog.dismiss();
            }
        } catch (Throwable ignored) {}
        scannerDialog = null;
        scannerStatusView = null;
        // A scan still in progress is stopped here, but its reply is dropped without being
        // answered.
        if (pendingScanCallback != null) {
            ScannerBinder.stop();
            pendingScanCallback = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // true marks a warm link, which may be forwarded directly once device info has been sent.
        handleIntentData(intent, true);
    }

    public final void handleIntentData(Intent intent, boolean platformWarmLink) {
        if (intent == null) {
            return;
        }
        // An activity relaunched from recents gets its old intent replayed; the data is cleared
        // and ignored so an old link is not handled again.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            intent.setData(null);
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        String deepLink = data.toString();
        // Data is cleared so that reading the same intent again finds no link to replay.
        intent.setData(null);
        DeepLinkHandler handler = deepLinkHandler;
        // A link is forwarded directly only when it arrived warm, device info has already gone out
        // and the handler exists. For example, a link arriving through onNewIntent before Flutter
        // has asked for device info is stored and later returned as initialDeepLink.
        if (platformWarmLink && deviceInfoSent && handler != null) {
            runOnUiThread(new PendingTask(3, handler, deepLink));
            return;
        }
        pendingDeepLink = deepLink;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        ScanResult result;
        // 49374 is the request code used by the QR scan intent.
        if (requestCode == 49374) {
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                String formatName = data.getStringExtra("SCAN_RESULT_FORMAT");
                byte[] rawBytes = data.getByteArrayExtra("SCAN_RESULT_BYTES");
                int orientationExtra = data.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
                // Integer.MIN_VALUE is the fallback for a missing extra, so a missing orientation
                // becomes null rather than a number.
                Integer orientation = orientationExtra == Integer.MIN_VALUE ? null : Integer.valueOf(orientationExtra);
                String errorCorrectionLevel = data.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
                String imagePath = data.getStringExtra("SCAN_RESULT_IMAGE_PATH");
                result = new ScanResult(contents, formatName, rawBytes, orientation, errorCorrectionLevel, imagePath, data);
            } else {
                // A cancelled or failed scan gives an all-null result, so Flutter receives
                // success(null).
                result = new ScanResult(null, null, null, null, null, null, data);
            }
        } else {
            result = null;
        }
        // Only the decoded text reaches Flutter; the format, bytes and other fields are not used
        // here.
        if (result != null) {
            ChannelReply cb = pendingScanCallback;
            pendingScanCallback = null;
            if (cb != null) {
                cb.success(result.contents);
            }
            return;
        }
        // Other request codes pass on to FlutterActivity so its plugins can handle them.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 4101 is the code showOpticalScanner uses when it asks for camera permission; when
        // permission is granted the reply stays pending and startQrScan continues the same
        // request.
        if (requestCode == 4101) {
            ChannelReply cb = pendingScanCallback;
            if (cb != null) {
                // An empty grantResults array, which the platform gives when a request is
                // interrupted, is treated as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startQrScan();
                } else {
                    pendingScanCallback = null;
                    cb.error("PERMISSION_DENIED", "Permiso de cámara denegado", null);
                }
            }
        } else if (requestCode == 4102) {
            ChannelReply cb = pendingBtListCallback;
            pendingBtListCallback = null;
            if (cb != null) {
                // The reply is taken before the task starts, and the task runs through
                // BackgroundTasks under the label "1pos-bt-list" rather than on the UI thread.
                BackgroundTasks.execute("1pos-bt-list", new BluetoothListTask(0, this, cb));
            }
        }
    }

    // Keys arriving in fast bursts come from the built-in scanner and are collected instead of dispatched.
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Burst handling runs only when no scanner dialog is open and the scanner service is
        // present; otherwise every key goes straight to the normal dispatch.
        if (scannerDialog == null && ScannerBinder.isServicePresent(this)) {
            boolean modifierKey = KeyEvent.isModifierKey(event.getKeyCode());

            long now = SystemClock.uptimeMillis();
            int keyCode = event.getKeyCode();
            int cp = event.getUnicodeChar();
            KeyboardScanner ks = keyboardScanner;

            if (keyCode != KeyEvent.KEYCODE_BACK) {
                // Inside the window set by stopScanning, keys that still arrive from the scanner
                // are caught.
                boolean inSuppressWindow = now <= ks.suppressUntil;
                long lastBurst = ks.lastBurstTime;
                // A burst counts as recent when the last swallowed key was 0 to 45 ms ago; a
                // negative difference does not count.
                boolean hadRecentBurst = lastBurst > 0 && now - lastBurst >= 0L && now - lastBurst <= 45L;
                if (inSuppressWindow || hadRecentBurst) {
                    boolean isLockKey =
                            keyCode == KeyEvent.KEYCODE_CAPS_LOCK
                                    || keyCode == KeyEvent.KEYCODE_SCROLL_LOCK
                                    || keyCode == KeyEvent.KEYCODE_NUM_LOCK;
                    // Only keys that can be part of scanner output are considered: modifiers, lock
                    // keys, character-less keys from 260 up, scan keys, printable ASCII and code
                    // points from 160 up. Both down and up events are checked, since the action is
                    // not tested here.
                    if (modifierKey || isLockKey || (cp == 0 && keyCode >= 260)
                            || KeyboardScanner.isScanKey(keyCode, cp)
                            || (cp >= 32 && cp < 127)
                            || cp >= 160) {
                        // Each swallowed key moves lastBurstTime forward, so a steady stream stays
                        // swallowed. Example: after a stop at time T, a key at T+100 is 100 ms
                        // after T, within 180, and is swallowed; the next key at T+250 is 150 ms
                        // after that, so it is swallowed too.
                        if (lastBurst <= 0 || now - lastBurst <= 180L || now - ks.burstStartTime <= 220L) {
                            ks.lastBurstTime = now;
                            return true;
                        }
                    }
                }
            }

            // Buffering looks only at key-down events, and a buffered key is not consumed: it
            // still reaches super below.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                StringBuilder buffer = ks.buffer;
                // Modifiers, lock keys and character-less keys from 260 up are ignored.
                if (!modifierKey && keyCode != KeyEvent.KEYCODE_CAPS_LOCK
                        && keyCode != KeyEvent.KEYCODE_SCROLL_LOCK
                        && keyCode != KeyEvent.KEYCODE_NUM_LOCK
                        && (cp != 0 || keyCode < 260)) {
                    if (KeyboardScanner.isScanKey(keyCode, cp)) {
                        // A scan key ends the buffer: it is finished only if a burst was detected
                        // and at least 6 characters were collected, otherwise it is discarded. For
                        // example, "ABC" followed by a scan key is discarded.
                        if (ks.burstDetected && buffer.length() >= 6) {
                            ks.finish(now);
                        } else {
                            ks.discard();
                        }
                    } else if ((cp >= 32 && cp < 127) || cp >= 160) {
                        long lastChar = ks.lastCharTime;
                        long gap = lastChar > 0L ? now - lastChar : 0L;
                        // A gap over 45 ms, or a clock going backwards, starts a new buffer.
                        // Example: 'A' at 1000 and 'B' at 1030 (a 30 ms gap) stay together, but
                        // 'C' at 1100 (a 70 ms gap) resets the buffer to "C".
                        if (buffer.length() > 0 && (gap < 0L || gap > 45L)) {
                            buffer.setLength(0);
                            ks.bufferStartTime = 0L;
                            ks.burstDetected = false;
                        }
                        if (buffer.length() == 0) {
                            ks.bufferStartTime = now;
                        }
                        // The buffer is capped at 2048 chars; further characters are dropped, but
                        // lastCharTime still moves on.
                        if (buffer.length() < 2048) {
                            buffer.appendCodePoint(cp);
                        }
                        ks.lastCharTime = now;
                        // From the sixth character on, each character again marks a burst, calls
                        // notifyBurst and schedules another FlushRunnable 110 ms later.
                        if (buffer.length() >= 6) {
                            ks.burstDetected = true;
                            ks.burstCallback.notifyBurst();
                            ks.scheduler.schedule(110L, new FlushRunnable(ks, 0));
                        }
                    } else if (buffer.length() > 0) {
                        // Any other key breaks the run of characters and throws away what was
                        // collected.
                        ks.discard();
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public final int dpToPx(int dp) {
        // Converts using display density and truncates toward zero; for example, 20 dp at density
        // 1.5 gives 30 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public final void stopScanning() {
        lastStopUptime = SystemClock.uptimeMillis();
        keyboardScanner.reset();
        // Keys that keep arriving from the scanner for 950 ms after a stop get swallowed; the
        // deadline only ever moves later, so a longer window already in place is kept.
        long suppressUntil = lastStopUptime + 950L;
        if (suppressUntil > keyboardScanner.suppressUntil) keyboardScanner.suppressUntil = suppressUntil;
        // Setting lastBurstTime to now makes keys within 180 ms of the stop count as part of the
        // burst being suppressed.
        keyboardScanner.lastBurstTime = lastStopUptime;
        scannerStatusView = null;
        Dialog dlg = scannerDialog;
        // The field is cleared before dismissing, so key dispatch and other callers see no open
        // dialog even if dismiss throws.
        scannerDialog = null;
        try {
            if (dlg != null) dlg.setOnCancelListener(null);
            if (dlg != null) dlg.dismiss();
        } catch (Throwable ignored) {}
        ScannerBinder.stop();
        ChannelReply cb = pendingScanCallback;
        pendingScanCallback = null;
        if (cb != null) {
            try {
                // null tells Flutter the scan ended without a code; an exception from the reply is
                // ignored so the stop always completes.
                cb.success(null);
            } catch (Throwable ignored) {}
        }
    }

    public static final void showOpticalScanner(MainActivity activity, ChannelReply callback) {
        // Does nothing if this reply is no longer the pending one, that is, if it was answered or
        // replaced before this ran.
        if (activity.pendingScanCallback != callback) {
            return;
        }
        // Without an optical scanner it falls back to the camera: permission is requested under
        // code 4101 and continued in onRequestPermissionsResult, or the scan starts at once; with
        // no camera at all the request fails with NO_CAMERA.
        if (!ScannerBinder.isScannerAvailable(activity)) {
            if (ScannerBinder.hasCamera(activity)) {
                if (CheckUtils.checkSelfPermission(activity, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    CheckUtils.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 4101);
                    return;
                }
                activity.startQrScan();
                return;
            }
            activity.pendingScanCallback = null;
            callback.error("NO_CAMERA", NO_CAMERA_MSG, null);
            return;
        }
        try {
            // Any earlier dialog is closed and the keyboard buffer reset before a new scan starts,
            // so leftovers from a previous session cannot mix in.
            Dialog old = activity.scannerDialog;
            if (old != null) old.setOnCancelListener(null);
            if (old != null) old.dismiss();
        } catch (Throwable ignored) {}
        activity.scannerDialog = null;
        activity.scannerStatusView = null;
        activity.keyboardScanner.reset();
        // The scanner is started before the dialog is built, and it is stopped again in the catch
        // below if the dialog cannot be shown.
        ScannerBinder.scan(activity);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(activity.dpToPx(20), activity.dpToPx(20), activity.dpToPx(20), activity.dpToPx(18));
        GradientDrawable rootBg = new GradientDrawable();
        rootBg.setColor(Color.parseColor("#0F172A"));
        rootBg.setCornerRadius(activity.dpToPx(18));
        rootBg.setStroke(activity.dpToPx(2), Color.parseColor("#F59E0B"));
        root.setBackground(rootBg);

        TextView header = new TextView(activity);
        header.setText("LECTOR LÁSER 2D · SUNMI");
        header.setTextColor(Color.parseColor("#F59E0B"));
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0F);
        Typeface bold = Typeface.DEFAULT_BOLD;
        header.setTypeface(bold);
        header.setLetterSpacing(0.08F);
        root.addView(header);

        TextView title = new TextView(activity);
        title.setText(activity.scanPrompt);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0F);
        title.setTypeface(bold);
        title.setPadding(0, activity.dpToPx(8), 0, activity.dpToPx(8));
        root.addView(title);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(activity.dpToPx(14), activity.dpToPx(12), activity.dpToPx(14), activity.dpToPx(12));
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(Color.parseColor("#080C14"));
        panelBg.setCornerRadius(activity.dpToPx(12));
        panelBg.setStroke(activity.dpToPx(1), Color.parseColor("#334155"));
        panel.setBackground(panelBg);

        TextView hint = new TextView(activity);
        hint.setText("Apunta la luz roja superior al código QR.\nEste Sunmi usa cabezal óptico láser 2D (no cámara de video). También puedes presionar el botón naranja lateral.");
        hint.setTextColor(Color.parseColor("#CBD5E1"));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5F);
        hint.setLineSpacing(0.0F, 1.25F);
        panel.addView(hint);

        TextView status = new TextView(activity);
        status.setText("● Luz roja 2D activa — esperando código QR...");
        status.setTextColor(Color.parseColor("#FBBF24"));
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
        status.setTypeface(bold);
        status.setPadding(0, activity.dpToPx(10), 0, 0);
        // Kept on the activity so later code can update the status text of this dialog.
        activity.scannerStatusView = status;
        panel.addView(status);
        root.addView(panel);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setPadding(0, activity.dpToPx(14), 0, 0);

        Button trigger = new Button(activity);
        trigger.setText("Disparar Luz Roja 2D");
        trigger.setAllCaps(false);
        trigger.setTextColor(Color.parseColor("#080C14"));
        trigger.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
        trigger.setTypeface(bold);
        GradientDrawable triggerBg = new GradientDrawable();
        triggerBg.setColor(Color.parseColor("#F59E0B"));
        triggerBg.setCornerRadius(activity.dpToPx(12));
        trigger.setBackground(triggerBg);
        trigger.setPadding(activity.dpToPx(14), activity.dpToPx(11), activity.dpToPx(14), activity.dpToPx(11));
        // Both buttons share one listener class; the second argument (0 for trigger, 1 for cancel)
        // picks the action.
        trigger.setOnClickListener(new ButtonClick(activity, 0));
        actions.addView(trigger, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button cancel = new Button(activity);
        cancel.setText("Cancelar");
        cancel.setAllCaps(false);
        cancel.setTextColor(Color.parseColor("#94A3B8"));
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0F);
        cancel.setTypeface(bold);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(new ColorDrawable(Color.TRANSPARENT));
        cancel.setPadding(activity.dpToPx(12), activity.dpToPx(10), activity.dpToPx(12), activity.dpToPx(4));
        cancel.setOnClickListener(new ButtonClick(activity, 1));
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelParams.topMargin = activity.dpToPx(6);
        actions.addView(cancel, cancelParams);
        root.addView(actions);

        // Back and other keys reach KeyHandler, and a cancel runs CancelListener; touching outside
        // the dialog is turned off just below, so only those paths can close it.
        AlertDialog dialog = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setView(root).setCancelable(true).setOnCancelListener(new CancelListener(1, activity))
                .setOnKeyListener(new KeyHandler(activity)).create();
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // The dialog is recorded only after show succeeds, so a failed show never leaves a
            // stale dialog that would turn off key handling.
            activity.scannerDialog = dialog;
        } catch (Throwable e) {
            ScannerBinder.stop();
            activity.scannerStatusView = null;
            ChannelReply cb = activity.pendingScanCallback;
            activity.pendingScanCallback = null;
            if (cb != null) {
                String message = e.getMessage();
                // The exception message is used when present, otherwise a fixed message; the reply
                // is taken first so no other path answers it too.
                cb.error("SCANNER_UI_ERROR", message == null ? "No se pudo abrir el lector óptico QR" : message,
                        null);
            }
        }
    }

    /**
     * Returns the keys connected, wifi and label; a missing service, no active network or no
     * capabilities all give the offline answer.
     */
    public final Map<String, Object> getNetworkStatus() {
        try {
            Object service = getSystemService(CONNECTIVITY_SERVICE);
            ConnectivityManager cm = service instanceof ConnectivityManager ? (ConnectivityManager) service : null;
            if (cm == null) {
                return MapsKt.mapOf(
                        new Pair<>("connected", Boolean.FALSE),
                        new Pair<>("wifi", Boolean.FALSE),
                        new Pair<>("label", "Sin Internet (Modo Local)"));
            }
            Network n = cm.getActiveNetwork();
            if (n == null) {
                return MapsKt.mapOf(
                        new Pair<>("connected", Boolean.FALSE),
                        new Pair<>("wifi", Boolean.FALSE),
                        new Pair<>("label", "Sin Internet (Modo Local)"));
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps == null) {
                return MapsKt.mapOf(
                        new Pair<>("connected", Boolean.FALSE),
                        new Pair<>("wifi", Boolean.FALSE),
                        new Pair<>("label", "Sin Internet (Modo Local)"));
            }
            // connected reflects the INTERNET capability only, not whether the network was
            // validated; a Wi-Fi link without that capability yields connected false and wifi
            // true.
            boolean internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            boolean wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            String label = internet ? "Conectado en Línea" : "Sin Internet (Modo Local)";
            return MapsKt.mapOf(
                    new Pair<>("connected", internet),
                    new Pair<>("wifi", wifi),
                    new Pair<>("label", label));
        } catch (Throwable t) {
            // Assume online when connectivity cannot be queried.
            return MapsKt.mapOf(
                    new Pair<>("connected", Boolean.TRUE),
                    new Pair<>("wifi", Boolean.FALSE),
                    new Pair<>("label", "Conectado en Línea"));
        }
    }

    public final void startQrScan() {
        // Checks for a camera again because this is also reached from the permission callback; on
        // success the reply stays pending until onActivityResult.
        if (!ScannerBinder.hasCamera(this)) {
            ChannelReply pending = pendingScanCallback;
            pendingScanCallback = null;
            if (pending != null) pending.error("NO_CAMERA", NO_CAMERA_MSG, null);
            return;
        }
        try {
            QrScanIntent integrator = new QrScanIntent(this);
            HashMap hints = integrator.hints;
            // Only QR codes are requested; the prompt hint is added only when scanPrompt is
            // non-null, and beep and locked orientation are always set.
            integrator.desiredFormats = Arrays.asList("QR_CODE");
            if (scanPrompt != null) hints.put("PROMPT_MESSAGE", scanPrompt);
            hints.put("BEEP_ENABLED", Boolean.TRUE);
            hints.put("SCAN_ORIENTATION_LOCKED", Boolean.TRUE);
            integrator.start();
        } catch (Exception e) {
            ChannelReply pending = pendingScanCallback;
            pendingScanCallback = null;
            // The error message may be null when the exception carries none.
            if (pending != null) pending.error("QR_ERROR", e.getMessage(), null);
        }
    }

    public static final void sendDeviceInfo(MainActivity activity, ChannelReply callback) {
        // ── 1. Device identity ────────────────────────────────────────────────
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ID is prefixed "pos_", or is "pos_unknown" when ANDROID_ID is null.
        String deviceId = "pos_" + (androidId != null ? androidId : "unknown");
        String packageName = activity.getPackageName();
        // ── 2. Hardware ───────────────────────────────────────────────────────
        String model   = StringsKt.trim(Build.MANUFACTURER + " " + Build.MODEL).toString();
        String brand   = Build.BRAND;
        String osVersion = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
        int sdkInt      = Build.VERSION.SDK_INT;
        String appVersion = activity.getAppVersionName();

        // Stays 0 when the package lookup fails; API 28 and up reads the long version code, older
        // releases read the int field.
        long appVersionCode = 0L;
        try {
            // API 33 and up need the PackageInfoFlags overload; older releases use the int flags
            // overload.
            PackageInfo pi = Build.VERSION.SDK_INT >= 33
                    ? activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.PackageInfoFlags.of(0L))
                    : activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= 28) {
                appVersionCode = pi.getLongVersionCode();
            } else {
                appVersionCode = pi.versionCode;
            }
        } catch (Throwable ignored) {}

        // ── 3. Device time ────────────────────────────────────────────────────
        //   monotonicMs  → elapsed realtime since last boot.
        //   bootCount    → number of boots reported by the system, -1 if unavailable.
        long monotonicMs = SystemClock.elapsedRealtime();
        int bootCount;
        try {
            bootCount = Settings.Global.getInt(activity.getContentResolver(), Settings.Global.BOOT_COUNT);
        } catch (Throwable ignored) {
            bootCount = -1;
        }

        // ── 4. Network ────────────────────────────────────────────────────────
        Map<String, Object> netStatus = activity.getNetworkStatus();

        // ── 5. Deep link consumed at startup ─────────────────────────────────
        String initialDeepLink = activity.pendingDeepLink;
        // The link is cleared before the flag is set, so it is delivered only once here, and from
        // this point new warm links are forwarded directly by handleIntentData.
        activity.pendingDeepLink = null;
        activity.deviceInfoSent = true;

        // ── 6. Device capabilities + last-ticket cache state ─────────────────
        boolean hasCachedLastTicket = activity.cachedTicketSpec != null || activity.cachedTicketBytes != null;
        boolean q2iAvailable = PrinterConnection.isServiceAvailable(activity);
        boolean sunmiAvailable = SunmiPrinter.isServiceAvailable(activity);
        boolean opticalScanner = ScannerBinder.isScannerAvailable(activity);
        boolean hasCamera = ScannerBinder.hasCamera(activity);

        // Kotlin mapOf keeps the pairs in insertion order; networkLabel falls back to "Red" if the
        // status map has no label.
        Map<String, Object> info = MapsKt.mapOf(
                // Identity
                new Pair<>("deviceId", deviceId),
                new Pair<>("packageName", packageName),
                // Hardware
                new Pair<>("model", model),
                new Pair<>("brand", brand),
                new Pair<>("osVersion", osVersion),
                new Pair<>("sdkInt", sdkInt),
                new Pair<>("appVersion", appVersion),
                new Pair<>("appVersionCode", appVersionCode),
                // Device time
                new Pair<>("monotonicMs", monotonicMs),
                new Pair<>("bootCount", bootCount),
                // Network
                new Pair<>("networkConnected", Objects.equals(netStatus.get("connected"), Boolean.TRUE)),
                new Pair<>("wifiConnected", Objects.equals(netStatus.get("wifi"), Boolean.TRUE)),
                new Pair<>("networkLabel", netStatus.get("label") != null ? netStatus.get("label") : "Red"),
                // State flags
                new Pair<>("kioskLockActive", activity.kioskLockActive),
                new Pair<>("hasCachedLastTicket", hasCachedLastTicket),
                new Pair<>("q2iAvailable", q2iAvailable),
                new Pair<>("sunmiAvailable", sunmiAvailable),
                new Pair<>("opticalScannerAvailable", opticalScanner),
                new Pair<>("hasUsableCamera", hasCamera),
                // Deep link received before the device info was sent
                new Pair<>("initialDeepLink", initialDeepLink));
        try {
            // Exceptions thrown by the reply are ignored, so this method never throws at this
            // step.
            callback.success(info);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the trimmed versionName, or "" when it is null or the package lookup fails.
     */
    public final String getAppVersionName() {
        try {
            PackageInfo pi = Build.VERSION.SDK_INT >= 33
                    ? getPackageManager().getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0L))
                    : getPackageManager().getPackageInfo(getPackageName(), 0);
            String v = pi.versionName;
            return v != null ? StringsKt.trim(v).toString() : "";
        } catch (Throwable ignored) {}
        return "";
    }

}
