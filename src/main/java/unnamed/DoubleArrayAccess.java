/*
 * A concrete ArrayAccess over a run of a given double array.
 */
package unnamed;

public class DoubleArrayAccess extends ArrayAccess {
   public DoubleArrayAccess(double[] data, int offset, int length) {
      super(data, offset, length);
   }
}
