/*
 * Holds the buffer and the timing fields shared by the key handlers, and turns a finished buffer
 * into one code for the action. Characters are appended from outside. Then finish or flush empties
 * the buffer through discard, and the code reaches action only when probe.test() allows it. reset
 * clears every timing field except suppressUntil.
 */
package unnamed;

import android.view.KeyEvent;

/**
 * State of a keyboard-wedge scanner: MainActivity.dispatchKeyEvent collects fast printable keys in
 * buffer, and a burst ends on a scan key or when the flush runs 110 ms after the last character.
 */
public final class KeyboardScanner {
    public final ActivityProbe probe;
    public final ActivityHook burstCallback;
    public final ActivityHook scheduler;
    public final ActivityAction action;

    public final StringBuilder buffer = new StringBuilder();
    public long suppressUntil;
    public long lastBurstTime;
    public long burstStartTime;
    public long lastCharTime;
    public long bufferStartTime;
    public boolean burstDetected;

    public KeyboardScanner(ActivityProbe probe, ActivityHook burstCallback, ActivityHook scheduler,
            ActivityAction action) {
        this.probe = probe;
        this.burstCallback = burstCallback;
        this.scheduler = scheduler;
        this.action = action;
    }

    /** The keys a scanner sends after a code. */
    public static boolean isScanKey(int keyCode, int codePoint) {
        // Either the key code or the character counts, so a newline or tab sent with another key
        // code still ends a code.
        return keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_TAB
                || codePoint == '\n'
                || codePoint == '\r'
                || codePoint == '\t';
    }

    /** Ends the burst and hands its code on as one. */
    public void finish(long now) {
        // Copied first, because discard below empties the buffer.
        String code = buffer.toString();
        // The burst's times let dispatchKeyEvent swallow the keys the scanner sends after it.
        burstStartTime = bufferStartTime;
        lastBurstTime = now;
        discard();
        // When the probe fails, the code is dropped, but the burst times are already set.
        if (probe.test()) {
            action.accept(code);
        }
    }

    /** Flush: a burst with no scan key ends once the keys stop. */
    public void flush(long now) {
        // For example, five characters with no scan key stay in the buffer, while six or more with
        // burstDetected set end as a code.
        if (burstDetected && buffer.length() >= 6) {
            finish(now);
        }
    }

    /** Drops the characters collected so far. */
    public void discard() {
        buffer.setLength(0);
        bufferStartTime = 0L;
        lastCharTime = 0L;
        burstDetected = false;
    }

    /** Forgets the buffer and the last burst; the suppress window stays, callers extend it. */
    public void reset() {
        discard();
        lastBurstTime = 0L;
        burstStartTime = 0L;
    }
}
