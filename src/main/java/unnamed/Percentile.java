/*
 * Estimates a quantile of a slice, the median for the public constructor, as the order statistic
 * at position quantile * (n + 1) / 100, interpolating between neighbours for fractional positions.
 * evaluate works on a copy of the slice and finds each order statistic with select, a quickselect
 * that caches pivot positions in a heap-shaped array shared by both select calls of one
 * evaluation.
 */
package unnamed;

import java.io.Serializable;
import java.util.Arrays;

public final class Percentile extends AbstractStatistic implements Serializable {
   private double quantile = 0.0D;
   private int[] pivots;

   public Percentile() {
      this(50.0D);
   }

   private Percentile(double quantile) {
      if(quantile > 0.0D && quantile <= 100.0D) {
         this.quantile = quantile;
         this.pivots = null;
      } else {
         throw new RangeException(ErrorFormat.OUT_OF_BOUNDS_QUANTILE_VALUE, new Object[]{quantile, 0, 100});
      }
   }

   // Quickselect: rearranges work so that work[k] holds the k-th smallest value,
   // remembering pivot positions in pivotsHeap for later calls.
   private double select(double[] work, int[] pivotsHeap, int k) {
      // The pivot heap is a binary tree in array form: node i holds the pivot splitting its range,
      // child 2i + 1 covers the part below and 2i + 2 the part above, and -1 means the range is
      // not yet partitioned.
      int end = work.length;
      int node = 0;
      int begin = 0;

      while(end - begin > 15) {
         int pivot;
         // A cached pivot is valid because an earlier call already partitioned this range around
         // it, so the second select reuses the first one's work.
         if(node < pivotsHeap.length && pivotsHeap[node] >= 0) {
            pivot = pivotsHeap[node];
         } else {
            // median of the first, middle and last element
            int pivotIndex = end - 1;
            int middle = (pivotIndex - begin) / 2 + begin;
            double first = work[begin];
            double mid = work[middle];
            double last = work[pivotIndex];
            // For first 5, middle 9 and last 7, these tests leave pivotIndex on the last element,
            // the median 7.
            if(first < mid) {
               if(!(mid < last)) {
                  if(!(first < last)) {
                     pivotIndex = begin;
                  }
               } else {
                  pivotIndex = middle;
               }
            } else if(first < last) {
               pivotIndex = begin;
            } else if(!(mid < last)) {
               pivotIndex = middle;
            }

            double pivotValue = work[pivotIndex];
            work[pivotIndex] = work[begin];
            pivot = begin + 1;
            int right = end - 1;

            while(pivot < right) {
               while(pivot < right && work[right] > pivotValue) {
                  --right;
               }

               while(pivot < right && work[pivot] < pivotValue) {
                  ++pivot;
               }

               if(pivot < right) {
                  double swap = work[pivot];
                  work[pivot] = work[right];
                  work[right] = swap;
                  --right;
                  ++pivot;
               }
            }

            // Steps back if the scan stopped past the range or on a value above the pivot, so the
            // value moved to begin is not above the pivot.
            if(pivot >= end || work[pivot] > pivotValue) {
               --pivot;
            }

            work[begin] = work[pivot];
            work[pivot] = pivotValue;
            if(node < pivotsHeap.length) {
               pivotsHeap[node] = pivot;
            }
         }

         if(k == pivot) {
            return work[k];
         }

         if(k < pivot) {
            // Child indices are clamped to the heap length, so below its last level nothing is
            // cached.
            node = MathFunctions.min(node * 2 + 1, pivotsHeap.length);
            end = pivot;
            continue;
         }

         begin = pivot + 1;
         node = MathFunctions.min(node * 2 + 2, pivotsHeap.length);
      }

      // small ranges are finished with an insertion sort
      for(int i = begin + 1; i < end; ++i) {
         double current = work[i];
         int j;

         for(j = i - 1; j >= begin && current < work[j]; --j) {
            work[j + 1] = work[j];
         }

         ++j;
         work[j] = current;
      }

      return work[k];
   }

   @Override
   public final double evaluate(double[] values, int begin, int length) {
      ValueChecks.verify(values, begin, length, false);
      if(quantile <= 100.0D && quantile > 0.0D) {
         if(length == 0) {
            return Double.NaN;
         } else if(length == 1) {
            return values[begin];
         } else {
            // For quantile 50 and values 1, 2, 3, 4, the position is 2.5, so the result is halfway
            // between the 2nd and 3rd smallest, which is 2.5.
            double position = quantile * (1.0D + length) / 100.0D;
            double floor = MathFunctions.floor(position);
            int index = (int)floor;
            double fraction = position - floor;
            double[] work;
            int[] pivotsHeap;
            if(values == null) {
               work = null;
               pivotsHeap = null;
            } else {
               work = new double[length];
               System.arraycopy(values, begin, work, 0, length);
               pivotsHeap = new int[1023];
               Arrays.fill(pivotsHeap, -1);
            }

            double result;
            // Positions below 1 or at n or beyond clamp to the minimum or the maximum.
            if(position < 1.0D) {
               result = this.select(work, pivotsHeap, 0);
            } else if(position >= length) {
               result = this.select(work, pivotsHeap, length - 1);
            } else {
               double lower = this.select(work, pivotsHeap, index - 1);
               result = (this.select(work, pivotsHeap, index) - lower) * fraction + lower;
            }

            return result;
         }
      } else {
         throw new RangeException(ErrorFormat.OUT_OF_BOUNDS_QUANTILE_VALUE, new Object[]{quantile, 0, 100});
      }
   }
}
