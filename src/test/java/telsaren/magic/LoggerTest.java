/*
 * Checks Logger, which writes each line and each exception trace to numbered files named log
 * followed by a number in MagicLogs on external storage. Each entry starts with a date-time stamp,
 * and once a file is past 88 KB the next entry goes to the file with the next number. Also checks
 * that an exception left uncaught on another thread is written to that log through the
 * application's handler.
 */
package telsaren.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
	@After
	public void settle() {
		AppRun.settle();
	}

	@Test
	public void linesAndTracesGoToTheNewestFileUntilItIsFull() throws Exception {
		Logger logger = Logger.getLogger();
		logger.print("first line");
		logger.print("second line");
		logger.print(new IllegalStateException("boom"));
		File file = newest();
		String text = read(file);
		int first = text.indexOf("first line");
		// The text before the first message must end in a stamp of the form yyyy-MM-dd HH:mm:ss
		// and one space.
		assertTrue(text.substring(0, first).matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d $"));
		assertTrue(first < text.indexOf("second line"));
		assertTrue(text.indexOf("second line") < text.indexOf("java.lang.IllegalStateException: boom"));
		// The trace includes its stack frames, which point back into this test class.
		assertTrue(text.contains("at telsaren.magic.LoggerTest."));

		// past 88 KB the next line starts the next-numbered file
		logger.print("x".repeat(88 * 1024));
		logger.print("after the full file");
		File next = newest();
		// After a full file the newest is the next number: after log3 comes log4.
		assertEquals("log" + (number(file) + 1), next.getName());
		assertTrue(read(next).contains("after the full file"));
		assertFalse(read(file).contains("after the full file"));
	}

	@Test
	public void uncaughtExceptionReachesTheLogThroughTheApplication() throws Exception {
		Thread thread = new Thread(() -> {
			throw new IllegalArgumentException("crash on a worker");
		});
		thread.start();
		// The uncaught handler runs on the worker before it dies, so after join the trace is in
		// the file.
		thread.join();
		assertTrue(read(newest()).contains("java.lang.IllegalArgumentException: crash on a worker"));
	}

	private static File newest() {
		File newest = null;
		// The newest file is the one with the highest number, not the one changed last.
		for (File file : new File(Environment.getExternalStorageDirectory(), "MagicLogs").listFiles()) {
			if (newest == null || number(file) > number(newest)) {
				newest = file;
			}
		}
		return newest;
	}

	private static int number(File file) {
		// Every file in the directory must be named log followed only by digits, or parseInt
		// throws.
		return Integer.parseInt(file.getName().substring("log".length()));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
