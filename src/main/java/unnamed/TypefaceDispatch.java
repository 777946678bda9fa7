/*
 * Carries a loaded typeface to a TypefaceTarget without keeping the target alive. The target is
 * held only weakly, and run assigns the typeface if the target still exists.
 */
package unnamed;

import android.graphics.Typeface;

import java.lang.ref.WeakReference;

/**
 * Kind 0 sets the typeface on the target the weak reference still holds.
 */
public final class TypefaceDispatch implements Runnable {
    public final int kind;
    public final WeakReference target;
    public final Typeface typeface;

    public TypefaceDispatch(int kind, WeakReference target, Typeface typeface) {
        this.kind = kind;
        this.target = target;
        this.typeface = typeface;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                // The cast assumes the reference holds a TypefaceTarget.
                TypefaceTarget owner = (TypefaceTarget) this.target.get();
                // Collected meanwhile: nothing to set.
                if (owner != null) {
                    owner.typeface = this.typeface;
                }
                break;
            }
            // Other kinds do nothing.
            default:
                break;
        }
    }
}
