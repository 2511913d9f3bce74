/*
 * Acts as a top-level NormalMode with no parent and adds a cursor-allowed flag and a result flag.
 * A result root keeps an Equal key at index 0: the constructor adds it and setIsResult adds or
 * removes it. toData and createFromData turn it into text and back, as the key parcel followed by
 * both flags and the depth, joined by '@'.
 */
package telsaren.magic.calculator.display.Mode;

import android.graphics.Canvas;
import android.graphics.Rect;

import telsaren.magic.calculator.express.ComputeKey;

public class RootMode extends NormalMode {
	
	private boolean mCursorAllowed;
	private boolean mIsResult;

	public static String toData(RootMode rootMode) {
		ModeParcel modeParcel = new ModeParcel();
		rootMode.writeKeysTo(modeParcel);
		StringBuilder strBuilder = new StringBuilder(modeParcel.toString());
		strBuilder.append('@');
		strBuilder.append(rootMode.mCursorAllowed).append('@');
		strBuilder.append(rootMode.mIsResult).append('@');
		strBuilder.append(rootMode.mDepth);
		return strBuilder.toString();
	}

	/**
	 * Any flag text other than "true", ignoring case, reads as false. A non-numeric depth throws
	 * NumberFormatException, and fewer than four fields throws an index error. The depth is
	 * applied after building.
	 */
	public static RootMode createFromData(String data) {
		String[] datas = data.split("@");
		ModeParcel modeParcel = new ModeParcel(datas[0]);
		boolean cursorAllowed = Boolean.valueOf(datas[1]);
		boolean isResult = Boolean.valueOf(datas[2]);
		int depth = Integer.valueOf(datas[3]);

		RootMode rootMode = (RootMode) new NormalMode.Builder(true)
				.setCursorAllow(cursorAllowed)
				.setIsResult(isResult)
				.readKeysFrom(modeParcel.popModeParcel()).build();
		rootMode.setDepth(depth);

		return rootMode;
	}

	public RootMode(boolean cursorAllowed, boolean isResult, int depth) {
		super(null, depth);

		mArea = new Rect();
		mCursorAllowed = cursorAllowed;
		mIsResult = isResult;

		// The Equal key sits at index 0, ahead of any content read later.
		if (mIsResult) {
			addKeyInBuilding(0, ComputeKey.Equal);
		}
	}

	/**
	 * Re-measures without laying out; the listener is optional.
	 */
	public void layoutChanged() {
		measure();
		if (mOnSizeChangedListener != null)
			mOnSizeChangedListener.onSizeChanged();
	}

	private OnSizeChangedListener mOnSizeChangedListener;

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mOnSizeChangedListener = listener;
	}

	@Override
	public void measure() {
		super.measure();
	}

	@Override
	public void layout(int x, int y) {
		super.layout(x, y);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	public void setCursorAllowed(boolean allowed) {
		mCursorAllowed = allowed;
	}

	public boolean isCursorAllowed() {
		return mCursorAllowed;
	}

	public boolean isResult() {
		return mIsResult;
	}

	/**
	 * Acts only on a real change, so Equal is never added twice or removed when absent. Removal
	 * takes whatever key sits at index 0.
	 */
	public void setIsResult(boolean isResult) {
		if (mIsResult != isResult) {
			if (isResult) {
				addKeyInBuilding(0, ComputeKey.Equal);
			} else {
				removeKeyInBuilding(0);
			}
			mIsResult = isResult;
		}
	}

	public int getMeasureHeight() {
		return mWantedHeight;
	}

	public int getMeasureWidth() {
		return mWantedWidth;
	}

	public int getCenterHeight() {
		return mCenterHeight;
	}

	public int height() {
		return mWantedHeight;
	}

	public int width() {
		return mWantedWidth;
	}

	public interface OnSizeChangedListener {
		void onSizeChanged();
	}
}
