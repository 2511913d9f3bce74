/*
 * Builds and draws a named function such as sin or ln as a text symbol followed by one bracketed
 * argument held in a KuoHao BaoKuoMode. measure sizes the argument and the symbol and derives the
 * shared centre line and baseline, and layout right-aligns the argument on that centre. Clicks go
 * to the argument, cursor moves pass through it to the parent, and toExpression joins the
 * function's parse text with the argument. The Builder needs setType and the argument before
 * build, because writeKeysTo records only the type key and the argument's keys.
 */
package telsaren.magic.calculator.display.Mode;

import android.graphics.Canvas;

import telsaren.magic.calculator.display.Draw;
import telsaren.magic.calculator.express.ComputeKey;

//只有 log、sin、co、arcsin、arcco这类
//用括号括起来的模块
public class FunctionMode extends CaseMode {
    //符号
    private ComputeKey mType;
    //放在这个小括号中
    private BaoKuoMode mContentMode;

    /*
    符号文字的基线
    相对于这个mode顶部的高度
     */
    private float mBaseLineHeight;

    /**
     * Function keys this mode is meant to cover, 27 in all.
     */
    public static final ComputeKey[] TYPES = new ComputeKey[]{
            ComputeKey.Sin,ComputeKey.Cos,ComputeKey.Tan,
            ComputeKey.Asin,ComputeKey.Acos,ComputeKey.Atan,
            ComputeKey.Cot,ComputeKey.Csc,ComputeKey.Sec,
            ComputeKey.Acot,ComputeKey.Acsc,ComputeKey.Asec,
            ComputeKey.Sinh,ComputeKey.Cosh,ComputeKey.Tanh,
            ComputeKey.Coth,ComputeKey.Sech,ComputeKey.Csch,
            ComputeKey.Asinh,ComputeKey.Acosh,ComputeKey.Atanh,
            ComputeKey.Acoth,ComputeKey.Asech,ComputeKey.Acsch,
            ComputeKey.Lg,ComputeKey.Ln,ComputeKey.Sign,
    };

    public FunctionMode(Mode prnt, int depth, ComputeKey type){
            super(prnt,depth);
            mType = type;

            // The argument bracket keeps the same depth as the function, and onDepthChanged keeps
            // them equal.
            mContentMode = new BaoKuoMode(this,depth,BaoKuoMode.Type.KuoHao);

            mDraw.setType(Draw.Type.Text);
    }

    //给builder用的
    private FunctionMode(){
            super(null);
            // mType and mContentMode stay unset until the Builder assigns them, so this instance
            // must not be measured or drawn before that.
            mDraw.setType(Draw.Type.Text);
    }

    @Override
    public NormalMode getFocusedMode() {
            return mContentMode.getFocusedMode();
    }

    @Override
    protected void moveIntoFromLeft() {
            mContentMode.moveIntoFromLeft();
    }

    @Override
    protected void moveIntoFromRight() {
            mContentMode.moveIntoFromRight();
    }

    @Override
    protected int testPoint(int x, int y) {
            // Recomputes the symbol bounds with an opening bracket, replacing the bounds measure
            // left in mTempRect; the left half of that width reports 1.
            mDraw.getTextFittingBounds(mType.Value + "(",mTempRect);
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
            mContentMode.setDepth(newDepth);
    }

    @Override
    public void onClick(int x, int y) {
            mContentMode.onClick(x,y);
    }

    @Override
    public String toExpression() throws ParsingException {
            // Most functions prefix their ToBeParsed text to the argument string.
            String result = mType.ToBeParsed;
            String conStr = mContentMode.toExpression();
            if(mType == ComputeKey.Lg){
                    // Common log becomes a two-argument log with base 10.
                    result = String.format("log(10,%s)",conStr);
            }else if(mType == ComputeKey.Ln){
                    // Natural log uses plain "log" followed directly by the argument string.
                    result = "log" + conStr;
            }else{
                    result += conStr;
            }
            return result;
    }

    @Override
    public void draw(Canvas canvas) {
            mDraw.drawText(canvas,mType.Value,
                    mArea.left,
                    mArea.top + mBaseLineHeight);

            mContentMode.draw(canvas);
    }

    @Override
    protected void moveToLeftFromChild(Mode child) {
            // The argument is the only child, so leaving it in either direction leaves the
            // function.
            mParent.moveToLeftFromChild(this);
    }

    @Override
    protected void moveToRightFromChild(Mode child) {
            mParent.moveToRightFromChild(this);
    }

    @Override
    protected void layout(int x, int y) {
            mArea.set(x,y,x + mWantedWidth,y + mWantedHeight);

            // The argument is right-aligned after the symbol, and its centre sits on this mode's
            // centre line.
            mContentMode.layout(mArea.right - mContentMode.mWantedWidth,
                    mArea.top + mCenterHeight - mContentMode.mCenterHeight);

    }

    @Override
    protected void measure() {
            mContentMode.measure();

            mDraw.getTextFittingBounds(mType.Value,mTempRect);

            mWantedWidth = mTempRect.right + mContentMode.mWantedWidth;

            //以域内容的中心高度为基准
            mCenterHeight = Math.max(mTempRect.top/2,
                    mContentMode.mCenterHeight);

            // The symbol baseline sits half the symbol's top bound below the centre line.
            mBaseLineHeight = mTempRect.top/2 + mCenterHeight;

            // Height below the centre is the larger of the symbol's lower part and the argument's
            // part below its centre.
            mWantedHeight = mCenterHeight + Math.max(mTempRect.top/2 + mTempRect.bottom,
                    mContentMode.mWantedHeight - mContentMode.mCenterHeight);
    }

    @Override
    protected void requestRemove(Mode child) {
            mParent.requestRemove(this);
    }

    @Override
    public void writeKeysTo(ModeParcel parcel) {
            // Only the type key and the argument's inner keys are stored; the type is not read
            // back by readKeysFrom.
            parcel.enterMode(mType);
            mContentMode.getFocusedMode().writeKeysTo(parcel);
            parcel.quitMode();
    }


    public static class Builder{
            private FunctionMode mMode = new FunctionMode();
            private BaoKuoMode.Builder mBaoBuilder = new BaoKuoMode.Builder()
                    .setType(BaoKuoMode.Type.KuoHao);

            public Builder setContentMode(NormalMode mode){
                    mBaoBuilder.setContentMode(mode);
                    return this;
            }

            public Builder setType(ComputeKey type){
                    // Must be called before the mode is measured or drawn, since those read mType.
                    mMode.mType = type;
                    return this;
            }

            public Builder readKeysFrom(ModeParcel parcel){
                    // Pops a single parcel for the argument; the caller must supply the type
                    // through setType.
                    setContentMode(new NormalMode.Builder(false)
                            .readKeysFrom(parcel.popModeParcel()).build());
                    return this;
            }


            public FunctionMode build(){
                    BaoKuoMode baoKuoMode = mBaoBuilder.build();
                    mMode.mContentMode = baoKuoMode;
                    // The bracket is created without a parent, so the link back to this mode is
                    // set here.
                    baoKuoMode.mParent = mMode;

                    return mMode;
            }
    }
}
