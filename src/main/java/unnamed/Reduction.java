/*
 * Holds the multiple k removed from x, the positive remainder, and a tail that carries the
 * rounding error of the three additions.
 */
package unnamed;

final class Reduction {
   final int quadrant;
   final double remainder;
   final double remainderTail;

   // Reduces x by multiples of pi/2, with pi/2 split into three parts for extra precision.
   Reduction(double x) {
      // k starts from a truncated estimate and drops by one until the remainder is positive; for x
      // = 0 the first remainder is 0, so k ends at -1.
      int k = (int)(0.6366197723675814D * x);
      double rem;
      double remTail;

      while(true) {
         double partA = -k * 1.570796251296997D;
         double sumA = x + partA;
         double partB = -k * 7.549789948768648E-8D;
         double sumB = partB + sumA;
         double partC = -k * 6.123233995736766E-17D;
         rem = partC + sumB;
         remTail = -(sumA - x - partA) - (sumB - sumA - partB) - (rem - sumB - partC);
         if(rem > 0.0D) {
            break;
         }

         --k;
      }

      this.quadrant = k;
      this.remainder = rem;
      this.remainderTail = remTail;
   }
}
