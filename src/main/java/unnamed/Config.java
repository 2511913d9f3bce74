/*
 * Fills the StrategyBuilder hooks with two fixed float values, and with SmallStrategy,
 * ModeStrategy, MediumStrategy and LargeStrategy instances built for the given n.
 */
package unnamed;

public final class Config extends StrategyBuilder {
   @Override
   protected final float getAlpha() {
      return 4.3F;
   }

   @Override
   protected final Strategy createA(int n) {
      return new SmallStrategy(n);
   }

   @Override
   protected final Strategy createAWithMode(int n, StrategyMode mode) {
      return new ModeStrategy(n, mode);
   }

   @Override
   protected final float getBeta() {
      return 6.2F;
   }

   @Override
   protected final Strategy createB(int n) {
      return new MediumStrategy(n);
   }

   @Override
   protected final Strategy createC(int n) {
      return new LargeStrategy(n);
   }
}
