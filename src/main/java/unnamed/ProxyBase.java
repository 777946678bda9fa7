/*
 * Abstract subclass of BackgroundTasks that adds no members.
 */
package unnamed;

public abstract class ProxyBase extends BackgroundTasks {
}
