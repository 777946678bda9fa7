/*
 * Static helpers that wrap an int in text and turn a bar appearance into a mode.
 */
package unnamed;

public final class Resolver {
    private Resolver() {
    }

    public static String surround(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    /**
     * A bar appearance (1-based, 0 meaning unset) as a light-bar mode: 0 clears the light
     * setting, 1 sets it, anything else leaves it.
     */
    public static int resolveMode(int appearance) {
        // Example: appearance 2 gives mode 1, and unset 0 gives -1.
        return appearance - 1;
    }
}
