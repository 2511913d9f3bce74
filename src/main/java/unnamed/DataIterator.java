/*
 * A cursor over stored doubles: get or set, advance, close.
 */
package unnamed;

public interface DataIterator {
   double getDouble();

   void setDouble(double value);

   void next();

   void close();
}
