/*
 * Feeds the dialog's keys into the activity's KeyboardScanner buffer, and on a scan key asks it to
 * finish the code.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;

import market.onepay.pos.MainActivity;

/**
 * Keys that reach the scanner dialog. While it shows it has the focus, so a keyboard-wedge scanner
 * types into it: its characters are collected and a scan key hands the code on. Other keys, back
 * among them, keep the dialog's own handling.
 */
public final class KeyHandler implements DialogInterface.OnKeyListener {
    public final MainActivity activity;

    public KeyHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // getUnicodeChar gives 0 for keys with no character, such as arrows, which then fail both
        // tests and fall through to the dialog.
        int cp = event.getUnicodeChar();
        boolean scanKey = KeyboardScanner.isScanKey(keyCode, cp);
        // 32 to 126 are the printable ASCII characters, and 127 to 159 (delete and the control
        // codes) are left out.
        boolean printable = (cp >= 32 && cp < 127) || cp >= 160;
        if (!scanKey && !printable) return false;
        // A scan key up goes on: its down either ended a code here or was the dialog's own.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return !scanKey;
        KeyboardScanner ks = activity.keyboardScanner;
        long now = SystemClock.uptimeMillis();
        if (scanKey) {
            // With nothing typed, Enter and Tab keep their meaning for the dialog's buttons.
            if (ks.buffer.length() == 0) return false;
            ks.finish(now);
        } else if (ks.buffer.length() < 2048) {
            // The first character stamps the start time, which finish copies into burstStartTime.
            if (ks.buffer.length() == 0) ks.bufferStartTime = now;
            ks.buffer.appendCodePoint(cp);
            ks.lastCharTime = now;
        }
        return true;
    }
}
