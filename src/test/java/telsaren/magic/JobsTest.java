/*
 * Robolectric tests of the calculator's main flows: the first-start welcome pager, the guide offer
 * and guide screen, editing the expression line with keys, keeping lines across recreation, hiding
 * the keyboard by double tap, a two-finger touch and the options menu. Most tests start the main
 * activity with AppRun.startMain, press keys with AppRun.press and read the shown lines through
 * AppRun.lines. A negated key id stands for a long press of that key, as with -cell_3 for a power.
 * The flags firstWelcome, firstGuide and fullScreen live in the "run" preferences, read through
 * run().
 */
package telsaren.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telsaren.magic.AppRun.cell;
import static telsaren.magic.AppRun.display;
import static telsaren.magic.AppRun.frame;
import static telsaren.magic.AppRun.idle;
import static telsaren.magic.AppRun.lines;
import static telsaren.magic.AppRun.press;
import static telsaren.magic.AppRun.seen;
import static telsaren.magic.AppRun.startMain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import telsaren.magic.calculator.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	@After
	public void settle() {
		AppRun.settle();
	}

	@Test
	public void firstStartShowsTheWelcomePager() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// On a first start MainActivity finishes itself and starts WelcomeActivity instead of
		// showing the calculator.
		assertTrue(main.isFinishing());
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		// The welcome screen clears firstWelcome as soon as it is created, before the user presses
		// anything.
		assertFalse(run().getBoolean("firstWelcome", true));
		ViewPager pager = (ViewPager) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(4, pager.getAdapter().getCount());
		// A ViewPager builds only the pages near the current one, so the pager is moved to the
		// last of its 4 pages and the looper idled before the start button there is looked up.
		pager.setCurrentItem(3);
		idle();
		welcome.findViewById(R.id.startUsing).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void nextStartOffersTheGuide() {
		// After seen(false) the welcome is skipped, and main shows an alert that offers the guide.
		seen(false);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
		// Accepting the offer only starts GuideActivity; firstGuide is cleared once the guide
		// itself is created.
		assertTrue(run().getBoolean("firstGuide", true));
		Robolectric.buildActivity(GuideActivity.class, intent).setup();
		assertFalse(run().getBoolean("firstGuide", true));
	}

	@Test
	public void guideTabsPagersAndBack() {
		Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		idle();
		TextView indicator = (TextView) guide.findViewById(R.id.guide_pagers_indicator);
		ViewAnimator animator = (ViewAnimator) guide.findViewById(R.id.guide_view_animator);
		// The indicator reads current page over page count of the pager that is shown: 8 pages for
		// the base pager.
		assertEquals("1/8", indicator.getText().toString());
		assertEquals(R.id.guide_pager_base, animator.getCurrentView().getId());
		// The lim controller switches the animator to the lim pager, which has 4 pages, and the
		// indicator starts again at its first page.
		guide.findViewById(R.id.guide_controller_lim).performClick();
		idle();
		assertEquals("1/4", indicator.getText().toString());
		ViewPager lim = (ViewPager) animator.getCurrentView();
		assertEquals(R.id.guide_pager_lim, lim.getId());
		lim.setCurrentItem(1);
		idle();
		// Moving to index 1 shows as "2/4" because the indicator counts from 1.
		assertEquals("2/4", indicator.getText().toString());
		guide.findViewById(R.id.action_back).performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void keysEditTheLine() {
		Activity a = startMain().get();
		// fraction: the denominator first, then right to the numerator
		press(a, R.id.cell_1, R.id.cell_2, R.id.cell_add, R.id.cell_fraction, R.id.cell_4, R.id.cell_moveToRight, R.id.cell_3);
		// Each operand is shown in brackets, with " = " after it: typing 4, moving right and
		// typing 3 puts 3 over 4.
		assertEquals("12+((3)/(4)) = ", lines(a).get(0));
		press(a, R.id.cell_moveToLeft, R.id.cell_5);
		// Moving left puts the cursor before the 3, so 5 is inserted there and the numerator
		// becomes 53.
		assertEquals("12+((53)/(4)) = ", lines(a).get(0));
		press(a, R.id.cell_delete);
		// Delete removes the digit left of the cursor, the 5 just typed, and leaves 3.
		assertEquals("12+((3)/(4)) = ", lines(a).get(0));
		press(a, R.id.cell_ac, R.id.cell_2, -R.id.cell_3);
		assertEquals(Arrays.asList("((2)^(3)) = "), lines(a));
		// a power on a bracket that another bracket follows raises the first one
		press(a, R.id.cell_ac, R.id.cell_parentheses, R.id.cell_1, R.id.cell_moveToRight, R.id.cell_parentheses,
				R.id.cell_2, R.id.cell_moveToLeft, R.id.cell_moveToLeft, -R.id.cell_3);
		assertEquals("(((1))^(3))*((2)) = ", lines(a).get(0));
		press(a, R.id.cell_ac, R.id.cell_1, R.id.cell_2, R.id.cell_3, R.id.cell_4, R.id.cell_5, R.id.cell_6, R.id.cell_7, R.id.cell_8);
		// held delete: one key at once, then every 100 ms (0, 100, 200, 300) until the finger lifts
		View delete = cell(a, R.id.cell_delete);
		delete.performLongClick();
		// 350 ms covers the repeats at 0, 100, 200 and 300 ms but not the one at 400 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
		long now = SystemClock.uptimeMillis();
		delete.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		// A further second of idling after the lift shows that no more deletes follow; 8 digits
		// minus 4 leaves 1234.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("1234 = ", lines(a).get(0));
	}

	@Test
	public void linesSurviveRecreationAndRestart() {
		ActivityController<MainActivity> c = startMain();
		press(c.get(), R.id.cell_1, R.id.cell_add, R.id.cell_2);
		List<String> typed = lines(c.get());
		// the system keeps the instance state and ends the process: no onDestroy writes "items",
		// so only the instance state can bring the line back
		Bundle state = new Bundle();
		c.saveInstanceState(state).pause().stop();
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup(state);
		// The recreated activity gets its lines only from the saved bundle.
		assertEquals(typed, lines(again.get()));
		// A full destroy this time lets onDestroy store the lines, so a fresh start with no bundle
		// shows them again.
		again.pause().stop().destroy();
		assertEquals(typed, lines(startMain().get()));
	}

	@Test
	public void doubleTapTogglesTheKeyboard() {
		Activity a = startMain().get();
		// The keyboard is the frame's second child; its Y grows when it slides down out of view.
		View keyboard = frame(a).getChildAt(1);
		float shown = keyboard.getY();
		View content = display(a).getContentView();
		int shownBottom = content.getBottom();
		doubleTap(content);
		assertTrue(keyboard.getY() > shown);
		int hiddenBottom = content.getBottom();
		// a taller line lays the frame out again, with the keyboard still hidden
		press(a, R.id.cell_fraction);
		// The fraction key makes the line taller and lays the frame out again; the content keeps
		// its hidden-keyboard bottom.
		assertEquals(hiddenBottom, content.getBottom());
		doubleTap(content);
		// Half a pixel of tolerance allows for the float position the animation ends on.
		assertEquals(shown, keyboard.getY(), 0.5f);
		assertEquals(shownBottom, content.getBottom());
	}

	@Test
	public void aSecondFingerLeftOnALineCrashesNothing() {
		Activity a = startMain().get();
		press(a, R.id.cell_1, R.id.cell_2);
		// The first child of the first child of the display's content view is the line that was
		// just typed.
		View line = ((ViewGroup) ((ViewGroup) display(a).getContentView()).getChildAt(0)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		line.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 0));
		line.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 1));
		// ACTION_POINTER_UP with no index bits lifts index 0, pointer id 0, so the move and up
		// that follow carry only pointer id 1.
		line.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP, 0, 1));
		line.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 1));
		line.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 1));
		// The gesture must neither throw nor change the text: the line still reads 12.
		assertEquals(Arrays.asList("12 = "), lines(a));
	}

	/** A touch event with the given pointers, each at (10, 10). */
	private static MotionEvent touch(long t, int action, int... ids) {
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = coords[i].y = 10;
		}
		// Down time and event time are both t, and the precisions are 1 with no meta state, flags
		// or source.
		return MotionEvent.obtain(t, t, action, ids.length, ids, coords, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void menuFullScreenAndGuide() {
		Activity a = startMain().get();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(R.id.menu_fullScreen));
		// Choosing full screen sets the window's fullscreen flag and stores fullScreen as true.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(run().getBoolean("fullScreen", false));
		// onPrepareOptionsMenu swaps which of the two full-screen items is shown, from the stored
		// state.
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_noFullScreen).isVisible());
		assertFalse(menu.findItem(R.id.menu_fullScreen).isVisible());
		a.onOptionsItemSelected(menu.findItem(R.id.menu_guide));
		assertEquals(GuideActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private static SharedPreferences run() {
		// The app's "run" preferences, which hold the first-start and full-screen flags that the
		// tests check.
		return RuntimeEnvironment.getApplication().getSharedPreferences("run", Context.MODE_PRIVATE);
	}

	/** Two taps (50 ms each, 100 ms apart) in the middle of the view, then the animation's time. */
	private static void doubleTap(View view) {
		// Both taps land at the view's centre.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		for (long down : new long[] { t, t + 150 }) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
		// The toggle animates, so a second of looper time lets it end before positions are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
