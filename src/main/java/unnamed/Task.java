/*
 * Parallel work item for one Transform step that keeps the storages, the base offset and the
 * precomputed modular constants; createRunnable builds a TransformRunnable for any subrange of its
 * length.
 */
package unnamed;

final class Task extends ParallelTask {
   private Transform owner;
   private DataStorage storage0;
   private DataStorage storage1;
   private DataStorage storage2;
   private long offset;
   private double root;
   private double rootSquared;
   private double minusThreeHalves;
   private double shiftedPower;
   private boolean inPlace;

   Task(Transform owner, long length, DataStorage storage0, DataStorage storage1, DataStorage storage2, long offset, double root, double rootSquared, double minusThreeHalves, double shiftedPower, boolean inPlace) {
      super(length);
      this.owner = owner;
      this.storage0 = storage0;
      this.storage1 = storage1;
      this.storage2 = storage2;
      this.offset = offset;
      this.root = root;
      this.rootSquared = rootSquared;
      this.minusThreeHalves = minusThreeHalves;
      this.shiftedPower = shiftedPower;
      this.inPlace = inPlace;
   }

   @Override
   public final Runnable createRunnable(long start, long length) {
      // start is relative to this task, so the base offset is added to give the runnable's
      // position in the storages; all the constants pass through unchanged.
      return new TransformRunnable(this.owner, this.storage0, this.storage1, this.storage2, this.offset + start, length, this.root, this.rootSquared, this.minusThreeHalves, this.shiftedPower, this.inPlace);
   }
}
