/* Stand-in for the Flutter engine's per-event callback: told whether the UI side handled a key. */
package unnamed;

public interface KeyEventResponder {
    void onKeyHandled(boolean handled);
}
