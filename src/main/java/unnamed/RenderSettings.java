/*
 * Compiles its regex once at construction, where a bad pattern throws PatternSyntaxException.
 */
package unnamed;

import java.util.regex.Pattern;

/** A compiled regular expression the renderer matches detail lines against. */
public final class RenderSettings {
    public final Pattern pattern;

    public RenderSettings(String regex) {
        this.pattern = Pattern.compile(regex);
    }
}
