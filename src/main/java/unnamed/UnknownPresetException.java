package unnamed;

/** A preset ordinal the scan-prompt switch does not know. */
public final class UnknownPresetException extends RuntimeException {
    public UnknownPresetException() {
        super();
    }
}
