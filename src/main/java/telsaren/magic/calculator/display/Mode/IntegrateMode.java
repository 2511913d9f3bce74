/*
 * Edits and draws an integral, and turns it into an Integrate(...) expression. The integral has a
 * sign carrying an upper and a lower limit, a bracketed integrand and a trailing "dx". Both limits
 * are NormalModes that share one key filter and a depth derived from this mode's depth. measure
 * must run before layout and draw, which read the sign size, suffix width and baseline it stores.
 * Cursor travel goes lower limit, upper limit, integrand, while the key stream is written and read
 * as upper, lower, integrand.
 */
package telsaren.magic.calculator.display.Mode;

import android.graphics.Canvas;

import java.util.List;

import telsaren.magic.calculator.display.Draw;
import telsaren.magic.calculator.express.ComputeKey;

public class IntegrateMode extends CaseMode {
    private static final int CONTENT_INCREASE = 0;
    private static final String SUFFIX = "d" + ComputeKey.X.Value;

    /**
     * Integer division halves the offset depth: depth 0 gives 4, depth 2 gives 5 and depth 3 also
     * gives 5.
     */
    public static int getLimitDepth(int depth) {
        return (depth + 8) / 2;
    }

    /**
     * A leading Add is let through, and Infinity only when the limit holds exactly one Add or
     * Minus, giving "+∞" or "-∞"; every other key falls to NumKeyFilter.
     */
    private static final NormalMode.OnKeySentListener mLimitKeyFilter = new NormalMode.OnKeySentListener() {

        @Override
        public int onKeySent(NormalMode mode, int pos, ComputeKey key) {
            List<ComputeKey> keyList = mode.getKeys();
            if (key == ComputeKey.Infinity
                    && keyList.size() == 1
                    && (keyList.get(0) == ComputeKey.Add || keyList.get(0) == ComputeKey.Minus))
                return ALLOWED;
            if (key == ComputeKey.Add && pos == 0)
                return ALLOWED;
            return KeyFilters.NumKeyFilter.onKeySent(mode, pos, key);
        }
    };

    private NormalMode mUpMode;
    private NormalMode mDownMode;
    private BaoKuoMode mContentMode;
    private int[] mNameSize = new int[2];
    private int mSuffixWidth;
    private int mBaselineHeight;

    /**
     * Bare instance for the Builder: it has no parent, and its three children stay null until the
     * Builder sets them.
     */
    private IntegrateMode() {
        super(null);
        mDraw.setType(Draw.Type.Integrate);
    }

    /**
     * the integrate mode, become something like : ⌠a/----- dx
     * ⌡b+ctanx initialize it to standard structure
     */
    public IntegrateMode(Mode parent, int depth) {
        super(parent, depth);
        // The two limits share one smaller-scaled depth, while the integrand keeps this mode's own
        // depth because CONTENT_INCREASE is 0.
        int limitDepth = getLimitDepth(mDepth);
        mUpMode = new NormalMode(this, limitDepth);
        mUpMode.setOnKeySentListener(mLimitKeyFilter);
        mDownMode = new NormalMode(this, limitDepth);
        mDownMode.setOnKeySentListener(mLimitKeyFilter);
        mContentMode = new BaoKuoMode(this, mDepth + CONTENT_INCREASE,
                BaoKuoMode.Type.KuoHao);
        mDraw.setType(Draw.Type.Integrate);
    }

    @Override
    protected void onDepthChanged(int oldDepth, int newDepth) {
        int limitDepth = getLimitDepth(newDepth);
        mUpMode.setDepth(limitDepth);
        mDownMode.setDepth(limitDepth);
        mContentMode.setDepth(newDepth + CONTENT_INCREASE);
    }

    @Override
    public void onClick(int x, int y) {
        // Clicks left of the integrand, or where the integrand's testPoint reports 1, go to a
        // limit: the upper one above the center line, the lower one otherwise. All other clicks go
        // to the integrand.
        if (x < mContentMode.mArea.left
                || mContentMode.testPoint(x, y) == 1)
            if (y < mArea.top + mCenterHeight)
                mUpMode.onClick(x, y);
            else
                mDownMode.onClick(x, y);
        else
            mContentMode.onClick(x, y);
    }

    @Override
    public String toExpression() throws ParsingException {
        String up = mUpMode.toExpression();
        String down = mDownMode.toExpression();
        String con = mContentMode.toExpression();
        String format;
        // With no limits the result is an indefinite integral. With lower "0", upper "1" and
        // integrand string E it is "Integrate(E,{x,0,1})", with the lower limit formatted before
        // the upper.
        if ("".equals(up) && "".equals(down)) {
            format = "Integrate(%s,x)";

            return String.format(format, con);
        } else if ("".equals(up) || "".equals(down)) // one of them is empty, the
                                                     // other is not.
            throw new ParsingException(ParsingException.UNCOMPLETED_LIMITS_IN_INTEGRATE,
                    "when there is a limit,another limit cannot be empty in calculating IntegrateMode");
        format = "Integrate(%s,{x,%s,%s})";

        return String.format(format, con, down, up);
    }

    @Override
    public void draw(Canvas canvas) {
        // The sign is drawn at the left edge, centered on the center line and as tall as the
        // measured sign height. The suffix sits flush right on the baseline.
        mDraw.drawIntegrate(canvas, mArea.left, mArea.top + mCenterHeight,
                mNameSize[1]);
        mDraw.drawText(canvas, SUFFIX, mArea.right - mSuffixWidth, mArea.top
                + mBaselineHeight);
        mUpMode.draw(canvas);
        mDownMode.draw(canvas);
        mContentMode.draw(canvas);
    }

    @Override
    protected void moveToLeftFromChild(Mode child) {
        // Leftward travel goes integrand, then upper limit, then lower limit, then parent, each
        // time landing at the end of the target; rightward travel below is the reverse.
        if (child == mUpMode) {
            mDownMode.setCursorAtLast();
        } else if (child == mDownMode) {
            mParent.moveToLeftFromChild(this);
        } else {
            mUpMode.setCursorAtLast();
        }
    }

    @Override
    protected void moveToRightFromChild(Mode child) {
        if (child == mUpMode) {
            mContentMode.moveIntoFromLeft();
        } else if (child == mDownMode) {
            mUpMode.setCursorAtFirst();
        } else {
            mParent.moveToRightFromChild(this);
        }
    }

    @Override
    protected void layout(int l, int t) {
        mArea.set(l, t, l + mWantedWidth, t + mWantedHeight);
        // Each limit is centered on one end of the sign, the upper on its top end and the lower on
        // its bottom end, both just right of the sign.
        mUpMode.layout(mArea.left + mNameSize[0], mArea.top + mCenterHeight
                - mNameSize[1] / 2 - mUpMode.mCenterHeight);
        mDownMode.layout(mArea.left + mNameSize[0], mArea.top + mCenterHeight
                + mNameSize[1] / 2 - mDownMode.mCenterHeight);
        mContentMode.layout(mArea.right - mSuffixWidth - mContentMode.mWantedWidth, mArea.top
                + mCenterHeight - mContentMode.mCenterHeight);
    }

    @Override
    protected void measure() {
        mUpMode.measure();
        mDownMode.measure();
        mContentMode.measure();

        System.arraycopy(mDraw.getIntegrateSize(), 0, mNameSize, 0, 2);
        // The sign grows so the limits centered on its ends don't meet. It needs the upper limit's
        // part below its center, plus the lower limit's part above its center, plus padding. With
        // an upper height of 30 and center of 12 (18 below), a lower center of 12 and a padding of
        // 4, that is 34, unless the default sign is taller.
        mNameSize[1] = Math.max(
                mUpMode.mWantedHeight - mUpMode.mCenterHeight
                        + mDownMode.mCenterHeight
                        + Draw.INTEGRATE_MIN_PADDING_V, mNameSize[1]);

        // mTempRect now holds the suffix bounds: right serves as its width, top as its height
        // above the baseline and bottom as its descent.
        mDraw.getTextFittingBounds(SUFFIX, mTempRect);
        mSuffixWidth = mTempRect.right;

        mWantedWidth = mNameSize[0]
                + Math.max(mUpMode.mWantedWidth, mDownMode.mWantedWidth)
                + mContentMode.mWantedWidth + mSuffixWidth;
        // The center line must clear the upper limit, the integrand's top and half the suffix
        // height. The baseline then lies half the suffix height below it, centering the suffix.
        mCenterHeight = Math.max(
                Math.max(mNameSize[1] / 2 + mUpMode.mCenterHeight,
                        mContentMode.mCenterHeight), mTempRect.top / 2);
        mBaselineHeight = mCenterHeight + mTempRect.top / 2;

        // Height reaches whichever goes lowest below the center: the lower limit, the integrand or
        // the suffix descent.
        mWantedHeight = Math.max(
                mCenterHeight
                        + Math.max(mNameSize[1] / 2 + mDownMode.mWantedHeight
                                - mDownMode.mCenterHeight, mContentMode.mWantedHeight
                                - mContentMode.mCenterHeight), mTempRect.top
                        / 2 + mTempRect.bottom);
    }

    @Override
    protected void requestRemove(Mode child) {
        mParent.requestRemove(this);
    }

    @Override
    public void writeKeysTo(ModeParcel out) {
        // The order upper, lower, integrand must match the order readKeysFrom pops. The integrand
        // is written from its inner NormalMode, so the bracket itself is not stored.
        out.enterMode(ComputeKey.Integrate);
        mUpMode.writeKeysTo(out);
        mDownMode.writeKeysTo(out);
        mContentMode.getFocusedMode().writeKeysTo(out);
        out.quitMode();
    }

    @Override
    public NormalMode getFocusedMode() {
        return mContentMode.getFocusedMode();
    }

    @Override
    protected void moveIntoFromLeft() {
        mDownMode.setCursorAtFirst();
    }

    @Override
    protected void moveIntoFromRight() {
        mContentMode.moveIntoFromRight();
    }

    @Override
    protected int testPoint(int x, int y) {
        // Returns 1 in the left half of the sign, 2 in the right half of the suffix and 0
        // elsewhere. For example, with a sign width of 20, x up to 10 past the left edge gives 1.
        return (x - mArea.left <= mNameSize[0] / 2) ? 1 : ((mArea.right - x <= mSuffixWidth / 2) ? 2
                : 0);
    }

    public static class Builder {
        private IntegrateMode mMode;
        private BaoKuoMode.Builder mContentBuilder;

        public Builder() {
            mMode = new IntegrateMode();
            mContentBuilder = new BaoKuoMode.Builder()
                    .setType(BaoKuoMode.Type.KuoHao);
        }

        /**
         * Re-parents the mode to this integral and filters its keys with the limit filter, as the
         * constructor does.
         */
        public Builder setUpMode(NormalMode upMode) {
            mMode.mUpMode = upMode;
            upMode.mParent = mMode;
            upMode.setOnKeySentListener(mLimitKeyFilter);
            return this;
        }

        public Builder setDownMode(NormalMode downMode) {
            mMode.mDownMode = downMode;
            downMode.mParent = mMode;
            downMode.setOnKeySentListener(mLimitKeyFilter);
            return this;
        }

        public Builder setContentMode(NormalMode con) {
            mContentBuilder.setContentMode(con);
            return this;
        }

        public Builder readKeysFrom(ModeParcel in) {
            // Pops three parcels in the order writeKeysTo wrote them.
            setUpMode(new NormalMode.Builder(false).readKeysFrom(in.popModeParcel()).build());
            setDownMode(new NormalMode.Builder(false).readKeysFrom(in.popModeParcel()).build());
            setContentMode(new NormalMode.Builder(false).readKeysFrom(in.popModeParcel()).build());
            return this;
        }

        public IntegrateMode build() {
            // build must come last: the integrand bracket is made only here, from the content set
            // earlier, and then re-parented to this integral.
            mMode.mContentMode = mContentBuilder.build();
            mMode.mContentMode.mParent = mMode;
            return mMode;
        }
    }

}
