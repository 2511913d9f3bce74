/*
 * Appends timestamped messages, or a Throwable's stack trace, to numbered files log1, log2 and so
 * on in a MagicLogs folder on external storage. Before each write, createFileIfTooLarge reselects
 * the highest-numbered file and moves to the next number once that file passes the size limit.
 * Because the check runs before writing, a file can end up at most one message over the limit. A
 * single lazily created instance is shared, and both print methods synchronize on it.
 */
package telsaren.magic;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class Logger {
    private static final int FILE_MAX_LENGTH = 88 * 1024; // 88KB
    private static final String FILE_BASE_NAME = "log";
    private static final String FILE_DIR_NAME = "MagicLogs";
    private static Logger mLogger;
    public static Logger getLogger() {
        if (mLogger == null) mLogger = new Logger();
        return mLogger;
    }
    private Logger() { }
    public synchronized void print(Throwable throwable) {
        StringWriter trace = new StringWriter();
        // The whole trace becomes one message, so it gets a single timestamp.
        throwable.printStackTrace(new PrintWriter(trace));
        print(trace.toString());
    }
    public synchronized void print(String msg) {
        createFileIfTooLarge();
        try {
            // The file is opened in append mode and closed after each message, so nothing stays
            // buffered between calls.
            FileWriter writer = new FileWriter(mFile, true);
            writer.write(mSimpleDateFormat.format(new Date()) + " " + msg + "\n");
            writer.close();
        } catch (IOException e) {
            // Logging must never break the caller.
        }
    }
    /**
     * Points mFile at the highest-numbered log, or at the next number once that one is past
     * FILE_MAX_LENGTH. The folder is looked up each time, since the storage may change.
     */
    private void createFileIfTooLarge() {
        File dir = new File(Environment.getExternalStorageDirectory(), FILE_DIR_NAME);
        if (!dir.exists()) dir.mkdirs();
        // Starting at 1 makes an empty or unlistable folder resolve to log1; for example, with
        // log1 and log3 present, last becomes 3.
        int last = 1;
        String[] names = dir.list(filter);
        if (names != null) {
            for (String name : names)
                last = Math.max(last, Integer.parseInt(name.substring(FILE_BASE_NAME.length())));
        }
        mFile = new File(dir, FILE_BASE_NAME + last);
        // Length is compared in bytes against 90112, and a file that does not exist yet has length
        // 0, so it is used as is.
        if (mFile.length() > FILE_MAX_LENGTH) mFile = new File(dir, FILE_BASE_NAME + (last + 1));
    }
    private static final FilenameFilter filter = new FilenameFilter() {
        // Only the prefix followed by digits matches, so the substring taken in
        // createFileIfTooLarge holds only digits.
        private Pattern pattern = Pattern.compile(FILE_BASE_NAME + "\\d+");
        @Override public boolean accept(File dir, String name) {
            return pattern.matcher(name).matches();
        }
    };
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private File mFile;
}
