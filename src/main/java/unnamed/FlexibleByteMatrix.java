/*
 * One class serves four shapes, chosen by the constructor and recorded in mode: 2 is a
 * height-by-width byte grid, 1 a weak reference to a TypefaceTarget with weight and style values,
 * 0 a ByteBuffer and 3 a String. The real type of data depends on mode, and each method casts it.
 * So getByte, setByte and the grid text in toString need the mode 2 constructor, and applyTypeface
 * needs the mode 1 constructor. postToMainThread posts a PendingTask to the main looper.
 */
package unnamed;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public final class FlexibleByteMatrix {

    public final int mode;

    public final Object data;
    public final int width;
    public final int height;

    public FlexibleByteMatrix(int width, int height) {
        super();
        this.mode = 2;
        // Rows come first and are indexed data[y][x], so a matrix 3 wide and 2 high is byte[2][3].
        this.data = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    public void postToMainThread() {
        new Handler(Looper.getMainLooper()).post(new PendingTask());
    }

    public byte getByte(int x, int y) {
        return ((byte[][]) this.data)[y][x];
    }

    public void applyTypeface(Typeface typeface) {
        // Only a weak reference is held, so the target can be collected; if it has been, the
        // typeface is dropped without any call.
        WeakReference weakReference = (WeakReference) this.data;
        TypefaceTarget target = (TypefaceTarget) weakReference.get();
        if (target == null) {
            return;
        }
        // On API 28 and up, a width other than -1 is used as the weight and bit 2 of height as
        // italic. For example, width 700 with height 2 asks for a weight 700 italic variant. Below
        // API 28 the typeface passes through unchanged.
        if (Build.VERSION.SDK_INT >= 28) {
            int i = this.width;
            typeface = i != -1 ? Typeface.create(typeface, i, (this.height & 2) != 0) : typeface;
        }
        // Delivery goes through the target's own handler rather than the calling thread.
        target.handler.post(new TypefaceDispatch(0, weakReference, typeface));
    }

    public void setByte(int x, int y, int value) {
        ((byte[][]) this.data)[y][x] = (byte) value;
    }

    @Override
    public String toString() {
        return switch (this.mode) {
            case 2 -> {
                // Capacity is two characters per cell plus two. Cells holding 0 or 1 print as " 0"
                // or " 1", any other byte as two spaces, and each row ends in a newline: a row of
                // 1 and 5 prints " 1  " and then a newline.
                StringBuilder stringBuilder = new StringBuilder((this.width * 2 * this.height) + 2);
                for (int i = 0; i < this.height; i++) {
                    byte[] array = ((byte[][]) this.data)[i];
                    for (int j = 0; j < this.width; j++) {
                        byte value = array[j];
                        stringBuilder.append(switch (value) {
                                    case 0 -> " 0";
                                    case 1 -> " 1";
                                    default -> "  ";
                                }
                        );
                    }
                    stringBuilder.append('\n');
                }
                yield stringBuilder.toString();
            }
            // Modes other than 2 use Object's default text.
            default -> super.toString();
        };
    }
    /**
     * Mode 3 keeps a String as data alongside width and height.
     */
    public FlexibleByteMatrix(
            int width, String data, double value1, double value2, double value3, double value4, int height, int extra, ByteBuffer buffer) {
        super();
        this.mode = 3;
        this.width = width;
        this.data = data;
        this.height = height;
    }
    public FlexibleByteMatrix(TypefaceTarget owner, int width, int height) {
        super();
        this.mode = 1;
        this.data = new WeakReference(owner);
        this.width = width;
        this.height = height;
    }

    public FlexibleByteMatrix(int width, ByteBuffer data, int height) {
        super();
        this.mode = 0;
        this.width = width;
        this.data = data;
        this.height = height;
    }
}
