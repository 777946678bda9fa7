/* Stand-in for a Flutter key responder: hands one key event on and answers through callback. */
package unnamed;

import android.view.KeyEvent;

public interface KeyResponder {
    void handleEvent(KeyEvent event, KeyEventResponder callback);
}
