/*
 * Builds a permutation (A) or combination (C) term with two integer-only child modes, drawn after
 * the letter with m at the top and n at the bottom. toExpression turns the children's digits into
 * the computed count, so the value is evaluated here rather than passed on as a formula. Cursor
 * movement treats n as the first slot and m as the second. writeKeysTo and Builder.readKeysFrom
 * both handle m before n, so that order must stay matched.
 */
package telsaren.magic.calculator.display.Mode;

import android.graphics.Canvas;

import java.math.BigInteger;

import telsaren.magic.calculator.display.Draw;
import telsaren.magic.calculator.express.ComputeKey;
import telsaren.magic.calculator.express.Utils;

/**
 * 这个表达式为
 *      m
 *    A n 的形式
 *      C
 *      
 * 其中m,n为一个NormalMode.
 * 
 * 在进行解析时，将m,n的值转换为BigInteger,如果其不是一个int范围内的整数，
 * 表达式非法
 * 
 * 如果m > n 则表达式非法
 */

public class ACMode extends CaseMode {
    public static final int SELF_DEPTH_REDUCE = 2;

    /**
     * Assembles an instance from parts, used when restoring from a ModeParcel.
     */
    public static class Builder {
        private ACMode mMode;

        public Builder(){
            mMode = new ACMode();
        }

        public Builder setType(Type type) {
            mMode.mType = type;
            return this;
        }

        public Builder setNMode(NormalMode nMode) {
            mMode.mNMode = nMode;
            // Each setter installs the integer key filter and reparents the child, like the public
            // constructor does.
            mMode.mNMode.setOnKeySentListener(KeyFilters.IntegerKeyFilter);
            nMode.mParent = mMode;
            return this;
        }

        public Builder setMMode(NormalMode mMode) {
            this.mMode.mMMode = mMode;
            this.mMode.mMMode.setOnKeySentListener(KeyFilters.IntegerKeyFilter);
            mMode.mParent = this.mMode;
            return this;
        }

        /**
         * Pops m before n, matching the order writeKeysTo writes them.
         */
        public Builder readKeysFrom(ModeParcel parcel) {
            setMMode(new NormalMode.Builder(false).readKeysFrom(
                    parcel.popModeParcel()).build());
            setNMode(new NormalMode.Builder(false).readKeysFrom(
                    parcel.popModeParcel()).build());
            return this;
        }

        public ACMode build() {
            return mMode;
        }
    }

    public static enum Type {
        A("A"), C("C");
        public String mValue;
        Type(String val){
            this.mValue = val;
        }
    }

    private NormalMode mNMode;
    private NormalMode mMMode;
    private Type mType;
    private int mBaselineHeight;
    /**
     * 那个字符宽度
     */
    private int mTypeWidth;

    /**
     * 由传入的contentDepth计算m,n的深度
     * @param contentDepth
     */
    private static int getMNDepth(int contentDepth){
        // Child depth is the mean of the parent depth and 12, rounded down; e.g. 0 gives 6 and 4
        // gives 8.
        return (contentDepth + 12) / 2;
    }

    public ACMode(Mode prnt,int depth, Type type) {
        super(prnt,depth);
        this.mType = type;

        mMMode = new NormalMode(this,getMNDepth(mDepth));
        mNMode = new NormalMode(this,getMNDepth(mDepth));
        mMMode.setOnKeySentListener(KeyFilters.IntegerKeyFilter);
        mNMode.setOnKeySentListener(KeyFilters.IntegerKeyFilter);
        mDraw.setType(Draw.Type.Text);
    }

    /**
     * Builder-only constructor: the type and both children are supplied afterwards by the Builder.
     */
    private ACMode(){
        super(null);
        mDraw.setType(Draw.Type.Text);
    }

    @Override
    public NormalMode getFocusedMode() {
        return mNMode;
    }

    @Override
    protected void moveIntoFromLeft() {
        mNMode.setCursorAtFirst();
    }

    @Override
    protected void moveIntoFromRight() {
        mMMode.setCursorAtLast();
    }

    /**
     * 测试一个点，是不是在x范围的
     *  0 完全不在
     *  1 完全在
     *
     * @param x
     */
    @Override
    protected int testPoint(int x, int y) {
        // Returns 1 when x lies within the left half of the letter, else 0.
        if(x - mArea.left <= mTypeWidth / 2){
            return 1;
        }
        return 0;
    }

    @Override
    protected void requestRemove(Mode child) {
        mParent.requestRemove(this);
    }

    @Override
    public void writeKeysTo(ModeParcel parcel) {
        parcel.enterMode(mType == Type.A ? ComputeKey.A : ComputeKey.C);
        mMMode.writeKeysTo(parcel);
        mNMode.writeKeysTo(parcel);
        parcel.quitMode();
    }

    @Override
    protected void onDepthChanged(int oldDepth, int newDepth) {
        mMMode.setDepth(getMNDepth(newDepth));
        mNMode.setDepth(getMNDepth(newDepth));
    }

    @Override
    public void onClick(int x, int y) {
        NormalMode mode;
        // Points in the upper half go to m, which layout places at the top, and points in the
        // lower half go to n.
        if (y <= mArea.centerY()) {
            mode = mMMode;
        } else {
            mode = mNMode;
        }

        if (x <= mode.mArea.left) {
            mode.setCursorAtFirst();
        } else {
            mode.onClick(x, y);
        }
    }

    /**
     * 非常重要的事，需要抛出一个异常，提供给外面
     */
    @Override
    public String toExpression() throws Mode.ParsingException {
        String mString = mMMode.toExpression();
        String nString = mNMode.toExpression();

        // Either child being empty makes the term unusable, so parsing stops here.
        if ("".equals(mString) || "".equals(nString)) {
            // m,n有一个为空，抛出异常
            throw new Mode.ParsingException("empty content in m or n in ACMode");
        }

        BigInteger m = new BigInteger(mString);
        BigInteger n = new BigInteger(nString);

        if(!Utils.checkIsInt(m)){
            throw new Mode.ParsingException("m:" + m.toString() + " is not at the range of int in"
                    + "ACMode");
        }

        if(!Utils.checkIsInt(n)){
            throw new Mode.ParsingException("n:" + n.toString() +
                    " is not at the range of int in" + "ACMode");
        }

        int mInt = m.intValue();
        int nInt = n.intValue();
        if(mInt > nInt){
            throw new Mode.ParsingException("m:" + mInt + " cannot be > n:" + nInt);
        }

        // Uses the symmetry C(n,m) = C(n,n-m) to shorten the loops; e.g. m=4, n=5 becomes m=1.
        if(mType == Type.C && mInt > nInt / 2){
            mInt = nInt - mInt;
        }
        BigInteger r = BigInteger.ONE;
        int k = nInt;
        // Multiplies m falling factors of n, n·(n-1)·…·(n-m+1); e.g. m=2, n=5 gives 5·4 = 20,
        // which is the A result.
        for (int i = mInt; i != 0; k--, i--) {
            r = r.multiply(BigInteger.valueOf(k));
        }
        if (mType == Type.C) {
            // Dividing by m, m-1, … 2 in turn leaves C(n,m) times a factorial at each step, so
            // every division is exact; e.g. 20 / 2 = 10 for C(5,2).
            for (int i = mInt; i > 1; i--) {
                r = r.divide(BigInteger.valueOf(i));
            }
        }
        return r.toString();
    }

    @Override
    public void draw(Canvas canvas) {
        // The letter's baseline is mBaselineHeight below the top, computed in measure.
        mDraw.drawText(canvas, mType.mValue, mArea.left, mArea.top + mBaselineHeight);
        mNMode.draw(canvas);
        mMMode.draw(canvas);
    }

    @Override
    protected void moveToLeftFromChild(Mode child) {
        NormalMode childMode = (NormalMode) child;
        // Leaving n to the left exits the whole term, and leaving m to the left lands at the end
        // of n.
        if (childMode == mNMode) {
            mParent.moveToLeftFromChild(this);
        } else {
            mNMode.setCursorAtLast();
        }
    }

    @Override
    protected void moveToRightFromChild(Mode child) {
        NormalMode childMode = (NormalMode) child;
        if (childMode == mMMode) {
            mParent.moveToRightFromChild(this);
        } else {
            mMMode.setCursorAtFirst();
        }
    }

    @Override
    protected void layout(int x, int y) {
        mArea.set(x, y, x + this.mWantedWidth, y + this.mWantedHeight);
        mMMode.layout(mArea.left + mTypeWidth, mArea.top);

        // n is placed so its bottom meets this mode's bottom edge.
        mNMode.layout(mArea.left + mTypeWidth, mArea.bottom - mNMode.mWantedHeight);
    }

    @Override
    protected void measure() {
        mNMode.measure();
        mMMode.measure();
        mDraw.getTextFittingBounds(mType.mValue, mTempRect);
        mTypeWidth = mTempRect.right;
        // Height stacks the letter bounds' top and bottom values, m's part above its center, and
        // n's part below its center.
        mWantedHeight = mTempRect.top + mTempRect.bottom + mMMode.mCenterHeight + mNMode.mWantedHeight - mNMode.mCenterHeight;

        mWantedWidth = mTypeWidth + Math.max(mNMode.mWantedWidth, mMMode.mWantedWidth);
        mBaselineHeight = mTempRect.top + mMMode.mCenterHeight;
        // 中心位于整体高度的一半
        mCenterHeight = mWantedHeight / 2;
    }
}
