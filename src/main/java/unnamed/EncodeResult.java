package unnamed;

/** An encoded QR code: matrix is a FlexibleByteMatrix of 0 and 1 modules. */
public final class EncodeResult {
    public final Object matrix;

    public EncodeResult(Object matrix) {
        this.matrix = matrix;
    }
}
