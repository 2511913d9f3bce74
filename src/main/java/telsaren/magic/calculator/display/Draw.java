/*
 * Holds a drawing type and a nesting depth per instance, from which onChanged derives colour,
 * paint style, stroke width and text size, each shrinking linearly as depth grows. Static init
 * must run first, because the base sizes, colours, letter drawables and screen density all come
 * from resources there. Every instance draws with one shared static Paint and Path, so each draw
 * method first copies its own settings onto the paint. Text strings mix plain characters with '_'
 * followed by one letter from IMAGETEXT_SYMBOLS, which is drawn as a scaled drawable instead of a
 * glyph; measureText, getTextFittingBounds and drawText all walk strings by this rule.
 */
package telsaren.magic.calculator.display;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import telsaren.magic.R;
import telsaren.magic.calculator.express.ComputeKey;
import telsaren.magic.calculator.express.Utils;

/**
 * 绘制显示屏的基本元素，包括文字、路径。可根据层次进行动态修改大小、粗细。
 * */
public class Draw {

	public static float mDensity;

	private static int COLOR_NUMBER;
	private static int COLOR_OPERATOR;
	private static int COLOR_PATH;
	private static int COLOR_EQUAL;
	/** 路径描边实心线宽 */
	private static float PATH_STROKE_WIDTH;
	/** 文字描边线宽 */
	private static float TEXT_STROKE_WIDTH;
	private static float TEXT_SIZE, TEXT_SIZE_REDUCE;

	private static int EXTRACT_LEFT_LEFT_LENGTH;
	private static int EXTRACT_LEFT_TILT_DISTANCE, EXTRACT_RIGHT_TILT_DISTANCE;
	public static int EXTRACT_PADDING;
	public static int EXTRACT_POWERNUMBER_PADDING;
	public static int CURSOR_WIDTH;
	public static int CURSOR_PADDING;

	public static int FRACTION_PADDING_V;
	public static int ITEM_DIVIDER_HEIGHT;
	public static int INTEGRATE_MIN_PADDING_V;
	public static int SMALL_PADDING;

	private static final float PATH_STROKE_WIDTH_REDUCE = .2f;
	private static final float TEXT_STROKE_WIDTH_REDUCE = 0.1f;

	private static Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Path PATH = new Path();
	private static final String OPERATORS = ComputeKey.Add.Value
			+ ComputeKey.Minus.Value 
			+ ComputeKey.Multiply.Value
			+ ComputeKey.Divide.Value;
	/** 表达式中会用到的符号 */
	private static final String[] IMAGETEXT_SYMBOLS = new String[] { "x", "y",
			"z", "a", "b", "c", "f", "i" };
	private static Drawable[] IMAGE_TEXTS;
	/**
	 * Fraction of each letter image's height that sits above the baseline; the remainder hangs
	 * below it, as used by getTextFittingBounds and drawText.
	 */
	private static float[] IMAGE_TEXT_INFOS = { 1, 0.7f, 1, 1, 1, 1, .81f, 1 };
	/**
	 * Base widths in dp, index-aligned with IMAGE_TEXTS; the last entry belongs to the integral
	 * image used by getIntegrateSize, and the reduce table subtracts its value once per depth
	 * level.
	 */
	private static final float[] IMAGE_TEXT_WIDTH_In_DP = { 18.36f, 17.28f,
			15.84f, 16.56f, 13.69f, 14.4f, 18.72f, 10.08f, 28.26f };
	private static final float[] IMAGE_TEXT_WIDTH_REDUCE_IN_DP = { 1.428f,
			1.344f, 1.232f, 1.288f, 1.065f, 1.12f, 1.456f, 0.78f, 2.61f };

	public enum Type {
		Extract, Fraction, Text, Cursor, Integrate
	}

	private Draw.Type mType;
	/** 文字大小，由层次决定 */
	private float mTextSize = -1;
	/** 层次，0为普通大小，越大越小；2014表示未设置 */
	private int mDepth = 2014;

	private int mColor;
	private float mStrokeWidth;
	private Paint.Style mStyle;

	/**
	 * Shared scratch objects: arrays returned from mTemp3Ints and mTemp2Ints are overwritten by
	 * the next call, so callers must read them before measuring again.
	 */
	private static final Rect mTempRect = new Rect();
	private static final StringBuilder mTempSB = new StringBuilder();
	private static final int[] mTemp3Ints = new int[3];
	private static final int[] mTemp2Ints = new int[2];

	public static void init(Context context) {
		Resources res = context.getResources();
		COLOR_NUMBER = res.getColor(R.color.number);
		COLOR_OPERATOR = res.getColor(R.color.operator);
		COLOR_PATH = res.getColor(R.color.path);
		COLOR_EQUAL = res.getColor(R.color.equal);

		PATH_STROKE_WIDTH = res.getDimension(R.dimen.display_pathStrokeWidth);
		TEXT_STROKE_WIDTH = res.getDimension(R.dimen.display_textStrokeWidth);
		TEXT_SIZE = res.getDimension(R.dimen.display_textSize);
		TEXT_SIZE_REDUCE = res.getDimension(R.dimen.display_textSizeReduce);

		EXTRACT_LEFT_LEFT_LENGTH = res
				.getDimensionPixelSize(R.dimen.extract_left_left_length);
		EXTRACT_LEFT_TILT_DISTANCE = res
				.getDimensionPixelSize(R.dimen.extract_left_tilt_distance);
		EXTRACT_RIGHT_TILT_DISTANCE = res
				.getDimensionPixelSize(R.dimen.extract_right_tilt_distance);
		EXTRACT_PADDING = res.getDimensionPixelSize(R.dimen.extract_padding);
		EXTRACT_POWERNUMBER_PADDING = res
				.getDimensionPixelSize(R.dimen.fraction_powerNumber_padding);
		CURSOR_WIDTH = res.getDimensionPixelSize(R.dimen.cursor_width);
		CURSOR_PADDING = res.getDimensionPixelSize(R.dimen.cursor_padding);
		FRACTION_PADDING_V = res
				.getDimensionPixelSize(R.dimen.fraction_paddingVertical);
		ITEM_DIVIDER_HEIGHT = res
				.getDimensionPixelSize(R.dimen.display_itemDivider);
		INTEGRATE_MIN_PADDING_V = res
				.getDimensionPixelSize(R.dimen.integrate_minPaddingVertical);
		SMALL_PADDING = res.getDimensionPixelSize(R.dimen.small_padding);
		// Density from the default display converts the dp widths to pixels in computeImageText.
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;
		IMAGE_TEXTS = new Drawable[] { res.getDrawable(R.drawable.ch_x),
				res.getDrawable(R.drawable.ch_y), res.getDrawable(R.drawable.ch_z),
				res.getDrawable(R.drawable.ch_a), res.getDrawable(R.drawable.ch_b),
				res.getDrawable(R.drawable.ch_c), res.getDrawable(R.drawable.ch_f),
				res.getDrawable(R.drawable.ch_i),
				res.getDrawable(R.drawable.ch_integrate) };
	}

	public Draw() {
	}

	public Draw(Draw.Type type, int depth) {
		setType(type);
		setDepth(depth);
	}

	public void setType(Draw.Type type) {
		mType = type;
		onChanged();
	}

	public void setDepth(int depth) {
		mDepth = depth;
		onChanged();
	}

	/** 根据类型和层次更新属性 */
	private void onChanged() {
		// Nothing is computed until both type and depth are set, so a Draw from the empty
		// constructor keeps colour 0, stroke 0, a null style and text size -1 until both setters
		// run.
		if (mType == null || mDepth == 2014)
			return;

		switch (mType) {
		case Extract:
		case Fraction:
			// Each depth level thins the stroke by 0.2 pixels, so depth 2 removes 0.4 from the
			// base width; text size below shrinks by TEXT_SIZE_REDUCE per level in the same way.
			mStrokeWidth = PATH_STROKE_WIDTH - mDepth
					* PATH_STROKE_WIDTH_REDUCE;
			mColor = COLOR_PATH;
			mStyle = Paint.Style.STROKE;
			break;
		case Integrate:
		case Text:
			mStrokeWidth = TEXT_STROKE_WIDTH - mDepth
					* TEXT_STROKE_WIDTH_REDUCE;
			mColor = COLOR_NUMBER;
			mStyle = Paint.Style.FILL;
			break;
		// Cursor leaves mStrokeWidth untouched, since beforeDrawCursor never applies a stroke
		// width.
		case Cursor:
			mColor = COLOR_NUMBER;
			mStyle = Paint.Style.FILL;
			break;
		}
		mTextSize = TEXT_SIZE - mDepth * TEXT_SIZE_REDUCE;
	}

	/**
	 * 获取内部表达式所占区域。一般情况下，上部分以内框顶部对齐，左边以内框右部对齐
	 * */
	public static int[] getExtractFromRect(int widthInner, int heightInner,
			int heightPowerNumber) {
		// Height adds one and a half paddings to the inner height; width adds both tilt distances
		// plus the left stub scaled by 0.707, the same way drawExtract computes len_left.
		int height = heightInner + Math.round(1.5f * EXTRACT_PADDING);
		int width = widthInner
				+ Math.round(EXTRACT_LEFT_TILT_DISTANCE
						+ EXTRACT_RIGHT_TILT_DISTANCE + EXTRACT_LEFT_LEFT_LENGTH
						* 0.707f);
		mTemp3Ints[0] = width;
		mTemp3Ints[1] = height;
		// The third value is the horizontal room left of the inner content for a power number: the
		// root's extra width minus the right tilt's run prorated to the power number's height,
		// minus padding.
		mTemp3Ints[2] = Math
				.round(width
						- widthInner
						- (EXTRACT_RIGHT_TILT_DISTANCE / (float) height
								* heightPowerNumber + EXTRACT_POWERNUMBER_PADDING));
		return mTemp3Ints;
	}

	/**
	 * 绘制根号
	 * 
	 * @see #getExtractFromRect(int, int, int)
	 * */
	public void drawExtract(Canvas canvas, Rect content) {
		Path path = PATH;
		Paint paint = PAINT;
		beforeDrawPath();

		path.reset();
		int height = content.height();
		int height1 = EXTRACT_RIGHT_TILT_DISTANCE;
		int dh = EXTRACT_LEFT_TILT_DISTANCE;
		// h_left = sqrt((height² + height1²)/4 − dh²); for height 40, height1 10 and dh 5 this
		// gives sqrt(425 − 25) = 20.
		float h_left = (float) Math.sqrt((height * height + height1 * height1)
				/ 4. - dh * dh);
		float len_left = EXTRACT_LEFT_LEFT_LENGTH * .707f;
		float left_y = content.bottom - (h_left - len_left);
		// The path rises along the short left stub, drops to the bottom, climbs the long stroke to
		// content.top, then runs across the top to content.right.
		path.moveTo(content.left, left_y);
		path.lineTo(content.left + len_left, content.bottom - h_left);
		path.lineTo(content.left + len_left + dh, content.bottom);
		path.lineTo(content.left + len_left + dh + height1, content.top);
		path.lineTo(content.right, content.top);
		canvas.drawPath(path, paint);
	}

	/**
	 * 在两点之间绘制表示除号的横线
	 * */
	public void drawFraction(Canvas canvas, float sx, float sy, float ex,
			float ey) {
		Path path = PATH;
		Paint paint = PAINT;
		beforeDrawPath();

		path.reset();
		path.moveTo(sx, sy);
		path.lineTo(ex, ey);
		canvas.drawPath(path, paint);
	}

	/** 获取积分符号的大小 */
	public int[] getIntegrateSize() {
		return computeImageText(IMAGE_TEXTS.length - 1);
	}

	/** 画积分符号 */
	public void drawIntegrate(Canvas canvas, int left, int centerY, int height) {
		int[] size = getIntegrateSize();

		Drawable wholeintergral = IMAGE_TEXTS[IMAGE_TEXTS.length - 1];
		// Integer arithmetic puts top at centerY − height/2, so centerY 50 and height 31 give top
		// 34; the width comes from getIntegrateSize while the height is the caller's, so the image
		// can stretch.
		int top = (centerY * 2 - height) / 2;
		wholeintergral.setBounds(left, top, left + size[0], top
				+ height);
		wholeintergral.draw(canvas);
	}

	/**
	 * 获取绘制目标文本需要的最小空间，结果写入r：top为基线以上高度，right为宽度，bottom为基线以下高度
	 * */
	public void getTextFittingBounds(String source, Rect r) {
		Paint paint = PAINT;
		paint.setTextSize(mTextSize);

		float upDisplacement = 0, downDisplacement = 0;
		float width = 0;

		int len = source.length();
		mTempSB.delete(0, mTempSB.length());

		for (int i = 0; i < len; i++) {
			char item = source.charAt(i);
			// '_' consumes the next character as the letter, and Utils.index looks that letter up
			// in IMAGETEXT_SYMBOLS.
			if (item == '_') {
				int index = Utils
						.index(IMAGETEXT_SYMBOLS,
								String.valueOf(source.charAt(++i)));
				int[] size = computeImageText(index);
				// Images and glyphs share one baseline, so the box keeps the largest ascent and
				// descent rather than summing them, while widths add.
				upDisplacement = Math.max(upDisplacement, size[1]
						* IMAGE_TEXT_INFOS[index]);
				downDisplacement = Math.max(downDisplacement, size[1]
						* (1 - IMAGE_TEXT_INFOS[index]));
				width += size[0];
			} else
				mTempSB.append(item);
		}

		// All plain characters are measured as one string; getTextBounds reports a negative top
		// above the baseline, hence the sign flip.
		String text = mTempSB.toString();
		if (!"".equals(text)) {
			paint.getTextBounds(text, 0, text.length(), mTempRect);
			upDisplacement = Math.max(upDisplacement, -mTempRect.top);
			downDisplacement = Math.max(downDisplacement, mTempRect.bottom);
			width += paint.measureText(text);
		}

		r.set(0, Math.round(upDisplacement), Math.round(width),
				Math.round(downDisplacement));
	}

	/** 获取绘制目标文本需要的宽度 */
	public float measureText(String source) {
		Paint paint = PAINT;
		paint.setTextSize(mTextSize);

		float width = 0;
		mTempSB.delete(0, mTempSB.length());
		int len = source.length();

		for (int i = 0; i < len; i++) {
			char item = source.charAt(i);
			if (item == '_') {
				int index = Utils
						.index(IMAGETEXT_SYMBOLS,
								String.valueOf(source.charAt(++i)));
				width += computeImageText(index)[0];
			} else
				mTempSB.append(item);
		}

		String text = mTempSB.toString();
		if (!"".equals(text))
			width += paint.measureText(text);
		return width;
	}

	private int[] computeImageText(int index) {
		Drawable image = IMAGE_TEXTS[index];
		// Width shrinks linearly with depth and is converted to pixels, and the height keeps the
		// drawable's intrinsic aspect ratio; for example, index 0 at depth 1 and density 2 gives
		// (18.36 − 1.428) × 2 = 33.864, rounded to 34.
		float width = (IMAGE_TEXT_WIDTH_In_DP[index] - (IMAGE_TEXT_WIDTH_REDUCE_IN_DP[index] * mDepth))
				* mDensity;
		mTemp2Ints[1] = Math.round(image.getIntrinsicHeight()
				* width / image.getIntrinsicWidth());
		mTemp2Ints[0] = Math.round(width);
		return mTemp2Ints;
	}

	/**
	 * 画文本，数字、等号、运算符分别着色，'_'后的字符以图片绘制
	 * 
	 * @param canvas
	 * @param source
	 *            需要绘制的文本
	 * @param left
	 *            起始横坐标
	 * @param baseline
	 *            字符串基线
	 * */
	public void drawText(Canvas canvas, String source, float left, float baseline) {
		Paint paint = PAINT;
		beforeDrawText();

		int len = source.length();
		mTempSB.delete(0, mTempSB.length());

		// Plain characters gather in mTempSB and are flushed in the number colour whenever '_',
		// '=' or an operator arrives, and each flushed run advances left by its measured width.
		for (int i = 0; i < len; i++) {
			char item = source.charAt(i);
			if (item == '_' || item == '=' || OPERATORS.indexOf(item)>=0) {
				if (mTempSB.length() > 0) {
					String text = mTempSB.toString();
					mTempSB.delete(0, mTempSB.length());
					paint.setColor(COLOR_NUMBER);
					canvas.drawText(text, left, baseline, paint);
					left += paint.measureText(text);
				}
			} else {
				mTempSB.append(item);
				continue;
			}

			if (item == '=') {
				paint.setColor(COLOR_EQUAL);
				String temp = String.valueOf(item);
				canvas.drawText(temp, left, baseline, paint);
				left += paint.measureText(temp);
			} else if (item == '_') {
				int index = Utils
						.index(IMAGETEXT_SYMBOLS,
								String.valueOf(source.charAt(++i)));
				int[] size = computeImageText(index);
				// The top is placed so that the IMAGE_TEXT_INFOS share of the image's height sits
				// above the baseline, matching getTextFittingBounds.
				int top = Math.round(baseline - size[1]
						* IMAGE_TEXT_INFOS[index]);
				Drawable image = IMAGE_TEXTS[index];

				image.setBounds(Math.round(left), top,
						Math.round(left + size[0]), top + size[1]);
				image.draw(canvas);
				left += size[0];
			} else {
				String temp = String.valueOf(item);
				paint.setColor(COLOR_OPERATOR);
				canvas.drawText(temp, left, baseline, paint);
				left += paint.measureText(temp);
			}
		}

		// The trailing run of plain characters is drawn here; left is not advanced because nothing
		// follows it.
		if (mTempSB.length() > 0) {
			String text = mTempSB.toString();
			paint.setColor(COLOR_NUMBER);
			canvas.drawText(text, left, baseline, paint);
		}
	}

	public void drawCursor(Canvas canvas, Rect cursorArea) {
		beforeDrawCursor();
		// The rectangle is filled or stroked with this instance's style, which for Cursor is FILL.
		canvas.drawRect(cursorArea, PAINT);
	}

	/**
	 * PAINT carries whatever the last instance set, so each draw call reapplies this instance's
	 * settings; beforeDrawPath skips text size, and beforeDrawCursor also skips stroke width.
	 */
	private void beforeDrawText() {
		PAINT.setColor(mColor);
		PAINT.setStyle(mStyle);
		PAINT.setStrokeWidth(mStrokeWidth);
		PAINT.setTextSize(mTextSize);
	}

	private void beforeDrawPath() {
		PAINT.setColor(mColor);
		PAINT.setStyle(mStyle);
		PAINT.setStrokeWidth(mStrokeWidth);
	}

	private void beforeDrawCursor() {
		PAINT.setColor(mColor);
		PAINT.setStyle(mStyle);
	}
}
