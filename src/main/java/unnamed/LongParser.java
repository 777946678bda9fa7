package unnamed;

public final class LongParser {
    private LongParser() {
    }

    /** The decimal value of the text, or null when it is not a whole number that fits a long. */
    public static Long parseLong(String text) {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
