/*
 * Wraps one NormalMode between a pair of parentheses or absolute-value bars, sizes the bars around
 * the content and emits "(x)" or "abs(x)". measure must run before layout, because layout uses
 * mCenterHeight and mWantedWidth from it. layout in turn sets mCharWidth, which testPoint and draw
 * read. Any cursor exit or removal request from the content goes to the parent as one for the
 * whole bracket.
 */
package telsaren.magic.calculator.display.Mode;

import android.graphics.Canvas;

import telsaren.magic.calculator.display.Draw;
import telsaren.magic.calculator.express.ComputeKey;

/**
 * 括号或绝对值，包裹中间的内容
 */
public class BaoKuoMode extends CaseMode {

    public static class Builder {
        private BaoKuoMode mMode;

        public Builder() {
            mMode = new BaoKuoMode();
        }

        /**
         * Unlike the constructor path, no key filter is installed on the supplied content.
         */
        public Builder setContentMode(NormalMode mode) {
            mMode.mContentMode = mode;
            mode.mParent = mMode;
            return this;
        }

        public Builder setType(Type type) {
            mMode.mType = type;
            return this;
        }

        public Builder readKeysFrom(ModeParcel parcel) {
            setContentMode(new NormalMode.Builder(false).readKeysFrom(
                    parcel.popModeParcel()).build());
            return this;
        }

        public BaoKuoMode build() {
            return mMode;
        }
    }

    public static enum Type {
        KuoHao("(", ")"), JueDuiZhi("|", "|");
        public String mFirstValue;
        public String mLastValue;

        Type(String first, String last) {
            this.mFirstValue = first;
            this.mLastValue = last;
        }
    }

    // 类型
    private Type mType;

    // mContentMode，中间的部分
    private NormalMode mContentMode;

    /**
     * Offset from the top edge to the text baseline, set in measure.
     */
    private float mBaseLineHeight;
    
    /**
     * Width of the opening symbol, set in layout and reused for the closing one.
     */
    private float mCharWidth;

    public BaoKuoMode(Mode prnt,int depth, Type type) {
        super(prnt,depth);
        mType = type;
        mContentMode = new NormalMode(this,mDepth);
        mDraw.setType(Draw.Type.Text);
    }

    private BaoKuoMode() {
        super(null);
        mDraw.setType(Draw.Type.Text);
    }

    @Override
    public NormalMode getFocusedMode() {
        return mContentMode;
    }

    @Override
    protected void moveIntoFromLeft() {
        mContentMode.setCursorAtFirst();
    }

    @Override
    protected void moveIntoFromRight() {
        mContentMode.setCursorAtLast();
    }

    @Override
    protected int testPoint(int x, int y) {
        // Returns 1 within one symbol width of the left edge, 2 within one of the right edge, else
        // 0.
        if(x - mArea.left <= mCharWidth){
            return 1;
        }else if(mArea.right - x <= mCharWidth){
            return 2;
        }else{
            return 0;
        }
    }

    @Override
    protected void requestRemove(Mode child) {
        mParent.requestRemove(this);
    }

    @Override
    public void writeKeysTo(ModeParcel parcel) {
        parcel.enterMode(mType == Type.KuoHao ? ComputeKey.Parentheses : ComputeKey.Absolute);
        mContentMode.writeKeysTo(parcel);
        parcel.quitMode();
    }
    
    /**
     * 返回一个包裹的距离顶部的高度
     */
    public int getBaoKuoTopDis(){
        mDraw.getTextFittingBounds(mType.mLastValue,mTempRect);
        // Distance from the top edge to the top of the closing symbol's bounds.
        return Math.round(mBaseLineHeight - mTempRect.top);
    }

    public Type getType(){
        return mType;
    }

    @Override
    protected void onDepthChanged(int oldDepth, int newDepth) {
        // Content depth matches the bracket's own depth, unlike ACMode's children.
        mContentMode.setDepth(newDepth);
    }

    @Override
    public void onClick(int x, int y) {
        // Taps on the left symbol put the cursor at the content start, taps on the right symbol
        // put it at the end, and other taps go to the content.
        if (x <= mContentMode.mArea.left) {
            mContentMode.setCursorAtFirst();
        } else if (x >= mContentMode.mArea.right) {
            mContentMode.setCursorAtLast();
        } else {
            mContentMode.onClick(x, y);
        }
    }

    @Override
    public String toExpression() throws Mode.ParsingException {
        String content = mContentMode.toExpression();
        if ("".equals(content)) {
            // The error code depends on the type, so empty parentheses and empty absolute bars can
            // be reported separately.
            throw new Mode.ParsingException((mType == Type.KuoHao) ? ParsingException.NOTHING_IN_PARENTHESES : ParsingException.NOTHING_IN_ABSOLUTE,"there is nothing in BaoKuoMode");
        }
        return mType == Type.KuoHao ? String.format("(%s)", content) : String.format(
                "abs(%s)", content);
    }

    @Override
    public void draw(Canvas canvas) {
        float baseline = mBaseLineHeight + mArea.top;
        mDraw.drawText(canvas, mType.mFirstValue,mArea.left, baseline);
        mDraw.drawText(canvas, mType.mLastValue,mArea.right - mCharWidth, baseline);
        mContentMode.draw(canvas);

    }

    @Override
    protected void moveToLeftFromChild(Mode child) {
        mParent.moveToLeftFromChild(this);
    }

    @Override
    protected void moveToRightFromChild(Mode child) {
        mParent.moveToRightFromChild(this);
    }

    @Override
    public void layout(int x,int y) {
        mArea.set(x, y, x + mWantedWidth, y + mWantedHeight);
        mCharWidth = mDraw.measureText(mType.mFirstValue);
        // Content is shifted down so its center sits on this mode's center line.
        mContentMode.layout(Math.round(mArea.left + mCharWidth), mArea.top + mCenterHeight - mContentMode.mCenterHeight);
    }

    @Override
    public void measure() {
        mContentMode.measure();
        mDraw.getTextFittingBounds(mType.mFirstValue + mType.mLastValue, mTempRect);
        mWantedWidth = mTempRect.right + mContentMode.mWantedWidth;
        // The center is whichever is larger: half the symbol bounds' top or the content's center
        // height.
        mCenterHeight = Math.max(mTempRect.top / 2, mContentMode.mCenterHeight);
        mBaseLineHeight = mTempRect.top / 2 + mCenterHeight;
        // Below the center it reserves the larger of the content's lower part and half the symbol
        // top plus the bounds' bottom.
        mWantedHeight = mCenterHeight + Math.max(mContentMode.mWantedHeight - mContentMode.mCenterHeight,mTempRect.top / 2 + mTempRect.bottom);
    }
}
