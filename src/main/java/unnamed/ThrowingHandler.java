/*
 * Reacts to an exceeded count by throwing CountExceededException with the maximum.
 */
package unnamed;

final class ThrowingHandler implements CountHandler {
   @Override
   public final void handle(int maximum) {
      throw new CountExceededException(maximum);
   }
}
