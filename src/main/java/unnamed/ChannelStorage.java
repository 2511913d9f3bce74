package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Doubles kept in a temporary file, deleted on exit; views share the file. Byte positions are
 * absolute in the file.
 */
public abstract class ChannelStorage extends DataStorage {
   private static final int TRANSFER_SIZE = 65536;
   private final FileChannel channel;
   private final boolean view;

   protected ChannelStorage() {
      try {
         File file = File.createTempFile("storage", ".tmp");
         file.deleteOnExit();
         this.channel = new RandomAccessFile(file, "rw").getChannel();
      } catch(IOException e) {
         throw new UncheckedIOException(e);
      }

      this.view = false;
   }

   protected ChannelStorage(ChannelStorage storage, long offset, long length) {
      super(storage, offset, length);
      this.channel = storage.channel;
      this.view = true;
   }

   @Override
   public boolean isCached() {
      return false;
   }

   void transferTo(WritableByteChannel target, long position, long size) {
      try {
         while(size > 0L) {
            long count = this.channel.transferTo(position, size, target);
            // Nothing comes from past the end of the file: what was never written stays as target had it.
            if(count <= 0L) {
               break;
            }

            position += count;
            size -= count;
         }

      } catch(IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   void transferFrom(ReadableByteChannel source, long position, long size) {
      // Positional writes grow the file, also when position lies past its end.
      ByteBuffer buffer = ByteBuffer.allocate((int)Math.min(size, TRANSFER_SIZE));

      try {
         while(size > 0L) {
            ((Buffer)buffer).clear();
            ((Buffer)buffer).limit((int)Math.min(size, buffer.capacity()));
            if(source.read(buffer) < 0) {
               break;
            }

            ((Buffer)buffer).flip();

            while(buffer.hasRemaining()) {
               int count = this.channel.write(buffer, position);
               position += count;
               size -= count;
            }
         }

      } catch(IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   @Override
   void storeBlock(ArrayAccess access, int offset, int rows, int cols) {
      try {
         // A view has the length it was made with; the whole storage holds what its file holds.
         long width = (this.view ? this.length : this.channel.size() >> 3) / rows;
         ByteBuffer buffer = ByteBuffer.allocate(cols << 3);

         for(int row = 0; row < rows; ++row) {
            // Row row of the block goes to columns offset ... offset + cols - 1 of matrix row row.
            ((Buffer)buffer).clear();
            buffer.asDoubleBuffer().put(access.data, access.offset + row * cols, cols);
            long position = (this.offset + row * width + offset) << 3;

            while(buffer.hasRemaining()) {
               position += this.channel.write(buffer, position);
            }
         }

      } catch(IOException e) {
         throw new UncheckedIOException(e);
      }
   }
}
