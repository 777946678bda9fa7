// Part of the printer stand-ins (Q2i, Sunmi): the paper they print on, a 1-bit image 384 px wide.
package standins;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class PrintedRaster {
    static final int WIDTH = 384;
    static final int WIDTH_BYTES = WIDTH / 8;

    private final ByteArrayOutputStream rows = new ByteArrayOutputStream();

    synchronized void addRows(byte[] bitRows) {
        rows.write(bitRows, 0, bitRows.length - bitRows.length % WIDTH_BYTES);
    }

    /** Dark opaque pixels become set bits, most significant bit first, as thermal heads take them. */
    synchronized void addBitmap(Bitmap bitmap) {
        int width = Math.min(WIDTH, bitmap.getWidth());
        int[] pixels = new int[width];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            byte[] row = new byte[WIDTH_BYTES];
            for (int x = 0; x < width; x++) {
                int px = pixels[x];
                int luma = ((px >>> 16 & 255) * 77 + (px >>> 8 & 255) * 150 + (px & 255) * 29) >>> 8;
                if ((px >>> 24) >= 128 && luma < 128) {
                    row[x >>> 3] |= (byte) (0x80 >>> (x & 7));
                }
            }
            rows.write(row, 0, WIDTH_BYTES);
        }
    }

    synchronized byte[] bytes() {
        return rows.toByteArray();
    }

    /** Binary PBM (P4): a set bit is black, rows padded to whole bytes, which 384 px already are. */
    synchronized void savePbm(File file) throws IOException {
        byte[] data = rows.toByteArray();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(("P4\n" + WIDTH + " " + data.length / WIDTH_BYTES + "\n").getBytes(StandardCharsets.US_ASCII));
            out.write(data);
        }
    }
}
