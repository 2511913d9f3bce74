/*
 * Evaluates a0 + b1/(a1 + b2/(a2 + ...)) from subclass-supplied terms with the Lentz recurrences,
 * multiplying hN by one factor per term until a factor falls within epsilon of 1.
 */
package unnamed;

public abstract class ContinuedFraction {
   public final double evaluate(double x, double epsilon, int maxIterations) {
      double result = this.getA(0, x);
      // values this close to zero are replaced by a tiny number to avoid division by zero
      if(Tolerance.equalsWithin(result, 0.0D, 1.0E-50D)) {
         result = 1.0E-50D;
      }

      // With d starting at 0 and c at the leading term, the first step gives d = 1/a1 and c = a1 +
      // b1/a0.
      double dPrev = 0.0D;
      double cPrev = result;
      int n = 1;
      double hN = result;

      while(n < maxIterations) {
         double a = this.getA(n, x);
         double b = this.getB(n);
         double dN = b * dPrev + a;
         double dChecked = Tolerance.equalsWithin(dN, 0.0D, 1.0E-50D) ? 1.0E-50D : dN;
         cPrev = b / cPrev + a;
         if(Tolerance.equalsWithin(cPrev, 0.0D, 1.0E-50D)) {
            cPrev = 1.0E-50D;
         }

         dPrev = 1.0D / dChecked;
         double delta = cPrev * dPrev;
         hN *= delta;
         if(Double.isInfinite(hN)) {
            throw new DivergenceException(ErrorFormat.CONTINUED_FRACTION_INFINITY_DIVERGENCE, new Object[]{x});
         }

         if(Double.isNaN(hN)) {
            throw new DivergenceException(ErrorFormat.CONTINUED_FRACTION_NAN_DIVERGENCE, new Object[]{x});
         }

         if(MathFunctions.abs(delta - 1.0D) < epsilon) {
            result = hN;
            break;
         }

         ++n;
         result = hN;
      }

      // Reaching maxIterations throws; with maxIterations of 1 or less the loop never runs, so
      // this always throws.
      if(n >= maxIterations) {
         throw new CountExceededException(ErrorFormat.NON_CONVERGENT_CONTINUED_FRACTION, new Object[]{maxIterations, x});
      } else {
         return result;
      }
   }

   public abstract double getB(int n);

   public abstract double getA(int n, double x);
}
