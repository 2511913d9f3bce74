/*
 * Makes DataStorage instances and tells whether a storage is of its kind.
 */
package unnamed;

public abstract class StorageFactory {
   protected abstract DataStorage create();

   protected abstract boolean isInstance(DataStorage storage);

   protected abstract DataStorage createDefault();
}
