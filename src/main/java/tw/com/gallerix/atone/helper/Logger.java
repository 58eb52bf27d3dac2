/*
 * Static logging entry point. log writes to Logcat, sets the Crashlytics user id from the stored
 * authUserUid, and then calls cusLog, which clears any "log" value kept through LocalDataHelper.
 * setContext has to run first with a non-null context. Until then the uid lookup is skipped, and
 * the other methods build LocalDataHelper with a null context, whose reads return "" and whose
 * writes do nothing. A stored "isNeedUploadCusLog" flag of "1" or "0" lets checkNeedUpload run
 * uploadCusLog once and then reset the flag.
 */
package tw.com.gallerix.atone.helper;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    private static Context context;

    /**
     * Null is ignored, so any context set earlier is kept.
     */
    public static void setContext(Context context) {
        if (context != null) {
            Logger.context = context;
        }
    }

    public static void log(String tag, String information) {
        Log.v(tag, information);

        try {
            if (Logger.context != null) {
                LocalDataHelper localdataHelper = new LocalDataHelper(Logger.context);
                String authUserUid = localdataHelper.getString("authUserUid");

                if (authUserUid != null) {
                    FirebaseCrashlytics.getInstance().setUserId(authUserUid);
                }
            }

            cusLog(tag, information);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void uploadHangupReason(String module, String event, String other) {
    }
    public static void uploadCusLog(String fromMethod) {
        try {
            LocalDataHelper localDataHelper = new LocalDataHelper(Logger.context);
            String log = localDataHelper.getString("log");
            String authUserUid = localDataHelper.getString("authUserUid");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void cusLog(String tag, String information) {
        LocalDataHelper localDataHelper = new LocalDataHelper(Logger.context);
        String theLogFromLocalDataHelper = localDataHelper.getString("log");

        // 清除已存的 log
        if (theLogFromLocalDataHelper != null && !theLogFromLocalDataHelper.equalsIgnoreCase("")) {
            localDataHelper.setValue("log", "");
        }

    }

    public static String getCurrentDate() {
        Date date = new Date(System.currentTimeMillis());
        // The pattern is day of month, 日, then hour and minute in the default time zone: day 5 at
        // 14:30 gives "05日14:30".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd日HH:mm");
        return simpleDateFormat.format(date);

    }

    private String getReadableDate(long createtime) {
        // The pattern is short month name, day, comma, year, hour and minute, with the month name
        // in the default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd,yyyy HH:mm");
        Date date = new Date(createtime);
        System.out.println(simpleDateFormat.format(date));
        return simpleDateFormat.format(date);
    }

    public static void setNeedUploadCusLog(boolean isNeeded) {
        log("Logger", "setNeedUploadCusLog:" + isNeeded);
        String isNeededInt;

        // Stored as "1" or "0", the strings that checkNeedUpload compares against.
        if (isNeeded) {
            isNeededInt = "1";
        } else {
            isNeededInt = "0";
        }

        LocalDataHelper localDataHelper = new LocalDataHelper(Logger.context);
        localDataHelper.setValue("isNeedUploadCusLog", isNeededInt);
    }

    public static void checkNeedUpload() {
        log("Logger", "checkNeedUpload");
        LocalDataHelper localDataHelper = new LocalDataHelper(Logger.context);
        String status = localDataHelper.getString("isNeedUploadCusLog");

        // Only the exact string "1" passes; null, "", "0" or any other value leaves the flag
        // alone.
        if (status != null && !status.equals("") && !status.equals("0") && status.equals("1")) {
            log("Logger", "need to upload");
            uploadCusLog("needUploadCusLog");
            // Clearing the flag after the upload call makes the check run once until
            // setNeedUploadCusLog(true) is called again.
            setNeedUploadCusLog(false);
        }
    }
}
