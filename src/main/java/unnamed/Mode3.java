/*
 * Integer constants 1 and 2; values returns a fresh copy on each call.
 */
package unnamed;

public final class Mode3 {
   public static final int FIRST = 1;
   public static final int SECOND = 2;
   private static final int[] VALUES = new int[]{1, 2};

   public static int[] values() {
      return VALUES.clone();
   }

   protected Mode3() {
   }
}
