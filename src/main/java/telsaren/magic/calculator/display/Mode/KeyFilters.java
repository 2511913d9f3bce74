/*
 * Shared key filters for NormalModes that answer ALLOWED or UNACCEPTED for a key about to be
 * entered at a position.
 */
package telsaren.magic.calculator.display.Mode;

import java.util.List;

import telsaren.magic.calculator.express.ComputeKey;

public class KeyFilters {

    /**
     * Admits only keys whose Id lies in 0 to 9.
     */
    public static final NormalMode.OnKeySentListener IntegerKeyFilter = new NormalMode.OnKeySentListener() {

        @Override
        public int onKeySent(NormalMode mode, int pos, ComputeKey key) {
            return (key.Id >= 0 && key.Id <= 9) ? ALLOWED : UNACCEPTED;
        }
    };

    public static final NormalMode.OnKeySentListener NumKeyFilter = new NormalMode.OnKeySentListener() {

        @Override
        public int onKeySent(NormalMode mode, int pos, ComputeKey key) {
            List<ComputeKey> keyList = mode.getKeys();
            // Admits number parts, constants, variables, Extract and Fraction. Minus is admitted
            // only at position 0 while no Minus is present, so "-3" passes but a second Minus is
            // refused.
            return ((key != ComputeKey.Minus || pos != 0 || keyList.contains(key))
                        && !key.isPartOfNum()
                        && !key.isContant() && !key.isVariable()
                        && key != ComputeKey.Extract && key != ComputeKey.Fraction)
                   ? UNACCEPTED : ALLOWED;
        }
    };
}
