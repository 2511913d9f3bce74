/*
 * An empty marker type, and the shown implementations only hold a size.
 */
package unnamed;

public interface Strategy {
}
