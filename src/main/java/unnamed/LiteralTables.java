package unnamed;

/**
 * Computes the tables when called. Each value is split into a high part, the value with its low 30
 * mantissa bits cleared, and the rest, value - high.
 */
final class LiteralTables {
   /**
    * High parts of e^k for k = -750 .. 750.
    */
   static double[] coefficientsA() {
      double[] table = new double[1501];

      for(int i = 0; i < table.length; ++i) {
         table[i] = high(StrictMath.exp(i - 750));
      }

      return table;
   }

   /**
    * Rests of e^k for k = -750 .. 750; NaN where e^k overflows to infinity (k >= 710).
    */
   static double[] coefficientsB() {
      double[] table = new double[1501];

      for(int i = 0; i < table.length; ++i) {
         double value = StrictMath.exp(i - 750);
         table[i] = value - high(value);
      }

      return table;
   }

   /**
    * High parts of e^(j/1024) for j = 0 .. 1024.
    */
   static double[] coefficientsC() {
      double[] table = new double[1025];

      for(int j = 0; j < table.length; ++j) {
         table[j] = high(StrictMath.exp(j / 1024.0D));
      }

      return table;
   }

   /**
    * Rests of e^(j/1024) for j = 0 .. 1024.
    */
   static double[] coefficientsD() {
      double[] table = new double[1025];

      for(int j = 0; j < table.length; ++j) {
         double value = StrictMath.exp(j / 1024.0D);
         table[j] = value - high(value);
      }

      return table;
   }

   /**
    * Rows {high, rest} of ln(1 + j/1024) for j = 0 .. 1023.
    */
   static double[][] matrix() {
      double[][] table = new double[1024][];

      for(int j = 0; j < table.length; ++j) {
         double value = StrictMath.log(1.0D + j / 1024.0D);
         double high = high(value);
         table[j] = new double[]{high, value - high};
      }

      return table;
   }

   private static double high(double value) {
      return Double.longBitsToDouble(Double.doubleToRawLongBits(value) & 0xFFFFFFFFC0000000L);
   }
}
