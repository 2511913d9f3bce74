/*
 * Turns calculator key presses into edits of a vertical list of expression lines, sends the chosen
 * line to a calculating engine and writes the returned result under that line. Editing calls go
 * through the static Cursor's current mode, and the adapter owns the ordered expression lines and
 * their result lines. calculate picks the self or web engine. The Engine then calls onSucceed or
 * onFailed, which cancel the pending timeout dialog and any progress dialog before showing a
 * result or an error. Two CalculateInfo records share state: the current one describes the request
 * in flight, and the last one the result most recently shown.
 */
package telsaren.magic.calculator.display;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.matheclipse.core.interfaces.IExpr;

import telsaren.magic.R;
import telsaren.magic.calculator.display.Mode.Mode;
import telsaren.magic.calculator.display.Mode.NormalMode;
import telsaren.magic.calculator.display.Mode.RootMode;
import telsaren.magic.calculator.express.ComputeKey;
import telsaren.magic.calculator.express.Engine;
import telsaren.magic.calculator.express.Expr2Mode;
import telsaren.magic.calculator.express.Utils;

public class Display implements Engine.OnCompleteListener {
    /**
     * Event ids passed to MobclickAgent.onEvent: the first each time a self-engine calculation
     * starts, the second when a calculation is given up.
     */
    private static final String ID_EVENT_CALL_SELF_ENGINE = "callSelfEngine";
    private static final String ID_EVENT_FAIL_TO_CALCULATING = "failToCalculate";

    /**
     * One calculation: the line calculated, its expression text, its result and whether decimal
     * output was requested. set copies the four references from another record, so both records
     * then point at the same mode and result objects.
     */
    private static class CalculateInfo{
        public void reset(){
            mExpressionMode = null;
            mResultExpr = null;
            mExpressionStr = null;
            mIsCastToDecimal = false;
        }

        public void set(CalculateInfo info){
            mExpressionStr = info.mExpressionStr;
            mExpressionMode = info.mExpressionMode;
            mResultExpr = info.mResultExpr;
            mIsCastToDecimal = info.mIsCastToDecimal;
        }

        public RootMode mExpressionMode;
        public IExpr mResultExpr;
        public String mExpressionStr;
        public boolean mIsCastToDecimal;
    }

    /**
     * The last record is only written by showResult. The current record is filled before an engine
     * request, and later retries and callbacks read it.
     */
    private CalculateInfo mLastCalculateInfo = new CalculateInfo();
    private CalculateInfo mCurCalculateInfo = new CalculateInfo();

    private Context mContext;
    private DisplayView mDisplayView;
    private DisplayAdapter mModeAdpater;
    /**
     * Set true by any key, delete or clear that changed something, and false only in showResult.
     * While false, a short "=" on the same line converts the last result to decimal instead of
     * recalculating it.
     */
    private boolean mUIChangedAfterCalculating;

    /**
     * Static, so this rectangle is shared by every Display instance and reused by
     * bringItemDisplayToFront instead of allocating one per call.
     */
    private static final Rect mTempRect = new Rect();

    /**
     * Created in the constructor, so it posts to the looper of the constructing thread. It only
     * schedules the self-engine timeout dialog.
     */
    private Handler mHandler;

    /**
     * Draw and Cursor are set up here before the constructor builds the view and the first line,
     * which both need them. Also registers this object as the engine's completion listener.
     */
    public void init() {
        Draw.init(mContext);
        Cursor.init(this);

        Engine.getInstance().setOnCompleteListener(this);
    }

    public Display(Context context) {
        mContext = context;
        init();

        DisplayView view = new DisplayView(mContext);
        mModeAdpater = view.getAdapter();
        mDisplayView = view;

        mHandler = new Handler();
        createAndAddDefaultExpressionMode();
    }

    /**
     * The cursor is detached first so it does not keep pointing into a line the adapter is about
     * to replace; the adapter then rebuilds every line from the JSON strings.
     */
    public void setData(ArrayList<String> jsonStrs) {
        Cursor.setCursorIn(null);

        mModeAdpater.setData(jsonStrs);

        // building the modes may record a cursor position to restore
        NormalMode.Builder.Info info = NormalMode.Builder.INFO_IN_BUILDING;
        // When no mode being built recorded a cursor position, nothing is restored here.
        if(info != null) {
            info.HasCursorInBuilding.setCursorIndexInBuilding(info.cursorIndex);
        }
    }

    public ArrayList<String> toData() {
        return mModeAdpater.toData();
    }

    /**
     * Returns whether the current mode accepted the key. Nesting that is too deep shows a toast
     * and reports false. Only a key that changed something disables the decimal-repeat shortcut.
     */
    public boolean sendComputeKey(ComputeKey key) {
        boolean modified;
        try {
            modified = Cursor.getMode().addKey(key);
            if (modified) {
                mUIChangedAfterCalculating = true;
            }
        } catch (Mode.TooDeepException e) {
            showWrongMessage(mContext.getString(R.string.tooDeep));
            modified = false;
        }
        return modified;
    }

    public void moveToLeftPressed() {
        Cursor.getMode().moveToLeft();
    }

    public void moveToRightPressed() {
        Cursor.getMode().moveToRight();
    }

    public void deletePressed() {
        // When delete inside the current line does nothing, the line itself is removed instead and
        // the cursor goes to the end of the line above. Example: lines [A, B] with the cursor in B
        // give index 1, so A takes the cursor and B is removed. The first line (index 0) is never
        // removed this way.
        if (Cursor.getMode().delete()) {
            mUIChangedAfterCalculating = true;
        } else {
            int index = mModeAdpater.indexOf(Cursor.getMode().getRootMode());
            if (index > 0) {
                mModeAdpater.getExpressionMode(index - 1).setCursorAtLast();
                mModeAdpater.removeExpressionMode(index);
                mUIChangedAfterCalculating = true;
            }
        }
    }

    /**
     * Clearing leaves the adapter empty, so one empty line holding the cursor is added back at
     * once.
     */
    public void AcPressed() {
        mModeAdpater.clear();
        createAndAddDefaultExpressionMode();

        mUIChangedAfterCalculating = true;
    }

    public void equalPressed(boolean isLongClick) {
        // A short press passes true and uses the self engine; a long press passes false and uses
        // the web engine.
        calculate(!isLongClick);
    }

    // engine type 0 is the self engine, 1 is the web engine
    @Override
    public void onSucceed(int engineType, IExpr result) {
        // The timeout runnable is dropped so its dialog cannot appear after the answer. The result
        // is stored before showResult because showResult reads it from the current record.
        removeSelfEngineCalculatingTimeoutRunnable();
        dismissDialogs();
        mCurCalculateInfo.mResultExpr = result;
        try {
            showResult();
        } catch (Expr2Mode.NaNException e) {
            showWrongMessage(mContext.getString(R.string.naN));
        } catch (Expr2Mode.UnknownExprException e) {
            // A result the display cannot convert is retried on the web engine with the same
            // current record. From the web engine it is given up, and the expression and result
            // text are reported.
            if (engineType == Engine.SELF_ENGINE) {
                calculateByWebEngine();
            } else {
                onFailCalculating();
                MobclickAgent.reportError(mContext,
                        "wrong in converting expr to mode:\nexpression:" + mCurCalculateInfo.mExpressionStr + "\nresult:"
                                + mCurCalculateInfo.mResultExpr.toString());
            }
        }
    }

    @Override
    public void onFailed(final int engineType, int wrongCode) {
        removeSelfEngineCalculatingTimeoutRunnable();
        dismissDialogs();
        // The FAILED_ codes are unqualified, so they come from the implemented
        // Engine.OnCompleteListener interface. Both retry buttons re-run the web engine with the
        // current record unchanged.
        switch (wrongCode) {
        case FAILED_CONNECTING_TIMEOUT:
            new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.title_TimeoutConnect)
                    .setMessage(R.string.msg_TimeoutConnect)
                    .setNegativeButton(R.string.cancel, mDismissOnClickListener)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            calculateByWebEngine();
                        }
                    }).show();
            break;
        case FAILED_CALCULATING_WRONG:
            onFailCalculating();
            break;
        case FAILED_NETWORK_ANOMALY:
            new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.title_NetworkAnomaly)
                    .setMessage(R.string.msg_NetworkAnomaly)
                    .setNegativeButton(R.string.cancel, mDismissOnClickListener)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            calculateByWebEngine();
                        }
                    }).show();
            break;
        case FAILED_CALCULATING_COMPLEXITY:
            // Too complex for the self engine escalates to the web engine; the same code from the
            // web engine shows nothing.
            if (engineType == Engine.SELF_ENGINE) {
                calculateByWebEngine();
            }
            break;
        case FAILED_SYNTAX_ERROR:
            showWrongMessage(mContext.getString(R.string.defaultWrongMsg));
            break;
        case FAILED_SELF_ENGINE_NOT_INIT:
            // the self engine is still initializing: wait, then calculate again on the same engine
            final AlertDialog dialog = new ProgressDialog(mContext, AlertDialog.THEME_HOLO_LIGHT);
            dialog.setTitle(R.string.TitleInWaiting);
            dialog.setMessage(mContext.getResources().getString(R.string.MsgInWaiting));
            dialog.setCancelable(false);
            dialog.show();
            Engine.getInstance().setOnSelfEngineInitCompletedListener(
                    new Engine.OnSelfEngineInitCompletedListener() {

                        @Override
                        public void onInit() {
                            dialog.dismiss();
                            // Re-sends the stored expression text with the stored decimal flag on
                            // the engine that reported the failure. On the decimal-repeat path
                            // that text is the earlier expression, not the earlier result.
                            Engine.getInstance().calculate(engineType, mCurCalculateInfo.mExpressionStr,
                                    mCurCalculateInfo.mIsCastToDecimal);
                        }
                    });
            break;
        case FAILED_SELF_ENGINE_RUNNING:
        case FAILED_WEB_ENGINE_RUNNING:
            showWrongMessage(mContext.getString(R.string.engineRunning));
            break;
        }
    }

    /**
     * Held so that dismissDialogs can close them from any callback; each is null while its dialog
     * is not showing.
     */
    private Dialog mWebEngineCalculatingProgressDialog;
    private Dialog mSelfEngineCalculatingProgressDialog;

    /**
     * Nulling each field after dismissing means a second call in a row does nothing.
     */
    private void dismissDialogs() {
        if (mWebEngineCalculatingProgressDialog != null) {
            mWebEngineCalculatingProgressDialog.dismiss();
            mWebEngineCalculatingProgressDialog = null;
        }

        if (mSelfEngineCalculatingProgressDialog != null) {
            mSelfEngineCalculatingProgressDialog.dismiss();
            mSelfEngineCalculatingProgressDialog = null;
        }

    }

    /**
     * Short "=" presses arrive with bySelfEngine true and go to the self engine; long presses arrive
     * false and go to the web engine. When nothing changed since the last result and the same line
     * is picked again, a short press instead recalculates that result in decimal form. If that
     * result is already numeric, nothing happens.
     */
    private void calculate(boolean bySelfEngine) {
        try {
            RootMode mode = getCalculateExpressionMode();
            if (mode != null) {
                // All three must hold: a short press, no edit since the last result, and the very
                // same line picked again.
                if (bySelfEngine
                        && !mUIChangedAfterCalculating
                        && mLastCalculateInfo.mExpressionMode == mode) {
                    if (!mLastCalculateInfo.mResultExpr.isNumericMode()) {
                        // The original expression text is kept, so a web retry still has text to
                        // send. The self engine, however, receives the earlier result object
                        // itself, with decimal set.
                        mCurCalculateInfo.mExpressionStr = mLastCalculateInfo.mExpressionStr;
                        mCurCalculateInfo.mExpressionMode = mode;
                        mCurCalculateInfo.mIsCastToDecimal = true;
                        calculateBySelfEngine(mLastCalculateInfo.mResultExpr, true);
                    }
                } else {
                    // A fresh calculation. toExpression may throw ParsingException, which is
                    // turned into a toast below.
                    mCurCalculateInfo.mExpressionMode = mode;
                    mCurCalculateInfo.mIsCastToDecimal = false;
                    mCurCalculateInfo.mExpressionStr = mode.toExpression();
                    if (bySelfEngine) {
                        calculateBySelfEngine(mCurCalculateInfo.mExpressionStr, false);
                    } else {
                        calculateByWebEngine();
                    }
                }
            }
        } catch (Mode.ParsingException e) {
            showWrongMessage(getMsgFromCodeInParsingException(e.getCode()));
        }
    }

    private RootMode getCalculateExpressionMode() {
        RootMode mode = Cursor.getMode().getRootMode();
        if (mode.isEmpty()) {
            int i = mModeAdpater.indexOf(mode);
            if (i > 0 && mModeAdpater.getResultMode(i) == null) {
                mode = mModeAdpater.getExpressionMode(i - 1);
            }
        }

        if (mode.isEmpty()) {
            mode = null;
        }

        return mode;
    }

    /**
     * Milliseconds to wait before showing the self-engine progress dialog. Answers that arrive
     * sooner remove the runnable, so no dialog appears.
     */
    private static final int mSelfEngineCalculatingTimeout = 6666;

    /**
     * The dialog cannot be dismissed by back or outside touches; its buttons either cancel the
     * self engine or switch to the web engine. It is stored so dismissDialogs can close it on the
     * engine's callback.
     */
    private Runnable mSelfEngineCalculatingTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            AlertDialog dialog = new ProgressDialog(mContext, AlertDialog.THEME_HOLO_LIGHT);
            dialog.setTitle(R.string.title_CalculatingBySelfEngine);
            dialog.setMessage(mContext.getString(R.string.msg_CalculatingBySelfEngine));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    mContext.getText(R.string.cancelCalculating), mClickToStopSelfEngine);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getText(R.string.useWebEngine),
                    mClickToGoToWebEngine);

            dialog.setCancelable(false);
            dialog.show();
            mSelfEngineCalculatingProgressDialog = dialog;
        }
    };

    private void postSelfEngineCalculatingTimeoutRunnable() {
        mHandler.postDelayed(mSelfEngineCalculatingTimeoutRunnable, mSelfEngineCalculatingTimeout);
    }

    /**
     * Handler.removeCallbacks drops every pending post of this runnable, including repeated ones.
     */
    private void removeSelfEngineCalculatingTimeoutRunnable() {
        mHandler.removeCallbacks(mSelfEngineCalculatingTimeoutRunnable);
    }

    /**
     * Used for the decimal re-evaluation of an earlier result object. The timer is posted before
     * the engine call so the timeout covers the whole calculation.
     */
    private void calculateBySelfEngine(IExpr expr, boolean isDecimal) {
        postSelfEngineCalculatingTimeoutRunnable();
        Engine.getInstance().calculate(Engine.SELF_ENGINE, expr, isDecimal);
        MobclickAgent.onEvent(mContext, ID_EVENT_CALL_SELF_ENGINE);
    }

    /**
     * Used for new expressions typed by the user. Same order as the overload above: timer first,
     * then the engine call, then the analytics event.
     */
    private void calculateBySelfEngine(String exprStr, boolean isDecimal) {
        postSelfEngineCalculatingTimeoutRunnable();
        Engine.getInstance().calculate(Engine.SELF_ENGINE, exprStr, isDecimal);
        MobclickAgent.onEvent(mContext, ID_EVENT_CALL_SELF_ENGINE);
    }

    /**
     * Reads the expression and decimal flag from the current record, so every caller must fill it
     * first. Without a connection it only offers the system settings screen and sends nothing.
     */
    private void calculateByWebEngine() {
        if (!Utils.isConnectedToInternet(mContext)) {
            new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.title_NoNetwork).setMessage(R.string.msg_NoNetwork)
                    .setNegativeButton(R.string.cancel, mDismissOnClickListener)
                    .setPositiveButton(R.string.setNetwork, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mContext.startActivity(new Intent(Settings.ACTION_SETTINGS));
                            dialog.dismiss();
                        }
                    }).show();
            return;
        }

        // This progress dialog stays up until a callback dismisses it or its cancel button is
        // pressed.
        AlertDialog dialog = new ProgressDialog(mContext, AlertDialog.THEME_HOLO_LIGHT);
        dialog.setTitle(R.string.title_CalculatingByWebEngine);
        dialog.setMessage(mContext.getString(R.string.msg_CalculatingByWebEngine));
        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                mContext.getText(R.string.cancelCalculating), mClickToStopWebEngine);
        dialog.show();
        mWebEngineCalculatingProgressDialog = dialog;

        Engine.getInstance().calculate(Engine.WEB_ENGINE, mCurCalculateInfo.mExpressionStr, mCurCalculateInfo.mIsCastToDecimal);
    }

    private OnClickListener mDismissOnClickListener = new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    private OnClickListener mClickToStopWebEngine = new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Engine.getInstance().cancelCalculating(Engine.WEB_ENGINE);
        }
    };

    private OnClickListener mClickToStopSelfEngine = new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Engine.getInstance().cancelCalculating(Engine.SELF_ENGINE);
        }
    };

    /**
     * The self engine is cancelled before the web engine starts, and the same current record is
     * used for both.
     */
    private OnClickListener mClickToGoToWebEngine = new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Engine.getInstance().cancelCalculating(Engine.SELF_ENGINE);
            calculateByWebEngine();
        }
    };

    private void onFailCalculating() {
        // The failed expression text goes with the analytics event, and a short apology is then
        // shown to the user.
        MobclickAgent.onEvent(mContext, ID_EVENT_FAIL_TO_CALCULATING, mCurCalculateInfo.mExpressionStr);
        showWrongMessage(mContext.getString(R.string.forgive));
    }

    /**
     * A null result, or one whose line was deleted or cleared meanwhile, returns silently, before
     * any line or state changes.
     */
    private void showResult() throws Expr2Mode.NaNException, Expr2Mode.UnknownExprException {
        IExpr result = mCurCalculateInfo.mResultExpr;
        if (result == null) {
            return;
        }

        // Conversion errors propagate to onSucceed from here, before the adapter is touched. Depth
        // 0 marks the converted result as a top-level line.
        RootMode mode = (RootMode) Expr2Mode.convert(result, new NormalMode.Builder(true), true);
        mode.setDepth(0);

        // A negative index means the calculated line no longer exists in the adapter.
        int index = mModeAdpater.indexOf(mCurCalculateInfo.mExpressionMode);
        if (index < 0) {
            return;
        }
        mModeAdpater.setResultMode(index, mode);
        // Example: with one line [A], calculating A gives index 0 and count 1, so a new empty line
        // is appended. Otherwise an empty next line takes the cursor, and a non-empty next line
        // leaves the cursor where it is.
        if (index + 1 == mModeAdpater.getExpressionModesCount()) {
            createAndAddDefaultExpressionMode();
        } else {
            RootMode nextMode = mModeAdpater.getExpressionMode(index + 1);
            if (nextMode.isEmpty()) {
                nextMode.setCursorAtLast();
            }
        }

        // The references are copied before the current record is reset, so the last record keeps
        // them. Clearing the flag then re-enables the decimal-repeat shortcut.
        mLastCalculateInfo.set(mCurCalculateInfo);
        mCurCalculateInfo.reset();
        mUIChangedAfterCalculating = false;
    }

    /**
     * Each known parsing code maps to its own string; any other code falls back to the default
     * message.
     */
    private String getMsgFromCodeInParsingException(int code) {
        String msg;
        Resources resources = mContext.getResources();
        switch (code) {
        case Mode.ParsingException.NOTHING_IN_PARENTHESES:
            msg = resources.getString(R.string.nothingInParentheses);
            break;
        case Mode.ParsingException.NOTHING_IN_ABSOLUTE:
            msg = resources.getString(R.string.nothingInAbsolute);
            break;
        case Mode.ParsingException.NO_JIESHU_IN_DIFF:
            msg = resources.getString(R.string.noJieShuInDiff);
            break;
        case Mode.ParsingException.NO_DISHU_IN_EXTRACT:
            msg = resources.getString(R.string.noDiShuInExtract);
            break;
        case Mode.ParsingException.ZHISHU_ZERO_IN_ETRACT:
            msg = resources.getString(R.string.zhiShuZeroInExtract);
            break;
        case Mode.ParsingException.UNCOMPLETED_IN_FRACTION:
            msg = resources.getString(R.string.uncompletedInFraction);
            break;
        case Mode.ParsingException.UNCOMPLETED_LIMITS_IN_INTEGRATE:
            msg = resources.getString(R.string.uncompletedLimitsInIntegrate);
            break;
        case Mode.ParsingException.NO_X0_IN_LIMIT:
            msg = resources.getString(R.string.noX0InLimit);
            break;
        case Mode.ParsingException.NO_DISHU_IN_LOG:
            msg = resources.getString(R.string.noDiShuInLog);
            break;
        case Mode.ParsingException.NO_DISHU_IN_POWER:
            msg = resources.getString(R.string.noDiShuInPower);
            break;
        default:
            msg = resources.getString(R.string.defaultWrongMsg);
        }

        return msg;
    }

    private void showWrongMessage(String msg) {
        SpannableString text = new SpannableString(msg);
        // The text is red and 20 dip in size, since AbsoluteSizeSpan is given true for dip units.
        text.setSpan(new ForegroundColorSpan(Color.RED), 0, msg.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan(20, true), 0, msg.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
        // The toast sits near the top, pushed down by a third of the view height: a 900 px tall
        // view gives an offset of 300 px.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, mDisplayView.getHeight() / 3);
        toast.show();
    }

    /**
     * Appends a new line at the end and puts the cursor at its start. Used by the constructor,
     * AcPressed and showResult.
     */
    private void createAndAddDefaultExpressionMode() {
        RootMode mode = new RootMode(true, false, 0);
        mModeAdpater.addExpressionMode(mode);
        mode.setCursorAtFirst();
    }

    public void bringItemDisplayToFront(ItemDisplay item) {
        // The rectangle covers the whole item in its own coordinates; passing false asks the
        // scroll view for an animated rather than immediate scroll.
        mTempRect.set(0, 0, item.getWidth(), item.getHeight());
        mDisplayView.requestChildRectangleOnScreen(item, mTempRect, false);
    }

    public ItemDisplay getItemDisplay(NormalMode mode) {
        // Any nested mode resolves to its root line, since the adapter keeps one item view for
        // each line.
        return mModeAdpater.getItemDisplay(mode.getRootMode());
    }

    /**
     * A ScrollView wrapping one vertical LinearLayout; the adapter created here owns the rows of
     * that layout.
     */
    private static class DisplayView extends ScrollView {

        public DisplayView(Context context) {
            super(context);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            mAdapter = new DisplayAdapter(layout);
            addView(layout);
        }

        public DisplayAdapter getAdapter() {
            return mAdapter;
        }

        public void setOnGestureListener(OnGestureListener listener) {
            // The detector is created only once: a null listener, and any listener after the
            // first, are ignored.
            if (listener != null && mGesture == null) {
                mGesture = new GestureDetector(listener);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // The detector only observes events. The return value still comes from ScrollView, so
            // scrolling keeps working.
            if (mGesture != null) {
                mGesture.onTouchEvent(ev);
            }
            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (mGesture != null) {
                mGesture.onTouchEvent(ev);
            }
            return super.onTouchEvent(ev);
        }

        private DisplayAdapter mAdapter;
        private GestureDetector mGesture;
    }

    public void setGestureListener(OnGestureListener listener) {
        mDisplayView.setOnGestureListener(listener);
    }

    public View getContentView() {
        return mDisplayView;
    }
}
