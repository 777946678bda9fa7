package unnamed;

/**
 * Told of scans (TimedValue pairs one with the time it was added).
 */
public interface ScanListener {
}
