/*
 * Decides whether a call status still counts as an active call. calling, connecting, talking and
 * callHanging return true. callFinished and every other value, such as calleeBusy (7) or an
 * unknown 99, return false.
 */
package tw.com.gallerix.atone.activity.call;

public class CallActivityHelper {
    public static boolean checkIsTalkingCallStatus(int status){
        if(status==CallStatus.calling){ //撥出
            return true;
        }
        else if(status==CallStatus.connecting){
            return true;
        }
        else if(status==CallStatus.talking){
            return true;
        }
        else if(status==CallStatus.callHanging){
            return true;
        }
        else if(status==CallStatus.callFinished){ //結束
            return false;
        }
        return false;
    }
}
