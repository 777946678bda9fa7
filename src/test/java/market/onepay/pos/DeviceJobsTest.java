/*
 * Exercises the POS channel of MainActivity for device jobs: deep links, device info, settings
 * screens, kiosk mode, printer listing, PBKDF2 key derivation and ticket header building. Before
 * each test the static printer connection and scanner binding are reset under their locks. The
 * activity is then launched with a deep-link intent, and uiSide is replaced so calls headed for
 * the UI are recorded. dispatch sends a call and idles once, await polls until an answer arrives,
 * and reply also asserts it was a success. Error answers carry an array whose first element is the
 * error code.
 */
package market.onepay.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standins.BluetoothPrinters;
import standins.CameraStandIn;
import standins.Q2iPrinterStandIn;
import standins.SunmiScannerStandIn;
import unnamed.ChannelReply;
import unnamed.PrinterConnection;
import unnamed.ScannerBinder;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each element is the {channel, method, args} of a call the activity sent to the UI side.
     */
    private final List<Object[]> toUi = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launchWithDeepLink() {
        // Connection and scanner state are static and outlive each test, so every test starts
        // disconnected.
        synchronized (PrinterConnection.contextLock) {
            PrinterConnection.resetConnection();
        }
        synchronized (ScannerBinder.lock) {
            ScannerBinder.disconnect();
        }
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("onepay://pay/1"))).setup();
        activity = controller.get();
        // Outgoing UI calls are only recorded; their reply is never completed.
        activity.messenger.uiSide = (channel, method, args, reply) -> toUi.add(new Object[]{channel, method, args});
    }

    /** The call's answer as {kind, value}, filled in when it comes. */
    private Object[] dispatch(String method, Object args) {
        Object[] answer = new Object[2];
        activity.messenger.send(MainActivity.CHANNEL, new MethodCall(method, args),
                new ChannelReply((kind, value) -> {
                    answer[0] = kind;
                    answer[1] = value;
                }));
        // Runs the main looper once, so handlers that answer synchronously have replied before
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private static Object[] await(Object[] answer) throws InterruptedException {
        // Polls every 5 ms for up to 20 s, idling the looper each time so replies posted from
        // background threads are delivered; on timeout the kind stays null.
        for (long end = System.currentTimeMillis() + 20000; answer[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return answer;
    }

    private Object[] send(String method, Object args) throws InterruptedException {
        return await(dispatch(method, args));
    }

    private Object reply(String method, Object args) throws InterruptedException {
        Object[] answer = send(method, args);
        // Only a success reply passes; errors and timeouts fail here.
        assertEquals("reply", answer[0]);
        return answer[1];
    }

    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Reads alternating key and value pairs; an odd count throws on the missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void deviceInfoGivesTheLaunchLinkOnceAndLaterLinksGoToTheUi() throws Exception {
        // The launch link is handed out once, and the second getDeviceInfo reports null for it.
        Map<?, ?> info = (Map<?, ?>) reply("getDeviceInfo", null);
        assertEquals("onepay://pay/1", info.get("initialDeepLink"));
        assertEquals("market.onepay.pos", info.get("packageName"));
        assertEquals("1.0.0", info.get("appVersion"));
        assertNull(((Map<?, ?>) reply("getDeviceInfo", null)).get("initialDeepLink"));

        // A link that arrives after launch is pushed to the UI as onDeepLink instead of waiting
        // for the next getDeviceInfo.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("onepay://pay/2")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(MainActivity.CHANNEL, "onDeepLink", "onepay://pay/2"), Arrays.asList(toUi.get(0)));
    }

    @Test
    public void deviceInfoProbesAnUnboundScannerFirst() throws Exception {
        SunmiScannerStandIn.install(app);
        CameraStandIn.install(app);
        // With the scanner unbound, getDeviceInfo still reports it available, and the launch link
        // is still delivered.
        synchronized (ScannerBinder.lock) {
            ScannerBinder.disconnect();
        }
        Map<?, ?> info = (Map<?, ?>) reply("getDeviceInfo", null);
        assertEquals(true, info.get("opticalScannerAvailable"));
        assertEquals(true, info.get("hasUsableCamera"));
        assertEquals("onepay://pay/1", info.get("initialDeepLink"));
    }

    @Test
    public void settingsScreensAndKioskMode() throws Exception {
        // Each settings call answers true and starts the matching system settings screen from the
        // application context.
        assertEquals(true, reply("openBluetoothSettings", null));
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(true, reply("openWifiSettings", null));
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        // Enabling kiosk lock also sets keep-screen-on.
        assertEquals(true, ((Map<?, ?>) reply("setKioskLockTask", args("enabled", true))).get("kioskLockActive"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // A string is not a Boolean: kiosk mode goes off.
        assertEquals(false, ((Map<?, ?>) reply("setKioskLockTask", args("enabled", "true"))).get("kioskLockActive"));
        // Keep-screen-on is cleared again once kiosk mode goes off.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void listPrintersWaitsForTheBluetoothPermission() throws Exception {
        Q2iPrinterStandIn.install(app);
        BluetoothPrinters.install(app, Arrays.asList(new String[]{"Zeta BT", "66:77:88:99:AA:BB"},
                new String[]{"Alfa BT", "DC:0D:30:11:22:33"}));
        // Without BLUETOOTH_CONNECT, the first call is parked while the permission is requested.
        Object[] first = dispatch("listPrinters", null);
        assertNull(first[0]);
        // A second listing while one is waiting is refused with the BUSY code.
        assertEquals("BUSY", ((Object[]) send("listPrinters", null)[1])[0]);

        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        // Clears the Activity's pending-permission-request flag by reflection, then delivers a
        // granted result for request code 4102 by hand.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(4102, new String[]{"android.permission.BLUETOOTH_CONNECT"}, new int[]{0});
        List<?> printers = (List<?>) await(first)[1];
        // One internal printer plus two Bluetooth devices: the internal one comes first, then the
        // Bluetooth ones by name, so Alfa precedes Zeta.
        assertEquals(3, printers.size());
        assertEquals("aidl://iposprinter", ((Map<?, ?>) printers.get(0)).get("address"));
        assertEquals("Alfa BT", ((Map<?, ?>) printers.get(1)).get("name"));
    }

    @Test
    public void pbkdf2DerivesTheKeyAndChecksItsArguments() throws Exception {
        // saltHex is "saltSALTsaltSALTsaltSALTsaltSALTsalt".
        Map<String, Object> vector = args("pin", "password",
                "saltHex", "73616c7453414c5473616c7453414c5473616c7453414c5473616c7453414c5473616c74",
                "iterations", 4096, "derivedKeyLength", 40);
        // A 40-byte key for this pin, salt and 4096 iterations, returned as 80 lowercase hex
        // characters.
        assertEquals("8e70c0ba9534b27932730a52fa8d39ecd97a88ec82cca2201f0b2b309f12a12b44b5bd42213e0791",
                reply("pbkdf2Sha256", vector));
        vector.put("derivedKeyLength", null);
        // With no key length, the default gives 64 hex characters, which is a 32-byte key.
        assertEquals(64, ((String) reply("pbkdf2Sha256", vector)).length());

        String salt16 = "00112233445566aa";
        // Each map breaks one rule: a 5-byte salt, an odd-length hex salt, an empty pin, zero
        // iterations, 1000001 iterations, or a key length of 129.
        for (Map<String, Object> bad : Arrays.asList(
                args("pin", "1234", "saltHex", "0011223344", "iterations", 1000),
                args("pin", "1234", "saltHex", "00112233445566a", "iterations", 1000),
                args("pin", "", "saltHex", salt16, "iterations", 1000),
                args("pin", "1234", "saltHex", salt16, "iterations", 0),
                args("pin", "1234", "saltHex", salt16, "iterations", 1000001),
                args("pin", "1234", "saltHex", salt16, "iterations", 1000, "derivedKeyLength", 129))) {
            assertEquals("INVALID_ARGS", ((Object[]) send("pbkdf2Sha256", bad)[1])[0]);
        }
    }

    @Test
    public void printTicketBuildsTheHeaderFromPresetAndTurn() throws Exception {
        Q2iPrinterStandIn.install(app);
        // The preset is matched ignoring surrounding spaces and case, and headerLine is used as
        // given.
        reply("printTicket", args("preset", " precuenta ", "turnNumber", 7, "headerLine", "Mesa 4"));
        assertEquals("PRE_CUENTA", activity.cachedTicketSpec.preset.name());
        assertEquals("Mesa 4", activity.cachedTicketSpec.serialHeaderLine);

        // A fractional turn of 2.5 is truncated to 2, a displayTurn such as A-3 does not replace
        // it, and the merchant name is upper-cased.
        reply("printTicket", args("turnNumber", 2.5, "displayTurn", "A-3", "merchantName", "Sol"));
        assertEquals("TURNO #2 · TICKET ZENTRO", activity.cachedTicketSpec.serialHeaderLine);
        assertEquals("SOL", activity.cachedTicketSpec.merchantName);
        // A displayTurn that already starts with TURNO # is used for the header.
        reply("printTicket", args("turnNumber", 7, "displayTurn", "TURNO #A12"));
        assertEquals("TURNO #A12 · TICKET ZENTRO", activity.cachedTicketSpec.serialHeaderLine);
        // The string turn #0015 is parsed to 15, and the negative displayTurn -5 is ignored.
        reply("printTicket", args("turnNumber", "#0015", "displayTurn", "-5"));
        assertEquals("TURNO #15 · TICKET ZENTRO", activity.cachedTicketSpec.serialHeaderLine);
        // A turn of 1000000 is out of range, so the header has no turn part.
        reply("printTicket", args("turnNumber", 1000000.0, "displayTurn", "12"));
        assertEquals("TICKET ZENTRO", activity.cachedTicketSpec.serialHeaderLine);
        // An explicit headerLine wins over displayTurn and keeps its case.
        reply("printTicket", args("displayTurn", "B12", "headerLine", "turno #9 caja"));
        assertEquals("turno #9 caja", activity.cachedTicketSpec.serialHeaderLine);
    }
}
