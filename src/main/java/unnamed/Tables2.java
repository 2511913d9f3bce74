/*
 * Coefficient tables A and B, loaded once from LiteralTables at class initialization.
 */
package unnamed;

final class Tables2 {
   static final double[] coefficientsA = LiteralTables.coefficientsA();
   static final double[] coefficientsB = LiteralTables.coefficientsB();
}
