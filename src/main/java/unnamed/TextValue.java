/*
 * Wraps a string as a value whose equality and hash are those of its text, and whose toString
 * returns that text unchanged.
 */
package unnamed;

import java.util.Objects;

public final class TextValue {
   public final String text;

   public TextValue(String text) {
      super();
      this.text = text;
   }

   @Override
   public final boolean equals(Object other) {
      if (other instanceof TextValue) {
         return Objects.equals(this.text, ((TextValue)other).text);
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      return this.text.hashCode();
   }

   @Override
   public final String toString() {
      return this.text;
   }
}
