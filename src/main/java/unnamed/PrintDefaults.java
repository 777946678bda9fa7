package unnamed;

import java.util.Collections;
import java.util.List;

public final class PrintDefaults {
    /** The empty list used where a ticket has no lines. */
    public static final List defaultList = Collections.emptyList();

    private PrintDefaults() {
    }
}
