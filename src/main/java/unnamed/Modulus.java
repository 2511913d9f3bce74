/*
 * Arithmetic modulo the value given to setModulus, which must be called first; operands in [0,
 * modulus) need at most one correction per result.
 */
package unnamed;

public class Modulus {
   double modulus;
   private long modulusLong;
   private double inverse;

   // Exact product modulo the modulus: the quotient is estimated in floating point,
   // the remainder computed in long arithmetic.
   public final double multiply(double a, double b) {
      // With modulus 7, 6 times 6 gives 36 times 1/7.5, which truncates to 4, leaving 36 - 28 = 8;
      // the next line reduces that to 1.
      double result = (long)a * (long)b - this.modulusLong * (long)(a * b * this.inverse);
      return result >= this.modulus ? result - this.modulus : result;
   }

   public final void setModulus(double modulus) {
      this.inverse = 1.0D / (0.5D + modulus);
      this.modulusLong = (long)modulus;
      this.modulus = modulus;
   }

   public final double add(double a, double b) {
      double result = a + b;
      if(result >= this.modulus) {
         result -= this.modulus;
      }

      return result;
   }

   public final double subtract(double a, double b) {
      double result = a - b;
      if(result < 0.0D) {
         result += this.modulus;
      }

      return result;
   }
}
