/*
 * For each column j it reads x0, x1 and x2 at the same position of the three storages and combines
 * them with the owner's modular add, subtract and multiply. It then writes y0, y1 and y2 back
 * through iterators opened in mode 3, which both reads and writes. The twiddles start at
 * root^start and rootSquared^start and are multiplied by root and rootSquared once per column, so
 * each runnable needs only two pow calls. The constructor only stores its arguments. run does all
 * the work and closes the three iterators at the end so their last blocks are flushed.
 */
package unnamed;

/**
 * Length-3 transforms of columns start ... start + length - 1, with twiddles root^j and
 * rootSquared^j for column j; owner's modulus does the arithmetic.
 */
final class TransformRunnable implements Runnable {
   private Transform owner;
   private DataStorage storage0;
   private DataStorage storage1;
   private DataStorage storage2;
   private long start;
   private long length;
   private double root;
   private double rootSquared;
   private double minusThreeHalves;
   private double shiftedPower;
   private boolean inPlace;

   TransformRunnable(Transform owner, DataStorage storage0, DataStorage storage1, DataStorage storage2, long start, long length, double root, double rootSquared, double minusThreeHalves, double shiftedPower, boolean inPlace) {
      this.owner = owner;
      this.storage0 = storage0;
      this.storage1 = storage1;
      this.storage2 = storage2;
      this.start = start;
      this.length = length;
      this.root = root;
      this.rootSquared = rootSquared;
      this.minusThreeHalves = minusThreeHalves;
      this.shiftedPower = shiftedPower;
      this.inPlace = inPlace;
   }

   @Override
   public final void run() {
      Transform m = this.owner;
      DataIterator iterator0 = this.storage0.iterator(3, this.start, this.start + this.length);
      DataIterator iterator1 = this.storage1.iterator(3, this.start, this.start + this.length);
      DataIterator iterator2 = this.storage2.iterator(3, this.start, this.start + this.length);
      // Starting at root^start lets a runnable for a later part of the range continue the twiddle
      // sequence where the part before it stops, so start 4 gives root^4 for its first column.
      double twiddle1 = m.pow(this.root, this.start);
      double twiddle2 = m.pow(this.rootSquared, this.start);

      for(long j = 0L; j < this.length; ++j) {
         double x0 = iterator0.getDouble();
         double x1 = iterator1.getDouble();
         double x2 = iterator2.getDouble();
         // The inverse direction twiddles the inputs, the forward one the outputs.
         if(this.inPlace) {
            x1 = m.multiply(x1, twiddle1);
            x2 = m.multiply(x2, twiddle2);
         }

         // With w3 the cube root: y1 = x0 + w3*x1 + w3^2*x2 and y2 = x0 + w3^2*x1 + w3*x2, since
         // w3^2 = -1 - w3.
         double sum = m.add(x1, x2);
         double difference = m.subtract(x1, x2);
         double y0 = m.add(x0, sum);
         // With minusThreeHalves holding -3/2, u = x0 + sum - 3/2*sum = x0 - sum/2, the part that
         // y1 and y2 share before adding or subtracting v.
         double u = m.add(y0, m.multiply(this.minusThreeHalves, sum));
         double v = m.multiply(this.shiftedPower, difference);
         double y1 = m.add(u, v);
         double y2 = m.subtract(u, v);
         if(!this.inPlace) {
            y1 = m.multiply(y1, twiddle1);
            y2 = m.multiply(y2, twiddle2);
         }

         iterator0.setDouble(y0);
         iterator1.setDouble(y1);
         iterator2.setDouble(y2);
         iterator0.next();
         iterator1.next();
         iterator2.next();
         twiddle1 = m.multiply(twiddle1, this.root);
         twiddle2 = m.multiply(twiddle2, this.rootSquared);
      }

      iterator0.close();
      iterator1.close();
      iterator2.close();
   }
}
