/*
 * Checked exception that carries a message about a failed encode.
 */
package unnamed;

/** The ticket or its QR code could not be made. */
public final class QrEncodeException extends Exception {
    public QrEncodeException(String message) {
        super(message);
    }
}
