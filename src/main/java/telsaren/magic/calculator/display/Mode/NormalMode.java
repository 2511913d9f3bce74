/*
 * Holds one row of an editable expression as a list of ComputeKeys, where each ComputeKey.__
 * placeholder marks where a nested CaseMode child sits. mModes keeps the children in left-to-right
 * order, and mModeIndexs keeps each child's placeholder position, so every insert or removal must
 * shift those positions. The layout calls must run in order: measure() sets the wanted size,
 * layout() places the children, and draw() paints at those positions. addKey, delete, the move
 * methods and onClick edit the keys and move the cursor index, which runs from 0 to the key count.
 * writeKeysTo and Builder.readKeysFrom turn the whole tree into a ModeParcel and back.
 */
package telsaren.magic.calculator.display.Mode;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import telsaren.magic.calculator.display.Cursor;
import telsaren.magic.calculator.display.Draw;
import telsaren.magic.calculator.express.ComputeKey;
import telsaren.magic.calculator.express.Parser;
import telsaren.magic.calculator.express.Utils;

public class NormalMode extends Mode {

	/**
	 * Lets a listener act on a key before addKey inserts it, given the cursor index at that
	 * moment.
	 */
	public interface OnKeySentListener {
		/**
		 * UNACCEPTED makes addKey return false and HANDLED makes it return true, both without
		 * inserting anything. ALLOWED, or any other value, lets the normal insert go ahead.
		 */
		public static final int UNACCEPTED = 0;
		public static final int HANDLED = 1;
		public static final int ALLOWED = 2;

		int onKeySent(NormalMode mode, int key_index, ComputeKey key);
	}

	/**
	 * Builds a row straight from keys and children without a cursor, for parcels and for wrapping
	 * the base of a power.
	 */
	public static class Builder {

		/**
		 * Records which row was holding the cursor when it was read from a parcel, and at which
		 * key index.
		 */
		public static class Info {
			public NormalMode HasCursorInBuilding;
			public int cursorIndex;
		}

		private NormalMode mMode;

		/**
		 * A root row is created as a RootMode, so setCursorAllow and setIsResult only take effect
		 * when isRoot is true. For a plain row they do nothing.
		 */
		public Builder(boolean isRoot) {
			if (isRoot) {
				mMode = new RootMode(false, true, INVALID_DEPTH);
			} else {
				mMode = new NormalMode();
			}
		}

		public Builder setCursorAllow(boolean isAllow) {
			if (mMode instanceof RootMode) {
				((RootMode) mMode).setCursorAllowed(isAllow);
			}
			return this;
		}
		public Builder setIsResult(boolean isResult) {
			if (mMode instanceof RootMode) {
				((RootMode) mMode).setIsResult(isResult);
			}
			return this;
		}

		/**
		 * Null keys are skipped here. The collection overload below adds its entries as given.
		 */
		public Builder append(ComputeKey key) {
			if (key != null) {
				mMode.mComputeKeys.add(key);
			}
			return this;
		}
		public Builder append(Collection<ComputeKey> keys) {
			mMode.mComputeKeys.addAll(keys);
			return this;
		}
		/**
		 * The placeholder index is recorded before the placeholder is added, so it equals the
		 * position the placeholder takes. The child's parent is also pointed at the row being
		 * built.
		 */
		public Builder append(CaseMode mode) {
			mMode.mModes.add(mode);
			mMode.mModeIndexs.add(mMode.mComputeKeys.size());
			mMode.mComputeKeys.add(ComputeKey.__);
			mode.mParent = mMode;
			return this;
		}
		/**
		 * A static field shared by every builder, set only when a parcel carries a cursor index of
		 * 0 or more and never cleared here.
		 */
		public static Info INFO_IN_BUILDING;

		public Builder readKeysFrom(ModeParcel parcel) {
			int idx = parcel.popCursorIndex();
			if (idx >= 0) {
				if (INFO_IN_BUILDING == null)
					INFO_IN_BUILDING = new Info();
				INFO_IN_BUILDING.HasCursorInBuilding = mMode;
				INFO_IN_BUILDING.cursorIndex = idx;
			}
			ComputeKey key;
			ModeParcel subParcel;
			// Plain keys are read first, then a nested sub-parcel. The loop ends only when the
			// parcel gives back neither.
			while (true) {
				if ((key = parcel.popComputeKey()) != null) {
					append(key);
					continue;
				}
				if ((subParcel = parcel.popModeParcel()) != null) {
					// The first key of a sub-parcel names the kind of child. The rest of the
					// sub-parcel is that child's content.
					ComputeKey modeKey = subParcel.popComputeKey();
					CaseMode mode;
					switch (modeKey) {
					case Log:
						mode = new LogMode.Builder().readKeysFrom(subParcel).build();
						break;
					case A:
						mode = new ACMode.Builder().setType(ACMode.Type.A).readKeysFrom(subParcel).build();
						break;
					case C:
						mode = new ACMode.Builder().setType(ACMode.Type.C).readKeysFrom(subParcel).build();
						break;
					case Parentheses:
						mode = new BaoKuoMode.Builder().setType(BaoKuoMode.Type.KuoHao).readKeysFrom(subParcel)
								.build();
						break;
					case Absolute:
						mode = new BaoKuoMode.Builder().setType(BaoKuoMode.Type.JueDuiZhi).readKeysFrom(subParcel)
								.build();
						break;
					case Fraction:
						mode = new FractionMode.Builder().readKeysFrom(subParcel).build();
						break;
					case Extract:
						mode = new ExtractMode.Builder().readKeysFrom(subParcel).build();
						break;
					case Lim:
						mode = new LimMode.Builder().readKeysFrom(subParcel).build();
						break;
					case Diff:
						mode = new DiffMode.Builder().readKeysFrom(subParcel).build();
						break;
					case Integrate:
						mode = new IntegrateMode.Builder().readKeysFrom(subParcel).build();
						break;
					case Power:
						mode = new PowerMode.Builder().readKeysFrom(subParcel).build();
						break;
					default:
						// Any function key in FunctionMode.TYPES becomes a FunctionMode. Any other
						// kind aborts the whole read with a RuntimeException.
						if (Utils.index(FunctionMode.TYPES, modeKey) != -1) {
							mode = new FunctionMode.Builder().setType(modeKey).readKeysFrom(subParcel).build();
							break;
						}
						throw new RuntimeException("unknown modeKey:" + modeKey
								+ " in reading keys from modeParcel to build normalMode");
					}

					append(mode);
					continue;
				}
				break;
			}
			return this;
		}

		public NormalMode build() {
			return mMode;
		}

	}

	/**
	 * The row's keys, with one ComputeKey.__ for each child. The placeholders must stay in the
	 * same order as mModes.
	 */
	protected ArrayList<ComputeKey> mComputeKeys = new ArrayList<ComputeKey>();
	private ArrayList<CaseMode> mModes = new ArrayList<CaseMode>(10);
	/**
	 * Kept ascending. Entry i is the index in mComputeKeys of the placeholder for mModes entry i.
	 */
	private ArrayList<Integer> mModeIndexs = new ArrayList<Integer>(10);
	/**
	 * The insertion point, from 0 (before the first key) to getKeyCount() (after the last).
	 */
	private int mCursorIndex = 0;
	private OnKeySentListener mOnKeySentListener;

	/**
	 * Offset from the top of the area to the text baseline. measure() computes it and draw() uses
	 * it.
	 */
	private int mBaselineHeight;

	public NormalMode(Mode prnt, int depth) {
		super(prnt,depth);
		mDraw.setType(Draw.Type.Text);
	}

	public NormalMode() {
		super(null);
		mDraw.setType(Draw.Type.Text);
	}

	@Override
	protected void onDepthChanged(int oldDepth, int newDepth) {
		for (CaseMode m : mModes) {
			// ACMode children are kept two levels shallower, matching the
			// mDepth - ACMode.SELF_DEPTH_REDUCE used when they are created in addKey.
			if (m instanceof ACMode)
				m.setDepth(newDepth - ACMode.SELF_DEPTH_REDUCE);
			else
				m.setDepth(newDepth);
		}
	}

	/**
	 * Scratch buffer shared by draw, layout, measure and updateCursor. Each of them clears it
	 * before use.
	 */
	private StringBuilder strTemp = new StringBuilder();

	@Override
	public void draw(Canvas canvas) {
		
		float x = mArea.left;
		int baseline = mArea.top + mBaselineHeight;
		CaseMode cMode;
		int modeIdx = 0;
		int i = 0;
		int counts = mComputeKeys.size();
		for (; i < counts; i++) {
			ComputeKey key = mComputeKeys.get(i);
			// Joins a run of neighbouring keys into one string and draws it at once. The run stops
			// at a placeholder, leaving i on it, so the child is drawn in the same pass.
			if (key != ComputeKey.__) {
				strTemp.delete(0, strTemp.length());
				while (true) {
					strTemp.append(key.Value);
					if (i == counts - 1) {
						break;
					} // because of i++
					if ((key = mComputeKeys.get(++i)) == ComputeKey.__)
						break;
				}
				mTempRect.setEmpty();
				String str = strTemp.toString();
				if (!"".equals(str)) {
					mDraw.drawText(canvas, str, x, baseline);
					x += mDraw.measureText(str);
				}
			}
			// Children paint inside the area layout() gave them. x only moves past each child's
			// width here.
			if (key == ComputeKey.__) {
				cMode = mModes.get(modeIdx++);
				cMode.draw(canvas);
				x += cMode.getArea().width();
			}
		}
		
	}

	@Override
	protected void layout(int x, int y) {
		mArea.set(x, y, x + mWantedWidth,
				y + mWantedHeight);

		int i = 0;
		int modeIdx = 0;
		CaseMode cMode;
		int counts = mComputeKeys.size();
		ComputeKey key;
		for (; i < counts; i++) {
			key = mComputeKeys.get(i);
			if (key != ComputeKey.__) {
				strTemp.delete(0, strTemp.length());
				while (true) {
					strTemp.append(key.Value);
					if (i == counts - 1) {
						break;
					}
					if ((key = mComputeKeys.get(++i)) == ComputeKey.__)
						break;
				}
				String str = strTemp.toString();
				if (!"".equals(str))
					x += Math.round(mDraw.measureText(str));
			}
			if (key == ComputeKey.__) {
				cMode = mModes.get(modeIdx++);
				// Lines up the child's center with this row's center. For example, a row center of
				// 20 and a child center of 12 put the child 8 below the row's top.
				cMode.layout(x, mArea.top + mCenterHeight
						- cMode.mCenterHeight);
				x += cMode.mWantedWidth;
			}
			
		}
		
		// Areas have just moved, so the cursor rectangle is placed again from the new positions.
		updateCursor();
	}

	@Override
	protected void measure() {
		
		strTemp.delete(0, strTemp.length());
		for (ComputeKey key : mComputeKeys) {
			if (key != ComputeKey.__)
				strTemp.append(key.Value);
		}
		mTempRect.setEmpty();
		// Measuring the text plus an "a" keeps the bounds from a non-empty string even when the
		// row has no text. The width of "a" is then taken off again.
		String str = strTemp.append('a').toString();
		mWantedHeight = 0;
		mWantedWidth = 0;
		mBaselineHeight = 0;
		mCenterHeight = 0;

		mDraw.getTextFittingBounds(str, mTempRect);
		mWantedWidth = Math.round(mTempRect.right
				- mDraw.measureText("a"));
		mCenterHeight = mTempRect.top / 2;
		int d = mTempRect.bottom + mTempRect.top / 2;
		// The part above the center and the part below it are each the largest of the text's and
		// every child's. The wanted height is their sum.
		for (Mode m : mModes) {
			m.measure();
			mWantedWidth += m.mWantedWidth;
			mCenterHeight = Math.max(mCenterHeight,
					m.mCenterHeight);
			d = Math.max(
					d,
					m.mWantedHeight - m.mCenterHeight);
		}
		mBaselineHeight = mTempRect.top / 2 + mCenterHeight;
		mWantedHeight = mCenterHeight + d;
		
	}

	public int getKeyCount() {
		return mComputeKeys.size();
	}

	public void setCursorAtFirst() {
		setCursorIndex(0);
	}

	/**
	 * Places the cursor after the last key.
	 */
	public void setCursorAtLast() {
		setCursorIndex(getKeyCount());
	}

	public void setOnKeySentListener(OnKeySentListener listener) {
		mOnKeySentListener = listener;
	}

	/**
	 * Works only while this row holds the cursor, and inserts at mCursorIndex. A mode key creates
	 * a child and moves the cursor into it. Any other key is inserted as text and the cursor moves
	 * past it. Returns false when nothing was done.
	 */
	public boolean addKey(ComputeKey computeKey) {
		if (!Cursor.hasCursorIn(this)) {
			return false;
		} else if (mOnKeySentListener != null) {
			int result = mOnKeySentListener.onKeySent(this, mCursorIndex, computeKey);
			if (result == OnKeySentListener.UNACCEPTED) {
				return false;
			} else if (result == OnKeySentListener.HANDLED) {
				return true;
			}
		}
		CaseMode mode = null;
		// If the key before the cursor is a power with an empty focused part, that power is first
		// unwrapped back into its base.
		resolvePowerModeInAdd(mCursorIndex);

		if (computeKey.IsModeKey) {
			switch (computeKey) {
			case A:
				mode = new ACMode(this, mDepth - ACMode.SELF_DEPTH_REDUCE, ACMode.Type.A);
				break;
			case C:
				mode = new ACMode(this, mDepth - ACMode.SELF_DEPTH_REDUCE, ACMode.Type.C);
				break;
			case Power: {
				// 为乘方特殊处理
				if (mCursorIndex == 0)
					return false;

				// The base of the power is taken from what stands just before the cursor, and it
				// is removed from this row.
				ComputeKey beforeKey = mComputeKeys.get(mCursorIndex - 1);
				if (beforeKey == ComputeKey.__) {
					int index = getIndexOfModeBeforeCursor(mCursorIndex);
					CaseMode m = mModes.get(index);
					// A bracket child becomes the base as it is. A power child is entered from the
					// right instead of nesting a new power. Any other child is wrapped in
					// parentheses first.
					if (m instanceof BaoKuoMode)
						mode = new PowerMode(this, mDepth, (BaoKuoMode) m);
					else if (m instanceof PowerMode) {
						m.moveIntoFromRight();
						return true;
					} else {
						BaoKuoMode.Builder builder = new BaoKuoMode.Builder();
						NormalMode.Builder norBuilder = new NormalMode.Builder(false);
						builder.setType(BaoKuoMode.Type.KuoHao).setContentMode(norBuilder.append(m).build());
						mode = new PowerMode(this, mDepth, builder.build());
					}
					// Drops the child's placeholder and steps the cursor back onto where it stood,
					// so the new power takes its place.
					removeKeyInBuilding(--mCursorIndex);
				} else if (!beforeKey.isContant() && !beforeKey.isVariable()) {
					if (beforeKey.Id >= 0 && beforeKey.Id <= 9) {
						int i = mCursorIndex - 1;
						ComputeKey k;
						// Walks back over digits and Dot to take the whole number. For keys
						// x,+,1,.,5 with the cursor at 5, it stops at + (index 1), copies keys 2
						// to 4 into the base, removes 3 keys and leaves the cursor at 2.
						for (; i >= 0; i--) {
							k = mComputeKeys.get(i);
							if (!((k.Id >= 0 && k.Id <= 9) || (k == ComputeKey.Dot)))
								break;
						}
						int startIndex = i;
						NormalMode.Builder builder = new NormalMode.Builder(false);
						for (i = startIndex + 1; i < mCursorIndex; i++)
							builder.append(mComputeKeys.get(i));
						mode = new PowerMode(this, mDepth, builder.build());

						int count = mCursorIndex - startIndex - 1;
						i = 0;
						for (; i < count; i++)
							removeKeyInBuilding(--mCursorIndex);
					} else
						return false;
				} else {
					// A constant or a variable alone becomes the base. Any other non-digit key
					// before the cursor makes the power fail.
					NormalMode.Builder builder = new NormalMode.Builder(false);
					mode = new PowerMode(this, mDepth, builder.append(beforeKey).build());
					removeKeyInBuilding(--mCursorIndex);
				}
				break;
			}
			case Log:
				mode = new LogMode(this, mDepth);
				break;
			case Parentheses:
				mode = new BaoKuoMode(this, mDepth, BaoKuoMode.Type.KuoHao);
				break;
			case Absolute:
				mode = new BaoKuoMode(this, mDepth, BaoKuoMode.Type.JueDuiZhi);
				break;
			case Fraction:
				mode = new FractionMode(this, mDepth);
				break;
			case Extract:
				mode = new ExtractMode(this, mDepth);
				break;
			case Lim:
				mode = new LimMode(this, mDepth);
				break;
			case Diff:
				mode = new DiffMode(this, mDepth);
				break;
			case Integrate:
				mode = new IntegrateMode(this, mDepth);
				break;
			default:
				if(Utils.index(FunctionMode.TYPES, computeKey) != -1){
					mode = new FunctionMode(this, mDepth,computeKey);
				}else{
					return false;
				}
			}

			// Every branch above either sets mode or returns, so mode is not null here.
			addCaseModeInBuilding(mCursorIndex, mode);
			mode.getFocusedMode().setCursorAtFirst();
		} else {
			// Children at or after the cursor move right by one before the key goes in, which
			// keeps their placeholder indices correct.
			resolveIndexsOfModeAfterCursor(mCursorIndex, true);
			mComputeKeys.add(mCursorIndex, computeKey);
			++mCursorIndex;
		}
		requestLayout();
		return true;
	}

	/**
	 * Inserts a plain key without moving the cursor. Mode keys are silently ignored.
	 */
	public void addKeyInBuilding(int index, ComputeKey computeKey) {
		if (!computeKey.IsModeKey) {
			resolveIndexsOfModeAfterCursor(index, true);
			mComputeKeys.add(index, computeKey);
		}
	}

	/**
	 * Inserts a placeholder and its child at index without touching the cursor.
	 */
	public void addCaseModeInBuilding(int index, CaseMode mode) {
		mComputeKeys.add(index, ComputeKey.__);

		// Shifts the children at or after index before the new index is recorded, so the new entry
		// itself is not shifted. With children at [1,4], inserting at 3 gives [1,5] and then
		// [1,3,5].
		resolveIndexsOfModeAfterCursor(index, true);

		int modeIndex = getIndexOfModeBeforeCursor(index) + 1;
		mModeIndexs.add(modeIndex, index);
		mModes.add(modeIndex, mode);

	}

	/**
	 * Index is the cursor position in use. For a NormalMode base, the placeholder is swapped for
	 * its keys, so the cursor moves by the key count minus one. For example, a base of 1,2 moves
	 * it right by one.
	 */
	private void resolvePowerModeInAdd(int index) {
		if (index <= 0)
			return;
		if (mComputeKeys.get(index - 1) == ComputeKey.__) {
			int i = getIndexOfModeBeforeCursor(index);
			if (mModes.get(i) instanceof PowerMode) {
				PowerMode pm = (PowerMode) mModes.get(i);
				if (pm.getFocusedMode().isEmpty()) {
					Mode m = pm.getDiShuMode();
					if (m instanceof BaoKuoMode) {
						removeKeyInBuilding(index - 1);
						addCaseModeInBuilding(index - 1, (CaseMode) m);
					} else if (m instanceof NormalMode) {
						removeKeyInBuilding(index - 1);
						NormalMode nm = (NormalMode) m;
						i = index - 1;
						for (ComputeKey key : nm.mComputeKeys)
							addKeyInBuilding(i++, key);

						if (mCursorIndex >= index) {
							mCursorIndex += nm.mComputeKeys.size() - 1;
						}
					}
				}
			}
		}

	}

	/**
	 * Removes the key at index and, if it is a placeholder, its child too. It does not move the
	 * cursor. An index out of range returns null and changes nothing.
	 */
	public ComputeKey removeKeyInBuilding(int index) {
		ComputeKey key;
		if (index >= 0 && index < getKeyCount()) {

			// The removed placeholder's child is found before any position moves, by a lookup up
			// to index + 1. Then only the children after the removed position move down.
			key = mComputeKeys.get(index);
			if (key == ComputeKey.__) {
				int i = getIndexOfModeBeforeCursor(index + 1);
				mModeIndexs.remove(i);
				mModes.remove(i);
			}
			resolveIndexsOfModeAfterCursor(index + 1, false);

			key = mComputeKeys.remove(index);
		} else {
			key = null;
		}
		return key;
	}

	/**
	 * Matches by identity and returns the child's placeholder index, or -1 when it is not a child
	 * of this row.
	 */
	public int indexOf(CaseMode mode) {
		int count = mModes.size();
		for (int i = 0; i < count; i++) {
			if (mModes.get(i) == mode)
				return mModeIndexs.get(i);
		}
		return -1;
	}

	/**
	 * Adds or takes away one from every child whose placeholder index is cursorIndex or more.
	 */
	private void resolveIndexsOfModeAfterCursor(int cursorIndex, boolean willAddKeys) {

		int i = getIndexOfModeBeforeCursor(cursorIndex) + 1;
		int counts = mModes.size();
		int modify = willAddKeys ? 1 : -1;
		for (; i < counts; i++) {
			mModeIndexs.set(i, mModeIndexs.get(i) + modify);
		}
	}

	/**
	 * Returns the position in mModes of the last child whose placeholder lies before cursorIndex,
	 * or -1 if there is none. With placeholders at [2,5], cursor 5 gives 0, 6 gives 1 and 0 gives
	 * -1. A placeholder at p is therefore found with p + 1.
	 */
	private int getIndexOfModeBeforeCursor(int cursorIndex) {
		int counts = mModes.size();
		int i = 0;
		for (; i < counts; i++) {
			if (mModeIndexs.get(i) >= cursorIndex)
				break;
		}
		return i - 1;
	}

	/**
	 * The child expressions are listed in mModes order, which lines up with the placeholders that
	 * Parser.parseToString reads from the key list.
	 */
	@Override
	public String toExpression() throws ParsingException {
		ArrayList<String> expreses = new ArrayList<String>(mModes.size());
		for (Mode m : mModes) {
			expreses.add(m.toExpression());
		}
		return Parser.parseToString(mComputeKeys, expreses);
	}

	public Draw getDraw() {
		return mDraw;
	}

	/**
	 * Returns the row's own list. Any placeholder changed through it must be kept in step with the
	 * child lists.
	 */
	public List<ComputeKey> getKeys() {
		return mComputeKeys;
	}

	public boolean isEmpty() {
		return mComputeKeys.isEmpty();
	}

	/**
	 * Skips the work only when this row already holds the cursor at the same index. The index is
	 * not range-checked.
	 */
	public void setCursorIndex(int index) {
		if (!Cursor.hasCursorIn(this) || index != mCursorIndex) {
			Cursor.setCursorIn(this);
			mCursorIndex = index;
			updateCursor();
		}
	}

	/**
	 * Does not position the cursor rectangle, because the area is not laid out yet. layout() does
	 * that later.
	 */
	public void setCursorIndexInBuilding(int index) {
		Cursor.setCursorIn(this);
		mCursorIndex = index;
	}

	/**
	 * The cursor x is the left edge plus the width of all text before the cursor plus the laid-out
	 * width of every child before it.
	 */
	private void updateCursor() {
		if (Cursor.hasCursorIn(this)) {
			int x = mArea.left;
			int t = mCursorIndex;

			strTemp.delete(0, strTemp.length());
			ComputeKey key;
			int i = 0;
			for (; i < t; i++) {
				key = mComputeKeys.get(i);
				if (key != ComputeKey.__) {
					strTemp.append(key.Value);
				}
			}
			if (strTemp.length() > 0) {
				x += mDraw.measureText(strTemp.toString());
			}
			int counts = mModes.size();
			for (i = 0; i < counts; i++) {
				if (mModeIndexs.get(i) >= t)
					break;
				x += mModes.get(i).mArea.width();
			}
			// The cursor rectangle is CURSOR_WIDTH wide, ends at x and spans the row's full
			// height.
			Cursor.setCursorPos(x- Draw.CURSOR_WIDTH + 1, mArea.top, x,
					mArea.bottom, this);
		}
	}

	/**
	 * At the start of the row, the move passes to the parent. Before a child, the cursor enters
	 * that child from its right end.
	 */
	public void moveToLeft() {
		if (mCursorIndex == 0) {
			if (mParent != null) {
				mParent.moveToLeftFromChild(this);
			}
		} else {
			if (mComputeKeys.get(mCursorIndex - 1) != ComputeKey.__)
				setCursorIndex(mCursorIndex - 1);
			else {
				CaseMode m = mModes.get(getIndexOfModeBeforeCursor(mCursorIndex));
				m.moveIntoFromRight();
			}
		}
	}

	public void moveToRight() {
		int keyCounts = getKeyCount();
		if (mCursorIndex == keyCounts) {
			if (mParent != null)
				mParent.moveToRightFromChild(this);
		} else if (mComputeKeys.get(mCursorIndex) != ComputeKey.__)
			setCursorIndex(mCursorIndex + 1);
		else {
			// The placeholder is at the cursor itself, so the lookup uses mCursorIndex + 1.
			mModes.get(getIndexOfModeBeforeCursor(mCursorIndex + 1)).moveIntoFromLeft();
		}
	}

	/**
	 * Child must be one of this row's children. The cursor goes just before its placeholder, or
	 * just after it in moveToRightFromChild.
	 */
	@Override
	protected void moveToLeftFromChild(Mode child) {
		CaseMode cm = (CaseMode) child;
		int i = 0;
		int counts = mModes.size();
		for (; i < counts; i++) {
			if (mModes.get(i) == cm)
				break;
		}
		setCursorIndex(mModeIndexs.get(i));

	}

	@Override
	protected void moveToRightFromChild(Mode child) {
		CaseMode cm = (CaseMode) child;
		int i = 0;
		int counts = mModes.size();
		for (; i < counts; i++) {
			if (mModes.get(i) == cm)
				break;
		}
		setCursorIndex(mModeIndexs.get(i) + 1);
	}

	/**
	 * Removes the child and its placeholder, then takes the cursor into this row at the place the
	 * child held. A mode that is not a child here is ignored.
	 */
	@Override
	public void requestRemove(Mode childMode) {
		int i = 0, counts = mModes.size();
		for (; i < counts; i++) {
			if (mModes.get(i) == childMode)
				break;
		}
		if (i != counts) {
			int index = mModeIndexs.get(i);
			resolveIndexsOfModeAfterCursor(index + 1, false);
			mComputeKeys.remove(index);
			mModes.remove(i);
			mModeIndexs.remove(i);
			mCursorIndex = index;
			Cursor.setCursorIn(this);
			requestLayout();
		}
	}

	/**
	 * The parcel header carries the cursor index only for the row holding the cursor. Children are
	 * written in place of their placeholders, so readKeysFrom can rebuild the same tree.
	 */
	@Override
	public void writeKeysTo(ModeParcel parcel) {
		if (Cursor.hasCursorIn(this)) {
			parcel.enterHasCursorNorMode(mCursorIndex);
		} else {
			parcel.enterMode(ComputeKey.__);
		}

		int modeIdx = 0;
		for (ComputeKey key : this.mComputeKeys) {
			if (key != ComputeKey.__) {
				// Equal keys are not written, so they do not come back when the parcel is read.
				if (key != ComputeKey.Equal) {
					parcel.writeKey(key);
				}
			} else {
				mModes.get(modeIdx++).writeKeysTo(parcel);
			}
		}

		parcel.quitMode();
	}

	/**
	 * Deletes the key before the cursor, and with a placeholder deletes its child too. At the
	 * start of a row with no parent it returns false. In every other case it returns true.
	 */
	public boolean delete() {
		if (mCursorIndex == 0) {
			// At the start of a nested row, a non-empty row only moves the cursor out to the left,
			// while an empty row asks the parent to remove it.
			if (mParent != null) {
				if (!mComputeKeys.isEmpty()) {
					mParent.moveToLeftFromChild(this);
				} else {
					mParent.requestRemove(this);
				}
			} else {
				return false;
			}
		} else {
			if (mComputeKeys.get(mCursorIndex - 1) == ComputeKey.__) {
				int index = getIndexOfModeBeforeCursor(mCursorIndex);
				// Shifts only the children after the deleted key. A deleted child was already
				// found by its placeholder at mCursorIndex - 1.
				resolveIndexsOfModeAfterCursor(mCursorIndex, false);
				mModeIndexs.remove(index);
				mModes.remove(index);
			} else {
				resolveIndexsOfModeAfterCursor(mCursorIndex, false);
			}
			mComputeKeys.remove(mCursorIndex - 1);
			--mCursorIndex;
			requestLayout();
		}
		return true;
	}

	/**
	 * Empties the row and puts the cursor at 0. It leaves alone whichever row holds the cursor.
	 */
	public void clearKeys() {
		mComputeKeys.clear();
		mModeIndexs.clear();
		mModes.clear();
		mCursorIndex = 0;
		requestLayout();
	}

	/**
	 * Clicks left or right of the area go to the first or last position. Otherwise the children
	 * find which text run, or which child, was hit.
	 */
	@Override
	public void onClick(int x, int y) {
		final int left = mArea.left;
		final int right = mArea.right;
		int i, j, modeIdx;
		modeIdx = -1;
		if (x <= left) {
			setCursorAtFirst();
			return;
		}
		if (x >= right) {
			setCursorAtLast();
			return;
		}
		i = 0;
		j = getKeyCount() - 1;
		int counts = mModes.size();
		// Children left of x narrow the search to the keys after them. The first child to the
		// right of x caps it just before that child.
		for (int index = 0; index < counts; index++) {
			CaseMode m = mModes.get(index);
			if (x < m.mArea.left) {
				j = mModeIndexs.get(index) - 1;
				break;
			}
			if (x > m.mArea.right) {
				i = mModeIndexs.get(index) + 1;
				modeIdx = index;
				continue;
			}
			// testPoint result 0 passes the click into the child, 1 puts the cursor before it and
			// 2 puts it after it.
			int tag = m.testPoint(x, y);
			if (tag == 0) {
				m.onClick(x, y);
			} else if (tag == 1) {
				setCursorIndex(mModeIndexs.get(index));
			} else if (tag == 2) {
				setCursorIndex(mModeIndexs.get(index) + 1);
			}
			return;
		}
		int sX = left;
		if (modeIdx > -1)
			sX = mModes.get(modeIdx).mArea.right;

		x = x - sX;
		int charWidth = 0;
		// Subtracts each key's width until x falls inside a key. Then x is the offset into key i -
		// 1 and charWidth is its width. With widths of 10 and an offset of 14, this ends with x =
		// 4 and i = 2, so the cursor lands at 1.
		for (; x - charWidth > 0 && i <= j; i++) {
			x -= charWidth;
			charWidth = Math.round(mDraw.measureText(mComputeKeys.get(i).Value));
		}
		// Chooses whichever edge of the hit key is nearer the click.
		if (x <= charWidth / 2)
			setCursorIndex(i - 1);
		else
			setCursorIndex(i);
	}
}
