/*
 * Holds a shared glyph table keyed by character and fills it from kotlin Pair objects.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

/** Keeps the bitmap glyphs QrRenderer registers. */
public final class MapFactory {
    /** Glyph rows by character, filled once when QrRenderer loads. */
    public static final Map<Character, int[]> glyphs = new LinkedHashMap<>();

    private MapFactory() {
    }

    public static void registerGlyphs(Pair[] pairs) {
        // Locked on the map itself. A character registered twice keeps the later rows but stays in
        // its first position in iteration order.
        synchronized (glyphs) {
            for (Pair pair : pairs) {
                glyphs.put((Character) pair.getFirst(), (int[]) pair.getSecond());
            }
        }
    }
}
