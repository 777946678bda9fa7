package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import market.onepay.pos.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.BluetoothPrinters;
import standins.Q2iPrinterStandIn;
import standins.SunmiPrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetBindingsOfEarlierTests() {
        // The bindings are process-wide statics and outlive Robolectric's per-test reset.
        synchronized (PrinterConnection.contextLock) {
            PrinterConnection.resetConnection();
        }
        synchronized (SunmiPrinter.lock) {
            SunmiPrinter.disconnect();
        }
    }

    private static Map<?, ?> call(MainActivity activity, String method, Map<String, Object> args) throws InterruptedException {
        Object[] answer = new Object[2];
        activity.messenger.send(MainActivity.CHANNEL, new MethodCall(method, args),
                new ChannelReply((kind, value) -> {
                    answer[0] = kind;
                    answer[1] = value;
                }));
        long end = System.currentTimeMillis() + 30000;
        while (answer[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("reply", answer[0]);
        return (Map<?, ?>) answer[1];
    }

    private static Map<String, Object> ticket(String printerAddress) {
        Map<String, Object> args = new HashMap<>();
        args.put("merchantName", "Arepera La Esquina");
        args.put("qrContent", "https://pay.example/t/123");
        args.put("primaryValueLine", "Bs 120,00");
        args.put("detailLines", Arrays.asList("1 Arepa  60,00", "1 Jugo  60,00"));
        if (printerAddress != null) {
            args.put("printerAddress", printerAddress);
        }
        return args;
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void q2iPrintIsKeptAcrossRestartUntilCleared() throws Exception {
        Q2iPrinterStandIn q2i = Q2iPrinterStandIn.install(app);
        MainActivity activity = start();

        Map<?, ?> printed = call(activity, "printTicket", ticket(null));
        assertEquals(Boolean.TRUE, printed.get("printed"));
        assertEquals("Impresora Interna Q2i (58mm)", printed.get("printerName"));
        assertTrue((Integer) printed.get("byteLength") > 0);
        int rows = q2i.raster().length / 48;
        assertTrue(rows > 100);

        // A new activity reads the last ticket back from the preferences.
        MainActivity restarted = start();
        assertNotNull(restarted.cachedTicketSpec);
        assertEquals(Boolean.TRUE, call(restarted, "reprintLastTicket", null).get("printed"));
        assertEquals(2 * rows, q2i.raster().length / 48);

        call(restarted, "clearCachedLastTicket", null);
        Map<?, ?> nothing = call(start(), "reprintLastTicket", null);
        assertEquals(Boolean.FALSE, nothing.get("printed"));
        assertEquals(Boolean.FALSE, nothing.get("canReprint"));
    }

    @Test
    public void q2iOutOfPaperIsReportedAndTheTicketStaysReprintable() throws Exception {
        Q2iPrinterStandIn q2i = Q2iPrinterStandIn.install(app);
        q2i.setStatus(1);
        Map<?, ?> reply = call(start(), "printTicket", ticket("aidl://iposprinter"));
        assertEquals(Boolean.FALSE, reply.get("printed"));
        assertEquals("Impresora Q2i sin papel t\u00e9rmico 58mm", reply.get("reason"));
        assertEquals(Boolean.TRUE, reply.get("canReprint"));
        assertEquals(0, q2i.raster().length);
    }

    @Test
    public void bluetoothPrinterGetsRasterCommandsAndRawReprints() throws Exception {
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        List<String[]> printers = new ArrayList<>();
        printers.add(new String[]{"MTP-II", "AA:BB:CC:00:00:01"});
        printers.add(new String[]{"PT-210", "AA:BB:CC:00:00:02"});
        BluetoothPrinters.install(app, printers);
        MainActivity activity = start();

        Map<?, ?> reply = call(activity, "printTicket", ticket("aa:bb:cc:00:00:02"));
        assertEquals(Boolean.TRUE, reply.get("printed"));
        assertEquals("PT-210", reply.get("printerName"));
        byte[] sent = BluetoothPrinters.sentBytes("AA:BB:CC:00:00:02");
        assertEquals(reply.get("byteLength"), sent.length);
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30}, Arrays.copyOf(sent, 3));
        assertEquals(0, BluetoothPrinters.sentBytes("AA:BB:CC:00:00:01").length);

        // With only the bytes kept, a reprint resends them unchanged.
        activity.cachedTicketSpec = null;
        assertEquals(Boolean.TRUE, call(activity, "reprintLastTicket", ticket("AA:BB:CC:00:00:02")).get("printed"));
        byte[] twice = BluetoothPrinters.sentBytes("AA:BB:CC:00:00:02");
        assertArrayEquals(sent, Arrays.copyOfRange(twice, sent.length, twice.length));
    }

    @Test
    public void sunmiPrintsTestTicketWithoutReplacingTheLastTicket() throws Exception {
        SunmiPrinterStandIn sunmi = SunmiPrinterStandIn.install(app);
        MainActivity activity = start();
        assertEquals(Boolean.TRUE, call(activity, "printTicket", ticket(null)).get("printed"));
        TicketSpec last = activity.cachedTicketSpec;

        Map<?, ?> reply = call(activity, "testPrint58mm", null);
        assertEquals("Impresora Interna Sunmi (58mm)", reply.get("printerName"));
        assertTrue(sunmi.raster().length > 0);
        // A test print counts only while no ticket is kept.
        assertEquals(last, activity.cachedTicketSpec);
    }

    @Test
    public void printerListPutsInternalPrintersFirstThenByName() {
        ChainedComparator order = new ChainedComparator(new KeyComparator(2));
        List<KeyedEntry> list = new ArrayList<>(Arrays.asList(
                new KeyedEntry("Zeta", "1", false), new KeyedEntry("Beta", "2", true), new KeyedEntry("Alfa", "3", false)));
        list.sort(order);
        assertEquals("Beta", list.get(0).name);
        assertEquals("Alfa", list.get(1).name);
    }

    @Test
    public void sanitizersCollapseWhitespaceAndDropControls() {
        assertEquals("MESA 4 TURNO 12", PrinterHelper.sanitizeDeviceName("  MESA\t4\n\nTURNO  12 "));
        assertEquals("Caf\u00e9 con  leche", PrinterHelper.sanitizeReceiptText("Caf\u00e9\u0007 con\r\nleche\u2603"));
        assertEquals("Impresora Q2i ocupada procesando otro ticket", PrinterConnection.describeStatus(4));
        assertEquals("Cabezal t\u00e9rmico caliente, espera unos segundos", PrinterConnection.describeStatus(3));
        assertEquals("Impresora interna Q2i en error (c\u00f3digo 9)", PrinterConnection.describeStatus(9));
    }

    private static byte[] inked(int rows, int... blankRows) {
        byte[] raster = new byte[rows * 48];
        Arrays.fill(raster, (byte) 0xFF);
        for (int row : blankRows) {
            Arrays.fill(raster, row * 48, row * 48 + 48, (byte) 0);
        }
        return raster;
    }

    @Test
    public void stripsCutInBlankGapsOutsideProtectedSections() {
        List<?> one = PrinterConnection.splitIntoStrips(inked(320), 320, new ArrayList<>());
        assertEquals(1, one.size());
        assertEquals(152, ((PrintBand) one.get(0)).feedLines);

        // No blank row: full 320-row bands, the last one final.
        List<?> solid = PrinterConnection.splitIntoStrips(inked(700), 700, new ArrayList<>());
        assertEquals(3, solid.size());
        assertEquals(320, ((PrintBand) solid.get(1)).startRow);
        assertEquals(60, ((PrintBand) solid.get(2)).rowCount);
        assertTrue(((PrintBand) solid.get(2)).last);

        // A blank gap 200..209 splits the ticket there; its rows go to neither band.
        int[] gap = {200, 201, 202, 203, 204, 205, 206, 207, 208, 209};
        List<?> cut = PrinterConnection.splitIntoStrips(inked(500, gap), 500, new ArrayList<>());
        assertEquals(201, ((PrintBand) cut.get(0)).rowCount);
        assertEquals(0, ((PrintBand) cut.get(0)).feedLines);
        assertEquals(210, ((PrintBand) cut.get(1)).startRow);

        // The same gap inside a protected section (the QR) is not used; the band stops before it.
        ArrayList<RenderSection> qr = new ArrayList<>();
        qr.add(new RenderSection(100, 400));
        List<?> kept = PrinterConnection.splitIntoStrips(inked(500, gap), 500, qr);
        assertEquals(100, ((PrintBand) kept.get(0)).rowCount);
        assertEquals(100, ((PrintBand) kept.get(1)).startRow);
    }
}
