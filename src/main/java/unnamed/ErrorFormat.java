package unnamed;

/**
 * Message patterns; the exceptions fill the %s places with their arguments in order.
 */
public enum ErrorFormat {
   CONTINUED_FRACTION_INFINITY_DIVERGENCE("continued fraction diverges to infinity at x = %s"),
   CONTINUED_FRACTION_NAN_DIVERGENCE("continued fraction diverges to NaN at x = %s"),
   NON_CONVERGENT_CONTINUED_FRACTION("continued fraction does not converge within %s iterations at x = %s"),
   OUT_OF_BOUNDS_QUANTILE_VALUE("quantile %s lies outside (%s, %s]");

   final String pattern;

   private ErrorFormat(String pattern) {
      this.pattern = pattern;
   }
}
