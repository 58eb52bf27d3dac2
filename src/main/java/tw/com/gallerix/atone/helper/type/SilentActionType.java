/*
 * String codes for silent push actions. They cover answering and hanging up calls, face detection
 * control, info and sync messages, and time sync. The call action codes are spelled out in full,
 * while the face detection and time sync codes are short.
 */
package tw.com.gallerix.atone.helper.type;

public class SilentActionType {

    /**
     * 來電結束
     */
    public static String hangUpConCall = "hangUpConCall";
    /**
     * 接受来电
     */
    public static String answeredConCall = "answeredConCall";
    /**
     * 接受多人来电
     */
    public static String answeredMultipleConCall = "answeredMultipleConCall";
    /**
     * 對方取消 openTok Call.
     */
    public static String openTokHangUpCall = "othang";
    /**
     * 對方取消 agoraCall.
     */
    public static String agoraHangUpCall = "ahang";
    /**
     * 無人臉時間更新。
     */
    public static String faceDetectControl = "fdc";

    /**
     * 無人臉時間的更新已完成。
     */
    public static String faceDetectControlResponse = "fdcr";

    /**
     * 無人臉秒數的廣播。
     */
    public static String faceDetectInfo = "fdi";

    /**
     * 同步無人臉秒數的請求。
     */
    public static String faceDetectSyncRequest = "fdsrqs";

    /**
     * 同步無人臉秒數的結果。
     */
    public static String faceDetectSyncResponse = "fdsrps";



    /**
     * 時間同步。
     */
    public static String timeSync = "tsc";
}
