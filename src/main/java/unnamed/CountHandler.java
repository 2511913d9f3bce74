package unnamed;

/**
 * Called by Counter on each increment past its maximum.
 */
public interface CountHandler {
   void handle(int maximum);
}
