/*
 * Gives a Node window as a double array: the constructor fills it when mode bit 1 is set, and
 * flush writes it back when mode bit 2 is set.
 */
package unnamed;

final class Buffered extends DoubleArrayAccess {
   private Node owner;
   private int mode;
   private long offset;

   public Buffered(Node owner, int mode, long offset, int length) {
      super(new double[length], 0, length);
      this.owner = owner;
      this.mode = mode;
      this.offset = offset;
      if((mode & 1) != 0) {
         // Element offset and count become byte values by shifting left 3, eight bytes per double.
         owner.transferTo(new Writer(super.data), offset << 3, (long)length << 3);
      }

   }

   @Override
   public final void flush() {
      if((this.mode & 2) != 0 && super.data != null) {
         double[] data = super.data;
         this.owner.transferFrom(new Reader(data), this.offset << 3, (long)data.length << 3);
      }

      super.flush();
   }
}
