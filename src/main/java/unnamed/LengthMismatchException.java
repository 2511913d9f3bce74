/*
 * An IllegalArgumentException naming a length and the length that was expected.
 */
package unnamed;

public class LengthMismatchException extends IllegalArgumentException {
   public LengthMismatchException(int length, int expected) {
      super("length " + length + " does not match expected length " + expected);
   }
}
