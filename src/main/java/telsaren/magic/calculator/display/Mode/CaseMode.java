/*
 * Abstract base for modes that hold child NormalModes, adding focus lookup, cursor entry from
 * either side and point testing.
 */
package telsaren.magic.calculator.display.Mode;

abstract public class CaseMode extends Mode {

    public CaseMode(Mode prnt) {
        super(prnt);
    }

    public CaseMode(Mode prnt,int depth) {
        super(prnt,depth);
    }

    abstract public NormalMode getFocusedMode();

    abstract protected void moveIntoFromLeft();
    abstract protected void moveIntoFromRight();

    abstract protected int testPoint(int x, int y);
}
