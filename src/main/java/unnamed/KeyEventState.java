package unnamed;

import android.view.KeyEvent;

public final class KeyEventState {

    public final KeyboardDispatcher dispatcher;
    public int count;
    public boolean consumed;
    public final KeyEvent event;

    @SuppressWarnings("ConstantConditions")
    public KeyEventState(KeyboardDispatcher dispatcher, KeyEvent keyEvent) {
        this.dispatcher = dispatcher;
        // Captures how many responders the dispatcher holds when this event state is created.
        this.count = ((KeyResponder[]) dispatcher.responders).length;
        this.consumed = false;
        this.event = keyEvent;
    }
}
