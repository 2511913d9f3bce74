package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import org.apache.commons.math3.complex.Complex;
import org.junit.Test;

public class UnnamedTest {
   // a0 + b/(a + b/(a + ...))
   private static ContinuedFraction fraction(final double a0, final double a, final double b) {
      return new ContinuedFraction() {
         @Override
         public double getA(int n, double x) {
            return n == 0 ? a0 : a;
         }

         @Override
         public double getB(int n) {
            return b;
         }
      };
   }

   @Test
   public void continuedFractionOfSqrt2() {
      assertEquals(Math.sqrt(2), fraction(1, 2, 1).evaluate(0, 1e-15, 100), 1e-14);
   }

   @Test
   public void convertToComplexPairsParts() {
      Complex[] c = ComplexUtils.convertToComplex(new double[][]{{1, 2}, {3, 4}});
      assertEquals(2, c.length);
      assertEquals(new Complex(2, 4), c[1]);
   }

   @Test
   public void counterCallsHandlerPastMaximum() {
      final int[] calls = {0, -1};
      Counter counter = new Counter(2, m -> {
         ++calls[0];
         calls[1] = m;
      });
      counter.increment();
      counter.increment();
      assertEquals(0, calls[0]);
      counter.increment();
      counter.increment();
      assertEquals(2, calls[0]);
      assertEquals(2, calls[1]);
   }

   @Test
   public void digitMatcher() {
      DigitMatcher m = new DigitMatcher("digit");
      assertTrue(m.matches('7'));
      assertTrue(m.apply('\u0667'));
      assertFalse(m.matches('x'));
   }

   @Test
   public void modulusAgreesWithBigInteger() {
      long p = (1L << 50) - 27;
      Modulus mod = new Modulus();
      mod.setModulus(p);
      BigInteger bp = BigInteger.valueOf(p);
      long[] xs = {p - 1, p - 2, p / 2 + 3, 123456789};
      for(long x : xs) {
         for(long y : xs) {
            BigInteger bx = BigInteger.valueOf(x), by = BigInteger.valueOf(y);
            assertEquals(bx.multiply(by).mod(bp).longValue(), (long)mod.multiply(x, y));
            assertEquals(bx.add(by).mod(bp).longValue(), (long)mod.add(x, y));
            assertEquals(bx.subtract(by).mod(bp).longValue(), (long)mod.subtract(x, y));
         }
      }
   }

   @Test
   public void pairWithNullMembers() {
      Pair nn = new Pair(null, null), an = new Pair("a", null), na = new Pair(null, "a");
      assertEquals(new Pair(null, null), nn);
      assertEquals(new Pair("a", null), an);
      assertEquals(new Pair(null, "a"), na);
      assertEquals(new Pair("a", null).hashCode(), an.hashCode());
      assertEquals(new Pair(null, "a").hashCode(), na.hashCode());
      assertEquals(0, nn.hashCode());
      assertNotEquals(nn, an);
      assertNotEquals(nn, na);
      assertNotEquals(na, nn);
      assertNotEquals(an, na);
      assertNotEquals(an, new Pair("a", "b"));
   }

   @Test
   public void errorPaths() {
      assertThrows(CountExceededException.class, () -> fraction(1, 2, 1).evaluate(0, 1e-15, 3));
      assertThrows(DivergenceException.class, () -> fraction(0, 0, 1e300).evaluate(0, 1e-15, 100));
      assertThrows(LengthMismatchException.class, () -> ComplexUtils.convertToComplex(new double[][]{{1, 2}, {3}}));
      assertThrows(CountExceededException.class, () -> new Counter().increment());
   }
}
