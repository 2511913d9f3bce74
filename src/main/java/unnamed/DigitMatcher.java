/*
 * Guava CharMatcher that accepts exactly what Character.isDigit accepts, including non-ASCII
 * Unicode digits.
 */
package unnamed;

import com.google.common.base.CharMatcher;

public final class DigitMatcher extends CharMatcher {
   public DigitMatcher(String description) {
      super();
   }

   @Override
   public final boolean matches(char c) {
      return Character.isDigit(c);
   }

   @Override
   public final boolean apply(Character o) {
      return super.apply((Character)o);
   }
}
