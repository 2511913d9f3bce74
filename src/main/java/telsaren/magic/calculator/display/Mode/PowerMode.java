/*
 * Builds, edits, draws and serializes an exponent expression from a base subtree and an exponent
 * NormalMode placed to its right. The base is either a NormalMode, which gets a key filter, or a
 * BaoKuoMode, and the exponent works at a depth derived from the base depth. measure must run
 * before layout, because layout reads the widths and center heights that measure stores. Cursor
 * moves pass between base and exponent and otherwise go up to the parent. The keys are written as
 * a Power mode holding the base keys and then the exponent keys, and the Builder reads them back
 * in that order.
 */
package telsaren.magic.calculator.display.Mode;

import android.graphics.Canvas;

import java.util.List;

import telsaren.magic.calculator.express.ComputeKey;

public class PowerMode extends CaseMode {
    // The base takes either a single constant/variable or a plain number with at most one dot
    private static final NormalMode.OnKeySentListener DISHU_KEY_FILTER = new NormalMode.OnKeySentListener() {
        // Any key is ALLOWED while the base is empty. Once its first key is a constant or
        // variable, every later key is refused. Otherwise only digits and one Dot pass: a base
        // "3." refuses a second Dot and any operator.
        @Override
        public int onKeySent(NormalMode mode, int keyIndex, ComputeKey key) {
            List<ComputeKey> keys = mode.getKeys();
            if (!keys.isEmpty()) {
                ComputeKey firstKey = keys.get(0);
                if (firstKey.isContant() || firstKey.isVariable()) {
                    return UNACCEPTED;
                }
                if (key == ComputeKey.Dot) {
                    return keys.contains(ComputeKey.Dot) ? UNACCEPTED : ALLOWED;
                } else return key.isPartOfNum() ? ALLOWED : UNACCEPTED;
            } else return ALLOWED;
        }
    };

    private Mode mDiShuMode;
    private NormalMode mZhiShuMode;
    /**
     * The distance from this mode's top to the exponent's center line, set in measure and read in
     * layout.
     */
    private int mZhiShuCenterHeight;

    /**
     * Used by the Builder, whose setters fill the base and exponent fields after construction.
     */
    private PowerMode() {
        super(null);
    }


    /**
     * Takes over an existing NormalMode as the base: it installs the filter, reparents the base
     * and moves it to this mode's depth, then creates a new exponent NormalMode.
     */
    public PowerMode(Mode prnt, int depth, NormalMode diShu ) {
        super(prnt, depth);
        diShu.setOnKeySentListener(DISHU_KEY_FILTER);
        diShu.mParent = this;
        diShu.setDepth(mDepth);
        mDiShuMode = diShu;
        mZhiShuMode = new NormalMode(this, getZhiShuDepth(mDepth));
    }

    /**
     * Same as the NormalMode constructor, but a bracketed base gets no key filter.
     */
    public PowerMode(Mode prnt, int depth, BaoKuoMode diShu ) {
        super(prnt, depth);
        diShu.mParent = this;
        diShu.setDepth(mDepth);
        mDiShuMode = diShu;
        mZhiShuMode = new NormalMode(this, getZhiShuDepth(mDepth));
    }

    public NormalMode getFocusedMode() {
        return mZhiShuMode;
    }

    /**
     * Moves the depth halfway toward 12 and rounds down: 0 gives 6, 1 gives 6, 4 gives 8, and 12
     * stays 12.
     */
    private static int getZhiShuDepth(int diShuDepth) {
        return (diShuDepth + 12) / 2;
    }

    public Mode getDiShuMode() {
        return mDiShuMode;
    }

    /**
     * For a bracketed base this returns its inner NormalMode, so the cursor moves land inside the
     * brackets.
     */
    public NormalMode getDiShuNormalMode() {
        return (mDiShuMode instanceof BaoKuoMode) ? ((BaoKuoMode) mDiShuMode)
                .getFocusedMode() : (NormalMode) mDiShuMode;
    }

    protected void moveIntoFromLeft() {
        getDiShuNormalMode().setCursorAtFirst();
    }

    protected void moveIntoFromRight() {
        mZhiShuMode.setCursorAtLast();
    }

    /**
     * Gives 1 only when the base is a BaoKuoMode whose own testPoint gives 1. A plain base always
     * gives 0.
     */
    protected int testPoint(int x, int y) {
        return (mDiShuMode instanceof BaoKuoMode)
                && ((BaoKuoMode) mDiShuMode).testPoint(x, y) == 1 ? 1 : 0;
    }

    /**
     * Keeps the exponent depth derived from the new depth, so the two parts stay in step.
     */
    protected void onDepthChanged(int old, int now) {
        mDiShuMode.setDepth(now);
        mZhiShuMode.setDepth(getZhiShuDepth(now));
    }

    /**
     * Routes the click by x against the areas from the last layout. Right of the exponent, the
     * cursor goes to the exponent's end. Within the exponent's span, the exponent handles the
     * click. Otherwise the base handles it, unless a bracketed base's testPoint gives 2, which
     * puts the cursor at the exponent's start.
     */
    public void onClick(int x, int y) {
        if (x >= mZhiShuMode.mArea.right) {
            mZhiShuMode.setCursorAtLast();
        } else if (x >= mZhiShuMode.mArea.left) {
            mZhiShuMode.onClick(x, y);
        } else {
            if ((mDiShuMode instanceof BaoKuoMode)
                    && ((BaoKuoMode) mDiShuMode).testPoint(x, y) == 2) {
                mZhiShuMode.setCursorAtFirst();
                return;
            }
            mDiShuMode.onClick(x, y);
        }
    }

    /**
     * An empty exponent gives the base expression alone. Base "2" with exponent "3" gives
     * "(2)^(3)". An exponent with an empty base throws.
     */
    public String toExpression() throws ParsingException {
        String expr = mDiShuMode.toExpression();
        String zhiShu = mZhiShuMode.toExpression();

        if (!"".equals(zhiShu)) {
            if ("".equals(expr))
                throw new ParsingException(ParsingException.NO_DISHU_IN_POWER);

            return String.format("(%s)^(%s)", expr, zhiShu);
        }
        return expr;
    }

    public void draw(Canvas canvas) {
        mZhiShuMode.draw(canvas);
        mDiShuMode.draw(canvas);
    }

    /**
     * Left from the exponent enters the end of the base; left from the base leaves this mode
     * toward the parent.
     */
    protected void moveToLeftFromChild(Mode child) {
        if (child == mZhiShuMode) {
            getDiShuNormalMode().setCursorAtLast();
        } else {
            mParent.moveToLeftFromChild(this);
        }
    }

    /**
     * Right from the base enters the start of the exponent; right from the exponent leaves to the
     * parent.
     */
    protected void moveToRightFromChild(Mode child) {
        if (child == mZhiShuMode) {
            mParent.moveToRightFromChild(this);
        } else {
            mZhiShuMode.setCursorAtFirst();
        }
    }

    protected void layout(int x, int y) {
        this.mArea.set(x, y, x + mWantedWidth, y + mWantedHeight);
        // The base center line is set at mCenterHeight below the top, and the exponent starts
        // right after the base width.
        mDiShuMode.layout(mArea.left, mArea.top + mCenterHeight
                - mDiShuMode.mCenterHeight);
        mZhiShuMode.layout(mArea.left + mDiShuMode.mWantedWidth, mArea.top
                + mZhiShuCenterHeight - mZhiShuMode.mCenterHeight);
    }

    /**
     * d is 0 for a plain base, else getBaoKuoTopDis. With a base center of 10 and height 20 and an
     * exponent center of 8: for d=0, center is 18, exponent center 8, height 28. For d=5: 13, 8,
     * 23. For d=12: 10, 12, 20.
     */
    protected void measure() {
        mDiShuMode.measure();
        mZhiShuMode.measure();

        int d = 0;
        if (mDiShuMode instanceof BaoKuoMode) {
            d = ((BaoKuoMode) mDiShuMode).getBaoKuoTopDis();
        }

        mWantedWidth = mDiShuMode.mWantedWidth + mZhiShuMode.mWantedWidth;
        mCenterHeight = mDiShuMode.mCenterHeight
                + Math.max(0, mZhiShuMode.mCenterHeight - d);
        mZhiShuCenterHeight = Math.max(d, mZhiShuMode.mCenterHeight);
        // The base starts mZhiShuCenterHeight - d below the top, and the power ends with it.
        mWantedHeight = mDiShuMode.mWantedHeight + mZhiShuCenterHeight - d;
    }

    /**
     * When the exponent asks to be removed, the base replaces this mode. In a NormalMode parent it
     * goes in at this mode's index, as one case mode if bracketed or key by key if plain, with the
     * cursor after it. Under a LimMode the base's NormalMode becomes the down content. Removal
     * asked by the base goes on to the parent.
     */
    protected void requestRemove(Mode child) {
        if (child == mZhiShuMode) {
            if (mDiShuMode instanceof BaoKuoMode) {
                if (mParent instanceof NormalMode) {
                    NormalMode mNormalParent = (NormalMode) mParent;
                    int modeIndex = mNormalParent.indexOf(this);

                    mNormalParent.removeKeyInBuilding(modeIndex);
                    mNormalParent.addCaseModeInBuilding(modeIndex,
                            (CaseMode) mDiShuMode);
                    // Puts the cursor just after the reinserted bracket mode.
                    mNormalParent.setCursorIndex(modeIndex + 1);
                    requestLayout();
                } else if (mParent instanceof LimMode) {
                    NormalMode downMode = ((BaoKuoMode) mDiShuMode)
                            .getFocusedMode();
                    ((LimMode) mParent).setDownContent(downMode);
                    downMode.setCursorAtLast();
                }
            } else {
                if (mParent instanceof NormalMode) {
                    NormalMode mNormalParent = (NormalMode) mParent;
                    int modeIndex = mNormalParent.indexOf(this);

                    mNormalParent.removeKeyInBuilding(modeIndex);
                    // For index 2 and base keys "1","2", the keys land at 2 and 3 and the cursor
                    // at 4.
                    int i = modeIndex;
                    for (ComputeKey k : ((NormalMode) mDiShuMode).getKeys()) {
                        mNormalParent.addKeyInBuilding(i++, k);
                    }
                    mNormalParent.setCursorIndex(i);
                    requestLayout();
                } else if (mParent instanceof LimMode) {
                    NormalMode normalMode = (NormalMode) mDiShuMode;
                    ((LimMode) mParent).setDownContent(normalMode);
                    normalMode.setCursorAtLast();
                }
            }
        } else {
            mParent.requestRemove(this);
        }
    }

    /**
     * The nesting and order here must match readKeysFrom: base first, then exponent.
     */
    public void writeKeysTo(ModeParcel parcel) {
        parcel.enterMode(ComputeKey.Power);
        mDiShuMode.writeKeysTo(parcel);
        mZhiShuMode.writeKeysTo(parcel);
        parcel.quitMode();
    }

    public static class Builder {
        private PowerMode mMode = new PowerMode();

        /**
         * Only a NormalMode base gets the digit filter; a bracketed base keeps its own behavior.
         */
        public PowerMode.Builder setDiShuMode(Mode mode) {
            if (mode instanceof NormalMode) {
                ((NormalMode) mode).setOnKeySentListener(DISHU_KEY_FILTER);
            }
            mMode.mDiShuMode = mode;
            mode.mParent = mMode;
            return this;
        }

        public PowerMode.Builder setZhiShuMode(NormalMode mode) {
            mMode.mZhiShuMode = mode;
            mode.mParent = mMode;
            return this;
        }

        /**
         * The first sub-parcel is the base. A leading Parentheses or Absolute key is consumed and
         * picks the BaoKuoMode type for the rest; otherwise the keys form a plain NormalMode. The
         * second sub-parcel becomes the exponent.
         */
        public Builder readKeysFrom(ModeParcel parcel) {
            ModeParcel diShuParcel = parcel.popModeParcel();
            ComputeKey diShuFirstKey = diShuParcel.peekComputeKey();
            if (diShuFirstKey == ComputeKey.Parentheses
                    || diShuFirstKey == ComputeKey.Absolute) {
                diShuParcel.popComputeKey();
                setDiShuMode(new BaoKuoMode.Builder()
                        .setType(
                                diShuFirstKey == ComputeKey.Parentheses ? BaoKuoMode.Type.KuoHao
                                        : BaoKuoMode.Type.JueDuiZhi).readKeysFrom(
                                diShuParcel).build());
            } else {
                setDiShuMode(new NormalMode.Builder(false).readKeysFrom(
                        diShuParcel).build());
            }

            setZhiShuMode(new NormalMode.Builder(false).readKeysFrom(
                    parcel.popModeParcel()).build());

            return this;
        }

        /**
         * Returns the same instance on every call, so one Builder yields one PowerMode.
         */
        public PowerMode build() {
            return mMode;
        }
    }
}
