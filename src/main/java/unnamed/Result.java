/*
 * Static helpers over an untyped outcome. Constructing passes the value through unchanged, and the
 * other two test for Failure and pull out its exception.
 */
package unnamed;

/**
 * Kotlin's Result members as the Java callers reach them: an outcome is the success value itself,
 * or the Failure that ResultKt.createFailure makes, carrying the exception.
 */
public final class Result {
    private Result() {
    }

    public static Object constructor_impl(Object value) {
        return value;
    }

    public static boolean isSuccess_impl(Object outcome) {
        // Anything that is not a Failure counts as success, null included.
        return !(outcome instanceof kotlin.Result.Failure);
    }

    public static Throwable exceptionOrNull_impl(Object outcome) {
        return outcome instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) outcome).exception : null;
    }
}
