/*
 * The host events the start can play: what Android, a device or a person does that the app
 * reacts to. Part of the start (a stand-in for the host), not of the app.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import standins.BluetoothPrinters;
import standins.CameraStandIn;
import standins.Q2iPrinterStandIn;
import standins.SunmiPrinterStandIn;
import standins.SunmiScannerStandIn;
import standins.TestApks;

final class HostEvents {
    private static Q2iPrinterStandIn q2i;
    private static SunmiScannerStandIn scanner;
    private static int printedBytes;
    private static SunmiPrinterStandIn sunmi;
    private static int sunmiBytes;
    private static final java.util.Map<String, Integer> btBytes = new java.util.HashMap<>();
    private static int saved;

    private HostEvents() {
    }

    static void apply(Start start, JSONObject o) throws Exception {
        switch (o.getString("event")) {
            case "devices": {
                if (o.optBoolean("q2i")) {
                    q2i = Q2iPrinterStandIn.install(start.app());
                }
                if (o.has("q2iStatus") && q2i != null) {
                    q2i.setStatus(o.getInt("q2iStatus"));
                }
                if (o.optBoolean("sunmiPrinter")) {
                    sunmi = SunmiPrinterStandIn.install(start.app());
                }
                if (o.optBoolean("sunmiScanner")) {
                    scanner = SunmiScannerStandIn.install(start.app());
                }
                if (o.has("scannerCode") && scanner != null) {
                    scanner.setNextCode(o.getString("scannerCode"));
                }
                if (o.optBoolean("camera")) {
                    CameraStandIn.install(start.app());
                }
                JSONArray bt = o.optJSONArray("bluetooth");
                if (bt != null) {
                    List<String[]> printers = new ArrayList<>();
                    for (int i = 0; i < bt.length(); i++) {
                        printers.add(new String[]{bt.getJSONArray(i).getString(0), bt.getJSONArray(i).getString(1)});
                    }
                    BluetoothPrinters.install(start.app(), printers);
                    for (String[] printer : printers) {
                        btBytes.put(printer[1], 0);
                    }
                }
                return;
            }
            case "launch":
                start.launch(o.has("uri") ? o.getString("uri") : null);
                return;
            case "intent":
                start.newIntent(o.getString("uri"));
                return;
            case "keys":
                start.type(o.getString("text"), o.optLong("delayMs", 10));
                return;
            case "scannerBroadcast":
                start.app().sendBroadcast(new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED")
                        .putExtra(SunmiScannerStandIn.EXTRA_CODE, o.getString("code")));
                start.idle();
                return;
            case "activityResult": {
                Intent data = new Intent();
                JSONObject extras = o.optJSONObject("extras");
                if (extras != null) {
                    for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                        String k = keys.next();
                        // Every extra is put as a string, whatever its JSON type, while a real
                        // activity result can carry extras of any type.
                        data.putExtra(k, extras.getString(k));
                    }
                }
                start.activityResult(o.getInt("requestCode"), o.optInt("resultCode", -1), data);
                return;
            }
            case "permission": {
                String[] permissions = shadowOf(start.activity()).getLastRequestedPermission().requestedPermissions;
                int[] results = new int[permissions.length];
                // All permissions of the last request get one answer, all granted or all denied,
                // while Android can grant some and deny others.
                boolean granted = o.getBoolean("granted");
                if (granted) {
                    shadowOf(start.app()).grantPermissions(permissions);
                } else {
                    java.util.Arrays.fill(results, -1);
                }
                // As Android does when it delivers the answer: the request is no longer in flight.
                ReflectionHelpers.setField(start.activity(), "mHasCurrentPermissionsRequest", false);
                start.activity().onRequestPermissionsResult(o.getInt("requestCode"), permissions, results);
                start.idle();
                return;
            }
            case "setPermission":
                if (o.getBoolean("granted")) {
                    shadowOf(start.app()).grantPermissions(o.getString("permission"));
                } else {
                    shadowOf(start.app()).denyPermissions(o.getString("permission"));
                }
                return;
            case "dialogButton":
                start.tapDialogButton(o.getString("text"));
                return;
            case "battery":
                // Only level, scale and status are set, while a device's ACTION_BATTERY_CHANGED
                // also carries extras such as EXTRA_PLUGGED, which readers here find missing.
                start.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_LEVEL, o.getInt("level"))
                        .putExtra(BatteryManager.EXTRA_SCALE, 100)
                        .putExtra(BatteryManager.EXTRA_STATUS, o.optBoolean("charging")
                                ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
                return;
            case "network": {
                ConnectivityManager cm = start.app().getSystemService(ConnectivityManager.class);
                NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
                String type = o.optString("type", "none");
                if (!type.equals("none")) {
                    shadowOf(caps).addTransportType(type.equals("wifi") ? NetworkCapabilities.TRANSPORT_WIFI
                            : type.equals("ethernet") ? NetworkCapabilities.TRANSPORT_ETHERNET
                            : NetworkCapabilities.TRANSPORT_CELLULAR);
                    // Only the transport and INTERNET are set here; NET_CAPABILITY_VALIDATED,
                    // which Android adds once a network is shown to reach the internet, is never
                    // set.
                    if (o.optBoolean("internet", true)) {
                        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    }
                }
                shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
                return;
            }
            case "installPermission":
                shadowOf(start.app().getPackageManager()).setCanRequestPackageInstalls(o.getBoolean("granted"));
                return;
            case "installedSigner":
                shadowOf(start.app().getPackageManager()).getInternalMutablePackageInfo(start.app().getPackageName())
                        .signatures = new Signature[]{new Signature(TestApks.certificate(o.getString("signer")).getEncoded())};
                return;
            case "apk":
                start.print("apk", TestApks.make(new File(start.updatesDir(), o.getString("name")),
                        o.optString("package", start.app().getPackageName()), o.getInt("versionCode"),
                        o.optString("signer", "a"), o.optInt("fillerBytes", 0)).getPath());
                return;
            case "wait":
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(o.getLong("ms")));
                return;
            case "pause":
                start.pause();
                return;
            case "resume":
                start.resume();
                return;
            case "crash": {
                Thread thread = new Thread(() -> {
                    throw new IllegalStateException(o.optString("message"));
                }, o.optString("thread", "worker"));
                thread.start();
                thread.join();
                return;
            }
            default:
                start.print("hostError", "unknown event " + o.getString("event"));
        }
    }

    /** Activities the app started (settings, the camera scanner app, the package installer). */
    static void afterEvent(Start start) throws Exception {
        Intent started;
        while ((started = shadowOf(start.app()).getNextStartedActivity()) != null) {
            JSONObject s = new JSONObject().put("action", started.getAction());
            if (started.getData() != null) {
                s.put("data", started.getDataString());
            }
            start.print("started", s);
        }
    }

    /** When the Q2i stand-in printed more, its paper so far is saved as an image and named. */
    private interface PaperSaver {
        void save(File file) throws java.io.IOException;
    }

    /** Saves a printer's paper so far as an image and names the file in the output. */
    private static void savePaper(Start start, String printer, PaperSaver saver) throws Exception {
        File file = new File("target/start/" + printer + "-" + (++saved) + ".pbm");
        file.getParentFile().mkdirs();
        saver.save(file);
        start.print("printed", file.getPath());
    }

    static void afterCall(Start start) throws Exception {
        afterEvent(start);
        if (q2i != null && q2i.raster().length > printedBytes) {
            printedBytes = q2i.raster().length;
            savePaper(start, "ticket", q2i::savePbm);
        }
        if (sunmi != null && sunmi.raster().length > sunmiBytes) {
            sunmiBytes = sunmi.raster().length;
            savePaper(start, "sunmi", sunmi::savePbm);
        }
        // What a Bluetooth printer got: its size and first bytes (1d7630 is the GS v 0 raster command).
        for (java.util.Map.Entry<String, Integer> printer : btBytes.entrySet()) {
            byte[] sent = BluetoothPrinters.sentBytes(printer.getKey());
            if (sent.length > printer.getValue()) {
                StringBuilder head = new StringBuilder();
                for (int i = printer.getValue(); i < Math.min(sent.length, printer.getValue() + 8); i++) {
                    head.append(String.format("%02x", sent[i] & 0xff));
                }
                start.print("bluetoothSent", new JSONObject().put("address", printer.getKey())
                        .put("bytes", sent.length - printer.getValue()).put("head", head.toString()));
                printer.setValue(sent.length);
            }
        }
    }
}
