package unnamed;

// Lookup tables from constant values to switch cases.
public final class SwitchMaps {
   private static int[] mode3Map;
   public static final int[] mode2Map;

   static {
      // Loads Mode3 before filling its table; Mode2 is handled the same way below.
      Mode3.values();
      mode3Map = new int[2];
      // Index 1 maps to case 1 and index 0 to case 2.
      mode3Map[1] = 1;
      mode3Map[0] = 2;

      Mode2.values();
      mode2Map = new int[2];
      mode2Map[0] = 1;
      mode2Map[1] = 2;
   }
}
