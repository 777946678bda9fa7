/*
 * Pairs an upstream and a downstream with a volatile cache slot, which starts null, and a
 * dedicated lock object.
 */
package unnamed;

public final class LazyValueHolder {
    public final Downstream downstream;
    public volatile CachedValue cached;
    public final Object lock = new Object();
    public final Upstream upstream;

    public LazyValueHolder(Upstream upstream, Downstream downstream) {
        this.upstream = upstream;
        this.downstream = downstream;
    }
}
