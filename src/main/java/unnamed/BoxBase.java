/*
 * Immutable int holder whose toString is the bare number, so 7 prints as "7".
 */
package unnamed;

/**
 * Holds one int value (IntBox).
 */
public class BoxBase {
    public final int value;

    public BoxBase(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
