package unnamed;

/**
 * One factor-3 step over columns offset ... offset + length - 1 of three storages.
 */
public interface TransformStep {
   void run(DataStorage storage0, DataStorage storage1, DataStorage storage2, long offset, long length, long power, long totalLength, boolean inPlace, int modulusIndex);
}
