/*
 * Wraps an int by handing it unchanged to BoxBase's constructor.
 */
package unnamed;

public final class IntBox extends BoxBase {
    public IntBox(int value) {
        super(value);
    }
}
