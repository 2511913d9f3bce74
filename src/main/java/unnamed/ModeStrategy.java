/*
 * A Strategy holding a size n and the StrategyMode it was made with.
 */
package unnamed;

final class ModeStrategy implements Strategy {
   final int n;
   final StrategyMode mode;

   ModeStrategy(int n, StrategyMode mode) {
      this.n = n;
      this.mode = mode;
   }
}
