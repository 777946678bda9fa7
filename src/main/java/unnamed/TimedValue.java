/*
 * Pairs a ScanListener with a long timestamp; both fields are final.
 */
package unnamed;

public final class TimedValue {

    public final long timestamp;
    public final ScanListener value;

    public TimedValue(long timestamp, ScanListener value) {
        this.timestamp = timestamp;
        this.value = value;
    }
}
