/*
 * A Strategy that only keeps the size n it was made with.
 */
package unnamed;

final class SmallStrategy implements Strategy {
   final int n;

   SmallStrategy(int n) {
      this.n = n;
   }
}
