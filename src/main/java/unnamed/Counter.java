/*
 * Counts increments and passes the maximum to the handler on each increment past it; the
 * no-argument counter has maximum 0 and a ThrowingHandler, so its first increment throws.
 */
package unnamed;

public final class Counter {
   public int count = 0;
   public int maximum;
   private final CountHandler handler;

   public Counter() {
      this(0);
   }

   private Counter(int maximum) {
      this(0, new ThrowingHandler());
   }

   public Counter(int maximum, CountHandler handler) {
      this.maximum = maximum;
      this.handler = handler;
   }

   public final void increment() {
      ++this.count;
      if(this.count > this.maximum) {
         this.handler.handle(this.maximum);
      }

   }
}
