/*
 * Draws one calculator entry as an expression followed on the same row by its result, lets the
 * user scroll it sideways by dragging or flinging, and saves it to a string. onMeasure measures
 * both modes and onLayout places them on a shared center line. onDraw then paints them on a canvas
 * shifted by padding, cursor width and mScrollX. Finger drags change mScrollX directly, while
 * flings, snap-backs and bringSegmentToFontIfNeccessary animate it through mScroller, which
 * computeScroll reads each frame. Size changes inside either mode arrive through one shared
 * listener that either relays out in place or requests a full layout.
 */
package telsaren.magic.calculator.display;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import telsaren.magic.calculator.display.Mode.RootMode;

/**
 * 显示一个完整的项目,包括等式及其结果
 */
public class ItemDisplay extends View {
    /**
     * Scales drag deltas once the content is already at or past an end, so pulling further moves
     * it by half as much.
     */
    private static final float FACTOR_OUT_OF_RANGE = 0.5F;


    /**
     * Both modes are laid out in content coordinates starting at x = 0, and onDraw shifts them
     * into the view.
     */
    private RootMode mExpressionMode;
    private RootMode mResultMode;
    private OverScroller mScroller;

    /**
     * Set in onLayout to the inner width minus Draw.CURSOR_WIDTH, the room onDraw leaves for the
     * cursor on the left.
     */
    private int mContentWidth;
    /**
     * Horizontal content offset; onDraw translates by -mScrollX, so a larger value moves the
     * content left.
     */
    private int mScrollX = 0;
    /**
     * Largest center height of the two modes; each mode is placed at y = mCenterHeight minus its
     * own center height, so their centers line up.
     */
    private int mCenterHeight;

    private float mLastMotionX;
    private float mLastDownX;
    private float mLastDownY;
    private int mPointerId = -1;
    private VelocityTracker mVelocityTracker;
    private final int TOUCH_SLOP = ViewConfiguration.getTouchSlop();
    private final int MAX_FLING_VELOCITY = ViewConfiguration.getMaximumFlingVelocity();
    private final int MIN_FLING_VELOCITY = ViewConfiguration.getMinimumFlingVelocity();


    /**
     * Zero unless only a result is present, in which case onLayout sets it to a quarter of
     * mContentWidth and the result starts there.
     */
    private int mSpace;

    public ItemDisplay(Context context) {
        super(context);
        mScroller = new OverScroller(context);
    }

    public void setExpressionMode(RootMode expressionMode) {
        mExpressionMode = expressionMode;
        mExpressionMode.setOnSizeChangedListener(mOnSizeChangedListener);
        requestLayout();
    }

    public RootMode getExpressionMode() {
        return mExpressionMode;
    }

    public RootMode getResultMode() {
        return mResultMode;
    }

    /**
     * @param resultMode
     * @return
     *          结果放不进同一行时返回false,此时不设置该结果
     */
    public boolean setResultMode(RootMode resultMode) {
        // Null clears the result, and a layout is requested only if one was actually set.
        if (resultMode == null) {
            if (mResultMode != null) {
                mResultMode = null;
                requestLayout();
            }
        } else {
            // The result is measured first so its width is known for the fit test below.
            resultMode.measure();
            int curW = 0;
            if (mExpressionMode != null) {
                curW = mExpressionMode.width();
            }
            // Rejects only when an expression exists and the two widths together exceed
            // mContentWidth; e.g. width 400, expression 250, result 200 gives 450 > 400, so false
            // is returned and the old result stays.
            if (mExpressionMode != null && curW > mSpace
                    && resultMode.width() + curW > mContentWidth) {
                return false;
            }else {
                mResultMode = resultMode;
                mResultMode.setOnSizeChangedListener(mOnSizeChangedListener);
                requestLayout();
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height = tallest part above the shared center + tallest part below it + vertical
        // padding; the width is taken straight from the spec.
        mCenterHeight = 0;
        int downHeight = 0;

        if (mExpressionMode != null) {
            mExpressionMode.measure();
            mCenterHeight = mExpressionMode.getCenterHeight();
            downHeight = mExpressionMode.getMeasureHeight() - mCenterHeight;
        }

        if (mResultMode != null) {
            mResultMode.measure();
            mCenterHeight = Math.max(mCenterHeight,
                    mResultMode.getCenterHeight());
            downHeight = Math.max(downHeight, mResultMode.getMeasureHeight()
                    - mResultMode.getCenterHeight());
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, mCenterHeight + downHeight + getPaddingTop()
                + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Recomputed on every layout; setResultMode and the scrolling code read it afterwards.
        mContentWidth = r - l - getPaddingLeft() - getPaddingRight() - Draw.CURSOR_WIDTH;
        mSpace = 0;
        if (mExpressionMode == null && mResultMode != null) {
            mSpace = (int) (0.25F * mContentWidth);
        }

        if (mExpressionMode != null) {
            mExpressionMode.layout(0, mCenterHeight - mExpressionMode.getCenterHeight());
        }

        if (mResultMode != null) {
            int startX = mSpace;
            if (mExpressionMode != null) {
                // With an expression present the result starts right where the expression ends, so
                // mSpace only offsets a lone result.
                startX = mExpressionMode.width();
            }
            mResultMode.layout(startX, mCenterHeight - mResultMode.getCenterHeight());
        }
     }

    private RootMode.OnSizeChangedListener mOnSizeChangedListener = new RootMode.OnSizeChangedListener() {
        @Override
        public void onSizeChanged() {
            // Repeats onMeasure's height arithmetic to decide whether the current view height
            // still fits the content.
            int totalHeight = getContentHeight();
            int centerHeight = 0;
            int downHeight = 0;

            if(mExpressionMode != null){
                centerHeight = mExpressionMode.getCenterHeight();
                downHeight = mExpressionMode.getMeasureHeight() - centerHeight;
            }
            if(mResultMode != null){
                centerHeight = Math.max(centerHeight, mResultMode.getCenterHeight());
                downHeight = Math.max(downHeight,mResultMode.getMeasureHeight() - mResultMode.getCenterHeight());
            }

            // A full layout is requested when the content no longer fits, or leaves more than 20
            // dp spare; e.g. at density 2 with a 100 px view, content of 70 px stays in place (70
            // + 40 ≥ 100) but 50 px relays out (90 < 100).
            if(centerHeight + downHeight > totalHeight || centerHeight + downHeight + Math.round(20 * Draw.mDensity) < totalHeight){
                requestLayout();
                return ;
            }

            mCenterHeight = centerHeight;
            int curWidth = 0;
            if (mExpressionMode != null) {
                // In-place relayout: the expression is re-anchored at x = 0 and the result is
                // pushed right only if it now overlaps the expression.
                mExpressionMode.layout(0, mCenterHeight - mExpressionMode.getCenterHeight());
                curWidth = mExpressionMode.width();
            }
            if (mResultMode != null) {
                if (mResultMode.getArea().left < curWidth) {
                    mResultMode.layout(curWidth, mCenterHeight - mResultMode.getCenterHeight());
                }
            }
            invalidate();
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker exists only from ACTION_DOWN to ACTION_UP or ACTION_CANCEL.
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(event);
        }

        // Masking strips the pointer index bits so multi-touch actions match the plain constants.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: {
            if (null == mVelocityTracker) {
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
            }

            // A new touch stops any running fling or snap-back so the finger takes over at the
            // current offset.
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }

            // Remember where the motion event started
            mPointerId = event.getPointerId(0);
            mLastMotionX = event.getX();
            mLastDownX = event.getX();
            mLastDownY = event.getY();

        }
            break;
        case MotionEvent.ACTION_MOVE: {
            // Only the pointer that went down first drives scrolling; once it is lifted, moves of
            // the others are ignored.
            int index = event.findPointerIndex(mPointerId);
            if (index < 0) {
                break;
            }
            float x = event.getX(index);
            // Dragging left makes x smaller, giving a positive dx that raises mScrollX and moves
            // the content left with the finger.
            int dx = Math.round(mLastMotionX - x);
            if (dx != 0) {
                doScrollX(dx);
            }
            mLastMotionX = x;
        }
            break;
        case MotionEvent.ACTION_UP: {
            // Straight-line distance from the DOWN point; under the system touch slop the gesture
            // counts as a tap, otherwise as a scroll release.
            final int d = (int) Math.hypot(event.getX() - mLastDownX,event.getY() - mLastDownY);
            if(d < TOUCH_SLOP){
                onTapUp(event.getX(),event.getY());
              }else{
                  mVelocityTracker.computeCurrentVelocity(1000, MAX_FLING_VELOCITY);
                  int vx = (int) mVelocityTracker.getXVelocity();

                  // A fling runs only when it is fast enough, the content is wider than the view,
                  // and there is room in the fling direction. Positive vx needs mScrollX > mSpace,
                  // and negative vx needs the right end still beyond mContentWidth - mSpace.
                  if (Math.abs(vx) > MIN_FLING_VELOCITY && modeWidth() > mContentWidth &&
                          ((vx > 0 && mSpace - mScrollX < 0) || (vx < 0 && modeWidth() - mScrollX > mContentWidth - mSpace))) {
                      // Velocity is negated because mScrollX grows as content moves left; the
                      // fling is bounded between 0 and mSpace - mContentWidth + modeWidth().
                      mScroller.fling(mScrollX, 0, -vx, 0, 0, mSpace - mContentWidth + modeWidth(), 0, 0);
                      invalidate();
                  } else {
                     moveBack();
                  }
              }

            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
          break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            moveBack();
            // A cancelled gesture ends like an UP: the tracker is released.
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            break;
        default:
            break;
        }

        return true;
    }


    /**
     * Animates mScrollX back to the nearest allowed offset after a drag ends outside the range.
     */
    private void moveBack() {
        if (mScrollX < 0) {
            // A negative offset always returns to 0.
            mScroller.startScroll(mScrollX, 0, -mScrollX, 0);
            invalidate();
        } else if (mScrollX > 0) {
            int dx = 0;
            // Content narrower than mContentWidth - mSpace returns to 0.
            if (modeWidth() < mContentWidth - mSpace) {
                dx = -mScrollX;
            } else if (modeWidth() < mContentWidth) {
                // Content between that and mContentWidth settles at mSpace - mContentWidth +
                // modeWidth(); e.g. width 400, mSpace 100, content 350 gives 50.
                dx = mSpace - mContentWidth + modeWidth() - mScrollX;
            } else if (mSpace - mScrollX > 0) {
                // Wider content with its start past mSpace is pulled back so it starts at mSpace.
                dx = mSpace - mScrollX;
            } else if (modeWidth() - mScrollX < mContentWidth - mSpace) {
                // Wider content whose right end sits left of mContentWidth - mSpace is pulled
                // until that end meets it; e.g. width 400, mSpace 0, content 600, offset 300 ends
                // at 200.
                dx = modeWidth() - mContentWidth + mSpace - mScrollX;
            }

            if (dx != 0) {
                mScroller.startScroll(mScrollX, 0, dx, 0);
                invalidate();
            }
        }
    }

    @Override
    public void computeScroll() {
        // 滑动已经停止
        if (!mScroller.computeScrollOffset()) {
            return;
        }

        // Animation steps go straight to the scroller's position; only finger drags are halved
        // out of range.
        mScrollX = mScroller.getCurrX();
        invalidate();
    }

    /**
     * The first test catches the right end already inside the view while dragging further left,
     * and the second catches the start at or past 0 while dragging further right.
     */
    private void doScrollX(int dx) {
        if (((modeWidth() - mScrollX <= mContentWidth) && (dx > 0))
                || ((mScrollX <= 0) && (dx < 0))) {
            // The compound assignment casts back to int and truncates toward zero, so 5 becomes 2
            // and -5 becomes -2.
            dx *= FACTOR_OUT_OF_RANGE;
        }

        mScrollX += dx;
        invalidate();
    }

    private int modeWidth() {
        if (mExpressionMode != null && mResultMode != null) {
            // With both modes present the width is the span from the expression's left edge to the
            // result's right edge.
            return mResultMode.getArea().right - mExpressionMode.getArea().left;
        } else if (mExpressionMode != null) {
            return mExpressionMode.width();
        } else if (mResultMode != null) {
            return mResultMode.width();
        } else {
            return 0;
        }
    }

    /**
     * left and right are content coordinates. The left edge wins when the segment is wider than
     * the view. For example, offset 100 and segment 50..80 give dx = -50, animating to 50.
     */
    public void bringSegmentToFontIfNeccessary(int left,int right){
        int leftOffset = left - mScrollX;
        int rightOffset = right - mScrollX;
        int dx = 0;
        if(leftOffset < 0){
            dx = leftOffset;
        }else if(rightOffset > mContentWidth){
            dx = rightOffset - mContentWidth;
        }
        if(dx != 0){
            mScroller.startScroll(mScrollX, 0, dx, 0);
        }
    }

    private int getContentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private void onTapUp(float x, float y) {
        // Converts view coordinates to content coordinates, undoing onDraw's shift by the cursor
        // width; only the expression receives taps.
        float localX = x - getPaddingLeft() - Draw.CURSOR_WIDTH + mScrollX;
        float localY = y - getPaddingTop();
        if (mExpressionMode != null) {
            mExpressionMode.onClick(Math.round(localX), Math.round(localY));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is set before save, so it stays in force after restore.
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getRight() - getPaddingRight(),
                getBottom() - getPaddingBottom());
        canvas.save();
        canvas.translate(getPaddingLeft() + Draw.CURSOR_WIDTH - mScrollX,getPaddingTop());
        // The cursor is requested on the shifted canvas before the modes are drawn.
        Cursor.requestDrawCursor(canvas, this);

        if (mExpressionMode != null) {
            mExpressionMode.draw(canvas);
        }

        if (mResultMode != null) {
            mResultMode.draw(canvas);
        }
        canvas.restore();
    }
    

    /**
     * Produces "expression&result&scrollX", with an empty field for each missing mode, e.g.
     * "...&&0" when there is no result.
     */
    public String toData() {
        StringBuilder strBuilder = new StringBuilder();
        if (mExpressionMode != null) {
            strBuilder.append(RootMode.toData(mExpressionMode));
        }
        strBuilder.append('&');
        if (mResultMode != null) {
            strBuilder.append(RootMode.toData(mResultMode));
        }
        strBuilder.append('&');

        strBuilder.append(mScrollX);


        return strBuilder.toString();
    }

    public void setData(String s) {
        // String.split keeps leading empty fields, and toData always ends with the offset, so its
        // output splits into exactly three parts.
        String[] datas = s.split("&");

        // An empty field leaves the current mode unchanged rather than clearing it.
        if (!"".equals(datas[0])) {
            mExpressionMode = RootMode.createFromData(datas[0]);
            mExpressionMode.setOnSizeChangedListener(mOnSizeChangedListener);
        }

        if (!"".equals(datas[1])) {
            mResultMode = RootMode.createFromData(datas[1]);
            mResultMode.setOnSizeChangedListener(mOnSizeChangedListener);
        }

        // Integer.valueOf throws NumberFormatException if the third field is not an integer.
        mScrollX = Integer.valueOf(datas[2]);

        requestLayout();
        invalidate();
    }
}
