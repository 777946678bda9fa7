/*
 * Stand-in for the Flutter engine's keyboard manager: asks every responder about a key event and,
 * when none handled it, dispatches it again to the activity's own views.
 */
package unnamed;

import android.view.KeyEvent;

public final class KeyboardDispatcher {
    /** Gets events that no responder handled. */
    public interface Redispatcher {
        void redispatch(KeyEvent event);
    }

    public final Object responders;
    private final Redispatcher redispatcher;

    public KeyboardDispatcher(KeyResponder[] responders, Redispatcher redispatcher) {
        this.responders = responders;
        this.redispatcher = redispatcher;
    }

    /** Claims the event; the views get it later if no responder handles it. */
    public boolean handleEvent(KeyEvent event) {
        // Unlike Flutter's KeyboardManager, this claims again an event it redispatched itself, and
        // with no responders it never redispatches anything.
        KeyEventState state = new KeyEventState(this, event);
        for (KeyResponder responder : (KeyResponder[]) responders) {
            responder.handleEvent(event, handled -> {
                state.count--;
                state.consumed |= handled;
                if (state.count == 0 && !state.consumed) {
                    redispatcher.redispatch(event);
                }
            });
        }
        return true;
    }
}
