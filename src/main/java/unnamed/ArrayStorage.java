package unnamed;

import java.util.Arrays;

/**
 * The in-memory counterpart of Node: the doubles live in an array that grows when written past
 * its end; views share it.
 */
public class ArrayStorage extends DataStorage {
   // One slot shared with every view, so an array grown through one of them is seen by all.
   private final double[][] holder;
   private final boolean view;

   public ArrayStorage() {
      this.holder = new double[][]{new double[0]};
      this.view = false;
   }

   private ArrayStorage(ArrayStorage storage, long offset, long length) {
      super(storage, offset, length);
      this.holder = storage.holder;
      this.view = true;
   }

   @Override
   protected final ArrayAccess getArray(int mode, long start, int length) {
      // A run is a block of one row, starting at column start.
      Chunked access = new Chunked(this, mode, new double[length], (int)start, 1, length);
      if((mode & 1) != 0) {
         synchronized(this.holder) {
            double[] array = this.holder[0];
            long position = this.offset + start;
            // Doubles past the end were never written and read as zero.
            int count = (int)Math.max(0L, Math.min(length, array.length - position));
            if(count > 0) {
               System.arraycopy(array, (int)position, access.data, 0, count);
            }
         }
      }

      return access;
   }

   @Override
   protected final DataStorage subsequence(long start, long length) {
      return new ArrayStorage(this, start + this.offset, length);
   }

   @Override
   public final DataIterator iterator(int mode, long start, long end) {
      if((mode & 3) == 0) {
         throw new IllegalArgumentException("Illegal mode: " + mode);
      } else {
         return new StorageIterator(this, mode, start, end);
      }
   }

   @Override
   protected final int getUnitSize() {
      return 8;
   }

   @Override
   protected final ArrayAccess getBlockArray(int mode, int offset, int rows, int cols) {
      return new Chunked(this, mode, new double[rows * cols], offset, rows, cols);
   }

   @Override
   public final boolean isCached() {
      return true;
   }

   @Override
   void storeBlock(ArrayAccess access, int offset, int rows, int cols) {
      synchronized(this.holder) {
         // A view has the length it was made with; the whole storage is as long as its array.
         long width = (this.view ? this.length : this.holder[0].length) / rows;
         long base = this.offset + offset;
         int end = (int)(base + (rows - 1) * width + cols);
         if(end > this.holder[0].length) {
            this.holder[0] = Arrays.copyOf(this.holder[0], end);
         }

         for(int row = 0; row < rows; ++row) {
            System.arraycopy(access.data, access.offset + row * cols, this.holder[0], (int)(base + row * width), cols);
         }
      }
   }
}
