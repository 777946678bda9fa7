package unnamed;

/**
 * The outcome of a print as the Java callers hold it: the success value itself, or a Failure that
 * carries the exception.
 */
public final class Result {
    private Result() {
    }

    public static Object constructor_impl(Object value) {
        return value;
    }

    public static boolean isSuccess_impl(Object outcome) {
        return !(outcome instanceof Failure);
    }

    public static Throwable exceptionOrNull_impl(Object outcome) {
        return outcome instanceof Failure ? ((Failure) outcome).exception : null;
    }

    public static final class Failure {
        public final Throwable exception;

        public Failure(Throwable exception) {
            this.exception = exception;
        }
    }
}
