/*
 * Sum kept two ways: increment and clear keep a running total and count starting from 0, while
 * evaluate adds up a slice independently of that state.
 */
package unnamed;

import java.io.Serializable;

public final class Sum extends AbstractStorelessStatistic implements Serializable {
   private long n = 0L;
   private double sum = 0.0D;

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
            result += values[i];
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
      this.sum = 0.0D;
   }

   @Override
   public final void increment(double value) {
      this.sum += value;
      ++this.n;
   }
}
