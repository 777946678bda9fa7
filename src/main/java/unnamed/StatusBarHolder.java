/*
 * A mutable holder whose listener field receives the incoming requests.
 */
package unnamed;

/**
 * The channel the system bar requests come in on; listener handles them.
 */
public final class StatusBarHolder {
    public PreviewCallback listener;
}
