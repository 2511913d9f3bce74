/*
 * Double-valued channel storage of 8 bytes per unit; array views are Buffered windows at offset +
 * start, subsequences are Nodes with a shifted offset, and block views are Chunked arrays stored
 * back through storeBlock.
 */
package unnamed;

public class Node extends ChannelStorage {
   public Node() {
   }

   private Node(Node storage, long offset, long length) {
      super(storage, offset, length);
   }

   @Override
   protected final ArrayAccess getArray(int mode, long start, int length) {
      return new Buffered(this, mode, this.offset + start, length);
   }

   @Override
   protected final DataStorage subsequence(long start, long length) {
      return new Node(this, start + this.offset, length);
   }

   @Override
   public final DataIterator iterator(int mode, long start, long end) {
      // A mode with neither bit 1 nor bit 2 set is rejected.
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
}
