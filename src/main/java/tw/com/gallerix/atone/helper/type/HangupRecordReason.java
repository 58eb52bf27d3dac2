/*
 * String codes, each starting with "hr-", for why a call was hung up: by either side, no points, a
 * screenshot, or a failed remote check.
 */
package tw.com.gallerix.atone.helper.type;

public class HangupRecordReason {
    public static String hangupByCaller = "hr-hangupByCaller";
    public static String hangupByCallee = "hr-hangupByCallee";
    public static String noPoints = "hr-noPoints";
    public static String takeScreenShot = "hr-takeScreenShot";
    public static String remoteCheckNotPassed = "hr-remoteCheckNotPassed";
}
