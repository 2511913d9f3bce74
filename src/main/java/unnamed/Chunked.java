/*
 * Wraps a caller-supplied block of rows times cols doubles; when mode bit 2 is set, flush returns
 * it to the owning storage through storeBlock before the base flush runs.
 */
package unnamed;

final class Chunked extends DoubleArrayAccess {
   private DataStorage owner;
   private int mode;
   private int offset;
   private int rows;
   private int cols;

   public Chunked(DataStorage owner, int mode, double[] data, int offset, int rows, int cols) {
      super(data, 0, data.length);
      this.owner = owner;
      this.mode = mode;
      this.offset = offset;
      this.rows = rows;
      this.cols = cols;
   }

   @Override
   public final void flush() {
      if((this.mode & 2) != 0 && super.data != null) {
         this.owner.storeBlock(this, this.offset, this.rows, this.cols);
      }

      super.flush();
   }
}
