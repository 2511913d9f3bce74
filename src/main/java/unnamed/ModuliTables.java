package unnamed;

/**
 * Primes k * 3 * 2^43 + 1 for k = 42, 25, 18, all below 2^50, and a primitive root of each.
 */
final class ModuliTables {
   static final double[] moduli = new double[]{1108307720798209.0D, 659706976665601.0D, 474989023199233.0D};
   static final double[] primitiveRoots = new double[]{11.0D, 11.0D, 5.0D};
}
