package unnamed;

final class Tolerance {
   /**
    * True when a and b differ by at most eps; NaN never compares within.
    */
   static boolean equalsWithin(double a, double b, double eps) {
      return MathFunctions.abs(a - b) <= eps;
   }
}
