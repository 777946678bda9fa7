package unnamed;

/** A run of indices from c to d, both inclusive; empty when d is below c. */
public class IndexSpan {
    public final int c;
    public final int d;

    public IndexSpan(int first, int last) {
        this.c = first;
        this.d = last;
    }
}
