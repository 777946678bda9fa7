package unnamed;

import java.util.Collections;
import java.util.Map;

public final class PrefsDefaults {
    /** The empty map read where a call has no map arguments, and the encoder's no-hints map. */
    public static final Map defaults = Collections.emptyMap();

    private PrefsDefaults() {
    }
}
