/*
 * Builds Complex numbers from two arrays, real parts in parts[0] and imaginary parts in parts[1],
 * and rejects arrays of different lengths; empty arrays give an empty result.
 */
package unnamed;

import org.apache.commons.math3.complex.Complex;

public final class ComplexUtils {
   public static Complex[] convertToComplex(double[][] parts) {
      double[] real = parts[0];
      double[] imaginary = parts[1];
      if(real.length != imaginary.length) {
         throw new LengthMismatchException(imaginary.length, real.length);
      } else {
         Complex[] result = new Complex[real.length];

         for(int i = 0; i < result.length; ++i) {
            result[i] = new Complex(real[i], imaginary[i]);
         }

         return result;
      }
   }
}
