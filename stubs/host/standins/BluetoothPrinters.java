// Stand-in for bonded Bluetooth ESC/POS printers, built on Robolectric's Bluetooth shadows: the
// adapter lists them as bonded, and what the app writes to a printer's socket is kept per address.
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

public final class BluetoothPrinters {
    private static final Map<String, ByteArrayOutputStream> sent = new HashMap<>();

    private BluetoothPrinters() {
    }

    /** Turns Bluetooth on with these printers bonded: each entry is {name, address}. */
    public static void install(Application app, List<String[]> nameAndAddress) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (String[] printer : nameAndAddress) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(printer[1]);
            shadowOf(device).setName(printer[0]);
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        synchronized (sent) {
            sent.clear();
        }
        armSocket();
    }

    /** Every byte written to sockets of the printer at this address, in order. */
    public static byte[] sentBytes(String address) {
        synchronized (sent) {
            ByteArrayOutputStream out = sent.get(address.toUpperCase(Locale.US));
            return out == null ? new byte[0] : out.toByteArray();
        }
    }

    /**
     * Robolectric hands every device the same static socket, which stays closed once used; so each
     * connection gets a fresh one that records its writes.
     */
    static void armSocket() {
        // The app looks the printer up with getRemoteDevice right before connecting, so after this
        // the only cached device is the one the next connection is for.
        remoteDeviceCache().clear();
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        shadowOf(socket).setOutputStream(new Recorder());
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
    }

    private static Map<Pair<String, Integer>, BluetoothDevice> remoteDeviceCache() {
        return ReflectionHelpers.getStaticField(ShadowBluetoothAdapter.class, "deviceCache");
    }

    /** The socket's output: bytes go to the printer the connection was made for, never blocking. */
    private static final class Recorder extends PipedOutputStream {
        private String address;

        @Override
        public void write(int b) {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            if (address == null) {
                address = "";
                for (Pair<String, Integer> key : remoteDeviceCache().keySet()) {
                    address = key.first.toUpperCase(Locale.US);
                }
                // This connection holds its socket; the next one gets a fresh socket.
                armSocket();
            }
            synchronized (sent) {
                ByteArrayOutputStream out = sent.get(address);
                if (out == null) {
                    out = new ByteArrayOutputStream();
                    sent.put(address, out);
                }
                out.write(b, off, len);
            }
        }

        @Override
        public void flush() {
        }

        /**
         * Closing does nothing here, while on a device closing a Bluetooth socket's output stream
         * closes the socket.
         */
        @Override
        public void close() {
        }
    }
}
