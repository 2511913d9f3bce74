/*
 * A Strategy that only keeps the size n it was made with.
 */
package unnamed;

final class MediumStrategy implements Strategy {
   final int n;

   MediumStrategy(int n) {
      this.n = n;
   }
}
