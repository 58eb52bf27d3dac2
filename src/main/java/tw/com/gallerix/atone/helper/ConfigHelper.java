/*
 * Holds app-wide settings as mutable static fields and reads a few per-app values from the shared
 * pool's app info item. The getters that need app info each build a new AppHelper, ask it for the
 * pool, and fall back to a fixed default when the pool has no app info item.
 */
package tw.com.gallerix.atone.helper;

import android.content.Context;
import android.media.AudioManager;

import tw.com.gallerix.atone.helper.type.AppHelper;

public class ConfigHelper {
    private static String TAG = "ConfigHelper";
    public static boolean isTurnOnPush = true;// 是否開啟手機裡的推播
    public static String serverUrl = "https://api.server.example/";
    public static String sinchHost = "clientapi.sinch.com";
    public static String sinchKey = "YOUR_SINCH_APP_KEY";
    public static String sinchSecret = "YOUR_SINCH_APP_SECRET";

    public static String testPhoneNumber = "+88688888888";
    // Numbers that log in without SMS verification; none by default.
    public static String[] noVerificationPhoneNumbers = {};
    public static boolean isTesting = false;
    public static int timeSyncGap = 120000;
    public static int audioStream = AudioManager.STREAM_DTMF;
    public static boolean openTokDisconnectionMethod = false;

    /**
     * 卡住的情況下需要等待的時間（毫秒）
     */
    public static int getPayloadTimeout(Context context) {
        // 1000 * 80 is 80,000 milliseconds, that is 80 seconds, and the value does not depend on
        // the context.
        return 1000 * 80;
    }


    /**
     * Returns the app info item's trial timer period, or 4 when the pool holds no app info item.
     */
    public static int getTrialTimerPeriod(Context context, boolean onlyLive) {
        AppHelper ah = new AppHelper();
        if (new AppHelper().getSharePool(context).getAppInfoItem() != null) {
            return ah.getSharePool(context).getAppInfoItem().getTrialTimerPeriod();
        } else {
            return 4;
        }
    }

    /**
     * 是否支援觸控測驗
     */
    public static boolean getTouchExamEnabled(Context context) {
        // Defaults to false, so touch exams stay off until an app info item is stored.
        boolean touchExamEnabled = false;
        AppHelper ah = new AppHelper();
        if (ah.getSharePool(context).getAppInfoItem() != null) {
            touchExamEnabled = ah.getSharePool(context).getAppInfoItem().isTouchExamEnabled();
        }
        return touchExamEnabled;
    }

    /**
     * 通話幾秒後，才開始接收觸屏測驗
     */
    public static int getCallTouchExamSeconds(Context context) {
        // The default of 10 seconds applies only when no app info item exists.
        int seconds = 10;
        AppHelper ah = new AppHelper();
        if (ah.getSharePool(context).getAppInfoItem() != null) {
            seconds = ah.getSharePool(context).getAppInfoItem().getCallTouchExamSeconds();
        }
        return seconds;
    }
}
