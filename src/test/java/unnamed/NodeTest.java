/*
 * Tests a Node that stores doubles, through its DataIterator and ArrayAccess views. written fills
 * position i with i + 0.5 through an iterator opened with mode 2, and read reads through one
 * opened with mode 1; every iterator is closed after use. The cases cover a run longer than one
 * iterator block, a subsequence, a block written back with flush, and that mode 1 writes nothing
 * while mode 0 is refused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NodeTest {
   // Position i holds i + 0.5.
   private static Node written(int n) {
      Node node = new Node();
      // The arguments are mode, start and count: 2 writes, from 0, n values.
      DataIterator iterator = node.iterator(2, 0L, (long)n);
      for(int i = 0; i < n; ++i) {
         iterator.setDouble(i + 0.5D);
         iterator.next();
      }
      iterator.close();
      return node;
   }

   private static double[] read(DataStorage storage, int n) {
      double[] values = new double[n];
      DataIterator iterator = storage.iterator(1, 0L, (long)n);
      for(int i = 0; i < n; ++i) {
         values[i] = iterator.getDouble();
         iterator.next();
      }
      iterator.close();
      return values;
   }

   @Test
   public void readsBackWhatWasWritten() {
      // More doubles than one iterator block.
      double[] values = read(written(5000), 5000);
      for(int i = 0; i < 5000; ++i) {
         assertEquals(i + 0.5D, values[i], 0.0D);
      }
   }

   @Test
   public void subsequenceReadsItsPart() {
      // The subsequence of 20 values starting at 10 reads back 10.5 through 29.5.
      double[] values = read(written(30).subsequence(10L, 20L), 20);
      for(int i = 0; i < 20; ++i) {
         assertEquals(i + 10.5D, values[i], 0.0D);
      }
   }

   @Test
   public void blockLandsInItsColumns() {
      // 3 rows of 4; the block is columns 1 and 2.
      Node node = written(12);
      // Mode 2, starting at column 1, 3 rows, 2 columns: 6 values stored row by row.
      ArrayAccess block = node.getBlockArray(2, 1, 3, 2);
      for(int i = 0; i < 6; ++i) {
         block.data[i] = -i;
      }
      // flush writes the block back into the node's positions.
      block.flush();
      double[] values = read(node, 12);
      for(int i = 0; i < 12; ++i) {
         int row = i / 4;
         int col = i % 4;
         // Block cell (row, col − 1) holds −(row*2 + col − 1): position 6, row 1 column 2, holds
         // −3, while position 4 keeps 4.5.
         assertEquals(col == 1 || col == 2 ? -(row * 2 + col - 1) : i + 0.5D, values[i], 0.0D);
      }
   }

   @Test
   public void withoutWriteBitNothingChangesAndModeZeroThrows() {
      Node node = written(12);
      // A whole 3 by 4 block opened with mode 1 and flushed leaves the data as it was.
      node.getBlockArray(1, 0, 3, 4).flush();
      DataIterator iterator = node.iterator(1, 0L, 12L);
      // setDouble on a mode 1 iterator does not reach the stored value.
      iterator.setDouble(-1.0D);
      iterator.close();
      double[] values = read(node, 12);
      for(int i = 0; i < 12; ++i) {
         assertEquals(i + 0.5D, values[i], 0.0D);
      }
      try {
         // Mode 0 must throw IllegalArgumentException; reaching fail means it did not.
         node.iterator(0, 0L, 1L);
         fail();
      } catch(IllegalArgumentException expected) {
      }
   }
}
