package unnamed;

/**
 * A pair of two values: a map key and its value, or a glyph's character and its rows.
 */
public final class FontGlyph {
    public final Object c;
    public final Object d;

    public FontGlyph(Object first, Object second) {
        this.c = first;
        this.d = second;
    }
}
