/*
 * Edits and draws a limit, and turns it into a Limit(...) expression. It shows "lim" with the
 * subscript label "x→", a limit point beneath it and a bracketed expression after it. The point
 * starts as a plain NormalMode. Typing a trailing sign swaps it for a PowerMode whose base holds
 * the point and whose exponent holds the sign, marking a one-sided limit, so most methods branch
 * on which form the point has. measure must run before layout and draw, which use the offsets it
 * keeps in mXInfos and mBaselineHeight.
 */
package telsaren.magic.calculator.display.Mode;

import android.graphics.Canvas;

import java.util.List;

import telsaren.magic.calculator.display.Draw;
import telsaren.magic.calculator.express.ComputeKey;

public class LimMode extends CaseMode {
    private static final String LIM_NAME = ComputeKey.Lim.Value;
    private static final String LIM_DOWN = "_x\u2192";
    private static final int CONTENT_DEPTH_INCREASE = 0;
    private static final int DOWN_CONTENT_DEPTH_INCREASE = 4;

    private BaoKuoMode mContentMode;
    private Mode mDownContentMode;
    private int[] mLimNameSize = new int[2];
    private int[] mXInfos = new int[4]; // label width, label height,
                                        // down content center from top, label baseline from top
    private int mBaselineHeight;

    /**
     * Exponent filter for the one-sided form: a single Add or Minus into an empty exponent,
     * nothing else.
     */
    private static final NormalMode.OnKeySentListener LIM_DOWN_SIGN_KEY_LISTENER = new NormalMode.OnKeySentListener() {

        @Override
        public int onKeySent(NormalMode mode, int pos,
                ComputeKey key) {
            if (mode.getKeyCount() == 0
                    && (key == ComputeKey.Minus || key == ComputeKey.Add))
                return ALLOWED;
            return UNACCEPTED;
        }
    };
    /**
     * An instance field, not static, because the trailing-sign case replaces this mode's point.
     */
    private final NormalMode.OnKeySentListener LIM_DOWN_KEY_LISTENER = new NormalMode.OnKeySentListener() {
        @Override
        public int onKeySent(NormalMode mode, int pos, ComputeKey key) {
            List<ComputeKey> keyList = mode.getKeys();
            // A front sign is allowed only when none is already there, so the point holds at most
            // one leading sign.
            if (key == ComputeKey.Minus || key == ComputeKey.Add) {
                if (pos == 0 && (keyList.isEmpty()
                        || keyList.get(0) != ComputeKey.Minus && keyList
                                .get(0) != ComputeKey.Add))
                    return ALLOWED;
                // a trailing sign turns the limit point into a one-sided limit
                if (pos == keyList.size() 
                        && !keyList.contains(ComputeKey.Infinity)
                        && mDownContentMode instanceof NormalMode
					    && (pos > 0 
                                && keyList.get(0) != ComputeKey.Minus && keyList.get(0) != ComputeKey.Add
                                || pos > 1)) {
                    // The conditions above require the cursor at the end, no Infinity, a plain
                    // point and a key other than a leading sign. So "2" then "+" gives a one-sided
                    // limit at 2, while "-" then "+" is refused.
                    NormalMode nm = (NormalMode) mDownContentMode;
                    PowerMode cm = null;
                    // A point holding anything but digits, signs or Infinity, such as a fraction,
                    // is bracketed first so the sign applies to the whole point.
                    if (!needKuoHao(keyList))
                        cm = new PowerMode(LimMode.this, mDepth
                                + DOWN_CONTENT_DEPTH_INCREASE, nm);
                    else
                        cm = new PowerMode(LimMode.this, mDepth
                                + DOWN_CONTENT_DEPTH_INCREASE,
                                new BaoKuoMode.Builder()
                                        .setType(BaoKuoMode.Type.KuoHao)
                                        .setContentMode(nm).build());
                    NormalMode dong = cm.getFocusedMode();
                    dong.setOnKeySentListener(LIM_DOWN_SIGN_KEY_LISTENER);
                    // The sign goes into the new exponent rather than the point, and HANDLED
                    // reports the key as consumed. The cursor then moves to the start of the
                    // expression.
                    dong.addKeyInBuilding(0, key);
                    mContentMode.getFocusedMode().setCursorAtFirst();
                    mDownContentMode = cm;
                    requestLayout();
                    return HANDLED;
                }
                return UNACCEPTED;
            }
            // Infinity is admitted only into an empty point or right after a single leading sign,
            // giving "∞", "+∞" or "-∞".
            return key.isPartOfNum() || key == ComputeKey.Fraction
                    || key == ComputeKey.Extract
                    || key.isContant()
                    || (key == ComputeKey.Infinity
                            && (keyList.size() == 0 
                                || pos == 1 && keyList.size() == 1 && 
                                (keyList.get(0) == ComputeKey.Minus 
                                || keyList.get(0) == ComputeKey.Add))) ? ALLOWED
                    : UNACCEPTED;
        }
    };

    public void setDownContent(NormalMode content) {
        content.mParent = this;
        content.setDepth(mDepth + DOWN_CONTENT_DEPTH_INCREASE);
        content.setOnKeySentListener(LIM_DOWN_KEY_LISTENER);
        mDownContentMode = content;
        requestLayout();
    }

    /**
     * initialize
     */
    public LimMode() {
        super(null);
        mDraw.setType(Draw.Type.Text);
    }

    public LimMode(Mode parent, int depth) {
        super(parent, depth);
        mContentMode = new BaoKuoMode(this, mDepth + CONTENT_DEPTH_INCREASE , BaoKuoMode.Type.KuoHao);
        setDownContent(new NormalMode(this, mDepth + DOWN_CONTENT_DEPTH_INCREASE));
        mDraw.setType(Draw.Type.Text);
    }

    @Override
    protected void onDepthChanged(int oldDepth, int newDepth) {
        mContentMode.setDepth(newDepth + CONTENT_DEPTH_INCREASE);
        mDownContentMode.setDepth(newDepth + DOWN_CONTENT_DEPTH_INCREASE);
    }

    @Override
    public void onClick(int x, int y) {
        // Clicks left of the point put the cursor at the start of the point's base, and clicks
        // over the point go to it. Where the expression's testPoint reports 1, the cursor goes to
        // the end of the point, or of the exponent in the one-sided form. All other clicks go to
        // the expression.
        if (x <= mDownContentMode.mArea.left)
            getFocusedMode().setCursorAtFirst();
        else if (x <= mDownContentMode.mArea.right)
            mDownContentMode.onClick(x, y);
        else if (mContentMode.testPoint(x, y) == 1)
            if (mDownContentMode instanceof NormalMode)
                ((NormalMode) mDownContentMode).setCursorAtLast();
            else
                ((PowerMode) mDownContentMode).getFocusedMode()
                        .setCursorAtLast();
        else
            mContentMode.onClick(x, y);
    }

    @Override
    public String toExpression() throws ParsingException {
        String expression = mContentMode.toExpression();
        if (mDownContentMode instanceof NormalMode) {
            String limPoint = mDownContentMode.toExpression();
            if ("".equals(limPoint))
                throw new ParsingException(ParsingException.NO_X0_IN_LIMIT);
            String direction = null;
            // A signed infinity keeps its sign and adds a direction: "+∞" gives Direction->-1 and
            // "-∞" gives Direction->1. charAt(0) is reached only for a non-empty point.
            if (limPoint.endsWith(ComputeKey.Infinity.ToBeParsed)) {
                if (limPoint.charAt(0) == '+')
                    direction = "Direction->-1";
                else if (limPoint.charAt(0) == '-')
                    direction = "Direction->1";
            }
            return "Limit(" + expression + ",x->" + limPoint
                    + (direction == null?"":"," + direction) + ")";

        } else {
            PowerMode down = (PowerMode) mDownContentMode;
            // The base is the point and the exponent is the side. "+" (from above) maps to
            // Direction->-1, "-" (from below) to Direction->1, and anything else adds no direction.
            String limPoint = down.getDiShuMode().toExpression();
            if ("".equals(limPoint))
                throw new ParsingException(ParsingException.NO_X0_IN_LIMIT);
            String direction = down.getFocusedMode().toExpression();
            // For example, base "0" with exponent "+" gives "Limit(E,x->0,Direction->-1)".
            if ("+".equals(direction))
                direction = "Direction->-1";
            else if ("-".equals(direction))
                direction = "Direction->1";
            else direction = null;
            if (direction == null)
                return String.format("Limit(%s,x->%s)", expression, limPoint);
            return String.format("Limit(%s,x->%s,%s)", expression, limPoint, direction);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The label is drawn with the point's Draw, so its text matches the point's size, and its
        // baseline is at mXInfos[3].
        mDraw.drawText(canvas, LIM_NAME, mArea.left, mArea.top
                + mBaselineHeight);
        getDownDraw().drawText(canvas, LIM_DOWN, mArea.left,
                mArea.top + mXInfos[3]);
        mContentMode.draw(canvas);
        mDownContentMode.draw(canvas);
    }

    @Override
    protected void moveToLeftFromChild(Mode child) {
        // Leftward travel enters the point from the expression, entering a one-sided point from
        // its right; leaving the point goes out to the parent.
        if (child == mDownContentMode)
            mParent.moveToLeftFromChild(this);
        else if (mDownContentMode instanceof CaseMode)
            ((CaseMode) mDownContentMode).moveIntoFromRight();
        else
            ((NormalMode) mDownContentMode).setCursorAtLast();
    }

    @Override
    protected void moveToRightFromChild(Mode child) {
        if (child == mDownContentMode)
            mContentMode.moveIntoFromLeft();
        else
            mParent.moveToRightFromChild(this);
    }

    @Override
    protected void layout(int l, int t) {
        mArea.set(l, t, l + mWantedWidth, t + mWantedHeight);
        // The point sits right after the label and is centered on the row center mXInfos[2]; the
        // expression is right-aligned on the main center line.
        mDownContentMode.layout(mArea.left + mXInfos[0], mArea.top + mXInfos[2] 
                - mDownContentMode.mCenterHeight);
        mContentMode.layout(mArea.right - mContentMode.mWantedWidth, mArea.top
                + mCenterHeight - mContentMode.mCenterHeight);
    }

    @Override
    protected void measure() {
        mContentMode.measure();
        mDownContentMode.measure();
        getDownDraw().getTextFittingBounds(LIM_DOWN, mTempRect);
        mXInfos[0] = mTempRect.right;
        mXInfos[1] = mTempRect.top + mTempRect.bottom;
        int xCenterHeight = mTempRect.top/2;
        // For now mXInfos[2] is the row center measured from the row top: the larger of the
        // label's half height and the point's center.
        mXInfos[2] = Math.max(xCenterHeight, mDownContentMode.mCenterHeight);
        // From here on mTempRect holds the "lim" bounds, which the baseline and the row shift
        // below rely on.
        mDraw.getTextFittingBounds(LIM_NAME, mTempRect);
        mCenterHeight = mTempRect.top / 2;
        mLimNameSize[0] = mTempRect.right;
        mLimNameSize[1] = mTempRect.top + mTempRect.bottom;
        mCenterHeight = Math.max(mCenterHeight, mContentMode.mCenterHeight);
        
        mBaselineHeight = mCenterHeight + mTempRect.top / 2;
        // Moves the row below the bottom of "lim". With a row center of 8, a baseline of 20 and a
        // descent of 4, the row center lands 32 from the top, and a label half height of 6 puts
        // the label baseline at 38.
        mXInfos[2] += mBaselineHeight + mTempRect.bottom;
        mXInfos[3] = mXInfos[2] + xCenterHeight;

        mWantedWidth = Math.max(mLimNameSize[0], mXInfos[0] + mDownContentMode.mWantedWidth)
                + mContentMode.mWantedWidth;
        // Height reaches the lowest of the label or point below the row center and the expression
        // below the main center.
        mWantedHeight = mCenterHeight + Math.max(mXInfos[2]  - mCenterHeight 
                + Math.max(mXInfos[1] - xCenterHeight , mDownContentMode.mWantedHeight 
                - mDownContentMode.mCenterHeight), mContentMode.mWantedHeight 
                - mContentMode.mCenterHeight );
    }

    @Override
    protected void requestRemove(Mode child) {
        mParent.requestRemove(this);
    }

    @Override
    public void writeKeysTo(ModeParcel out) {
        out.enterMode(ComputeKey.Lim);
        // The point writes its own keys in either form before the expression's inner NormalMode,
        // matching the order readKeysFrom pops.
        mDownContentMode.writeKeysTo(out);
        mContentMode.getFocusedMode().writeKeysTo(out);
        out.quitMode();
    }

    private Draw getDownDraw() {
        return getFocusedMode().getDraw();
    }

    @Override
    public NormalMode getFocusedMode() {
        NormalMode mode;
        // The focus is the point's base: the plain point, or the one-sided form's base, taken out
        // of its bracket when needKuoHao added one.
        if (mDownContentMode instanceof NormalMode)
            mode = (NormalMode) mDownContentMode;
        else {
            PowerMode pm = (PowerMode) mDownContentMode;
            mode = (pm.getDiShuMode() instanceof NormalMode) ? (NormalMode) pm
                    .getDiShuMode() : ((BaoKuoMode) pm.getDiShuMode())
                    .getFocusedMode();
        }
        return mode;
    }

    @Override
    protected void moveIntoFromLeft() {
        if (mDownContentMode instanceof CaseMode)
            ((CaseMode) mDownContentMode).moveIntoFromLeft();
        else
            ((NormalMode) mDownContentMode).setCursorAtFirst();
    }

    @Override
    protected void moveIntoFromRight() {
        mContentMode.moveIntoFromRight();
    }

    @Override
    protected int testPoint(int x, int y) {
        // Returns 1 in the left half of the label width, 2 when the expression's testPoint gives
        // 2, and 0 otherwise.
        return (x - mArea.left <= mXInfos[0] / 2) ? 1 : 
            (mContentMode.testPoint(x, y) == 2 ? 2 : 0);
    }

    /**
     * A list with a Fraction needs brackets, while "-3" or "+∞" does not.
     */
    private static boolean needKuoHao(List<ComputeKey> keyList) {
        for (ComputeKey key : keyList) {
            if (!key.isPartOfNum() 
                    && key != ComputeKey.Minus && key != ComputeKey.Add
                    && key != ComputeKey.Infinity)
                return true;
        }
        return false;
    }

    public static class Builder {
        private LimMode mMode;
        private BaoKuoMode.Builder mContentBuilder;

        public Builder() {
            mMode = new LimMode();
            mContentBuilder = new BaoKuoMode.Builder()
                    .setType(BaoKuoMode.Type.KuoHao);
        }

        public Builder setDownMode(Mode downMode) {
            // For the one-sided form the point filter goes on the PowerMode's base. Modes of any
            // other type are ignored and leave the point unset.
            if (downMode instanceof NormalMode) {
                NormalMode down = ((NormalMode) downMode);
                down.setOnKeySentListener(mMode.LIM_DOWN_KEY_LISTENER);
                down.mParent = mMode;
                mMode.mDownContentMode = down;
            } else if (downMode instanceof PowerMode) {
                PowerMode down = (PowerMode) downMode;
                down.getDiShuNormalMode().setOnKeySentListener(
                        mMode.LIM_DOWN_KEY_LISTENER);
                down.mParent = mMode;
                mMode.mDownContentMode = down;
            }
            return this;
        }

        public Builder setContentMode(NormalMode con) {
            mContentBuilder.setContentMode(con);
            return this;
        }

        public Builder readKeysFrom(ModeParcel in) {
            ModeParcel downIn = in.popModeParcel();
            // The first key tells the form: Power means one-sided. Any other key was already
            // popped, so append puts it back in front before the rest is read.
            ComputeKey key = downIn.popComputeKey();
            if (key == ComputeKey.Power)
                setDownMode(new PowerMode.Builder().readKeysFrom(downIn).build());
            else
                setDownMode(new NormalMode.Builder(false).append(key)
                        .readKeysFrom(downIn).build());
            setContentMode(new NormalMode.Builder(false).readKeysFrom(
                    in.popModeParcel()).build());
            return this;
        }

        public LimMode build() {
            // build must come last: the expression's bracket is made here from the content set
            // earlier and re-parented to this limit.
            mMode.mContentMode = mContentBuilder.build();
            mMode.mContentMode.mParent = mMode;
            return mMode;
        }
    }
}
