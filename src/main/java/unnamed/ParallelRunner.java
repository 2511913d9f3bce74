package unnamed;

import java.util.stream.IntStream;

final class ParallelRunner {
   // One part per core, lengths differing by at most one; returns when all parts are done.
   static void runParallel(ParallelTask task) {
      long length = task.length;
      int parts = (int)Math.max(1L, Math.min(Runtime.getRuntime().availableProcessors(), length));
      long base = length / parts;
      long rest = length % parts;
      IntStream.range(0, parts).parallel().forEach((part) -> {
         long start = part * base + Math.min(part, rest);
         task.createRunnable(start, base + (part < rest ? 1L : 0L)).run();
      });
   }
}
