/*
 * At process start, installs a default uncaught exception handler that writes the crash's stack
 * trace through Logger and then passes it to the previously installed default handler. Also
 * initializes the calculator Engine.
 */
package telsaren.magic;

import android.app.Application;

import telsaren.magic.calculator.express.Engine;

public class MyApplication extends Application {
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Logger logger = Logger.getLogger();
            logger.print(ex);
            mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
        }
    };
    @Override public void onCreate() {
        super.onCreate();
        // The previous default is saved before it is replaced, so the wrapper can pass each crash
        // on to it after logging.
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
        Engine.getInstance().init();
    }
}
