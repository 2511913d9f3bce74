/*
 * Checks four storeless statistics as a one-off evaluate over a slice of an array and as a running
 * value fed by increment and then cleared. Also checks the percentile's default median and the
 * results for rejected or empty ranges.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatisticsTest {
   private static final double[] VALUES = {1, 2, 3, 4};

   private static AbstractStorelessStatistic[] statistics() {
      return new AbstractStorelessStatistic[]{new Sum(), new Product(), new SumOfSquares(), new SumOfLogs()};
   }

   @Test
   public void storelessStatisticsOnRangeAndRunning() {
      // range {2, 3, 4}; running over {1, 2, 3, 4}; after clear: the starting value
      double[][] expected = {{9, 10, 0}, {24, 24, 1}, {29, 30, 0}, {Math.log(24), Math.log(24), 0}};
      AbstractStorelessStatistic[] statistics = statistics();
      for(int i = 0; i < statistics.length; ++i) {
         AbstractStorelessStatistic s = statistics[i];
         // evaluate takes begin and length: begin 1, length 3 covers {2, 3, 4}.
         assertEquals(expected[i][0], s.evaluate(VALUES, 1, 3), 1e-12);
         for(double v : VALUES) {
            s.increment(v);
         }
         assertEquals(expected[i][1], s.getResult(), 1e-12);
         assertEquals(4, s.getN());
         s.clear();
         assertEquals(0, s.getN());
         // clear sets n to 0 and the result back to its start: 1 for the product, 0 for the rest.
         assertEquals(expected[i][2], s.getResult(), 0);
      }
   }

   @Test
   public void percentileMedian() {
      // A Percentile made with no argument gives the median: of 1, 2, 3, 4 the mean of 2 and 3.
      assertEquals(2.5, new Percentile().evaluate(new double[]{4, 1, 3, 2}, 0, 4), 0);
      // A range of one element, at index 1, gives that element.
      assertEquals(9, new Percentile().evaluate(new double[]{5, 9}, 1, 1), 0);
   }

   @Test
   public void rejectedRangesGiveNaN() {
      for(AbstractStorelessStatistic s : statistics()) {
         // Begin 3 with length 2 runs past the 4 values, so each statistic gives NaN.
         assertTrue(Double.isNaN(s.evaluate(VALUES, 3, 2)));
      }
      Sum sum = new Sum();
      assertTrue(Double.isNaN(sum.evaluate(null, 0, 0)));
      assertTrue(Double.isNaN(sum.evaluate(VALUES, -1, 2)));
      assertTrue(Double.isNaN(sum.evaluate(VALUES, 0, -1)));
      // An empty range that starts at the array's end is accepted, and the sum of nothing is 0.
      assertEquals(0, sum.evaluate(VALUES, 4, 0), 0);
      // Unlike the sum, the percentile of an empty range is NaN.
      assertTrue(Double.isNaN(new Percentile().evaluate(new double[0], 0, 0)));
   }
}
