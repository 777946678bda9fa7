/*
 * Mutable holder for the text row being built during wrapping.
 */
package unnamed;

/** The row being filled while text wraps; wrapWord replaces it. */
public final class LineBuffer {
    public String current;
}
