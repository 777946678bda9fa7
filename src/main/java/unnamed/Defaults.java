package unnamed;

/**
 * The shared factory of named references; references need nothing from it beyond its presence.
 */
public final class Defaults {
    public static final Defaults INSTANCE = new Defaults();

    private Defaults() {
    }
}
