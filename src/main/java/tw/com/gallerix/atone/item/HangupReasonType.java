/*
 * Names the reasons a call can end as numeric strings "1" through "13", plus two word markers for
 * an activity's start and finish. The fields are public static but not final, so any code can
 * reassign them.
 */
package tw.com.gallerix.atone.item;

public class HangupReasonType {
    /**
     * These are words, not numbers, so they never equal any of the hangup codes below.
     */
    public static String activityInit="init";
    public static String activityFinished="finished";
    public static String hangupByCaller="1";
    public static String hangupByCallee="2";
    public static String hangupBecauseNoPoints="3";
    public static String hangupBecauseRemoteCheckNotPassed="4";
    public static String hangupBecauseRemoteCheckIsDead="5";
    public static String hangupBecauseCannotStartCallEvent="6";
    public static String hangupBecauseCalleeNoAnswerWhilePhoneCall="7";
    public static String hangupBecauseConnectionTypeChanged="8";
    public static String hangupBecauseFaceDetectRequest="9";
    public static String hangupBecauseNoAnswer="10";
    public static String unrecognizableReason="11";
    public static String forceThreadHangupByCaller="12";
    public static String forceThreadHangupByCallee="13";
}
