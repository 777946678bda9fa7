package unnamed;

public final class Resolver {
    private Resolver() {
    }

    public static String surround(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }
}
