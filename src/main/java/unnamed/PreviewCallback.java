/*
 * Holder of a kind, an owner and the latest preview frame.
 */
package unnamed;

/**
 * Callbacks of several owners; kind says which (26: the system bars of a SystemBarsController).
 * onPreview keeps the last camera preview frame handed to it.
 */
public final class PreviewCallback {
    public final int kind;
    public final Object owner;
    public byte[] frame;

    public PreviewCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public void onPreview(byte[] data) {
        // Each frame replaces the last one, and the array is kept, not copied.
        this.frame = data;
    }
}
