package unnamed;

/**
 * Access to the run data[offset] ... data[offset + length - 1]; flush ends it.
 */
public abstract class ArrayAccess {
   protected double[] data;
   protected int offset;
   protected int length;

   protected ArrayAccess(double[] data, int offset, int length) {
      this.data = data;
      this.offset = offset;
      this.length = length;
   }

   public void flush() {
      // Once ended the access has no data, so a second flush writes nothing.
      this.data = null;
   }
}
