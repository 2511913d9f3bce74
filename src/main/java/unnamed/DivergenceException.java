/*
 * An ArithmeticException whose message is filled from an ErrorFormat pattern.
 */
package unnamed;

public class DivergenceException extends ArithmeticException {
   public DivergenceException(ErrorFormat format, Object[] arguments) {
      super(String.format(format.pattern, arguments));
   }
}
