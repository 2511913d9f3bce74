package unnamed;

/**
 * Doubles addressed by position; a view sees the underlying data from offset on.
 */
public abstract class DataStorage {
   protected long offset;
   protected long length;

   protected DataStorage() {
   }

   protected DataStorage(DataStorage storage, long offset, long length) {
      this.offset = offset;
      this.length = length;
   }

   protected abstract ArrayAccess getArray(int mode, long start, int length);

   protected abstract DataStorage subsequence(long start, long length);

   public abstract DataIterator iterator(int mode, long start, long end);

   protected abstract int getUnitSize();

   protected abstract ArrayAccess getBlockArray(int mode, int offset, int rows, int cols);

   public abstract boolean isCached();

   /**
    * Writes a block read as rows rows of cols doubles into columns offset ... offset + cols - 1
    * of this storage seen as a matrix of rows rows.
    */
   abstract void storeBlock(ArrayAccess access, int offset, int rows, int cols);
}
