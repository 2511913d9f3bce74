/*
 * An IllegalArgumentException whose message is filled from an ErrorFormat pattern.
 */
package unnamed;

public class RangeException extends IllegalArgumentException {
   public RangeException(ErrorFormat format, Object[] arguments) {
      super(String.format(format.pattern, arguments));
   }
}
