package unnamed;

/**
 * Supplies two parameters and the creation slots a subclass fills.
 */
public abstract class StrategyBuilder {
   protected abstract float getAlpha();

   protected abstract float getBeta();

   protected abstract Strategy createA(int n);

   protected abstract Strategy createAWithMode(int n, StrategyMode mode);

   protected abstract Strategy createB(int n);

   protected abstract Strategy createC(int n);
}
