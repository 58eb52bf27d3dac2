/*
 * On startup the application stores its context, hands itself to Logger, has Logger check for
 * pending uploads and then installs a crash handler that logs the crash, records it to Crashlytics
 * and uploads a custom log before passing it on. It also keeps a static visibility flag that
 * activities set in onResume and clear in onPause, and it lazily holds one SharePool until clear
 * drops it.
 */
package tw.com.gallerix.atone.activity;

import android.app.Application;
import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.PrintWriter;
import java.io.StringWriter;

import tw.com.gallerix.atone.data.SharePool;
import tw.com.gallerix.atone.helper.Logger;

public class MyApplication extends Application implements Thread.UncaughtExceptionHandler {

    /** Application context for when you dont want to obtain a valid context */
    private static Context appContext;

    private SharePool sharePool = null;

    private static boolean activityVisible = false;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(baseContext);
    }

    /**
     * Prints the trace to standard error and also captures the same trace into the string that
     * callers log.
     */
    public static String getFullStackString(Throwable ex) {
        ex.printStackTrace();
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Creates the pool on first use; after clear, the next call builds a new one.
     */
    public SharePool getSharePool() {
        if (sharePool == null) {
            sharePool = new SharePool();
        }

        return sharePool;
    }

    private void handleAllExceptions() {
        // This anonymous handler becomes the default, not this class's own uncaughtException. It
        // passes the exception on to the earlier default handler, which ends the process.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Logger.log("MyApplication", "uncaughtException 1:" + getFullStackString(e));
                Logger.setNeedUploadCusLog(true);
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.uploadCusLog("uncaughtException");
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(t, e);
                }
            }
        });
    }

    /**
     * Logs the full trace and records it to Crashlytics, without flagging a custom-log upload or
     * handing the exception on.
     */
    public void uncaughtException(Thread t, Throwable e) {
        Logger.log("MyApplication", "uncaughtException 2:" + getFullStackString(e));
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Logger.setContext(this);

        Logger.checkNeedUpload();

        // Runs after Logger has its context, so the crash handler can log and upload from its
        // first use.
        handleAllExceptions();
    }

    public void clear() {
        sharePool = null;
    }

    /** public static methods **/

    public static Context getAppContext() {
        return MyApplication.appContext;
    }
}//end class
