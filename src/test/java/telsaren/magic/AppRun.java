package telsaren.magic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import telsaren.magic.calculator.MainActivity;
import telsaren.magic.calculator.display.Display;
import telsaren.magic.calculator.display.Mode.Mode;
import telsaren.magic.calculator.display.Mode.RootMode;
import telsaren.magic.calculator.express.Engine;
import telsaren.magic.calculator.ui.MainFrame;

/** Test helper: starts the app's screens and drives its keyboard as a user would. */
public final class AppRun {
	private AppRun() {
	}

	/** Marks the welcome pager (and the guide offer, unless wanted) as seen. */
	public static void seen(boolean guideToo) {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("run", Context.MODE_PRIVATE).edit()
				.putBoolean("firstWelcome", false).putBoolean("firstGuide", !guideToo).commit();
	}

	public static ActivityController<MainActivity> startMain() {
		seen(true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most 30 s. */
	public static boolean waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 600; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	public static MainFrame frame(Activity activity) {
		return (MainFrame) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static Display display(Activity activity) {
		return frame(activity).getExpressionDisplay();
	}

	/** A key of the keyboard, or of the grid's extra cells. */
	public static View cell(Activity activity, int id) {
		View view = activity.findViewById(id);
		GridView grid = (GridView) activity.findViewById(R.id.gridView_NormalUse);
		for (int i = 0; view == null && i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if (cell.getId() == id) {
				view = cell;
			}
		}
		return view;
	}

	/** Clicks the keys in turn; a negative id is a long click on that key. */
	public static void press(Activity activity, int... ids) {
		for (int id : ids) {
			if (id < 0) {
				cell(activity, -id).performLongClick();
			} else {
				cell(activity, id).performClick();
			}
			idle();
		}
	}

	/** Each display line as "expression = result" (result empty while there is none). */
	public static List<String> lines(Activity activity) {
		List<String> lines = new ArrayList<String>();
		for (String item : display(activity).toData()) {
			String[] parts = item.split("&");
			try {
				String line = parts[0].isEmpty() ? "" : RootMode.createFromData(parts[0]).toExpression();
				String result = "";
				if (!parts[1].isEmpty()) {
					// A result line starts with its "=" key, which is no part of the expression.
					RootMode mode = RootMode.createFromData(parts[1]);
					mode.setIsResult(false);
					result = mode.toExpression();
				}
				lines.add(line + " = " + result);
			} catch (Mode.ParsingException e) {
				lines.add("(unfinished)");
			}
		}
		return lines;
	}

	/**
	 * The result of line i once it has one and the engines' threads are done. The lines are read
	 * only then: reading them parses the display with Parser's shared buffer, which the self
	 * engine's thread uses too.
	 */
	public static String result(Activity activity, int i) {
		waitFor(() -> !busy() && lines(activity).size() > i && !lines(activity).get(i).endsWith("= "));
		return lines(activity).get(i).split(" = ", 2)[1];
	}

	/** Whether an engine's thread is still at work; each posts its result before it ends. */
	public static boolean busy() {
		return alive("mSelfEngineThread") || alive("mWebEngineThread");
	}

	/**
	 * Waits for the engine to be loaded and idle. It outlives each test's application, and a
	 * second init while the first still runs would swap the Symja engine under a calculation.
	 */
	public static void settle() {
		waitFor(() -> flag("mIsSelfEngineLoaded") && !busy());
	}

	private static boolean alive(String name) {
		try {
			Field field = Engine.class.getDeclaredField(name);
			field.setAccessible(true);
			Thread thread = (Thread) field.get(Engine.getInstance());
			return thread != null && thread.isAlive();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** One of the engine's private state flags. */
	public static boolean flag(String name) {
		try {
			Field field = Engine.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.getBoolean(Engine.getInstance());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
