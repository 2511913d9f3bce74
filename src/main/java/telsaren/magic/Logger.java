package telsaren.magic;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public class Logger {
    /**
     * 88 * 1024 = 90112 bytes.
     */
    private static final int FILE_MAX_LENGTH = 88 * 1024; // 88KB
    private static final String FILE_BASE_NAME = "log";
    private static final String FILE_DIR_NAME = "MagicLogs";
    private static Logger mLogger;
    /**
     * Lazily created single shared instance.
     */
    public static Logger getLogger() {
        if (mLogger == null) mLogger = new Logger();
        return mLogger;
    }
    private Logger() { }
    public synchronized void print(Throwable throwable) { }
    public synchronized void print(String msg) { }
    private void createFileIfTooLarge() { }
    private static final FilenameFilter filter = new FilenameFilter() {
        // Matches names such as "log3", but not "log" alone or "log3.txt".
        private Pattern pattern = Pattern.compile(FILE_BASE_NAME + "\\d+");
        @Override public boolean accept(File dir, String name) {
            return pattern.matcher(name).matches();
        }
    };
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private File mFile;
}
