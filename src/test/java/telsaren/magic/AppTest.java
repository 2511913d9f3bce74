/*
 * A Robolectric test that starts the main screen through AppRun and checks that each listed key
 * exists and is visible. It also checks that the normal-use grid has 28 cells that all build a
 * view, and that the options menu holds the guide, full-screen, no-full-screen and feedback items.
 */
package telsaren.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import telsaren.magic.calculator.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Lets the engine finish loading and any running calculation before the next test starts the
	 * app again.
	 */
	@After
	public void settle() {
		AppRun.settle();
	}

	private static final int[] CELLS = {
		R.id.cell_moveToLeft, R.id.cell_moveToRight, R.id.cell_delete, R.id.cell_lim, R.id.cell_diff,
		R.id.cell_integrate, R.id.cell_X, R.id.cell_a, R.id.cell_0, R.id.cell_1, R.id.cell_2,
		R.id.cell_3, R.id.cell_4, R.id.cell_5, R.id.cell_6, R.id.cell_7, R.id.cell_8, R.id.cell_9,
		R.id.cell_divide, R.id.cell_multiply, R.id.cell_minus, R.id.cell_add, R.id.cell_equal,
		R.id.cell_ac, R.id.cell_parentheses, R.id.cell_fraction, R.id.cell_radical, R.id.cell_dot };

	@Test
	public void mainScreenHasKeyboardGridAndMenu() {
		MainActivity activity = AppRun.startMain().get();
		for (int id : CELLS) {
			View cell = activity.findViewById(id);
			// The resource entry name in the message tells which key is missing.
			assertNotNull(activity.getResources().getResourceEntryName(id), cell);
			assertEquals(View.VISIBLE, cell.getVisibility());
		}
		GridView grid = (GridView) activity.findViewById(R.id.gridView_NormalUse);
		assertEquals(28, grid.getAdapter().getCount());
		for (int i = 0; i < 28; i++) {
			assertNotNull(grid.getAdapter().getView(i, null, grid));
		}
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int id : new int[] { R.id.menu_guide, R.id.menu_fullScreen, R.id.menu_noFullScreen, R.id.menu_feedback }) {
			assertNotNull(menu.findItem(id));
		}
	}
}
