package unnamed;

final class ValueChecks {
   /**
    * True when values[begin .. begin+length) is a usable range; false for a null array, a negative
    * begin or length, a range past the end, or an empty range when allowEmpty is false.
    */
   static boolean verify(double[] values, int begin, int length, boolean allowEmpty) {
      if(values == null || begin < 0 || length < 0 || begin + length > values.length) {
         return false;
      }

      return length != 0 || allowEmpty;
   }
}
