/*
 * Keeps an ordered list of display items in step with the child views of one container. Each item
 * holds an expression, an expression plus its result, or a result alone that belongs to the
 * nearest expression item above it. Public calls address expressions by their ordinal among
 * expression-bearing items: indexOfItem turns that ordinal into a list position, and
 * stateOfResultMode tells whether the result sits inside that item or in the next one. Every
 * insertion and removal goes through the private add and remove pairs, so list positions and view
 * positions move together. toData and setData flatten the items to strings and rebuild them in the
 * same order.
 */
package telsaren.magic.calculator.display;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.ArrayList;

import telsaren.magic.calculator.display.Mode.RootMode;

/**
 * 设计用来管理Calculator的Display中的每一项：表达式&结果，考虑两者是否需要换行。
 * 
 * 每一项可能是以下组合状态：1.表达式item ； 2.表达式 + 结果item； 3.结果item。
 * 
 * 管理每一项的添加顺序和每一项中的表达式标识mode。
 * 
 * @see ItemDisplay
 * */
public class DisplayAdapter {

	/** Display的每一项集合。每一项可能是：1.表达式item ；2.表达式 + 结果item；3.结果item。 */
	private ArrayList<ItemDisplay> mItemDisplays = new ArrayList<ItemDisplay>();
	private Context mContext;
	/**
	 * Views are added and removed at the same indices as mItemDisplays, so positions only line up
	 * while this container holds no other children.
	 */
	private ViewGroup mContainer;

	public DisplayAdapter(ViewGroup mContainer) {
		mContext = mContainer.getContext();
		this.mContainer = mContainer;
	}

	/** 获取第index个表达式项的索引，当指定表达式不存在则返回-1 */
	private int indexOfItem(int index) {
		int size = mItemDisplays.size();

		ItemDisplay item;
		int i = 0, tempIndex = -1;
		boolean got = false;
		// tempIndex counts expression-bearing items only, so for items [expr, result, expr]
		// ordinal 1 maps to position 2; result-only items are skipped.
		for (; i < size; i++) {
			item = mItemDisplays.get(i);
			if (item.getExpressionMode() != null && ++tempIndex == index) {
				got = true;
				break;
			}
		}
		// When the loop runs out, i equals size, so the flag rather than i decides between a
		// position and -1.
		return got ? i : -1;
	}

	/**
	 * 检测第index个表达式的结果所在位置
	 * 
	 * @return -1 没有结果项；0 结果在表达式项中；1 结果在下一项中。
	 * */
	private int stateOfResultMode(int index) {
		int itemIndex = indexOfItem(index);
		if (itemIndex < 0)
			return -1;

		if (mItemDisplays.get(itemIndex).getResultMode() != null)
			return 0;
		// A following item with no expression is a result-only item owned by this expression; an
		// item with an expression starts the next expression instead.
		if (itemIndex + 1 < mItemDisplays.size()
				&& mItemDisplays.get(itemIndex + 1).getExpressionMode() == null)
			return 1;
		return -1;
	}

	private ItemDisplay createItemDisplay() {
		ItemDisplay item = new ItemDisplay(mContext);
		item.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		item.setPadding(0, Draw.ITEM_DIVIDER_HEIGHT, 0, 0);
		return item;
	}

	private void add(int index, ItemDisplay item) {
		mItemDisplays.add(index, item);
		mContainer.addView(item, index);
	}

	private void add(ItemDisplay item) {
		mItemDisplays.add(item);
		mContainer.addView(item);
	}

	private void remove(int index) {
		mItemDisplays.remove(index);
		mContainer.removeViewAt(index);
	}

	private void remove(ItemDisplay item) {
		mItemDisplays.remove(item);
		mContainer.removeView(item);
	}

	/** 在第index个表达式之后插入一个表达式项 */
	public void addExpressionMode(int index, RootMode mode) {
		ItemDisplay item = createItemDisplay();
		item.setExpressionMode(mode);
		// Index 0 inserts at the very front; otherwise the new item goes after expression index-1,
		// and also after that expression's result when the result has its own item.
		if (index == 0) {
			add(0, item);
		} else {
			int last = indexOfItem(index - 1);
			// Example: items [expr0, result0] with index 1 give last 0 and state 1, so the new
			// item lands at position 2.
			add(last + 1 + ((stateOfResultMode(index - 1) == 1) ? 1 : 0), item);
		}
	}

	/** 添加一个表达式项 */
	public void addExpressionMode(RootMode mode) {
		ItemDisplay item = createItemDisplay();
		item.setExpressionMode(mode);
		add(item);
	}

	/** 设置第index个表达式项的结果 */
	public void setResultMode(int index, RootMode mode) {
		int itemIndex = indexOfItem(index);
		if (itemIndex < 0)
			return;
		int stateResultMode = stateOfResultMode(index);
		// A true return means the item accepted the result beside its expression, so a separate
		// result item left from before is dropped.
		if (mItemDisplays.get(itemIndex).setResultMode(mode)) {
			if (stateResultMode == 1)
				remove(itemIndex + 1);
		} else {
			if (stateResultMode == 1)
				mItemDisplays.get(itemIndex + 1).setResultMode(mode);
			else {
				// An inline result that is rejected is cleared first, then the result moves to a
				// new item placed right after the expression.
				if (stateResultMode == 0)
					mItemDisplays.get(itemIndex).setResultMode(null);

				ItemDisplay item = createItemDisplay();
				item.setResultMode(mode);
				add(itemIndex + 1, item);
			}
		}
	}

	/** 删除第index个表达式以及结果项。 */
	public void removeExpressionMode(int index) {
		int itemIndex = indexOfItem(index);
		if (itemIndex < 0)
			return;
		// The separate result item is removed first, because removing the expression first would
		// shift the result down to itemIndex.
		if (stateOfResultMode(index) == 1)
			remove(itemIndex + 1);
		remove(itemIndex);
	}

	/** 删除第index个表达式的结果项。 */
	public void removeResultMode(int index) {
		int itemIndex = indexOfItem(index);
		if (itemIndex < 0)
			return;
		int state = stateOfResultMode(index);
		if (state == 0)
			mItemDisplays.get(itemIndex).setResultMode(null);
		else if (state == 1)
			remove(itemIndex + 1);
	}

	/** 获取表达式或结果所属表达式的编号，从0开始；找不到返回-1 */
	public int indexOf(RootMode mode) {
		if (mode == null)
			return -1;

		int size = mItemDisplays.size();
		ItemDisplay item;
		int expressionIndex = -1;
		for (int i = 0; i < size; i++) {
			item = mItemDisplays.get(i);
			if (item.getExpressionMode() != null) {
				expressionIndex++;
				// Matches the expression, an inline result, or the result in a result-only next
				// item, and returns the running expression ordinal.
				if (item.getExpressionMode() == mode
						|| item.getResultMode() == mode
						|| (item.getResultMode() == null
								&& i + 1 < size
								&& mItemDisplays.get(i+1).getExpressionMode() == null && mItemDisplays
									.get(i+1).getResultMode() == mode))
					return expressionIndex;
			}
		}

		return -1;
	}

	/**
	 * Gets the number of expressions
	 * */
	public int getExpressionModesCount() {
		// An empty list holds no expression. A result-only last item resolves to its owning
		// expression.
		if (mItemDisplays.isEmpty())
			return 0;
		ItemDisplay lastItem = mItemDisplays.get(mItemDisplays.size() - 1);
		return indexOf(lastItem.getExpressionMode() == null ? lastItem
				.getResultMode() : lastItem.getExpressionMode()) + 1;
	}

	/** 获取第index个表达式 */
	public RootMode getExpressionMode(int index) {
		int itemIndex = indexOfItem(index);
		if (itemIndex < 0)
			return null;
		return mItemDisplays.get(itemIndex).getExpressionMode();
	}

	/** 获取第index个表达式的结果 */
	public RootMode getResultMode(int index) {
		int itemIndex = indexOfItem(index);
		if (itemIndex < 0)
			return null;
		int state = stateOfResultMode(index);
		if (state == 0)
			return mItemDisplays.get(itemIndex).getResultMode();
		else if (state == 1)
			return mItemDisplays.get(itemIndex + 1).getResultMode();
		return null;
	}

	/** 清除所有View和其他数据 */
	public void clear() {
		mItemDisplays.clear();
		mContainer.removeAllViews();
	}

	/** 获取{@link RootMode}对应的显示项。 */
	public ItemDisplay getItemDisplay(RootMode mode) {
		// Returns the first item whose expression or result is this same instance, compared by
		// reference.
		for (ItemDisplay dis : mItemDisplays) {
			if (dis.getExpressionMode() == mode || dis.getResultMode() == mode)
				return dis;
		}
		return null;
	}

	public ArrayList<String> toData() {
		ArrayList<String> items = new ArrayList<String>();
		for (ItemDisplay item : mItemDisplays)
			items.add(item.toData());
		return items;
	}

	public void setData(ArrayList<String> items) {
		// Existing items are cleared first, and each string becomes one appended item in order,
		// mirroring toData.
		clear();
		for (String item : items) {
			ItemDisplay itemDisplay = createItemDisplay();
			itemDisplay.setData(item);
			add(itemDisplay);
		}
	}
}
