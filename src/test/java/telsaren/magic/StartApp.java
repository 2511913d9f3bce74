package telsaren.magic;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import telsaren.magic.calculator.MainActivity;
import wolfram.QueryApiServer;

/**
 * The app's start in its host: mvn -q test -Dtest=StartApp -Dkeys='12+34='
 * Starts the launcher as on a first start, walks through the welcome pager, presses the keys
 * (digits, + - * / . x, ^ a power of 2, ( parentheses, < > the cursor keys, "=" a short click, "#" a
 * long click that asks the web engine stand-in), prints each line and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private static final String KEYS = "0123456789+-*/.x^(<>";
	private static final int[] IDS = { R.id.cell_0, R.id.cell_1, R.id.cell_2, R.id.cell_3, R.id.cell_4,
		R.id.cell_5, R.id.cell_6, R.id.cell_7, R.id.cell_8, R.id.cell_9, R.id.cell_add, R.id.cell_minus,
		R.id.cell_multiply, R.id.cell_divide, R.id.cell_dot, R.id.cell_X, -R.id.cell_2, R.id.cell_parentheses,
		R.id.cell_moveToLeft, R.id.cell_moveToRight };

	@Test
	public void start() throws Exception {
		QueryApiServer server = QueryApiServer.start(0);
		server.useAsProxy();
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent welcomeIntent = shadowOf(launcher).getNextStartedActivity();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
		ViewPager pager = (ViewPager) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0);
		pager.setCurrentItem(3);
		AppRun.idle();
		welcome.findViewById(R.id.startUsing).performClick();
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(welcome).getNextStartedActivity()).setup().get();
		AppRun.idle();
		// the guide is offered on this start: "next time"
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		if (offer != null) {
			offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		}

		int answers = 0;
		for (char key : System.getProperty("keys", "").toCharArray()) {
			if (key == '=' || key == '#') {
				AppRun.press(main, key == '=' ? R.id.cell_equal : -R.id.cell_equal);
				AppRun.result(main, answers++);
			} else if (KEYS.indexOf(key) >= 0) {
				AppRun.press(main, IDS[KEYS.indexOf(key)]);
			}
		}
		for (String line : AppRun.lines(main)) {
			System.out.println(line);
		}

		View decor = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target", "screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getPath());
		server.stop();
	}
}
