/*
 * Immutable carrier for a packed 1-bit bitmap and the QR sizing it came from.
 */
package unnamed;

/**
 * The QR block as 1-bit rows, most significant bit first: rowBytes bytes per row of width pixels,
 * height rows, with the module count and scale it was drawn at.
 */
public final class PackedMatrix {
    /**
     * Pixel (x, y) is bit 7 - x % 8 of bits[y * rowBytes + x / 8]. For example, x 10 on row 0 is
     * mask 0x20 in byte 1.
     */
    public final byte[] bits;
    public final int width;
    public final int rowBytes;
    public final int height;
    public final int moduleCount;
    public final int moduleScale;
    public final boolean decorated;

    public PackedMatrix(byte[] bits, int width, int rowBytes, int height, int moduleCount, int moduleScale, boolean decorated) {
        this.bits = bits;
        this.width = width;
        this.rowBytes = rowBytes;
        this.height = height;
        this.moduleCount = moduleCount;
        this.moduleScale = moduleScale;
        this.decorated = decorated;
    }
}
