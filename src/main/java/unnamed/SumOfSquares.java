/*
 * Sum of squares kept two ways: increment and clear keep a running total and count starting from
 * 0, while evaluate squares and adds a slice independently of that state.
 */
package unnamed;

import java.io.Serializable;

public final class SumOfSquares extends AbstractStorelessStatistic implements Serializable {
   private long n = 0L;
   private double sumSq = 0.0D;

   @Override
   public final double getResult() {
      return this.sumSq;
   }

   @Override
   public final double evaluate(double[] values, int begin, int length) {
      double result = Double.NaN;
      // NaN stays the result whenever ValueChecks.verify returns false for the slice.
      if(ValueChecks.verify(values, begin, length, true)) {
         result = 0.0D;

         for(int i = begin; i < begin + length; ++i) {
            result += values[i] * values[i];
         }
      }

      return result;
   }

   @Override
   public final long getN() {
      return this.n;
   }

   @Override
   public final void clear() {
      this.n = 0L;
      this.sumSq = 0.0D;
   }

   @Override
   public final void increment(double value) {
      this.sumSq += value * value;
      ++this.n;
   }
}
