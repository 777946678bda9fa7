/*
 * Base class that only records how many arguments a subclass's function accepts.
 */
package unnamed;

/**
 * Base of function objects; arity is how many arguments the function takes.
 */
public abstract class IndexedProperty {
    public final int arity;

    public IndexedProperty(int arity) {
        this.arity = arity;
    }
}
