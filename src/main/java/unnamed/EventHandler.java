/*
 * Single-method callback that takes one ActivityEvent per call.
 */
package unnamed;

public interface EventHandler {
    void handle(ActivityEvent event);
}
