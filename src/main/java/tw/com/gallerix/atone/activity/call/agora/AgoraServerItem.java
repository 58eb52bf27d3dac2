/*
 * Holds the connection details for one call: the app id, separate RTC and RTM tokens for caller
 * and callee, the channel name, and both user uids. AgoraClient fills it through
 * createAgoraServerItem and reads one side's tokens and uid depending on whether the local user is
 * the caller.
 */
package tw.com.gallerix.atone.activity.call.agora;

public class AgoraServerItem {

    private String appId;
    /**
     * RTC tokens go to joinChannel and RTM tokens to the signaling login; each side uses only its
     * own pair.
     */
    private String callerRtcToken;
    private String calleeRtcToken;
    private String callerRtmToken;
    private String calleeRtmToken;
    /**
     * Used both as the RTC channel and as the signaling channel that messages are published to.
     */
    private String channelName;
    /**
     * String ids for the signaling client, separate from the numeric RTC uids.
     */
    private String calleeUserUid;
    private String callerUserUid;


    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getCallerRtcToken() {
        return callerRtcToken;
    }

    public void setCallerRtcToken(String callerRtcToken) {
        this.callerRtcToken = callerRtcToken;
    }

    public String getCalleeRtcToken() {
        return calleeRtcToken;
    }

    public void setCalleeRtcToken(String calleeRtcToken) {
        this.calleeRtcToken = calleeRtcToken;
    }

    public String getCallerRtmToken() {
        return callerRtmToken;
    }

    public void setCallerRtmToken(String callerRtmToken) {
        this.callerRtmToken = callerRtmToken;
    }

    public String getCalleeRtmToken() {
        return calleeRtmToken;
    }

    public void setCalleeRtmToken(String calleeRtmToken) {
        this.calleeRtmToken = calleeRtmToken;
    }

    public String getCallerUserUid() {
        return callerUserUid;
    }

    public void setCallerUserUid(String callerUserUid) {
        this.callerUserUid = callerUserUid;
    }

    public String getCalleeUserUid() {
        return calleeUserUid;
    }

    public void setCalleeUserUid(String calleeUserUid) {
        this.calleeUserUid = calleeUserUid;
    }

}
