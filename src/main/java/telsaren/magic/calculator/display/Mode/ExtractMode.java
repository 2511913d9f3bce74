/*
 * Builds and draws an editable n-th root: a radical sign with an integer index at its upper left
 * and a radicand to its right. measure asks Draw for the radical's geometry and caches the index
 * offset and the widths in mExtractInfo, then layout places both NormalMode children and stores
 * the radical's rectangle in mTempRect for draw and testPoint. Clicks and cursor moves run from
 * the index to the radicand, and toExpression turns them into a fractional power. The Builder pops
 * the index and then the radicand, the same order writeKeysTo writes them.
 */
package telsaren.magic.calculator.display.Mode;

import android.graphics.Canvas;

import java.math.BigInteger;

import telsaren.magic.calculator.display.Draw;
import telsaren.magic.calculator.express.ComputeKey;

public class ExtractMode extends CaseMode {
    /**
     * The radicand is one level deeper than the root itself.
     */
    private static final int DI_SHU_DEPTH_INCREASE = 1;
    //指数模块，放在根号的左上角
    //被开方的模块
    //放在根号的右边
    private NormalMode mZhiShuMode;
    /**
     * Radicand; getFocusedMode returns it and it must be non-empty for toExpression.
     */
    private NormalMode mDiShuMode;

    //指数部分在自身区域内的起始横坐标
    private int mPowerNumberStartX;
    //0. 被开方部分的宽度
    //1. 根号的宽度
    private int[] mExtractInfo = new int[2];

    private ExtractMode(){
        super(null);
        mDraw.setType(Draw.Type.Extract);
    }

    public ExtractMode(Mode prnt,int depth){
        super(prnt,depth);

        mZhiShuMode = new NormalMode(this,getZhiShuDepth(mDepth));
        mZhiShuMode.setOnKeySentListener(KeyFilters.IntegerKeyFilter);

        mDiShuMode = new NormalMode(this,mDepth + DI_SHU_DEPTH_INCREASE);

        mDraw.setType(Draw.Type.Extract);
    }

    public static int getZhiShuDepth(int contenDepth){
        // Integer division: depth 0 gives 7 and depth 6 gives 10.
        return (contenDepth + 14) / 2;
    }

    @Override
    protected void onDepthChanged(int oldDepth, int newDepth) {
        mZhiShuMode.setDepth(getZhiShuDepth(newDepth));
        mDiShuMode.setDepth(newDepth + DI_SHU_DEPTH_INCREASE);
    }

    @Override
    public void onClick(int x, int y) {
        // In the upper half, x picks the index or the radicand; a click left of the index or right
        // of it, short of the radicand, moves the cursor to the index's matching end.
        if(y <= mArea.centerY()){
            if(x <= mZhiShuMode.mArea.left) {
                mZhiShuMode.setCursorAtFirst();
            }else if(x < mDiShuMode.mArea.left){
                if(x >= mZhiShuMode.mArea.right){
                    mZhiShuMode.setCursorAtLast();
                } else {
                    mZhiShuMode.onClick(x, y);
                }
            }else {
                mDiShuMode.onClick(x, y);
            }
        }else {
            // In the lower half only the radicand can take the click; clicks left or right of it
            // put the cursor at its nearest end.
            if(x <= mDiShuMode.mArea.left) {
                mDiShuMode.setCursorAtFirst();
            }else if(x >= mDiShuMode.mArea.right) {
                mDiShuMode.setCursorAtLast();
            }else {
                mDiShuMode.onClick(x, y);
            }
        }
    }

    @Override
    public String toExpression() throws ParsingException {
        String diResult = mDiShuMode.toExpression();
        if("".equals(diResult)){
            throw new ParsingException(ParsingException.NO_DISHU_IN_EXTRACT);
        }
        // Radicand "x" with index "3" gives "(x)^(1/3)".
        return String.format("(%s)^(1/%s)",diResult, getZhiShu());
    }

    private String getZhiShu() throws ParsingException {
        String numberStr = mZhiShuMode.toExpression();
        // An empty index means a square root, so "2" is used.
        if("".equals(numberStr)) {
            numberStr = "2";
        }else {
            // An index that parses to zero is rejected before a division by zero can reach the
            // expression.
            if(BigInteger.ZERO.equals(new BigInteger(numberStr))){
                throw new ParsingException(ParsingException.ZHISHU_ZERO_IN_ETRACT);
            }
        }
        return numberStr;
    }

    @Override
    public NormalMode getFocusedMode() {
        return mDiShuMode;
    }

    @Override
    protected void moveIntoFromLeft() {
        mZhiShuMode.setCursorAtFirst();
    }

    @Override
    protected void moveIntoFromRight() {
        mDiShuMode.setCursorAtLast();
    }

    @Override
    protected int testPoint(int x, int y) {
        // Hit area 1 is the lower-left part of the radical before the radicand's offset, or the
        // upper part left of the index; mTempRect here is the radical rectangle set by layout.
        if((y >= mArea.centerY() &&
                x <= mTempRect.left + (mTempRect.width() - mDiShuMode.mArea.width()) / 2)
                || (y < mArea.centerY() && x <= mZhiShuMode.mArea.left)){
            return 1;
        }else {
            return 0;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        mDraw.drawExtract(canvas,mTempRect);

        mDiShuMode.draw(canvas);
        mZhiShuMode.draw(canvas);
    }

    @Override
    protected void moveToLeftFromChild(Mode child) {
        // The index is left of the radicand, so leaving the index to the left exits this mode, and
        // leaving the radicand to the left enters the index at its end.
        if(child == mZhiShuMode){
            mParent.moveToLeftFromChild(this);
        }else {
            mZhiShuMode.setCursorAtLast();
        }
    }

    @Override
    protected void moveToRightFromChild(Mode child) {
        if(child == mZhiShuMode) {
            mDiShuMode.setCursorAtFirst();
        }else {
            mParent.moveToRightFromChild(this);
        }
    }

    @Override
    protected void layout(int x, int y) {
        mArea.set(x,y,x + mWantedWidth,y + mWantedHeight);
        mZhiShuMode.layout(mArea.left + mPowerNumberStartX,mArea.top);
        // The radicand is right-aligned by its measured width and pushed down by EXTRACT_PADDING.
        mDiShuMode.layout(mArea.right - mExtractInfo[0],mArea.top + Draw.EXTRACT_PADDING);
        // mTempRect is reused here to hold the radical sign's rectangle for draw and testPoint.
        mTempRect.set(mArea.right - mExtractInfo[1],y,mArea.right,mArea.bottom);

    }

    @Override
    protected void measure() {
        mDiShuMode.measure();
        mZhiShuMode.measure();


        // mTempRect.right holds the radicand width here; an empty radicand is sized like one "8"
        // so the radical stays visible.
        mTempRect.right = (mDiShuMode.mWantedWidth == 0 ?
                Math.round(mDiShuMode.getDraw().measureText("8")) : mDiShuMode.mWantedWidth);

        //返回的int数组的前三个值的解释是：
        //0. 根号的宽度
        //1. 总区域的高度
        //2. 指数部分所占的区域宽度
        int[] extractRect = Draw.getExtractFromRect(mTempRect.right,
                mDiShuMode.mWantedHeight,
                mZhiShuMode.mWantedHeight);

        //ps: |0   1   2|
        //0   |   |   |*****
        //1   |   |   |
        //2   |   |   |*****
        //应该显示为上面所示，但也有可能向下面这样显示
        //为这种情况做适当调整吧
        //以而使左右保持一个空格的位置
        //0   |   |   |
        //1***|   |   |*****
        //2   |   |   |*****
        mWantedWidth = extractRect[0] +
                Math.max(mZhiShuMode.mWantedWidth - extractRect[2],0);
        // Draw supplies the total height, so the index does not change this mode's height.
        mWantedHeight = extractRect[1];
        //truncast
        mCenterHeight = mWantedHeight/2;

        // Index 12 wide in a 20 wide slot starts at 8 and adds no width; index 30 wide starts at 0
        // and adds 10 to the width.
        mPowerNumberStartX = Math.max(extractRect[2] - mZhiShuMode.mWantedWidth,0);

        mExtractInfo[0] = mTempRect.right;
        mExtractInfo[1] = extractRect[0];

    }

    @Override
    protected void requestRemove(Mode child) {
        mParent.requestRemove(this);
    }

    @Override
    public void writeKeysTo(ModeParcel parcel) {
        parcel.enterMode(ComputeKey.Extract);
        // Index first, radicand second; Builder.readKeysFrom pops them in the same order.
        mZhiShuMode.writeKeysTo(parcel);
        mDiShuMode.writeKeysTo(parcel);
        parcel.quitMode();
    }

    public static class Builder{
        private ExtractMode mMode = new ExtractMode();

        public Builder setDiShuMode(NormalMode mode){
            mMode.mDiShuMode = mode;
            mode.mParent = mMode;
            return this;
        }

        public Builder setZhiShuMode(NormalMode mode){
            mMode.mZhiShuMode = mode;
            mode.mParent = mMode;
            // A restored index gets the integer filter back, as the constructor gives it.
            mode.setOnKeySentListener(KeyFilters.IntegerKeyFilter);
            return this;
        }

        public Builder readKeysFrom(ModeParcel parcel){
            setZhiShuMode(new NormalMode.Builder(false)
                    .readKeysFrom(parcel.popModeParcel()).build());
            setDiShuMode(new NormalMode.Builder(false)
                    .readKeysFrom(parcel.popModeParcel()).build());
            return this;
        }


        public ExtractMode build(){
            return mMode;
        }
    }
}
