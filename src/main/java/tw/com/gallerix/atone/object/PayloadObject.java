/*
 * Mutable holder for the values carried by one incoming payload: a call event, a phone call, a
 * single-con call, a link, and separate field groups for Sinch, OpenTok and Agora calls. Code
 * fills it through the setters, checks freshness with isValid, and empties it with reset so the
 * same instance can be filled again. isValid is the only method with logic beyond storing, and
 * getSnsType is the only getter that substitutes a value for null.
 */
package tw.com.gallerix.atone.object;

import android.content.Context;

import tw.com.gallerix.atone.helper.ConfigHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.item.CallEventItem;

public class PayloadObject {
    private static final String TAG = "PayloadObject";

    private CallEventItem callEventItem;
    private String callEventUid;
    /**
     * Epoch milliseconds, since isValid subtracts it from System.currentTimeMillis; it is 0 after
     * reset or when never set.
     */
    private long getPayloadDeviceTimestamp;
    private String snsType;
    private String silentAction;
    /**
     * A new object holds 0 here, but reset sets -1, so the value after reset differs from the
     * value at construction.
     */
    private int endCause;
    private String phoneCallEventUid;
    private String phoneCallMessage;
    private String phoneCallNumber;
    /**
     * Only stored and returned; nothing in this class reads it.
     */
    private long sendServerTimestamp;
    private String singleConCallEventUid;
    private String singleConCallMessage;
    private String linkUrl;
    private String linkMessage;

    /**
     * Each provider keeps its own fields, so setting one group leaves the others as they were;
     * reset clears every group at once.
     */
    private String sinchMessage;
    private String sinchCallType;
    private String sinchCallEventType;
    private String sinchCalleeUserUid;

    private String openTokMessage;
    private String openTokCallType;
    private String openTokCallEventType;
    private String openTokCalleeUserUid;
    private String openTokCallEventUid;

    private String agoraCallType;
    private String agoraCallEventType;
    private String agoraCalleeUserUid;
    private String agoraCallEventUid;
    /**
     * The only boolean in the Agora group; false after reset.
     */
    private boolean isAgora;

    /**
     * Clears every field: strings and objects to null, both timestamps to 0, isAgora to false and
     * endCause to -1. The call event item is only dropped, not altered.
     */
    public void reset(){
        Logger.log(TAG,"reset() @ PayloadObject");
        callEventItem=null;
        callEventUid=null;
        getPayloadDeviceTimestamp=0;
        snsType=null;
        silentAction=null;
        endCause=-1;
        phoneCallEventUid=null;
        phoneCallMessage=null;
        phoneCallNumber=null;
        sendServerTimestamp=0;
        singleConCallEventUid=null;
        singleConCallMessage=null;
        linkMessage=null;
        linkUrl=null;

        sinchMessage=null;
        sinchCallType=null;
        sinchCallEventType=null;
        sinchCalleeUserUid=null;

        openTokCalleeUserUid=null;
        openTokCallEventType=null;
        openTokCallType=null;
        openTokMessage=null;
        openTokCallEventUid=null;

        agoraCalleeUserUid=null;
        agoraCallEventType=null;
        agoraCallEventUid=null;
        agoraCallType=null;
        isAgora=false;
    }

    /**
     * The context is used only to read the configured timeout; the check has no side effects
     * besides logging.
     */
    public boolean isValid(Context context){
        Logger.log(TAG,"isValid");
        long nowTime = System.currentTimeMillis();
        // A timestamp of 0 makes the gap equal to the current epoch time, so an unset or reset
        // payload counts as expired unless the timeout is larger than that.
        long timeGap = nowTime - getGetPayloadDeviceTimestamp();
        // Strict greater-than, so a gap equal to the timeout still counts as valid. For example, a
        // timestamp of 1,000,000 checked at 1,030,000 gives a gap of 30,000, which is expired
        // under a 20,000 timeout and valid under 30,000. The timeout is compared straight against
        // milliseconds, so it must be given in milliseconds.
        if (timeGap > ConfigHelper.getPayloadTimeout(context)) {
            Logger.log(TAG,"not valid" );
            return false;
        }else{
            Logger.log(TAG,"valid");
            return true;
        }
    }

    /**
     * The item is held by reference; reset drops it without changing the item.
     */
    public CallEventItem getCallEventItem() {
        return callEventItem;
    }
    public void setCallEventItem(CallEventItem callEventItem) {
        this.callEventItem = callEventItem;
    }
    public String getCallEventUid() {
        return callEventUid;
    }
    public void setCallEventUid(String callEventUid){this.callEventUid=callEventUid;}
    public long getGetPayloadDeviceTimestamp() {
        return getPayloadDeviceTimestamp;
    }
    /**
     * isValid measures age from this value, so it must be set before isValid is called or the
     * check compares against 0.
     */
    public void setGetPayloadDeviceTimestamp(long getPayloadDeviceTimestamp) {
        this.getPayloadDeviceTimestamp = getPayloadDeviceTimestamp;
    }
    public String getSnsType() {
        // Returns an empty string instead of null, so callers can compare the result without a
        // null check; setSnsType(null) is still stored as given.
        if(snsType==null) {
            return "";
        }else{
            return snsType;
        }
    }
    public void setSnsType(String snsType) {
        this.snsType = snsType;
    }
    public String getSilentAction() {
        // Returns null when unset, like every getter here except getSnsType.
        return silentAction;
    }
    public void setSilentAction(String silentAction) {
        this.silentAction = silentAction;
    }
    public int getEndCause() {
        return endCause;
    }
    public void setEndCause(int endCause) {
        this.endCause = endCause;
    }
    public String getPhoneCallEventUid() {
        return phoneCallEventUid;
    }
    public void setPhoneCallEventUid(String phoneCallEventUid) {
        this.phoneCallEventUid = phoneCallEventUid;
    }
    public String getPhoneCallNumber() {
        return phoneCallNumber;
    }
    public void setPhoneCallNumber(String phoneCallNumber) {
        this.phoneCallNumber = phoneCallNumber;
    }
    public String getPhoneCallMessage() {
        return phoneCallMessage;
    }
    public void setPhoneCallMessage(String phoneCallMessage) {
        this.phoneCallMessage = phoneCallMessage;
    }

    public long getSendServerTimestamp() {
        return sendServerTimestamp;
    }
    public void setSendServerTimestamp(long sendServerTimestamp) {
        this.sendServerTimestamp = sendServerTimestamp;
    }
    public String getSingleConCallEventUid() {
        return singleConCallEventUid;
    }
    public void setSingleConCallEventUid(String singleConCallEventUid) {
        this.singleConCallEventUid = singleConCallEventUid;
    }
    public String getSingleConCallMessage() {
        return singleConCallMessage;
    }
    public void setSingleConCallMessage(String singleConCallMessage) {
        this.singleConCallMessage = singleConCallMessage;
    }
    public String getLinkUrl() {
        return linkUrl;
    }
    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }
    public String getLinkMessage() {
        return linkMessage;
    }
    public void setLinkMessage(String linkMessage) {
        this.linkMessage = linkMessage;
    }

    public String getSinchMessage() {
        return sinchMessage;
    }
    public void setSinchMessage(String sinchMessage) {
        this.sinchMessage = sinchMessage;
    }
    public String getSinchCallType() {
        return sinchCallType;
    }
    public void setSinchCallType(String sinchCallType) {
        this.sinchCallType = sinchCallType;
    }
    public String getSinchCallEventType() {
        return sinchCallEventType;
    }
    public void setSinchCallEventType(String sinchCallEventType) {
        this.sinchCallEventType = sinchCallEventType;
    }
    public String getSinchCalleeUserUid() {
        return sinchCalleeUserUid;
    }
    public void setSinchCalleeUserUid(String sinchCalleeUserUid) {
        this.sinchCalleeUserUid = sinchCalleeUserUid;
    }

    public String getOpenTokMessage() {
        return openTokMessage;
    }
    public void setOpenTokMessage(String openTokMessage) {
        this.openTokMessage = openTokMessage;
    }
    public String getOpenTokCallType() {
        return openTokCallType;
    }
    public void setOpenTokCallType(String openTokCallType) {
        this.openTokCallType = openTokCallType;
    }
    public String getOpenTokCallEventType() {
        return openTokCallEventType;
    }
    public void setOpenTokCallEventType(String openTokCallEventType) {
        this.openTokCallEventType = openTokCallEventType;
    }

    public String getOpenTokCalleeUserUid() {
        return openTokCalleeUserUid;
    }
    public void setOpenTokCalleeUserUid(String openTokCalleeUserUid) {
        this.openTokCalleeUserUid = openTokCalleeUserUid;
    }
    public String getOpenTokCallEventUid() {
        return openTokCallEventUid;
    }
    public void setOpenTokCallEventUid(String openTokCallEventUid) {
        this.openTokCallEventUid = openTokCallEventUid;
    }

    public String getAgoraCallType() {
        return agoraCallType;
    }
    public void setAgoraCallType(String agoraCallType) {
        this.agoraCallType = agoraCallType;
    }
    public String getAgoraCallEventType() {
        return agoraCallEventType;
    }
    public void setAgoraCallEventType(String agoraCallEventType) {
        this.agoraCallEventType = agoraCallEventType;
    }
    public String getAgoraCalleeUserUid() {
        return agoraCalleeUserUid;
    }
    public void setAgoraCalleeUserUid(String agoraCalleeUserUid) {
        this.agoraCalleeUserUid = agoraCalleeUserUid;
    }
    public String getAgoraCallEventUid() {
        return agoraCallEventUid;
    }
    public void setAgoraCallEventUid(String agoraCallEventUid) {
        this.agoraCallEventUid = agoraCallEventUid;
    }
    public boolean isAgora() {
        return isAgora;
    }
    /**
     * Stored independently of the Agora string fields; setting them does not change this flag.
     */
    public void setAgora(boolean agora) {
        isAgora = agora;
    }
}
