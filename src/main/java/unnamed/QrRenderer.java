/*
 * Supplies the geometry tests used when drawing a QR code in module units. isInRoundedRect is the
 * shared primitive: isInFinderPattern stacks three of them into ring shapes, and isDataCell uses
 * one to cut out a centred badge. setPixelBit writes into a packed one-bit-per-pixel buffer.
 * Loading the class also hands a table of 5x7 glyphs to MapFactory.
 */
package unnamed;

import com.google.zxing.qrcode.encoder.ByteMatrix;

import kotlin.Pair;

public abstract class QrRenderer {
   /**
    * Seven coordinate pairs given as fractions between 0 and 1, where index i of this array pairs
    * with index i of shapeOutlineY.
    */
   public static final double[] shapeOutlineX = new double[]{0.52, 0.69, 0.69, 0.49, 0.49, 0.31, 0.24};
   public static final double[] shapeOutlineY = new double[]{0.19, 0.19, 0.81, 0.81, 0.41, 0.51, 0.39};

   /**
    * Returns true inside the outer ring or inside the centre block, but false in the gap between
    * them, for a 7x7 pattern centred at (3.5, 3.5). For example, (1.5, 3.5) lies inside both the
    * 3.5 and the 2.5 squares but is 2 from centre, beyond the 1.5 core, so it returns false. (0.5,
    * 3.5) is outside the 2.5 square, so it is in the ring and returns true.
    */
   public static boolean isInFinderPattern(double x, double y) {
      if (!isInRoundedRect(x, y, 3.5, 3.5, 3.5, 1.65)) {
         return false;
      } else {
         return isInRoundedRect(x, y, 3.5, 3.5, 2.5, 1.05) ? isInRoundedRect(x, y, 3.5, 3.5, 1.5, 0.68) : true;
      }
   }

   /**
    * Tests for a square of half-width halfSize whose corners are rounded with radius r. A point
    * inside the cross-shaped band within halfSize - r of the centre on either axis is inside.
    * Otherwise it falls in a corner and is measured against a circle of radius r. For halfSize 3.5
    * and r 1.65, inner is 1.85, so (dx, dy) = (3.4, 3.4) gives corner offsets of 1.55 each, and
    * 4.805 > 2.7225 puts it outside.
    */
   public static boolean isInRoundedRect(double x, double y, double cx, double cy, double halfSize, double r) {
      double dx = Math.abs(x - cx);
      double dy = Math.abs(y - cy);
      if (dx > halfSize || dy > halfSize) {
         return false;
      }
      // The clamp keeps inner at zero when r exceeds halfSize, and the shape then becomes a disc
      // cut to the square.
      double inner = Math.max(0.0, halfSize - r);
      if (dx <= inner || dy <= inner) {
         return true;
      }
      double cornerRx = dx - inner;
      double cornerRy = dy - inner;
      return (cornerRx * cornerRx + cornerRy * cornerRy) <= (r * r);
   }

   /**
    * The bounds check runs first so get is never asked for a cell outside the grid.
    */
   public static final boolean isDataCell(int moduleCount, ByteMatrix matrix, boolean hasBadge, double cx, double cy, double badgeHalfSize, int y, int x) {
      if (y < 0 || y >= moduleCount || x < 0 || x >= moduleCount) {
         return false;
      }
      // Finder patterns (top-left, top-right, bottom-left)
      if (y < 7 && x < 7) return false;
      if (y < 7 && x >= moduleCount - 7) return false;
      if (y >= moduleCount - 7 && x < 7) return false;
      // Skip cells inside the excluded rounded area
      if (hasBadge && isInRoundedRect(x + 0.5, y + 0.5, cx, cy, badgeHalfSize, badgeHalfSize * 0.34)) {
         return false;
      }
      // The matrix is indexed as (x, y) even though this method takes y before x, and only a
      // stored 1 counts as a data cell.
      return matrix.get(x, y) == 1;
   }

   /**
    * Rows are rowBytes apart and pack eight pixels per byte, with the most significant bit first.
    * For x = 10, the byte is y * rowBytes + 1 and the mask is 128 >> 2 = 32. An x outside [0,
    * width) is silently skipped, but y is not checked.
    */
   public static void setPixelBit(byte[] data, int rowBytes, int width, int x, int y) {
      if (x < 0 || x >= width) return;
      int byteIndex = y * rowBytes + (x >>> 3);
      data[byteIndex] = (byte) (data[byteIndex] | (128 >> (x & 7)));
   }

   static {
      // 5x7 bitmap glyphs, one int per row
      Pair[] glyphs = new Pair[]{
         new Pair<>('0', new int[]{14, 17, 19, 21, 25, 17, 14}),
         new Pair<>('1', new int[]{4, 12, 4, 4, 4, 4, 14}),
         new Pair<>('2', new int[]{14, 17, 1, 6, 8, 16, 31}),
         new Pair<>('3', new int[]{31, 1, 2, 6, 1, 17, 14}),
         new Pair<>('4', new int[]{2, 6, 10, 18, 31, 2, 2}),
         new Pair<>('5', new int[]{31, 16, 30, 1, 1, 17, 14}),
         new Pair<>('6', new int[]{6, 8, 16, 30, 17, 17, 14}),
         new Pair<>('7', new int[]{31, 1, 2, 4, 8, 8, 8}),
         new Pair<>('8', new int[]{14, 17, 17, 14, 17, 17, 14}),
         new Pair<>('9', new int[]{14, 17, 17, 15, 1, 2, 12}),
         new Pair<>('A', new int[]{14, 17, 17, 31, 17, 17, 17}),
         new Pair<>('B', new int[]{30, 17, 17, 30, 17, 17, 30}),
         new Pair<>('C', new int[]{14, 17, 16, 16, 16, 17, 14}),
         new Pair<>('D', new int[]{30, 17, 17, 17, 17, 17, 30}),
         new Pair<>('E', new int[]{31, 16, 16, 30, 16, 16, 31}),
         new Pair<>('F', new int[]{31, 16, 16, 30, 16, 16, 16}),
         new Pair<>('G', new int[]{14, 17, 16, 19, 17, 17, 15}),
         new Pair<>('H', new int[]{17, 17, 17, 31, 17, 17, 17}),
         new Pair<>('I', new int[]{14, 4, 4, 4, 4, 4, 14}),
         new Pair<>('J', new int[]{7, 2, 2, 2, 18, 18, 12}),
         new Pair<>('K', new int[]{17, 18, 20, 24, 20, 18, 17}),
         new Pair<>('L', new int[]{16, 16, 16, 16, 16, 16, 31}),
         new Pair<>('M', new int[]{17, 27, 21, 21, 17, 17, 17}),
         new Pair<>('N', new int[]{17, 25, 21, 19, 17, 17, 17}),
         new Pair<>('O', new int[]{14, 17, 17, 17, 17, 17, 14}),
         new Pair<>('P', new int[]{30, 17, 17, 30, 16, 16, 16}),
         new Pair<>('Q', new int[]{14, 17, 17, 17, 21, 18, 13}),
         new Pair<>('R', new int[]{30, 17, 17, 30, 20, 18, 17}),
         new Pair<>('S', new int[]{15, 16, 16, 14, 1, 1, 30}),
         new Pair<>('T', new int[]{31, 4, 4, 4, 4, 4, 4}),
         new Pair<>('U', new int[]{17, 17, 17, 17, 17, 17, 14}),
         new Pair<>('V', new int[]{17, 17, 17, 17, 17, 10, 4}),
         new Pair<>('W', new int[]{17, 17, 17, 21, 21, 27, 17}),
         new Pair<>('X', new int[]{17, 17, 10, 4, 10, 17, 17}),
         new Pair<>('Y', new int[]{17, 17, 10, 4, 4, 4, 4}),
         new Pair<>('Z', new int[]{31, 1, 2, 4, 8, 16, 31}),
         new Pair<>(' ', new int[]{0, 0, 0, 0, 0, 0, 0}),
         new Pair<>('.', new int[]{0, 0, 0, 0, 0, 12, 12}),
         new Pair<>('-', new int[]{0, 0, 0, 31, 0, 0, 0}),
         new Pair<>('/', new int[]{1, 2, 2, 4, 8, 8, 16}),
         new Pair<>(':', new int[]{0, 12, 12, 0, 12, 12, 0}),
         new Pair<>('#', new int[]{10, 31, 10, 10, 31, 10, 0}),
         new Pair<>('\u00b7', new int[]{0, 0, 0, 12, 12, 0, 0}),
         new Pair<>('a', new int[]{0, 0, 14, 1, 15, 17, 15}),
         new Pair<>('e', new int[]{0, 0, 14, 17, 31, 16, 14}),
         new Pair<>('k', new int[]{16, 16, 18, 20, 24, 20, 18}),
         new Pair<>('m', new int[]{0, 0, 26, 21, 21, 17, 17}),
         new Pair<>('p', new int[]{0, 30, 17, 30, 16, 16, 16}),
         new Pair<>('r', new int[]{0, 0, 22, 25, 16, 16, 16}),
         new Pair<>('t', new int[]{8, 8, 30, 8, 8, 9, 6}),
         new Pair<>('y', new int[]{0, 17, 17, 15, 1, 17, 14})
      };
      // This runs once, when the class is first initialised, so the glyphs are registered before
      // any QrRenderer method runs.
      MapFactory.registerGlyphs(glyphs);
   }
}
