/*
 * A Strategy that only keeps the size n it was made with.
 */
package unnamed;

final class LargeStrategy implements Strategy {
   final int n;

   LargeStrategy(int n) {
      this.n = n;
   }
}
