/*
 * Product kept two ways: increment and clear keep a running product and count starting from 1 and
 * 0, while evaluate multiplies a slice independently of that state.
 */
package unnamed;

import java.io.Serializable;

public final class Product extends AbstractStorelessStatistic implements Serializable {
   private long n = 0L;
   private double product = 1.0D;

   @Override
   public final double getResult() {
      return this.product;
   }

   @Override
   public final double evaluate(double[] values, int begin, int length) {
      // NaN stays the result whenever ValueChecks.verify returns false for the slice.
      double result = Double.NaN;
      if(ValueChecks.verify(values, begin, length, true)) {
         result = 1.0D;

         for(int i = begin; i < begin + length; ++i) {
            result *= values[i];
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
      this.product = 1.0D;
   }

   @Override
   public final void increment(double value) {
      this.product *= value;
      ++this.n;
   }
}
