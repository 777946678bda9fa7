/*
 * Immutable error-code holder whose toString shows the code, such as ErrorMessage(5).
 */
package unnamed;

public final class ErrorMessage {
    public final int code;

    public ErrorMessage(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "ErrorMessage(" + this.code + ")";
    }
}
