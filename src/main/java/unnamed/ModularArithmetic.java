package unnamed;

public class ModularArithmetic extends Modulus {
   // Square and multiply; exponent 0 gives 1.
   public final double pow(double base, long exponent) {
      double result = 1.0D;

      while(exponent > 0L) {
         if((exponent & 1L) != 0L) {
            result = this.multiply(result, base);
         }

         base = this.multiply(base, base);
         exponent >>= 1;
      }

      return result;
   }

   // The modulus is prime, so the inverse of b is b^(modulus - 2).
   public final double divide(double a, double b) {
      return this.multiply(a, this.pow(b, (long)this.modulus - 2L));
   }

   // g^((modulus - 1) / n), a primitive n-th root of unity when g is a primitive root and n divides
   // modulus - 1.
   public final double forwardNthRoot(double primitiveRoot, long n) {
      return this.pow(primitiveRoot, ((long)this.modulus - 1L) / n);
   }

   public final double inverseNthRoot(double primitiveRoot, long n) {
      return this.divide(1.0D, this.forwardNthRoot(primitiveRoot, n));
   }
}
