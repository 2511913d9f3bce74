/*
 * Static helpers that each return the matching java.lang.Math method's result unchanged.
 */
package unnamed;

final class MathFunctions {
   static double abs(double x) {
      return Math.abs(x);
   }

   static double floor(double x) {
      return Math.floor(x);
   }

   static int min(int a, int b) {
      return Math.min(a, b);
   }

   static double log(double x) {
      return Math.log(x);
   }
}
