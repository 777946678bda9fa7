/*
 * Groups three reflective Method handles; the no-argument constructor leaves getter, putter and
 * remover null.
 */
package unnamed;

import java.lang.reflect.Method;

public final class MethodSet {
    public Method getter;
    public Method putter;
    public Method remover;

    public MethodSet(Method getter, Method putter, Method remover) {
        this.getter = getter;
        this.putter = putter;
        this.remover = remover;
    }

    public MethodSet() {
    }
}
