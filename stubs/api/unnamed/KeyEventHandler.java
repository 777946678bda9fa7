/* Stand-in for the Flutter engine's key-event reply handler: gets the UI side's JSON answer. */
package unnamed;

public interface KeyEventHandler {
    void onKeyEventResult(Object message);
}
