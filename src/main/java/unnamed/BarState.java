/*
 * Mutable holder with no logic: a fresh instance has both appearances at 0 and every boxed field
 * null, so it requests no change.
 */
package unnamed;

/**
 * Requested look of the system bars. Appearance 0 and null fields leave that part as it is.
 */
public final class BarState {
    public int statusBarAppearance;
    public Integer statusBarColor;
    public Boolean statusBarContrast;
    public int navigationBarAppearance;
    public Integer navigationBarColor;
    public Integer navigationDividerColor;
    public Boolean navigationBarContrast;
}
