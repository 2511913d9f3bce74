/*
 * Root view that stacks the Display's content view above an inflated keyboard and wires every
 * keypad cell to one CellManager. That covers the fixed ids found in the keyboard layout and the
 * adapter-built cells in its GridView. A double tap on the display toggles the keyboard. Each
 * toggle flips mKeyboardShowed and runs an animation that moves the keyboard's Y and the display's
 * bottom by the same distance. onLayout reads that flag to size the display.
 */
package telsaren.magic.calculator.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import telsaren.magic.R;
import telsaren.magic.calculator.display.Cursor;
import telsaren.magic.calculator.display.Display;

public class MainFrame extends ViewGroup {
	/**
	 * Ids looked up in the inflated keyboard layout. Any id the layout lacks is skipped.
	 */
	private static final int[] CELL_VIEW_IDS = {
		R.id.cell_moveToLeft, R.id.cell_moveToRight, R.id.cell_delete, 
		R.id.cell_lim, R.id.cell_diff, R.id.cell_integrate,
		R.id.cell_X, R.id.cell_a, R.id.cell_0, R.id.cell_1, 
		R.id.cell_2, R.id.cell_3, R.id.cell_4,
		R.id.cell_5, R.id.cell_6, R.id.cell_7, R.id.cell_8,
		R.id.cell_9, 
		R.id.cell_divide, R.id.cell_multiply, R.id.cell_minus, R.id.cell_add,
		R.id.cell_equal, R.id.cell_ac,
		R.id.cell_parentheses, R.id.cell_fraction, R.id.cell_radical,
		R.id.cell_dot
	};
	
	private Display mDisplay;
	private View mDisplayView;
	private View mKeyboardView;
	/**
	 * Starts true. It is flipped as soon as a toggle starts, not when its animation ends.
	 */
	private boolean mKeyboardShowed;
	/**
	 * Gap kept around the frame's edge and between the display and the keyboard.
	 */
	private int mMargin;
	/**
	 * Show and hide animators are built on first use, with start and end values captured from
	 * positions at that moment, and then reused for every later toggle.
	 */
	private Animator mShowKeyboardAnim;
	private Animator mHideKeyboardAnim;
	
	public MainFrame(Context context) {
		super(context);
		setBackgroundColor(context.getResources().getColor(R.color.theme_back));
		mMargin = context.getResources().getDimensionPixelSize(R.dimen.keyboard_margin);
		mDisplay = new Display(context);
		mDisplayView = mDisplay.getContentView();
		// Inflated with this frame as parent so layout params resolve, but not attached. It is
		// added explicitly next.
		mKeyboardView = LayoutInflater.from(context).inflate(R.layout.keyboard, this, false);
		addView(mDisplayView);
		addView(mKeyboardView);
		mKeyboardShowed = true;
		
		ExpandCellAdapter adapter = new ExpandCellAdapter(context);
		GridView gridView = (GridView)mKeyboardView.findViewById(R.id.gridView_NormalUse);
		gridView.setAdapter(adapter);
		
		CellManager cellManager = new CellManager(mDisplay);
		for(int viewId : CELL_VIEW_IDS) {
			View cellView = mKeyboardView.findViewById(viewId);
			if(cellView != null)
				cellManager.configureCellView(cellView);
		}
		
		// Adapter cells exist as soon as the adapter is constructed, so they can be wired before
		// the grid ever shows them.
		for(View cell : adapter.getCellViews())
			cellManager.configureCellView(cell);
		
		mDisplay.setGestureListener(new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if(mKeyboardShowed)
					hideKeyboard();
				else showKeyboard();
				return true;
			}
			
		});
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		// Children get the frame width minus both margins exactly and an unspecified height, so
		// each takes its own natural height. The frame itself takes the full size it is offered.
		mDisplayView.measure(MeasureSpec.makeMeasureSpec(width - mMargin * 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mKeyboardView.measure(MeasureSpec.makeMeasureSpec(width - mMargin * 2,  MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// The keyboard is pinned to the bottom and the display takes what is left. Example: bottom
		// 1920, margin 16, keyboard 800 gives display bottom 1920 - 32 - 800 = 1088, keyboard from
		// 1104 to 1904. While the keyboard is hidden (moved down by its Y), the display keeps
		// reaching bottom - margin, as hideKeyboard left it.
		final int keyboardHeight = mKeyboardView.getMeasuredHeight();
		final int displayRight = right - mMargin;
		final int displayBottom = bottom - mMargin * 2 - keyboardHeight;
		mDisplayView.layout(left + mMargin, top + mMargin, displayRight,
				mKeyboardShowed ? displayBottom : bottom - mMargin);
		
		// The keyboard's layout position never changes with the flag. Hiding only shifts it
		// through its Y, and that translation persists across later layouts.
		final int keyboardTop = displayBottom + mMargin;
		final int keyboardRight = right - mMargin;
		final int keyboardBottom = bottom - mMargin;
		mKeyboardView.layout(left + mMargin, keyboardTop, keyboardRight, keyboardBottom);
	}
	
	private void showKeyboard() {
		if(!mKeyboardShowed) {
			mKeyboardShowed = true;
			if(mShowKeyboardAnim == null) {
				// Moves both by the keyboard height plus one margin. With height 800 and margin
				// 16, the display bottom goes from 1904 to 1088 and the keyboard Y from 1920 to
				// 1104, matching the shown layout.
				ValueAnimator displayAnim = ObjectAnimator.ofInt(mDisplayView, "Bottom", 
						mDisplayView.getBottom(), 
						mDisplayView.getBottom() - mKeyboardView.getHeight() - mMargin);
				ValueAnimator keyboardAnim = ObjectAnimator.ofFloat(mKeyboardView, "Y", 
						mKeyboardView.getY(), 
						mKeyboardView.getY() - mKeyboardView.getHeight() - mMargin);
				
				final AnimatorSet anim = new AnimatorSet();
				anim.playTogether(displayAnim, keyboardAnim);
				anim.setDuration(500);
				// Only the show animation has a listener; it calls Cursor.itemDisplayToFront once
				// the keyboard is back in place.
				anim.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animator) {
						
					}

					@Override
					public void onAnimationEnd(Animator animator) {
						Cursor.itemDisplayToFront();
					}

					@Override
					public void onAnimationCancel(Animator animator) {
						
					}

					@Override
					public void onAnimationRepeat(Animator animator) {
						
					}
					
				});
				
				mShowKeyboardAnim = anim;
			}
			mShowKeyboardAnim.start();
		}
	}
	
	private void hideKeyboard() {
		if(mKeyboardShowed) {
			mKeyboardShowed = false;
			if(mHideKeyboardAnim == null) {
				// Mirror of the show animation: the display bottom and the keyboard Y both move
				// down by keyboard height plus margin.
				ValueAnimator displayAnim = ObjectAnimator.ofInt(mDisplayView, "Bottom", 
						mDisplayView.getBottom(), 
						mDisplayView.getBottom() + mKeyboardView.getHeight() + mMargin);
				ValueAnimator keyboardAnim = ObjectAnimator.ofFloat(mKeyboardView, "Y", 
						mKeyboardView.getY(), 
						mKeyboardView.getY() + mKeyboardView.getHeight() + mMargin);
				
				AnimatorSet anim = new AnimatorSet();
				anim.playTogether(displayAnim, keyboardAnim);
				anim.setDuration(500);
				
				mHideKeyboardAnim = anim;
			}
			mHideKeyboardAnim.start();
		}
	}
	
	public Display getExpressionDisplay() {
		return mDisplay;
	}
}
