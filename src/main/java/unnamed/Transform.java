/*
 * Runs one transform step over three storages whose total length is three times power: it sets the
 * modulus for modulusIndex, derives a root and constants from it, and dispatches a Task.
 */
package unnamed;

public class Transform extends ModularArithmetic implements TransformStep, TransformLimits {
   @Override
   public final long size() {
      return 26388279066624L;
   }

   @Override
   public final void run(DataStorage storage0, DataStorage storage1, DataStorage storage2, long offset, long length, long power, long totalLength, boolean inPlace, int modulusIndex) {
      assert totalLength == 3L * power;
      this.setModulus(ModuliTables.moduli[modulusIndex]);
      double root;
      if(inPlace) {
         // inPlace selects the inverse root, and otherwise the forward root is used; both are
         // computed for totalLength.
         root = this.inverseNthRoot(ModuliTables.primitiveRoots[modulusIndex], totalLength);
      } else {
         root = this.forwardNthRoot(ModuliTables.primitiveRoots[modulusIndex], totalLength);
      }

      double rootPower = this.pow(root, power);
      double rootSquared = this.multiply(root, root);
      double threeHalves = this.divide(3.0D, 2.0D);
      double minusThreeHalves;
      // Negation modulo the modulus, with 0 kept as 0 so the value stays below the modulus.
      if(threeHalves == 0.0D) {
         minusThreeHalves = 0.0D;
      } else {
         minusThreeHalves = this.modulus - threeHalves;
      }

      double shiftedPower = this.add(rootPower, this.divide(1.0D, 2.0D));
      ParallelTask task = new Task(this, length, storage0, storage1, storage2, offset, root, rootSquared, minusThreeHalves, shiftedPower, inPlace);
      // Parallel only when the length fits in an int and all three storages are cached; otherwise
      // task.run is called directly.
      if(length <= Integer.MAX_VALUE && storage0.isCached() && storage1.isCached() && storage2.isCached()) {
         ParallelRunner.runParallel(task);
      } else {
         task.run();
      }
   }
}
