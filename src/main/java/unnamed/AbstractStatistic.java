package unnamed;

/**
 * A statistic computed over the range values[begin .. begin+length).
 */
public abstract class AbstractStatistic {
   public abstract double evaluate(double[] values, int begin, int length);
}
