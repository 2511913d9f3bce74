/*
 * Base of a tree of editable display nodes, each holding its parent, screen area, Draw helper and
 * depth. Subclasses supply measuring, layout, drawing, click handling, expression output and key
 * serialization. Parents call measure on children before layout, then read mWantedWidth,
 * mWantedHeight and mCenterHeight to place them. Cursor movement and removal travel upward through
 * moveToLeftFromChild, moveToRightFromChild and requestRemove, and requestLayout walks the parent
 * chain to the RootMode. Depth is checked against MAX_DEPTH both on construction and in setDepth.
 */
package telsaren.magic.calculator.display.Mode;

import android.graphics.Canvas;
import android.graphics.Rect;

import telsaren.magic.calculator.display.Draw;

public abstract class Mode {
    public static class TooDeepException extends RuntimeException{
        public TooDeepException(String msg){
            super(msg);
        }
    }

    public static class ParsingException extends Exception{
        public static final int UNKNOWN=0;
        public static final int NOTHING_IN_PARENTHESES =1;
        public static final int NOTHING_IN_ABSOLUTE=2;
        public static final int NO_JIESHU_IN_DIFF =3;
        public static final int NO_DISHU_IN_EXTRACT =4;
        public static final int ZHISHU_ZERO_IN_ETRACT =5;
        public static final int UNCOMPLETED_IN_FRACTION =6;
        public static final int UNCOMPLETED_LIMITS_IN_INTEGRATE =7;
        public static final int NO_X0_IN_LIMIT=8;
        public static final int NO_DISHU_IN_LOG =9;
        public static final int NO_DISHU_IN_POWER =10;
        private int mCode;
        public ParsingException(int code,String msg){
            super(msg);
            mCode=code;
        }
        public ParsingException(int code){
            // With no message, getMessage returns only the prefix for the code.
            this(code,"");
        }
        public ParsingException(String msg){
            this(UNKNOWN,msg);
        }
        public int getCode(){
            return mCode;
        }

        @Override
        public String getMessage() {
            String wrongMsg;
            // Codes not listed, UNKNOWN among them, fall to the default prefix, and the stored
            // message is appended after the prefix.
            switch (mCode){
                case UNCOMPLETED_IN_FRACTION: wrongMsg="the fraction is not completed:";break;
                case NO_JIESHU_IN_DIFF: wrongMsg="there is no jieShu in DiffMode:";break;
                case NO_DISHU_IN_EXTRACT: wrongMsg="there is no diShu in ExtractMode:";break;
                case ZHISHU_ZERO_IN_ETRACT: wrongMsg="zhiShu cannot be zero in ExtractMode:";break;
                case NOTHING_IN_PARENTHESES: wrongMsg="nothing in parentheses:";break;
                case NOTHING_IN_ABSOLUTE: wrongMsg="nothing in absolute:";break;
                case NO_DISHU_IN_POWER: wrongMsg="there is no diShu in PowerMode:";break;
                case NO_DISHU_IN_LOG: wrongMsg="there is no diShu in LogMode:";break;
                case NO_X0_IN_LIMIT: wrongMsg="there is no x0 in LimitMode:";break;
                case UNCOMPLETED_LIMITS_IN_INTEGRATE: wrongMsg="the limits are not completed in IntegrateMode:";break;
                default:wrongMsg="unknown wrong Code:";
            }
            return wrongMsg+super.getMessage();
        }
    }


    protected Rect mArea;
    protected Draw mDraw;
    protected int mDepth;
    /**
     * Size a node asks for; measure sets it and the parent reads it when laying the node out.
     */
    protected int mWantedWidth,mWantedHeight;
    /**
     * Distance from the node's top to the line that parents align children on.
     */
    protected int mCenterHeight;
    protected Mode mParent;
    /**
     * Scratch rectangle for text bounds, which subclasses overwrite freely.
     */
    protected final Rect mTempRect=new Rect();

    public static final int MAX_DEPTH = 10;
    /**
     * Marks a node built without a depth: it passes check, and mDraw keeps its default depth.
     */
    public static final int INVALID_DEPTH = -100;

    public Mode(Mode prnt){
        this(prnt,INVALID_DEPTH);
    }

    public Mode(Mode prnt,int depth){
        check(depth);
        mDepth=depth;
        mArea=new Rect();
        mParent=prnt;
        mDraw =new Draw();
        if(mDepth!= INVALID_DEPTH)mDraw.setDepth(mDepth);
    }
    private void check(int depth){
        if(depth>MAX_DEPTH)
            throw new TooDeepException("the depth:"+depth+" is too deep ,max depth:"+MAX_DEPTH);

    }

    public RootMode getRootMode(){
        // Walks up through parents and returns null when the topmost node is not a RootMode.
        if(this instanceof RootMode){
            return (RootMode)this;
        }else if(mParent!=null)
            return mParent.getRootMode();
        else
            return null;
    }
    public Rect getArea() {
        return mArea;
    }
    public void setDepth(int depth){
        // Setting an equal depth does nothing. check runs first, so a value that is too deep
        // throws before anything changes. onDepthChanged runs before mDepth is updated, so
        // subclasses still see the old value there.
        if(mDepth!=depth) {
            check(depth);
            mDraw.setDepth(depth);
            onDepthChanged(mDepth,depth);
            mDepth = depth;
        }
    }

    protected abstract void onDepthChanged(int oldDepth,int newDepth);
    public abstract void draw(Canvas canvas);
    protected abstract void layout(int left, int top);
    protected abstract void measure();
    public abstract void onClick(int x, int y);

    public abstract String toExpression() throws ParsingException;


    protected abstract void moveToLeftFromChild(Mode child);
    protected abstract void moveToRightFromChild(Mode child);
    protected abstract void requestRemove(Mode child);

    public abstract void writeKeysTo(ModeParcel parcel);

    protected void requestLayout() {
        RootMode rootMode = this.getRootMode();
        // A detached node, with no RootMode above it, does nothing.
        if(rootMode!=null) rootMode.layoutChanged();
    }
}
