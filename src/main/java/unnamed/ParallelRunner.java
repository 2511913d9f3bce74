package unnamed;

import java.util.stream.IntStream;

final class ParallelRunner {
   // One part per core, lengths differing by at most one; returns when all parts are done.
   static void runParallel(ParallelTask task) {
      long length = task.length;
      int parts = (int)Math.max(1L, Math.min((long)Runtime.getRuntime().availableProcessors(), length));
      long base = length / (long)parts;
      long rest = length % (long)parts;
      IntStream.range(0, parts).parallel().forEach((part) -> {
         long start = (long)part * base + Math.min((long)part, rest);
         task.createRunnable(start, base + ((long)part < rest ? 1L : 0L)).run();
      });
   }
}
