/*
 * String codes for a call event's kind: invalid, normal call or performance.
 */
package tw.com.gallerix.atone.helper.type;

public class CallEventType {
    public static String invalid = "0";
    public static String normal = "1"; // 正常通話
    public static String perform = "2"; // 表演
}
