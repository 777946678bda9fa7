/*
 * Mutable accumulator whose two raw lists are final and start empty, so callers add to them in
 * place.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Collects two lists for a ConfigLists; flags say which options were set.
 */
public final class ConfigListsBuilder {
    public int flags;
    public final ArrayList firstList = new ArrayList();
    public final ArrayList secondList = new ArrayList();
}
