/*
 * Routes presses on keypad views to the Display. A click sends the view's ComputeKey when the
 * Utils table has one; otherwise onCellClicked turns the id into a command such as equal, delete,
 * cursor move or AC. A long press does one of three things. On the cursor and delete keys it
 * starts a Handler loop that repeats the click until the touch listener sees the finger lift. On
 * listed keys it sends Power followed by the key. On equal it calls equalPressed(true).
 * configureCellView must be called on each view to attach these listeners.
 */
package telsaren.magic.calculator.ui;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import telsaren.magic.R;
import telsaren.magic.calculator.display.Display;
import telsaren.magic.calculator.express.ComputeKey;
import telsaren.magic.calculator.express.Utils;

//管理从Calculator中按下的各种按键
public class CellManager {
	/**
	 * Keys that repeat while held. Only these get the touch listener, which is what stops the
	 * repeat.
	 */
	private static final int[] IDS_VIEW_MULTIPLE_RESPONSE = {
		R.id.cell_moveToLeft, R.id.cell_moveToRight, R.id.cell_delete
	};
	
	/**
	 * Keys whose long press enters the key as a power, by sending Power first.
	 */
	private static final int[] IDS_VIEW_LONG_CLICK_TO_POWER = {
		R.id.cell_0, R.id.cell_1, R.id.cell_2, R.id.cell_3,
    	R.id.cell_4, R.id.cell_5, R.id.cell_6, R.id.cell_7, 
    	R.id.cell_8, R.id.cell_9, R.id.cell_minus, R.id.cell_fraction,
    	R.id.cell_radical, R.id.cell_parentheses, R.id.cell_absolute,
    	R.id.cell_e, R.id.cell_pi, R.id.cell_i,
    	R.id.cell_X, R.id.cell_Y, R.id.cell_Z,
    	R.id.cell_a, R.id.cell_c, R.id.cell_b,
    	R.id.cell_lg, R.id.cell_ln,
    	R.id.cell_sin, R.id.cell_cos, R.id.cell_tan,
    	R.id.cell_asin, R.id.cell_acos, R.id.cell_atan, R.id.cell_log,
    	R.id.cell_cot, R.id.cell_sec, R.id.cell_csc,
    	R.id.cell_acot, R.id.cell_asec, R.id.cell_acsc
	};
	
	private Display mDisplay;
	
	/**
	 * Re-posts itself after each run, so it keeps firing until the touch listener removes it.
	 */
	private Runnable mRunnableInLongPressed = new Runnable(){

		@Override
		public void run() {
			onCellClicked(mViewIdInLongPressed);
			mHandler.postDelayed(this, 100); //自增速度：100ms
		}
		
	};
	/**
	 * Created on the first repeating long press, so it posts to the thread that delivered that
	 * press.
	 */
	private Handler mHandler;
	private int mViewIdInLongPressed;
	private boolean mIsInLongPressed = false;
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int viewId = v.getId();
			final ComputeKey key = Utils.toComputeKeyFromViewId(viewId);
			
			if(key != null)
				mDisplay.sendComputeKey(key);
			else {
				onCellClicked(viewId);
			}
		}
	};
	
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent e) {
			final int action = e.getAction();
			// Only a running repeat needs stopping, and lifting or cancelling the touch is what
			// ends it.
			if(mIsInLongPressed) {
				if(action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL) {
					mHandler.removeCallbacks(mRunnableInLongPressed);
					mIsInLongPressed = false;
				}
			} 
			
			// Returns false so the view still handles the event itself, which its click and
			// long-click detection rely on.
			return false;
		}
		
	};
	
	private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			final int viewId = v.getId();
			if(Utils.index(IDS_VIEW_MULTIPLE_RESPONSE, viewId) != -1){
				mIsInLongPressed = true;
				
				if(mHandler == null)
					mHandler = new Handler();
				
				mViewIdInLongPressed = viewId;
				// Posted without delay, so the first repeat comes right away and later ones follow
				// at the runnable's own interval.
				mHandler.post(mRunnableInLongPressed);
			} else if(Utils.index(IDS_VIEW_LONG_CLICK_TO_POWER, viewId) != -1) {
				// The key itself is sent only if the display accepted Power, so a refused Power
				// never leaves a bare key in the expression.
				final boolean powerSent = mDisplay.sendComputeKey(ComputeKey.Power);
				if(powerSent)
					mDisplay.sendComputeKey(Utils.toComputeKeyFromViewId(viewId));
			} else if(R.id.cell_equal == viewId) {
				mDisplay.equalPressed(true);
			} else
				// Any other key is left to its click on release.
				return false;
				
			// Returning true consumes the long press, so no click also fires when the finger
			// lifts.
			return true;
		}
		
	};
	
	public CellManager(Display display) {
		mDisplay = display;
	}
	
	/**
	 * Ids not listed here are ignored.
	 */
	private void onCellClicked(int viewId) {
		switch(viewId) {
		case R.id.cell_equal:
			mDisplay.equalPressed(false);
			break;
		case R.id.cell_moveToLeft:
			mDisplay.moveToLeftPressed();
			break;
		case R.id.cell_moveToRight:
			mDisplay.moveToRightPressed();
			break;
		case R.id.cell_delete:
			mDisplay.deletePressed();
			break;
		case R.id.cell_ac:
			mDisplay.AcPressed();
			break;
		}
	}
	
	/**
	 * Every cell gets the click and long-click listeners, but only the repeating keys get the
	 * touch listener.
	 */
	public void configureCellView(View root) {
		root.setOnClickListener(mOnClickListener);
		root.setOnLongClickListener(mOnLongClickListener);
		if(Utils.index(IDS_VIEW_MULTIPLE_RESPONSE, root.getId()) != -1)
			root.setOnTouchListener(mOnTouchListener);
	}
}
