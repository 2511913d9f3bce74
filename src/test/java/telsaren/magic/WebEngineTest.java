/*
 * Tests the long-press equal path, which sends the expression over HTTP to a query API and shows
 * the answer. Before each test a QueryApiServer is started on a free port and set as the JVM's
 * HTTP proxy; after each test it is stopped and the proxy properties cleared. answering swaps in
 * an HttpServer whose plain-text reply a test chooses, and keysUsed finds the API key of each
 * query in the analytics log.
 */
package telsaren.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telsaren.magic.AppRun.press;
import static telsaren.magic.AppRun.result;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.umeng.analytics.MobclickAgent;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import telsaren.magic.calculator.MainActivity;
import telsaren.magic.calculator.express.Engine;
import wolfram.QueryApiServer;

@RunWith(RobolectricTestRunner.class)
public class WebEngineTest {
	/**
	 * Replaced in the retry test by a new server on the proxy port.
	 */
	private QueryApiServer mServer;
	/**
	 * Set only by answering, so it stays null and is not stopped in most tests.
	 */
	private HttpServer mFixed;

	@Before
	public void startStandIn() throws Exception {
		mServer = QueryApiServer.start(0);
		mServer.useAsProxy();
	}

	@After
	public void stopStandIn() {
		AppRun.settle();
		mServer.stop();
		if (mFixed != null) {
			mFixed.stop(0);
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void longEqualAsksTheWebEngine() {
		Activity a = AppRun.startMain().get();
		// x, a long press of 2 for the square, right out of the power, then +1; the answer comes
		// back symbolic.
		press(a, R.id.cell_X, -R.id.cell_2, R.id.cell_moveToRight, R.id.cell_add, R.id.cell_1, -R.id.cell_equal);
		assertEquals("1+((x)^(2))", result(a, 0));
		// a decimal point makes the query numeric
		press(a, R.id.cell_0, R.id.cell_dot, R.id.cell_5, R.id.cell_add, R.id.cell_1, -R.id.cell_equal);
		// 0.5 + 1 gives 1.5, the second result, at index 1.
		assertEquals("1.5", result(a, 1));
	}

	@Test
	public void noNetworkAndNetworkAnomalyDialogsThenRetry() throws Exception {
		Activity a = AppRun.startMain().get();
		ConnectivityManager connectivity = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = connectivity.getActiveNetworkInfo();
		// With no active network the query shows the No Network dialog instead of an answer.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		press(a, R.id.cell_9, -R.id.cell_equal);
		assertEquals(a.getString(R.string.title_NoNetwork), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		shadowOf(connectivity).setActiveNetworkInfo(active);

		// nothing listens at the proxy port
		mServer.stop();
		int port;
		// Binding port 0 and closing at once yields a port no one listens on, so the proxy
		// connection is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		System.setProperty("http.proxyPort", String.valueOf(port));
		press(a, -R.id.cell_equal);
		// The request fails away from the main thread, so the test polls until the Network Anomaly
		// dialog shows.
		assertTrue(AppRun.waitFor(() -> a.getString(R.string.title_NetworkAnomaly).equals(
				String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()))));
		Dialog anomaly = ShadowDialog.getLatestDialog();

		// A new server on that same port makes the proxy answer; the dialog's positive button
		// retries the query.
		mServer = QueryApiServer.start(port);
		((AlertDialog) anomaly).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("9", result(a, 0));
	}

	@Test
	public void apiKeysFromOnlineConfigAreUsedInTurnAcrossRestarts() {
		Context context = RuntimeEnvironment.getApplication();
		// The empty entries in "k1;;k2;" are not used as keys: the run below uses only k1 and k2.
		context.getSharedPreferences(MobclickAgent.CONFIG_FILE, Context.MODE_PRIVATE).edit()
				.putString("WebEngineKeys", "k1;;k2;").commit();
		ActivityController<MainActivity> first = AppRun.startMain();
		press(first.get(), R.id.cell_1, -R.id.cell_equal);
		result(first.get(), 0);
		press(first.get(), R.id.cell_2, -R.id.cell_equal);
		result(first.get(), 1);
		first.pause().stop().destroy();

		ActivityController<MainActivity> second = AppRun.startMain();
		press(second.get(), R.id.cell_3, -R.id.cell_equal);
		// The third calculation, after a restart, goes back to k1 after k2 instead of starting
		// again at the list's head.
		result(second.get(), 2);
		// two queries a calculation, each with the calculation's key
		assertEquals(List.of("k1", "k1", "k2", "k2", "k1", "k1"), keysUsed());
	}

	@Test
	public void aQueryBeforeTheSelfEngineIsReadyWaitsForIt() throws Exception {
		Activity a = AppRun.startMain().get();
		// Settling first lets the build started on launch finish before its fields are cleared.
		AppRun.settle();
		// the web answer is read with the self engine, which a fresh start has yet to build
		for (String name : new String[] { "mIsSelfEngineLoaded", "mSelfEngine" }) {
			Field field = Engine.class.getDeclaredField(name);
			field.setAccessible(true);
			// Clearing the loaded flag and the engine makes the singleton look as on a fresh
			// start.
			field.set(Engine.getInstance(), name.startsWith("mIs") ? Boolean.FALSE : null);
		}
		press(a, R.id.cell_9, -R.id.cell_equal);
		// The query waits behind the In Waiting dialog until init builds the engine.
		assertEquals(a.getString(R.string.TitleInWaiting), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		Engine.getInstance().init();
		assertEquals("9", result(a, 0));
		// Two queries per calculation, so half the key count is the number of calculations sent:
		// one.
		assertEquals(1, keysUsed().size() / 2);
	}

	@Test
	public void aCancelledQueryLeavesTheNextOneItsAnswer() throws Exception {
		CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1);
		// The query with 7 blocks on first and any other on second, so the test decides when each
		// answer arrives.
		answering(query -> {
			try {
				(query.contains("7") ? first : second).await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			return query.contains("7") ? "7" : "8";
		});
		Activity a = AppRun.startMain().get();
		press(a, R.id.cell_7, -R.id.cell_equal);
		// The first query's worker is read before cancelling, so the test can join it later.
		Field field = Engine.class.getDeclaredField("mWebEngineThread");
		field.setAccessible(true);
		Thread cancelled = (Thread) field.get(Engine.getInstance());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Delete removes the 7, and 8 starts the next query.
		press(a, R.id.cell_delete, R.id.cell_8, -R.id.cell_equal);
		// the cancelled query ends while the next one still waits for its answer
		first.countDown();
		cancelled.join();
		second.countDown();
		// The cancelled 7 leaves no result, so the 8 is the first result, at index 0.
		assertEquals("8", result(a, 0));
	}

	@Test
	public void anAnswerWithATildeBeforeAnEqualSign() throws Exception {
		answering(query -> "1/2~0.5=x");
		Activity a = AppRun.startMain().get();
		press(a, R.id.cell_1, R.id.cell_dot, R.id.cell_5, -R.id.cell_equal);
		// Only the part before the tilde, 1/2, becomes the result, shown with bracketed operands.
		assertEquals("((1)/(2))", result(a, 0));
	}

	/** Points the proxy at a query API whose plain-text answer is answer(input). */
	private void answering(UnaryOperator<String> answer) throws Exception {
		mFixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool lets a handler blocked on a latch leave other requests served, as the
		// cancelled-query test needs.
		mFixed.setExecutor(Executors.newCachedThreadPool());
		mFixed.createContext("/", exchange -> {
			// Through the proxy the request carries the full URI; everything before &appid= goes
			// to answer, and a query without it makes substring throw.
			String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			byte[] body = ("<queryresult success='true' error='false'><plaintext>"
					+ answer.apply(query.substring(0, query.indexOf("&appid="))) + "</plaintext></queryresult>")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		mFixed.start();
		// Only the port changes; the proxy host set by useAsProxy is kept.
		System.setProperty("http.proxyPort", String.valueOf(mFixed.getAddress().getPort()));
	}

	/** The key of each query, from the analytics event that each one sends. */
	private static List<String> keysUsed() {
		List<String> keys = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
			// Each query logs "event callWebApi: " followed by its key; only those messages are
			// counted.
			if (item.msg.startsWith("event callWebApi: ")) {
				keys.add(item.msg.substring("event callWebApi: ".length()));
			}
		}
		return keys;
	}
}
