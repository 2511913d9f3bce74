package unnamed;

import org.apache.commons.math3.complex.Complex;

public final class ComplexUtils {
   static {
      int[] powersOfTwo = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456, 536870912, 1073741824};
   }

   /**
    * parts[0] holds the real parts and parts[1] the imaginary parts, paired up by index.
    */
   public static Complex[] convertToComplex(double[][] parts) {
      double[] real = parts[0];
      double[] imaginary = parts[1];
      // Unequal lengths throw LengthMismatchException; two empty arrays give an empty result.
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
