package unnamed;

import android.view.KeyEvent;

public final class KeyEventState {

    public final KeyboardDispatcher table;
    public int count;
    public boolean consumed;
    public final KeyEvent event;

    @SuppressWarnings("ConstantConditions")
    public KeyEventState(KeyboardDispatcher table, KeyEvent keyEvent) {
        this.table = table;
        // Captures how many responders the table holds when this event state is created.
        this.count = ((KeyResponder[]) table.responders).length;
        this.consumed = false;
        this.event = keyEvent;
    }
}
