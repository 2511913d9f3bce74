/*
 * An IllegalStateException whose message comes from an ErrorFormat pattern or a maximum count.
 */
package unnamed;

public class CountExceededException extends IllegalStateException {
   public CountExceededException(ErrorFormat format, Object[] arguments) {
      super(String.format(format.pattern, arguments));
   }

   public CountExceededException(Integer max) {
      super("count exceeds its maximum of " + max);
   }
}
