/*
 * Sum of MathFunctions.log values kept two ways: increment and clear keep a running total and
 * count starting from 0, while evaluate handles a slice independently of that state.
 */
package unnamed;

import java.io.Serializable;

public final class SumOfLogs extends AbstractStorelessStatistic implements Serializable {
   private double sum = 0.0D;
   private int n = 0;

   @Override
   public final double getResult() {
      return this.sum;
   }

   @Override
   public final double evaluate(double[] values, int begin, int length) {
      double result = Double.NaN;
      // NaN stays the result whenever ValueChecks.verify returns false for the slice.
      if(ValueChecks.verify(values, begin, length, true)) {
         result = 0.0D;

         for(int i = begin; i < begin + length; ++i) {
            result += MathFunctions.log(values[i]);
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
      this.n = 0;
      this.sum = 0.0D;
   }

   @Override
   public final void increment(double value) {
      this.sum += MathFunctions.log(value);
      ++this.n;
   }
}
