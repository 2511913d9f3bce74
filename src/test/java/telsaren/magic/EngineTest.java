package telsaren.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telsaren.magic.AppRun.lines;
import static telsaren.magic.AppRun.press;
import static telsaren.magic.AppRun.result;
import static telsaren.magic.AppRun.waitFor;

import android.app.Activity;
import android.app.Dialog;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import telsaren.magic.calculator.express.Engine;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	@After
	public void settle() {
		AppRun.settle();
	}

	@Test
	public void equalKeyDrawsSelfEngineResults() {
		Activity a = AppRun.startMain().get();
		press(a, R.id.cell_1, R.id.cell_add, R.id.cell_2, R.id.cell_multiply, R.id.cell_3, R.id.cell_equal);
		assertEquals("7", result(a, 0));
		press(a, R.id.cell_1, R.id.cell_divide, R.id.cell_4, R.id.cell_add, R.id.cell_1, R.id.cell_divide, R.id.cell_4, R.id.cell_equal);
		assertEquals("((1)/(2))", result(a, 1));
		// derivative of x^3 (power by a long press)
		press(a, R.id.cell_diff, R.id.cell_X, -R.id.cell_3, R.id.cell_equal);
		assertEquals("3*((x)^(2))", result(a, 2));
		// limit of x^2 for x -> 2: the point first, then the expression
		press(a, R.id.cell_lim, R.id.cell_2, R.id.cell_moveToRight, R.id.cell_X, -R.id.cell_2, R.id.cell_equal);
		assertEquals("4", result(a, 3));
		press(a, R.id.cell_integrate, R.id.cell_X, R.id.cell_equal);
		assertEquals("((((x)^(2)))/(2))", result(a, 4));
	}

	@Test
	public void oneSidedLimitAndLimitAtMinusInfinity() {
		Activity a = AppRun.startMain().get();
		// x -> 0+: a trailing sign makes the point one-sided and moves on to the expression
		press(a, R.id.cell_lim, R.id.cell_0, R.id.cell_add, R.id.cell_1, R.id.cell_divide, R.id.cell_X, R.id.cell_equal);
		assertEquals("Infinity", result(a, 0));
		press(a, R.id.cell_lim, R.id.cell_minus, R.id.cell_infinity, R.id.cell_moveToRight, R.id.cell_e, -R.id.cell_X,
				R.id.cell_equal);
		assertEquals("0", result(a, 1));
	}

	@Test
	public void implicitDerivativeAlsoAfterADecimal() {
		Activity a = AppRun.startMain().get();
		// the decimal runs on a thread of its own, which must leave the engine's definitions be
		press(a, R.id.cell_7, R.id.cell_equal);
		result(a, 0);
		press(a, R.id.cell_equal);
		assertTrue(waitFor(() -> !AppRun.busy() && lines(a).get(0).equals("7 = 7.0")));
		press(a, R.id.cell_diff, R.id.cell_X, -R.id.cell_2, R.id.cell_moveToRight, R.id.cell_add, R.id.cell_Y,
				-R.id.cell_2, R.id.cell_moveToRight, R.id.cell_minus, R.id.cell_1, R.id.cell_equal);
		assertEquals("-((x)/(y))", result(a, 1));
	}

	@Test
	public void aSecondEqualWhileTheEngineRunsIsRefused() {
		Activity a = AppRun.startMain().get();
		assertTrue(waitFor(() -> AppRun.flag("mIsSelfEngineLoaded")));
		press(a, R.id.cell_7);
		// the engine's thread logs first, so holding the logger keeps it running through both clicks
		synchronized (Logger.getLogger()) {
			AppRun.cell(a, R.id.cell_equal).performClick();
			AppRun.cell(a, R.id.cell_equal).performClick();
		}
		assertEquals(a.getString(R.string.engineRunning), ShadowToast.getTextOfLatestToast().toString());
		assertEquals("7", result(a, 0));
	}

	@Test
	public void decimalParseErrorAndWaitingForTheEngine() throws Exception {
		Activity a = AppRun.startMain().get();
		Field loaded = Engine.class.getDeclaredField("mIsSelfEngineLoaded");
		loaded.setAccessible(true);
		assertTrue(waitFor(() -> AppRun.flag("mIsSelfEngineLoaded")));

		// "=" again on the unchanged line gives the decimal
		press(a, R.id.cell_7, R.id.cell_equal);
		assertEquals("7", result(a, 0));
		press(a, R.id.cell_equal);
		assertTrue(waitFor(() -> !AppRun.busy() && lines(a).get(0).equals("7 = 7.0")));
		// the decimal of a constant is a number, not the constant again
		press(a, R.id.cell_pi, R.id.cell_equal);
		assertEquals("Pi", result(a, 1));
		press(a, R.id.cell_equal);
		assertTrue(waitFor(() -> !AppRun.busy() && lines(a).get(1).equals("Pi = 3.14159")));
		// a complex decimal whose real part is below 0.001 is drawn in plain digits
		press(a, R.id.cell_0, R.id.cell_dot, R.id.cell_0, R.id.cell_0, R.id.cell_0, R.id.cell_1, R.id.cell_add,
				R.id.cell_i, R.id.cell_equal);
		assertEquals("0.00010+I", result(a, 2));

		// empty parentheses: a toast, and no engine call
		press(a, R.id.cell_parentheses, R.id.cell_equal);
		assertEquals(a.getString(R.string.nothingInParentheses), ShadowToast.getTextOfLatestToast().toString());
		// a second dot in a number that starts with a dot
		press(a, R.id.cell_ac, R.id.cell_dot, R.id.cell_5, R.id.cell_dot, R.id.cell_3, R.id.cell_equal);
		assertEquals(a.getString(R.string.defaultWrongMsg), ShadowToast.getTextOfLatestToast().toString());
		press(a, R.id.cell_ac);

		// before the engine is ready, "=" waits with a dialog and the result follows
		loaded.setBoolean(Engine.getInstance(), false);
		press(a, R.id.cell_8, R.id.cell_equal);
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.TitleInWaiting), shadowOf(waiting).getTitle().toString());
		assertTrue(waiting.isShowing());
		Engine.getInstance().init();
		assertEquals("8", result(a, 0));
		assertFalse(waiting.isShowing());
	}
}
