package unnamed;

/**
 * Work over positions 0 ... length - 1 that can be cut into runnables for parts of the range.
 */
public abstract class ParallelTask {
   final long length;

   protected ParallelTask(long length) {
      this.length = length;
   }

   public abstract Runnable createRunnable(long start, long length);

   // The whole range on the calling thread.
   public final void run() {
      this.createRunnable(0L, this.length).run();
   }
}
