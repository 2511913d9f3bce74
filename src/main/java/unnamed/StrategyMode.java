/*
 * An empty marker type for the mode a ModeStrategy carries.
 */
package unnamed;

public interface StrategyMode {
}
