/*
 * Read-only channel that serves an array's doubles in order from a cursor starting at 0; it never
 * signals end of stream, and close does nothing.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.channels.ReadableByteChannel;

final class Reader implements ReadableByteChannel {
   private double[] source;
   private int position;

   Reader(double[] source) {
      this.source = source;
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
   public final int read(ByteBuffer buffer) {
      DoubleBuffer doubles = buffer.asDoubleBuffer();
      int remaining = doubles.remaining();
      // The double view has its own position, so the byte buffer is moved on separately, by 8
      // bytes per double copied.
      doubles.put(this.source, this.position, remaining);
      this.position += remaining;
      ((Buffer)buffer).position(buffer.position() + (remaining << 3));
      return remaining << 3;
   }
}
