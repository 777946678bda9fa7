package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds maps from pairs, and keeps the bitmap glyphs QrRenderer registers. */
public final class MapFactory {
    /** Glyph rows by character, filled once when QrRenderer loads. */
    public static final Map<Character, int[]> glyphs = new LinkedHashMap<>();

    private MapFactory() {
    }

    /** Keeps the pairs' order; a later pair with the same key wins. */
    public static Map<String, Object> mapOf(FontGlyph... pairs) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        for (FontGlyph pair : pairs) {
            map.put((String) pair.c, pair.d);
        }
        return map;
    }

    public static void registerGlyphs(FontGlyph[] pairs) {
        synchronized (glyphs) {
            for (FontGlyph pair : pairs) {
                glyphs.put((Character) pair.c, (int[]) pair.d);
            }
        }
    }
}
