/*
 * Builds and draws an editable fraction: a numerator NormalMode stacked over a denominator
 * NormalMode with a bar between them. measure sizes both children and sets the bar height, layout
 * centres each child horizontally, and draw paints the bar and then the children. Cursor movement
 * enters at the denominator, crosses to the numerator and then leaves, and toExpression needs both
 * parts to be non-empty. The Builder pops the numerator and then the denominator, the same order
 * writeKeysTo writes them.
 */
package telsaren.magic.calculator.display.Mode;

import android.graphics.Canvas;

import telsaren.magic.calculator.display.Draw;
import telsaren.magic.calculator.express.ComputeKey;

public class FractionMode extends CaseMode {
    //分子与分母
    private NormalMode mUpContent;
    private NormalMode mDownContent;

    private static final int DEPTH_INCREASE = 1;

    public FractionMode(Mode prnt,int depth){
        super(prnt,depth);

        // Both parts sit one level deeper than the fraction itself.
        mUpContent = new NormalMode(this,mDepth + DEPTH_INCREASE);
        mDownContent = new NormalMode(this,mDepth + DEPTH_INCREASE);

        mDraw.setType(Draw.Type.Fraction);
    }

    //实现给Builder用
    private FractionMode(){
        super(null);
        mDraw.setType(Draw.Type.Fraction);
    }

    @Override
    protected void onDepthChanged(int oldDepth, int newDepth) {
        mUpContent.setDepth(newDepth + DEPTH_INCREASE);
        mDownContent.setDepth(newDepth + DEPTH_INCREASE);
    }

    @Override
    public void onClick(int x, int y) {
        NormalMode mode;
        // Clicks at or above the bar go to the numerator and clicks below it go to the
        // denominator; clicks beside the chosen part move the cursor to its nearest end.
        if(y <= mArea.top + mCenterHeight){
            mode = mUpContent;
        }else {
            mode = mDownContent;
        }

        if(x <= mode.mArea.left) {
            mode.setCursorAtFirst();
        }else if(x >= mode.mArea.right){
            mode.setCursorAtLast();
        }else {
            mode.onClick(x, y);
        }
    }

    @Override
    public String toExpression() throws ParsingException {
        String fengZi = mUpContent.toExpression();
        String fengMu = mDownContent.toExpression();
        // An empty numerator or denominator makes the fraction incomplete; "a+1" over "b" gives
        // "(a+1)/(b)".
        if("".equals(fengMu) || "".equals(fengZi)){
            throw new ParsingException(ParsingException.UNCOMPLETED_IN_FRACTION);
        }
        return String.format("(%s)/(%s)",fengZi,fengMu);
    }

    @Override
    public NormalMode getFocusedMode() {
        // The denominator is the part that takes focus, matching where the cursor enters from the
        // left.
        return mDownContent;
    }

    @Override
    protected void moveIntoFromLeft() {
        mDownContent.setCursorAtFirst();
    }

    @Override
    protected void moveIntoFromRight() {
        mUpContent.setCursorAtLast();
    }

    @Override
    protected int testPoint(int x, int y) {
        // This mode never reports a special hit area.
        return 0;
    }

    @Override
    public void draw(Canvas canvas) {

        int y = mCenterHeight + mArea.top;

        // The bar is drawn on the centre line and inset by CURSOR_WIDTH at each end.
        mDraw.drawFraction(canvas, mArea.left + Draw.CURSOR_WIDTH,y,
                mArea.right - Draw.CURSOR_WIDTH, y);

        mUpContent.draw(canvas);
        mDownContent.draw(canvas);
    }

    @Override
    protected void moveToLeftFromChild(Mode child) {
        // The cast needs every child to be a NormalMode, which holds because only the two parts
        // are parented here.
        NormalMode nm = (NormalMode)child;
        // Moving left from the numerator goes to the end of the denominator; moving left from the
        // denominator leaves the fraction.
        if(nm == mUpContent) {
            mDownContent.setCursorAtLast();
        }else {
            mParent.moveToLeftFromChild(this);
        }
    }

    @Override
    protected void moveToRightFromChild(Mode child) {
        NormalMode nm = (NormalMode)child;
        // Moving right from the denominator goes to the start of the numerator; moving right from
        // the numerator leaves the fraction.
        if(nm == mDownContent) {
            mUpContent.setCursorAtFirst();
        }else {
            mParent.moveToRightFromChild(this);
        }
    }

    @Override
    protected void layout(int x, int y) {
        mArea.set(x,y,x + mWantedWidth,y + mWantedHeight);

        mUpContent.layout(mArea.left + (mArea.width() - mUpContent.mWantedWidth)/2,
                mArea.top);

        // The denominator starts FRACTION_PADDING_V below the bar.
        mDownContent.layout(mArea.left + (mArea.width() - mDownContent.mWantedWidth)/2,
                mArea.top + mCenterHeight + Draw.FRACTION_PADDING_V);
    }

    @Override
    protected void measure() {
        //获得字符的宽高
        mUpContent.measure();
        mDownContent.measure();

        // Width is at least one "8" so that an empty fraction stays clickable.
        mWantedWidth = Math.max(Math.round(mDraw.measureText("8")),
                Math.max(mUpContent.mWantedWidth,mDownContent.mWantedWidth));

        // Numerator 30 and denominator 40 with padding 4 give height 78, the bar at 34 and the
        // denominator starting at 38.
        mWantedHeight = mUpContent.mWantedHeight + mDownContent.mWantedHeight +
                Draw.FRACTION_PADDING_V * 2;

        mCenterHeight = mUpContent.mWantedHeight + Draw.FRACTION_PADDING_V;
    }

    @Override
    protected void requestRemove(Mode child) {
        mParent.requestRemove(this);
    }

    @Override
    public void writeKeysTo(ModeParcel parcel) {
        parcel.enterMode(ComputeKey.Fraction);
        // Numerator first, denominator second; Builder.readKeysFrom pops them in the same order.
        mUpContent.writeKeysTo(parcel);
        mDownContent.writeKeysTo(parcel);
        parcel.quitMode();
    }

    public static class Builder {
        private FractionMode mMode = new FractionMode();

        public Builder setUpMode(NormalMode mode){
            mMode.mUpContent = mode;
            mode.mParent = mMode;
            return this;
        }

        public Builder setDownMode(NormalMode mode){
            mMode.mDownContent = mode;
            mode.mParent = mMode;
            return this;
        }

        public Builder readKeysFrom(ModeParcel parcel){
            setUpMode(new NormalMode.Builder(false)
                    .readKeysFrom(parcel.popModeParcel()).build());
            setDownMode(new NormalMode.Builder(false)
                    .readKeysFrom(parcel.popModeParcel()).build());
            return this;
        }

        public FractionMode build(){
            return mMode;
        }
    }
}
