/*
 * Checks the factor-3 transform step against a direct BigInteger computation, and checks the
 * moduli tables it depends on. Each step test writes distinct integers value(m, j) into columns 0
 * ... power-1 of three storages, runs Transform over some of those columns with the first modulus,
 * and reads the storages back. assertForward recomputes every output as a three-point sum weighted
 * by powers of a (3*power)-th root of unity, times a per-column factor w^(j*k). Further tests
 * check three things: a second call with inPlace set gives back the inputs times 3, two calls over
 * split columns match one full run, and a wrong totalLength fails an assertion only when
 * assertions are enabled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import org.junit.Test;

public class TransformTest {
   private static final BigInteger P = BigInteger.valueOf((long)ModuliTables.moduli[0]);
   private static final BigInteger G = BigInteger.valueOf((long)ModuliTables.primitiveRoots[0]);

   /**
    * Distinct for each storage and column, e.g. value(1, 0) = 1001, and far below every modulus,
    * so no input is already reduced.
    */
   private static double value(int m, int j) {
      return 1000.0D * m + j + 1.0D;
   }

   private static DataStorage[] filled(DataStorage[] storages, int power) {
      for(int m = 0; m < 3; ++m) {
         DataIterator iterator = storages[m].iterator(2, 0L, (long)power);
         for(int j = 0; j < power; ++j) {
            iterator.setDouble(value(m, j));
            iterator.next();
         }
         iterator.close();
      }
      return storages;
   }

   /**
    * Always uses modulus index 0 and totalLength exactly 3 * power, the only length the last test
    * accepts.
    */
   private static void run(DataStorage[] s, long offset, long length, int power, boolean inPlace) {
      new Transform().run(s[0], s[1], s[2], offset, length, (long)power, 3L * power, inPlace, 0);
   }

   // Column j: y_k = w^(j*k) * sum of x_m * w^(power*m*k), w a primitive (3*power)-th root of unity.
   private static void assertForward(DataStorage[] s, int power) {
      // For power 2 this is G^((P-1)/6), and w^power is then a cube root of unity, which mixes the
      // three storages.
      BigInteger w = G.modPow(P.subtract(BigInteger.ONE).divide(BigInteger.valueOf(3L * power)), P);
      for(int k = 0; k < 3; ++k) {
         DataIterator iterator = s[k].iterator(1, 0L, (long)power);
         for(int j = 0; j < power; ++j) {
            BigInteger y = BigInteger.ZERO;
            for(int m = 0; m < 3; ++m) {
               y = y.add(BigInteger.valueOf((long)value(m, j)).multiply(w.modPow(BigInteger.valueOf((long)power * m * k), P)));
            }
            // P is below 2^50, so every residue is an exact double and the comparison as long
            // loses nothing.
            assertEquals(y.multiply(w.modPow(BigInteger.valueOf((long)j * k), P)).mod(P).longValue(), (long)iterator.getDouble());
            iterator.next();
         }
         iterator.close();
      }
   }

   @Test
   public void stepMatchesDft() {
      for(int power = 1; power <= 2; ++power) {
         DataStorage[] s = filled(new DataStorage[]{new Node(), new Node(), new Node()}, power);
         run(s, 0L, (long)power, power, false);
         assertForward(s, power);
      }
   }

   @Test
   public void forwardThenInverseTriples() {
      DataStorage[] s = filled(new DataStorage[]{new Node(), new Node(), new Node()}, 2);
      run(s, 0L, 2L, 2, false);
      run(s, 0L, 2L, 2, true);
      for(int m = 0; m < 3; ++m) {
         DataIterator iterator = s[m].iterator(1, 0L, 2L);
         for(int j = 0; j < 2; ++j) {
            assertEquals(3.0D * value(m, j), iterator.getDouble(), 0.0D);
            iterator.next();
         }
         iterator.close();
      }
   }

   @Test
   public void moduliAndPrimitiveRoots() {
      // For the first modulus, p - 1 = 42 * 3 * 2^43 = 2^44 * 3^2 * 7.
      BigInteger step = BigInteger.valueOf(3L << 43);
      for(int i = 0; i < 3; ++i) {
         BigInteger p = BigInteger.valueOf((long)ModuliTables.moduli[i]);
         BigInteger g = BigInteger.valueOf((long)ModuliTables.primitiveRoots[i]);
         BigInteger order = p.subtract(BigInteger.ONE);
         assertTrue(p.isProbablePrime(50) && p.bitLength() <= 50 && order.mod(step).signum() == 0);
         // order / step is at most 42, so every prime factor of p - 1 is below 43.
         for(long q = 2L; q <= 43L; ++q) {
            if(order.mod(BigInteger.valueOf(q)).signum() == 0) {
               // g is a primitive root exactly when g^((p-1)/q) is not 1 for any prime q dividing
               // p - 1; composite q only repeat that check.
               assertNotEquals(BigInteger.ONE, g.modPow(order.divide(BigInteger.valueOf(q)), p));
            }
         }
      }
   }

   @Test
   public void cachedStoragesRunInPartsAndLengthIsAsserted() {
      Factory factory = new Factory();
      DataStorage[] s = filled(new DataStorage[]{factory.create(), factory.create(), factory.create()}, 8);
      run(s, 0L, 3L, 8, false);
      // Columns 0..2 followed by 3..7 must give the same result as a single run over all 8
      // columns.
      run(s, 3L, 5L, 8, false);
      assertForward(s, 8);
      boolean thrown = false;
      try {
         // totalLength 5 is not 3 * 8.
         new Transform().run(s[0], s[1], s[2], 0L, 1L, 8L, 5L, false, 0);
      } catch(AssertionError e) {
         thrown = true;
      }
      assertEquals(Transform.class.desiredAssertionStatus(), thrown);
   }
}
