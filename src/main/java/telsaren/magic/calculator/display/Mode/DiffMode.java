/*
 * Builds and draws an editable derivative: a text symbol, then a bracketed integer order, then a
 * bracketed expression, with both brackets held as BaoKuoMode children. Layout runs in two passes:
 * measure sizes the children and the symbol and caches offsets, then layout places the children
 * from those offsets. Cursor moves go from the order to the content and out through the parent,
 * clicks go to the child under x, and toExpression turns the two children into a derivative call
 * string. The Builder rebuilds the same structure from a ModeParcel in the order writeKeysTo wrote
 * it.
 */
package telsaren.magic.calculator.display.Mode;

import android.graphics.Canvas;

import telsaren.magic.calculator.display.Draw;
import telsaren.magic.calculator.express.ComputeKey;

public class DiffMode extends CaseMode {
    //标志符号
    private static final String NAME = ComputeKey.Diff.Value;
    //导函数的次数放在这个mode中
    private BaoKuoMode mJieShuMode;
    //求导函数的区域放在这个mode中
    private BaoKuoMode mContentMode;

    //标志符号的基线相对于自身Mode顶部的高度
    private int mBaselineHeight;
    //求导次数所在的Mode的中心线
    //放到这个高度
    private int mJieShuCenterHeight;

    //进行求导的区域与自己的深度之差
    private static final int CONTENT_DEPTH_INCREASE = 0;


    /**
     * Order depth comes from getJieShuDepth, so depth 4 gives (4+16)/2 = 10 while the content
     * stays at depth 4.
     */
    public DiffMode(Mode prnt,int depth){
        super(prnt,depth);
        mContentMode = new BaoKuoMode(this,mDepth + CONTENT_DEPTH_INCREASE,BaoKuoMode.Type.KuoHao);
        mJieShuMode = new BaoKuoMode(this,getJieShuDepth(mDepth),BaoKuoMode.Type.KuoHao);

        mDraw.setType(Draw.Type.Text);

        //对那导数的次数添加属性

        //可以是整数
        NormalMode jieShuNorMode = mJieShuMode.getFocusedMode();
        // The order field takes only integer keys, and it starts with the digit 1 so that a new
        // derivative is first order.
        jieShuNorMode.setOnKeySentListener(KeyFilters.IntegerKeyFilter);
        //默认为1
        jieShuNorMode.addKeyInBuilding(0,ComputeKey._1);

    }

    //给builder用的
    public DiffMode(){
        // Both children stay null until Builder.build assigns them, so this instance must not be
        // measured or drawn before then.
        super(null);
        mDraw.setType(Draw.Type.Text);
    }

    @Override
    public NormalMode getFocusedMode() {
        return mContentMode.getFocusedMode();
    }

    @Override
    protected void moveIntoFromLeft() {
        mJieShuMode.moveIntoFromLeft();
    }

    @Override
    protected void moveIntoFromRight() {
        mContentMode.moveIntoFromRight();
    }

    @Override
    protected int testPoint(int x, int y) {
        // mTempRect still holds the symbol bounds from measure, so a hit in the left half of the
        // symbol's width reports 1 and measure must have run first.
        if(x - mArea.left <= mTempRect.width() / 2){
            //在左边
            return 1;
        }else if(mContentMode.testPoint(x, y) == 2){
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    protected void onDepthChanged(int oldDepth, int newDepth) {
        mContentMode.setDepth(newDepth + CONTENT_DEPTH_INCREASE);
        mJieShuMode.setDepth(getJieShuDepth(newDepth));
    }

    @Override
    public void onClick(int x, int y) {
        // The order sits left of the content, so any x up to the order's right edge goes to the
        // order.
        if(x <= mJieShuMode.mArea.right){
            mJieShuMode.onClick(x, y);
        }else {
            mContentMode.onClick(x, y);
        }
    }

    @Override
    public String toExpression() throws ParsingException {
        // The raw text of the order field is parsed as an int, and an empty string is rejected
        // separately.
        String nStr = mJieShuMode.getFocusedMode().toExpression();
        // An empty order is a parsing error, and so is text outside the int range.
        if("".equals(nStr)){
            throw new ParsingException(ParsingException.NO_JIESHU_IN_DIFF,
                    "the jieShu is nothing in DiffMode");
        }
        int n;
        try {
            // Text outside the int range makes Integer.valueOf throw NumberFormatException, which
            // is rethrown as a ParsingException.
            n = Integer.valueOf(nStr);
        } catch (NumberFormatException e) {
            throw new ParsingException("the jieShu is out of range in DiffMode");
        }
        //检查y
        String expression = mContentMode.toExpression();

        // Order 0 returns the content expression unchanged; otherwise content "x^2" with order 2
        // becomes "D(x^2,{x,2})".
        if(n != 0){
            //含有y时按隐函数求导
            boolean notDependOnY =  expression.indexOf('y') == -1;
            expression = (notDependOnY ? String.format("D(%s,{x,%d})",expression,n) :
                    String.format("impD(%s,%d)",expression,n));
        }

        return expression;
    }

    @Override
    public void draw(Canvas canvas) {
        mDraw.drawText(canvas,NAME,mArea.left,mArea.top + mBaselineHeight);

        mContentMode.draw(canvas);
        mJieShuMode.draw(canvas);
    }

    @Override
    protected void moveToLeftFromChild(Mode child) {
        // From the order, moving left leaves this mode; from the content, it enters the order at
        // its right end.
        if(child == mJieShuMode){
            mParent.moveToLeftFromChild(this);
        }else {
            mJieShuMode.moveIntoFromRight();
        }
    }

    @Override
    protected void moveToRightFromChild(Mode child) {
        if(child == mJieShuMode){
            mContentMode.moveIntoFromLeft();
        }else {
            mParent.moveToRightFromChild(this);
        }
    }

    @Override
    protected void layout(int x, int y) {
        mArea.set(x,y,x + mWantedWidth,y + mWantedHeight);
        // Places the order just after the symbol's right bound plus SMALL_PADDING, shifted so its
        // centre lands on mJieShuCenterHeight.
        mJieShuMode.layout(mArea.left + mTempRect.right + Draw.SMALL_PADDING
                ,mArea.top + mJieShuCenterHeight - mJieShuMode.mCenterHeight);

        // The content is right-aligned, and its centre is lined up with this mode's centre line.
        mContentMode.layout(mArea.right - mContentMode.mWantedWidth
                ,mArea.top + mCenterHeight - mContentMode.mCenterHeight);
    }

    @Override
    protected void measure() {

        mContentMode.measure();
        mJieShuMode.measure();

        mDraw.getTextFittingBounds(NAME,mTempRect);

        // Width is the symbol, the padding and both children side by side.
        mWantedWidth = mTempRect.right + Draw.SMALL_PADDING
                + mJieShuMode.mWantedWidth + mContentMode.mWantedWidth;

        //以jieShuMode的基线高度为基准
        mCenterHeight = Math.max(mTempRect.top/2 + mJieShuMode.mCenterHeight,
                mContentMode.mCenterHeight);

        // The symbol baseline sits half the symbol's top bound below the centre line.
        mBaselineHeight = mCenterHeight + mTempRect.top/2;

        // Height below the centre takes the larger of the symbol's lower part and the content's
        // part below its centre.
        mWantedHeight = mCenterHeight + Math.max(mTempRect.top/2 + mTempRect.bottom,
                mContentMode.mWantedHeight - mContentMode.mCenterHeight);


        // The order centre stays at least its own centre height from the top, and it is raised to
        // match the content when the content is taller.
        mJieShuCenterHeight = Math.max(mJieShuMode.mCenterHeight,
                mContentMode.mCenterHeight - mTempRect.top/2);

    }

    @Override
    protected void requestRemove(Mode child) {
        mParent.requestRemove(this);
    }

    public static int getJieShuDepth(int contentDepth){
        // Integer division: depth 0 gives 8 and depth 20 gives 18.
        return (contentDepth + 16) / 2;
    }

    @Override
    public void writeKeysTo(ModeParcel parcel) {
        parcel.enterMode(ComputeKey.Diff);
        // Only each bracket's inner NormalMode is written, order first and then content;
        // Builder.readKeysFrom pops the two in that same order.
        mJieShuMode.getFocusedMode().writeKeysTo(parcel);
        mContentMode.getFocusedMode().writeKeysTo(parcel);
        parcel.quitMode();
    }

    public static class Builder{
        private DiffMode mMode = new DiffMode();
        private BaoKuoMode.Builder mJieShuBuilder = new BaoKuoMode.Builder()
                .setType(BaoKuoMode.Type.KuoHao);
        private BaoKuoMode.Builder mContentBuilder = new BaoKuoMode.Builder()
                .setType(BaoKuoMode.Type.KuoHao);

        public Builder setJieShuMode(NormalMode mode){
            mode.setOnKeySentListener(KeyFilters.IntegerKeyFilter);
            mJieShuBuilder.setContentMode(mode);
            return this;
        }

        public Builder setContentMode(NormalMode mode){
            mContentBuilder.setContentMode(mode);
            return this;
        }

        public Builder readKeysFrom(ModeParcel parcel){
            // Each popped parcel is wrapped again in a KuoHao bracket by build, and the order
            // field gets the integer filter back through setJieShuMode.
            setJieShuMode(new NormalMode.Builder(false)
                    .readKeysFrom(parcel.popModeParcel()).build());
            setContentMode(new NormalMode.Builder(false)
                    .readKeysFrom(parcel.popModeParcel()).build());
            return this;
        }


        public DiffMode build(){
            // The parent links are set by hand because the bracket builders create their modes
            // without a parent.
            mMode.mJieShuMode = mJieShuBuilder.build();
            mMode.mJieShuMode.mParent = mMode;

            mMode.mContentMode = mContentBuilder.build();
            mMode.mContentMode.mParent = mMode;

            return mMode;
        }
    }
}
