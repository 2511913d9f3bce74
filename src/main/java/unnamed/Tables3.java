/*
 * A two-dimensional table, loaded once from LiteralTables at class initialization.
 */
package unnamed;

final class Tables3 {
   static final double[][] matrix = LiteralTables.matrix();
}
