package unnamed;

public interface TransformLimits {
   // The longest transform length.
   long size();
}
