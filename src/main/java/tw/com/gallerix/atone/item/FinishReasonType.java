/*
 * String codes "1" to "16", one per finish reason named by each field; they are non-final public
 * statics holding numeric text, so compare them with equals.
 */
package tw.com.gallerix.atone.item;

public class FinishReasonType {
    public static String becauseServerTimeIsZero = "1";
    public static String becauseMyUserItemIsNull = "2";
    public static String becauseGetBundleIsNull = "3";
    public static String becauseStartCeiFailed = "4";
    public static String becauseSinchCallIsNull = "5";
    public static String becauseRedirectToMainActivity = "6";
    public static String becauseOnDestroy = "7";
    public static String becauseCallCanceled = "8";
    public static String becauseClickCloseButton = "9";
    public static String becausePermissionNotPassed = "10";
    public static String becauseIntenIsNull = "11";
    public static String becauseCounterIsRunning = "12";
    public static String becauseCeiIsNull = "13";
    /**
     * becauseCeiIsNull and its _2 and _3 forms share one name stem; only their codes "13", "14"
     * and "15" tell them apart.
     */
    public static String becauseCeiIsNull_2 = "14";
    public static String becauseCeiIsNull_3 = "15";
    public static String becauseSharePoolIsNull = "16";
}
