/*
 * Supplies the extra keypad buttons shown in a GridView. The constructor first lets saved
 * SharedPreferences under "expandViewIds" override the default id order in mExpandViewIds. It then
 * builds one view per id and fixes its row height. createCellView makes a text Button labelled
 * with the key's Value when the id is in a text-size list, and otherwise an ImageButton whose
 * drawable is found by position in IMAGE_VIEWS_IDS. The views are built once: getView returns them
 * by position, and getCellViews hands the same array to MainFrame so listeners can be attached.
 */
package telsaren.magic.calculator.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import telsaren.magic.R;
import telsaren.magic.calculator.express.Utils;

public class ExpandCellAdapter extends BaseAdapter {
	/**
	 * Grid order of the extra keys. It is an instance array so saved preferences can overwrite
	 * entries for this adapter.
	 */
	private final int[] mExpandViewIds = {
		R.id.cell_Y, R.id.cell_b, R.id.cell_e, R.id.cell_pi, R.id.cell_i, R.id.cell_ln, R.id.cell_sin,
		R.id.cell_cos, R.id.cell_tan, R.id.cell_log, R.id.cell_cot,  R.id.cell_sec, R.id.cell_csc,
		R.id.cell_asin, R.id.cell_acos, R.id.cell_atan, R.id.cell_acot, R.id.cell_asec, R.id.cell_acsc,
		R.id.cell_sinh, R.id.cell_cosh, R.id.cell_tanh,
		R.id.cell_factorial, R.id.cell_absolute, R.id.cell_Z, R.id.cell_c, R.id.cell_infinity, R.id.cell_lg
	};
	
	/**
	 * Ids drawn with the larger number text size. They are checked before MoreLettersViewIds.
	 */
	private static final int[] OneLetterViewIds = {
		R.id.cell_e, R.id.cell_pi, R.id.cell_factorial, R.id.cell_infinity
	};
	
	/**
	 * Ids drawn with the smaller extend text size.
	 */
	private static final int[] MoreLettersViewIds = {
		R.id.cell_tan, R.id.cell_cos, R.id.cell_sin, R.id.cell_lg, R.id.cell_ln, R.id.cell_log, 
		R.id.cell_acos, R.id.cell_atan, R.id.cell_asin, R.id.cell_cot, R.id.cell_sec, R.id.cell_csc,
		R.id.cell_acot, R.id.cell_asec, R.id.cell_acsc, R.id.cell_absolute,
		R.id.cell_sinh, R.id.cell_cosh, R.id.cell_tanh
	};
	
	/**
	 * Parallel to IMAGE_VIEWS_IDS: the drawable at index i belongs to the view id at index i.
	 */
	private static final int[] DRAWABLE_IDS = {
		R.drawable.a, R.drawable.c, R.drawable.cell_ch_y, R.drawable.cell_ch_z, 
		R.drawable.cell_ch_b, R.drawable.cell_ch_c, R.drawable.cell_ch_i
	};
	
	private static final int[] IMAGE_VIEWS_IDS = {
		R.id.cell_A, R.id.cell_C, R.id.cell_Y, R.id.cell_Z, R.id.cell_b, R.id.cell_c, R.id.cell_i
	};
	
	private View[] mCells;
	private Context mContext;

	public ExpandCellAdapter(Context context) {
		mContext = context;
		// Ids must be loaded before views are built, since each view is created from the id in its
		// slot.
		obtainViewIdsFromContext();
		final int n = mExpandViewIds.length;
		
		mCells = new View[n];
		final int cellHeight =  mContext.getResources().getDimensionPixelSize(R.dimen.cell_height);
		for(int i = 0; i < n; i++){
			// Uses AbsListView layout params because these views are GridView children. Each is
			// full width at the fixed cell_height.
			final AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellHeight);
			mCells[i] = createCellView(mExpandViewIds[i]);
			mCells[i].setLayoutParams(lp);
		}
	}
	
	private void obtainViewIdsFromContext() {
		final SharedPreferences sp = mContext.getSharedPreferences("expandViewIds", Context.MODE_PRIVATE);
		// A count of 0, which is also what an empty store gives, keeps the default order.
		// Otherwise keys "0" to "n-1" overwrite slots in turn, a missing key yields -1, and a
		// count above the array length would run past its end.
		final int n = sp.getInt("count", 0);
		if(n == 0)
			return;
		
		for(int i = 0; i < n; i++) {
			mExpandViewIds[i] = sp.getInt(String.valueOf(i), -1);
		}
	}
	
	/**
	 * Writes the store that obtainViewIdsFromContext reads: "count" plus one entry per slot, keyed
	 * by its index. commit writes synchronously.
	 */
	private void saveViewIds() {
		SharedPreferences sp = mContext.getSharedPreferences("expandViewIds", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		final int n = mExpandViewIds.length;
		editor.putInt("count", n);
		for(int i = 0; i < n; i++) {
			editor.putInt(String.valueOf(i), mExpandViewIds[i]);
		}
		editor.commit();
	}
	
	/**
	 * For example, cell_sin is in MoreLettersViewIds and so becomes a text button at extend size,
	 * while cell_Y is in no text list and becomes an image button with DRAWABLE_IDS[2]. An id
	 * found in no list returns null, which the constructor's setLayoutParams call cannot handle.
	 */
	private View createCellView(int viewId) {
		int textSizeId = -1;
		if(Utils.index(OneLetterViewIds, viewId) >= 0)
			textSizeId = R.dimen.cell_number_textSize;
		if(textSizeId == -1 && Utils.index(MoreLettersViewIds, viewId) >= 0)
			textSizeId = R.dimen.cell_extend_textSize;
		
		View v = null;
		final Resources res = mContext.getResources();
		if(textSizeId != -1) {
			final Button textButton = createTextButton();
			v = textButton; 
			textButton.setText(Utils.toComputeKeyFromViewId(viewId).Value);
			textButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(textSizeId));
			// The id is what CellManager and Utils use to identify the press.
			textButton.setId(viewId);
		} else {
			int idx = Utils.index(IMAGE_VIEWS_IDS, viewId);
			if(idx != -1) {
				final ImageButton imageButton = createImageButton();
				imageButton.setImageResource(DRAWABLE_IDS[idx]);
				imageButton.setId(viewId);
				v = imageButton;
			}
		}
		
		return v;
	}
	
	private Button createTextButton() {
		// Borderless style removes the default button frame, so only the back_white background
		// shows.
		Button button = new Button(mContext, null, android.R.attr.borderlessButtonStyle);
		button.setGravity(Gravity.CENTER);
		button.setTextColor(Color.BLACK);
		button.setBackgroundResource(R.drawable.back_white);
		button.setSingleLine(true);
		return button;
	}
	
	private ImageButton createImageButton() {
		ImageButton button = new ImageButton(mContext) ;
		button.setBackgroundResource(R.drawable.back_white);
		button.setScaleType(ImageView.ScaleType.CENTER);
		return button;
	}
	
	public View[] getCellViews() {
		return mCells;
	}
	
	@Override
	public int getCount() {
		return mCells.length;
	}

	/**
	 * These cells are not backed by data items, so no item or item id is exposed.
	 */
	@Override
	public Object getItem(int index) {
		return null;
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	/**
	 * Ignores the recycled view and always returns the one prebuilt instance for this position.
	 */
	@Override
	public View getView(int index, View view, ViewGroup group) {
		return mCells[index];
	}

}
