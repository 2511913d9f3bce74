/*
 * Write-only channel that stores incoming doubles into an array from a cursor starting at 0; it
 * stays open, and close does nothing.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.channels.WritableByteChannel;

final class Writer implements WritableByteChannel {
   private double[] target;
   private int position;

   Writer(double[] target) {
      this.target = target;
      this.position = 0;
   }

   @Override
   public final void close() {
   }

   @Override
   public final boolean isOpen() {
      return true;
   }

   @Override
   public final int write(ByteBuffer buffer) {
      DoubleBuffer doubles = buffer.asDoubleBuffer();
      int remaining = doubles.remaining();
      // get throws if the target has fewer free slots than whole doubles remain; the byte buffer
      // is advanced separately because the view keeps its own position.
      doubles.get(this.target, this.position, remaining);
      this.position += remaining;
      ((Buffer)buffer).position(buffer.position() + (remaining << 3));
      return remaining << 3;
   }
}
