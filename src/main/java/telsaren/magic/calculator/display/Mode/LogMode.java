/*
 * Displays and edits a log entry made of two child modes. mDiShuMode is a NormalMode drawn smaller
 * after the name text and limited by KeyFilters.NumKeyFilter, and mZhengShuMode is a KuoHao
 * BaoKuoMode drawn at full depth on the right. measure must run before layout, because layout
 * reuses the name bounds that measure leaves in mTempRect and the child sizes it computes; draw
 * then paints at the laid-out positions. Cursor moves pass from mDiShuMode into mZhengShuMode and
 * then out to the parent. toExpression and writeKeysTo both emit mDiShuMode first, which is the
 * order Builder.readKeysFrom reads back.
 */
package telsaren.magic.calculator.display.Mode;

import android.graphics.Canvas;

import telsaren.magic.calculator.display.Draw;
import telsaren.magic.calculator.express.ComputeKey;

public class LogMode extends CaseMode {
    private static final String NAME= ComputeKey.Log.Value;

    private int mBaselineHeight;

    private NormalMode mDiShuMode;
    private BaoKuoMode mZhengShuMode;

    public LogMode(Mode prnt,final int depth){
        super(prnt,depth);
        // The first child gets a derived, deeper depth: at depth 0 it is (0+8)/2 = 4.
        mDiShuMode= new NormalMode(this,getDiShuDepth(mDepth));
        mDiShuMode.setOnKeySentListener(KeyFilters.NumKeyFilter);
        mZhengShuMode= new BaoKuoMode(this,mDepth,BaoKuoMode.Type.KuoHao);

        mDraw.setType(Draw.Type.Text);
        mDraw.setDepth(mDepth);
    }

    /**
     * Used only by Builder. super(null) leaves the depth at INVALID_DEPTH, so no depth is pushed
     * to mDraw, and the builder supplies both children later.
     */
    private LogMode() {
        super(null);
        mDraw.setType(Draw.Type.Text);
    }
    /**
     * Integer midpoint toward 8: depth 0 gives 4, depth 2 gives 5 and depth 10 gives 9, so any
     * depth within MAX_DEPTH gives a result within it too.
     */
    public static int getDiShuDepth(int depth) {
        return (depth+ 8)/2;
    }
    @Override
    protected void onDepthChanged(int oldDepth, int newDepth) {
        mDiShuMode.setDepth(getDiShuDepth(newDepth));
        mZhengShuMode.setDepth(newDepth);
    }

    @Override
    public void onClick(int x, int y) {
        // A click left of mDiShuMode puts its cursor at the start. A click in mZhengShuMode's
        // leading part (testPoint 1) puts the cursor at the end of mDiShuMode. Other clicks go to
        // mDiShuMode or mZhengShuMode, depending on which span holds x.
        if(x<=mDiShuMode.mArea.left){
            mDiShuMode.setCursorAtFirst();
        }else if(x<mDiShuMode.mArea.right){
            mDiShuMode.onClick(x, y);
        }else{
           if(mZhengShuMode.testPoint(x,y)==1){
               mDiShuMode.setCursorAtLast();
           }else{
               mZhengShuMode.onClick(x,y);
           }
        }
    }

    @Override
    public String toExpression() throws ParsingException  {
        String diShu=mDiShuMode.toExpression();
        String zhengShu=mZhengShuMode.toExpression();
        // Only mDiShuMode is checked here, and an empty one fails with NO_DISHU_IN_LOG; the result
        // has the form NAME(diShu,zhengShu).
        if("".equals(diShu)){
            throw new ParsingException(ParsingException.NO_DISHU_IN_LOG);
        }
        return String.format("%s(%s,%s)",NAME,diShu,zhengShu);
    }

    @Override
    public void draw(Canvas canvas) {
        mDraw.drawText(canvas,NAME,mArea.left,mArea.top+ mBaselineHeight);
        mDiShuMode.draw(canvas);
        mZhengShuMode.draw(canvas);
    }

    @Override
    protected void layout(int x, int y) {
        mArea.set(x,y,x+ mWantedWidth,y+ mWantedHeight);
        // mDiShuMode starts right after the name width and is shifted so its center sits
        // mTempRect.bottom below the name baseline. mZhengShuMode is right-aligned and shares this
        // node's center line.
        mDiShuMode.layout(mArea.left+mTempRect.right,
              mArea.top+mBaselineHeight+mTempRect.bottom-mDiShuMode.mCenterHeight);
        mZhengShuMode.layout(mArea.right- mZhengShuMode.mWantedWidth,
                mArea.top+ mCenterHeight- mZhengShuMode.mCenterHeight);
    }

    @Override
    protected void measure() {
        // Children are measured first because their wanted sizes and center heights feed every
        // value below.
        mDiShuMode.measure();
        mZhengShuMode.measure();
        mDraw.getTextFittingBounds(NAME,mTempRect);
        mWantedWidth = mTempRect.right +
                mDiShuMode.mWantedWidth +
                mZhengShuMode.mWantedWidth;

        // Example: with name bounds top 20 and bottom 4, a mZhengShuMode center of 12 and a
        // mDiShuMode center of 6, the center is max(10, 12) = 12. Then max(12, 6-10-4) stays 12,
        // and the baseline lands at 12+10 = 22.
        mCenterHeight=Math.max(mTempRect.top/2, mZhengShuMode.mCenterHeight);
        mCenterHeight=Math.max(mCenterHeight,mDiShuMode.mCenterHeight-mTempRect.top/2-mTempRect.bottom);

        mBaselineHeight= mCenterHeight +mTempRect.top/2;

        // The height below the center is the larger of two amounts. One is the name's lower half
        // plus mDiShuMode's part below its center; the other is mZhengShuMode's part below its
        // center.
        mWantedHeight=mCenterHeight+Math.max(mTempRect.top/2+mTempRect.bottom+mDiShuMode.mWantedHeight-mDiShuMode.mCenterHeight,mZhengShuMode.mWantedHeight-mZhengShuMode.mCenterHeight);
    }

    @Override
    public NormalMode getFocusedMode() {
        return mDiShuMode;
    }

    @Override
    protected void moveIntoFromLeft() {
        mDiShuMode.setCursorAtFirst();
    }

    @Override
    protected void moveIntoFromRight() {
        mZhengShuMode.moveIntoFromRight();
    }

    // 0: inside, 1: at first, 2: at last
    @Override
    protected int testPoint(int x, int y) {
        // The left half of the name counts as "at first", and a point that mZhengShuMode reports
        // as "at last" counts as "at last" for the whole node.
        int ret=0;
        mDraw.getTextFittingBounds(NAME,mTempRect);
        if(x-mArea.left<=mTempRect.width()/2){
            ret= 1;
        }else if(mZhengShuMode.testPoint(x,y)==2){
            ret=2;
        }
        return ret;
    }

    @Override
    protected void moveToLeftFromChild(Mode child) {
        // Leaving the parenthesized child leftward lands at the end of mDiShuMode, while leaving
        // mDiShuMode leftward exits this node.
        if(child instanceof BaoKuoMode){
            mDiShuMode.setCursorAtLast();
        }else{
            mParent.moveToLeftFromChild(this);
        }
    }

    @Override
    protected void moveToRightFromChild(Mode child) {
        // Leaving mDiShuMode rightward enters mZhengShuMode from its left, while leaving the
        // parenthesized child rightward exits this node.
        if(child instanceof BaoKuoMode){
            mParent.moveToRightFromChild(this);
        }else{
            mZhengShuMode.moveIntoFromLeft();
        }
    }

    @Override
    protected void requestRemove(Mode child) {
        // A removal request from either child is passed up as removal of this whole node.
        mParent.requestRemove(this);
    }

    @Override
    public void writeKeysTo(ModeParcel parcel) {
        parcel.enterMode(ComputeKey.Log);
          mDiShuMode.writeKeysTo(parcel);
          // Only the content inside the parentheses is written, not the BaoKuoMode itself; on
          // rebuild, Builder wraps it in a new KuoHao BaoKuoMode.
          mZhengShuMode.getFocusedMode().writeKeysTo(parcel);
        parcel.quitMode();
    }

    public static class Builder {
        private LogMode mMode;
        private BaoKuoMode.Builder mBaoBuilder;

        public Builder() {
            mMode = new LogMode();
            mBaoBuilder = new BaoKuoMode.Builder().setType(BaoKuoMode.Type.KuoHao);
        }

        public Builder setDiShuMode(NormalMode mode) {
            mMode.mDiShuMode = mode;
            mMode.mDiShuMode.setOnKeySentListener(KeyFilters.NumKeyFilter);
            mode.mParent = mMode;
            return this;
        }

        public Builder setZhengShuMode(NormalMode mode) {
            mBaoBuilder.setContentMode(mode);
            return this;
        }

        public Builder readKeysFrom(ModeParcel parcel) {
            // Pops the two nested parcels in the order writeKeysTo wrote them.
            setDiShuMode(new NormalMode.Builder(false).readKeysFrom(parcel.popModeParcel()).build())
                    .setZhengShuMode(new NormalMode.Builder(false).readKeysFrom(parcel.popModeParcel()).build());
            return this;
        }

        public LogMode build() {
            // Must come after setZhengShuMode, because the BaoKuoMode is created here from the
            // content the inner builder holds and is then linked to the new LogMode as its parent.
            BaoKuoMode baoKuoMode = mBaoBuilder.build();
            mMode.mZhengShuMode = baoKuoMode;
            baoKuoMode.mParent = mMode;
            return mMode;
        }
    }
}
