/*
 * Runnable whose kind 0 calls scanner.flush with the current uptime; other kinds do nothing. The
 * clock is read when the task runs, not when it is posted, so flush gets the moment the quiet
 * period ended.
 */
package unnamed;

import android.os.SystemClock;

/** Kind 0 ends the keyboard scanner's burst when no key came for 110 ms. */
public final class FlushRunnable implements Runnable {
    public final KeyboardScanner scanner;
    public final int kind;

    public FlushRunnable(KeyboardScanner scanner, int kind) {
        this.scanner = scanner;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                scanner.flush(SystemClock.uptimeMillis());
                return;
            default:
        }
    }
}
