/*
 * Plain holder for one printer's name, address and internal flag, which KeyComparator sorts on.
 */
package unnamed;

/** A printer as listPrinters reports it; key is what equal-ranked printers are ordered by. */
public final class KeyedEntry {
    public final String name;
    public final String address;
    public final boolean internal;
    public final String key;

    public KeyedEntry(String name, String address, boolean internal) {
        this.name = name;
        this.address = address;
        this.internal = internal;
        // key is the name, so printers with the same name have equal keys.
        this.key = name;
    }
}
