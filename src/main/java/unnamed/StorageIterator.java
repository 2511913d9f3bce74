/*
 * Reads and writes a storage range through blocks of at most 4096 doubles fetched with getArray,
 * passing its mode on unchanged. The current double is access.data[index]. next moves on, and at a
 * block's end it closes that block and fetches the next. close flushes whatever block is current.
 * An empty range, with start at or past end, fetches nothing and leaves access null.
 */
package unnamed;

/**
 * Walks positions start ... end - 1 of storage, one getArray block at a time.
 */
final class StorageIterator implements DataIterator {
   private static final int BLOCK_SIZE = 4096;
   private DataStorage storage;
   private int mode;
   private long position;
   private long end;
   private ArrayAccess access;
   private int index;

   StorageIterator(DataStorage storage, int mode, long start, long end) {
      this.storage = storage;
      this.mode = mode;
      this.position = start;
      this.end = end;
      this.fetch();
   }

   private void fetch() {
      if(this.position < this.end) {
         // The last block is cut short, so start 0 and end 10000 give blocks of 4096, 4096 and
         // 1808.
         this.access = this.storage.getArray(this.mode, this.position, (int)Math.min(this.end - this.position, BLOCK_SIZE));
         this.index = this.access.offset;
      }

   }

   @Override
   public final double getDouble() {
      return this.access.data[this.index];
   }

   @Override
   public final void setDouble(double value) {
      this.access.data[this.index] = value;
   }

   @Override
   public final void next() {
      ++this.position;
      ++this.index;
      // Leaving a block flushes it, which writes it back when the mode has bit 2.
      if(this.index == this.access.offset + this.access.length) {
         this.close();
         this.fetch();
      }

   }

   @Override
   public final void close() {
      if(this.access != null) {
         this.access.flush();
         this.access = null;
      }

   }
}
