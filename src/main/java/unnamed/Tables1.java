/*
 * Coefficient tables C and D, loaded once from LiteralTables at class initialization.
 */
package unnamed;

final class Tables1 {
   static final double[] coefficientsC = LiteralTables.coefficientsC();
   static final double[] coefficientsD = LiteralTables.coefficientsD();
}
