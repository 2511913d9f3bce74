/*
 * Pair of fixed references whose equality and hash combine both elements, with null elements
 * allowed.
 */
package unnamed;

public class Pair {
   public final Object first;
   public final Object second;

   public Pair(Object first, Object second) {
      this.first = first;
      this.second = second;
   }

   public Object getSecond() {
      return this.second;
   }

   @Override
   public boolean equals(Object other) {
      // Identical instances are equal, and so are pairs whose elements are both null or equal;
      // null and non-Pair arguments are not, and subclasses count as Pair.
      boolean equal = true;
      if(this != other) {
         if(!(other instanceof Pair)) {
            return false;
         }

         Pair pair = (Pair)other;
         if(this.first == null) {
            if(pair.first != null) {
               equal = false;
            } else if(this.second != null) {
               equal = this.second.equals(pair.second);
            } else if(pair.second != null) {
               equal = false;
            }
         } else if(this.first.equals(pair.first)) {
            if(this.second != null) {
               equal = this.second.equals(pair.second);
            } else if(pair.second != null) {
               equal = false;
            }
         } else {
            equal = false;
         }
      }

      return equal;
   }

   @Override
   public int hashCode() {
      int firstHash;
      if(this.first == null) {
         firstHash = 0;
      } else {
         firstHash = this.first.hashCode();
      }

      int secondHash;
      if(this.second == null) {
         secondHash = 0;
      } else {
         secondHash = this.second.hashCode();
      }

      // This is parsed as (firstHash * 37 + secondHash) ^ (secondHash >>> 16); for element hashes
      // 1 and 2 that is 39 ^ 0 = 39, and null elements hash as 0.
      return firstHash * 37 + secondHash ^ secondHash >>> 16;
   }

   @Override
   public String toString() {
      return "[" + this.first + ", " + this.getSecond() + "]";
   }
}
