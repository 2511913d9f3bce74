/*
 * Storage factory that creates and recognizes ArrayStorage instances and uses Node storage as its
 * default.
 */
package unnamed;

public final class Factory extends StorageFactory {
   @Override
   protected final DataStorage create() {
      return new ArrayStorage();
   }

   @Override
   protected final boolean isInstance(DataStorage storage) {
      return storage instanceof ArrayStorage;
   }

   @Override
   protected final DataStorage createDefault() {
      return new Node();
   }
}
