package unnamed;

/**
 * A statistic that also keeps a running value: increment adds one value, getResult and getN give
 * the running result and count, clear starts over.
 */
public abstract class AbstractStorelessStatistic extends AbstractStatistic {
   public abstract double getResult();

   public abstract long getN();

   public abstract void clear();

   public abstract void increment(double value);
}
