/*
 * Keeps one shared text cursor that blinks inside the ItemDisplay of the NormalMode holding it.
 * Call init first, because every static method dereferences the single instance. setCursorIn picks
 * the host and its view, setCursorPos places the rectangle and restarts blinking, and run toggles
 * visibility every 500 ms by reposting itself on that view. The view's drawing code calls
 * requestDrawCursor, which paints only while the cursor is visible.
 */
package telsaren.magic.calculator.display;

import android.graphics.Canvas;
import android.graphics.Rect;

import telsaren.magic.calculator.display.Mode.NormalMode;

/**
 * 总是在当前的ItemDisplay区域上绘制
 *
 */
public class Cursor implements Runnable {
	private static final int TIME = 500;
	private static Cursor mCursor;

	private Display mDisplay;
	private ItemDisplay mView;

	private Rect mCursorRect = new Rect();
	private Draw mDraw = new Draw(Draw.Type.Cursor, -1);
	private boolean mIsCursorVisible = false;
	private NormalMode mModeHasCursor;

	private Cursor(Display display) {
		mDisplay = display;
	}

	public static void init(Display display) {
		mCursor = new Cursor(display);
	}
	
	/**
	 * Ignored unless host holds the cursor; otherwise shows the cursor at once, brings its display
	 * forward and scrolls the segment into view.
	 */
	public static void setCursorPos(int left, int top, int right, int bottom, NormalMode host) {
		if ( hasCursorIn(host) ) {
			mCursor.mCursorRect.set(left, top, right, bottom);
			
			mCursor.showCursorImmediately();
			
			itemDisplayToFront();
			
			mCursor.mView.bringSegmentToFontIfNeccessary(left, right);
		}
	}
	
	public static void itemDisplayToFront() {
		if ( mCursor.mDisplay != null && mCursor.mView != null) {
			mCursor.mDisplay.bringItemDisplayToFront( mCursor.mView );
		}
	}
	
	public static void requestDrawCursor(Canvas canvas, ItemDisplay itemDisplay) {
		if (mCursor.mView == itemDisplay && mCursor.mIsCursorVisible) {
			mCursor.mDraw.drawCursor(canvas, mCursor.mCursorRect);
		}
	}

	@Override
	public void run() {
		// Each tick flips visibility and reschedules itself, giving 500 ms on and 500 ms off.
		mIsCursorVisible = !mIsCursorVisible;
		mView.invalidate();
		mView.postDelayed( this, Cursor.TIME);
	}

	/**
	 * A null host releases the cursor; a host whose root mode disallows cursors leaves the current
	 * holder unchanged.
	 */
	public static void setCursorIn(NormalMode host) {
		if (host == null) {
			mCursor.cancelCursor();
		} else if ( host.getRootMode().isCursorAllowed() ){
			ItemDisplay itemDisplay = mCursor.mDisplay.getItemDisplay(host);
			mCursor.cancelCursor();

			mCursor.mView = itemDisplay;
			mCursor.mModeHasCursor = host;
		}
	}

	public static NormalMode getMode() {
		return mCursor.mModeHasCursor;
	}

	public static boolean hasCursorIn(NormalMode host) {
		return mCursor.mModeHasCursor == host;
	}

	private void showCursorImmediately() {
		mView.removeCallbacks(this);
		// Forcing false before run() makes it flip to true, so the cursor appears now and the next
		// toggle comes 500 ms later.
		mIsCursorVisible = false;
		run();
	}

	/**
	 * 不检查是否承载mView，直接取消。
	 */
	private void cancelCursor() {
		if (mView != null) {
			// Drops the pending tick and repaints to erase a visible cursor from the old view.
			mView.removeCallbacks(this);
			if (mIsCursorVisible) {
				mIsCursorVisible = false;
				mView.invalidate();
			}
		}

		mView = null;
		mModeHasCursor = null;
	}

}
