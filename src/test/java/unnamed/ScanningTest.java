/*
 * Drives MainActivity under Robolectric through each way a scanQrCode call on the POS channel gets
 * its answer: a Sunmi scan broadcast, keys typed into the scanner dialog, a camera scan app's
 * result, a permission denial, or the lack of any scanner or camera. A lambda takes the
 * messenger's UI side. It records onScannerCode pushes in codes and counts keyEvent messages,
 * while channel answers land in replies in arrival order. A test installs its scanner or camera
 * before start(), which builds the activity. It then idles the paused main looper after each step
 * so posted work and broadcasts run.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import market.onepay.pos.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standins.CameraStandIn;
import standins.SunmiScannerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest {
    private static final String CAMERA = "android.permission.CAMERA";
    /**
     * Answers to scanQrCode in the order they arrive: the code, null for a cancel, or an error's
     * code.
     */
    private final List<Object> replies = new ArrayList<>();
    private final List<Object> codes = new ArrayList<>();
    /**
     * Tests compare this count before and after typing and never rely on its absolute value.
     */
    private int keyEventsToUi;
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The binding is process-wide; each test starts unbound.
        synchronized (ScannerBinder.lock) {
            ScannerBinder.disconnect();
        }
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set after setup(), so only messages sent from here on are recorded.
        activity.messenger.uiSide = (channel, method, args, reply) -> {
            if ("onScannerCode".equals(method)) codes.add(args);
            if ("keyEvent".equals(method)) keyEventsToUi++;
        };
        idle(0);
    }

    private static void idle(long ms) {
        // The main looper is paused, so nothing posted runs until this advances its clock; idle(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** scanQrCode through the POS channel; returns what was answered (error -> its code). */
    private void scanQrCode() {
        // Nothing is returned: each answer is appended to replies, and an error is reduced to the
        // first element of its value array.
        activity.messenger.send(MainActivity.CHANNEL, new MethodCall("scanQrCode", null),
                new ChannelReply((kind, value) -> replies.add(
                        "error".equals(kind) ? ((Object[]) value)[0] : value)));
        idle(0);
    }

    /**
     * Each key down and up, gapMs apart, as a keyboard-wedge scanner or a person types, to the
     * window with the focus: the scanner dialog's while it shows, else the activity's.
     */
    private void type(String text, long gapMs) {
        for (char c : text.toCharArray()) {
            // Only newline, digits and uppercase letters map to the right key: '7' gives KEYCODE_0
            // + 7 and 'C' gives KEYCODE_A + 2.
            int code = c == '\n' ? KeyEvent.KEYCODE_ENTER
                    : Character.isDigit(c) ? KeyEvent.KEYCODE_0 + (c - '0') : KeyEvent.KEYCODE_A + (c - 'A');
            // Shift makes the letter keys produce uppercase characters.
            int meta = Character.isLetter(c) ? KeyEvent.META_SHIFT_ON : 0;
            long t = SystemClock.uptimeMillis();
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent event = new KeyEvent(t, t, action, code, 0, meta);
                // Checked for every event, so keys after the one that closes the dialog go to the
                // activity.
                if (activity.scannerDialog != null) activity.scannerDialog.dispatchKeyEvent(event);
                else activity.dispatchKeyEvent(event);
            }
            // The gap between characters is what separates a scanner burst from typing.
            idle(gapMs);
        }
    }

    @Test
    public void sunmiScanAnswersCodeBusyAndCancel() {
        // Installed before start(), so it is in place when the activity is built.
        SunmiScannerStandIn scanner = SunmiScannerStandIn.install(app);
        start();
        scanQrCode();
        assertNotNull(activity.scannerDialog);
        // A second scan while the first still waits is answered at once with BUSY, and the first
        // stays pending.
        scanQrCode();
        assertEquals("BUSY", replies.get(0));

        // The scan head reads a code while the dialog waits: the broadcast answers the scan.
        scanner.setNextCode("1PAY-0042");
        idle(0);
        assertEquals("1PAY-0042", replies.get(1));
        assertNull(activity.scannerDialog);
        assertNull(activity.pendingScanCallback);

        scanQrCode();
        // Cancelling the dialog answers the pending scan with null.
        activity.scannerDialog.cancel();
        idle(0);
        assertEquals(3, replies.size());
        assertNull(replies.get(2));
        assertNull(activity.scannerDialog);

        // A broadcast with no scan pending goes to the UI side.
        app.sendBroadcast(new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED")
                .putExtra(SunmiScannerStandIn.EXTRA_CODE, "1PAY-0043"));
        idle(0);
        assertEquals(List.of("1PAY-0043"), codes);
        assertEquals(3, replies.size());
    }

    @Test
    public void keyboardBurstIsOneCodeAndSlowTypingIsNot() {
        SunmiScannerStandIn.install(app);
        start();
        // Nine keys 12 ms apart, ending in Enter, give one code without the Enter, pushed to the
        // UI side.
        type("ABC12345\n", 12);
        assertEquals(List.of("ABC12345"), codes);

        // A second of quiet keeps the next keys from joining the previous burst.
        idle(1000);
        int before = keyEventsToUi;
        type("ABC12345\n", 150);
        assertEquals(1, codes.size());
        // Nine characters, each a down and an up, make 18 keyEvent messages, all passed to the UI
        // side.
        assertEquals(before + 18, keyEventsToUi);

        // With no scan key the burst ends 110 ms after its last key, even when it is longer than that.
        idle(1000);
        type("ABCDEFGH1234", 25);
        // 200 ms passes the 110 ms timeout, so the burst ends without an Enter.
        idle(200);
        assertEquals(List.of("ABC12345", "ABCDEFGH1234"), codes);

        // While the scanner dialog shows it has the focus: the keys typed into it answer the scan.
        scanQrCode();
        type("WEDGE778899\n", 12);
        assertEquals(List.of("WEDGE778899"), replies);
        assertNull(activity.scannerDialog);
        // Keys that answer a scan are not also pushed as codes.
        assertEquals(2, codes.size());
    }

    @Test
    public void cameraRouteStartsScanAppAndAnswersResultOrDenial() {
        CameraStandIn.install(app);
        start();
        // Granted before the scan, so the scan app starts at once instead of a permission request.
        shadowOf(app).grantPermissions(CAMERA);
        scanQrCode();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(49374, started.requestCode);
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
        assertEquals("QR_CODE", started.intent.getStringExtra("SCAN_FORMATS"));
        // Feeds the scan app's result back as if that app had finished.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "1PAY-0099"));
        idle(0);
        assertEquals(List.of("1PAY-0099"), replies);

        shadowOf(app).denyPermissions(CAMERA);
        scanQrCode();
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(4101, new String[]{CAMERA}, new int[]{-1});
        idle(0);
        assertEquals("PERMISSION_DENIED", replies.get(1));
    }

    @Test
    public void noScannerAndNoCameraAnswersNoCamera() {
        start();
        scanQrCode();
        assertEquals(List.of("NO_CAMERA"), replies);
    }
}
