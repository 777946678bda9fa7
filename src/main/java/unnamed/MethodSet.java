package unnamed;

import java.lang.reflect.Method;

/**
 * Groups three reflected methods. The no-argument constructor leaves all of them null.
 */
public final class MethodSet {
    public Method getter;
    public Method putter;
    public Method remover;

    public MethodSet(Method method, Method method2, Method method3) {
        this.getter = method;
        this.putter = method2;
        this.remover = method3;
    }

    public MethodSet() {
    }
}
