/*
 * String codes for the states and outcomes of a call event, from initial and talking to
 * callee-side endings and finished results.
 */
package tw.com.gallerix.atone.helper.type;

public class CallEventResult {
    public static String initial = "init";
    public static String talking = "talking";
    public static String hungByCallee = "hungByCallee";
    public static String missedByCallee = "missedByCallee";
    public static String rejectedByCallee = "rejectedByCallee";
    public static String finishedSuccess = "succ";
    public static String finishedCheck = "chk";
    public static String finishedError = "err";
}
