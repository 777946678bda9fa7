/*
 * Holds the two lists taken from a ConfigListsBuilder, sharing the builder's list references.
 */
package unnamed;

import java.util.ArrayList;

public final class ConfigLists {
    public final ArrayList first;
    public final ArrayList second;

    public ConfigLists(ConfigListsBuilder source) {
        this.first = source.firstList;
        this.second = source.secondList;
    }
}
