/*
 * Catches uncaught exceptions, writes the stack trace to log.txt in the public Downloads
 * directory, and then passes the crash on to the handler that was the default when this object was
 * built. The constructor captures whichever default handler is current at that moment, so the
 * order of construction decides where crashes are forwarded.
 */
package tw.com.gallerix.atone.helper;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomizedUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private String localPath;
    private Thread.UncaughtExceptionHandler defaultUEH;

    public CustomizedUncaughtExceptionHandler(String localPath) {
        //localPath 會被下載目錄取代
        this.localPath = localPath;
        // Because localPath becomes the Downloads path with a trailing slash, it is non-null after
        // construction and the file write in uncaughtException always runs.
        this.localPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/";
        // Kept so that the crash is still passed to the previous handler once the log is written.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Writer stackTraceWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stackTraceWriter);
        e.printStackTrace(printWriter);
        String stackTrace = stackTraceWriter.toString();
        printWriter.close();

        //把信息写入文件
        if (localPath != null) {
            writeToFile(stackTrace);
        }

        // Runs even when the file write failed, since writeToFile catches its own errors.
        defaultUEH.uncaughtException(t,e);
    }

    private void writeToFile(String stackTrace) {
        try {
            File dir = new File(localPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            formatter.format(new Date());
            // The file name is fixed and FileWriter truncates the file, so each crash replaces the
            // previous log instead of adding to it.
            File myLog = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/log.txt");
            try (FileWriter fw = new FileWriter(myLog)) {
                fw.append(stackTrace);
                fw.flush();
            }
        }
        catch (Exception e) {
            Log.e("ExceptionHandler", e.getMessage());
        }
    }

}
