/*
 * Mutable holder for call details grouped as an instant call, a phone call and a single-con call,
 * plus one call event item. Values go in through setters and come back unchanged through getters,
 * and reset nulls every field so the instance can be refilled. Unlike PayloadObject, it has no
 * expiry check, and no getter substitutes a value for null.
 */
package tw.com.gallerix.atone.object;

import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.item.CallEventItem;

public class SchemeUrlObject {
    private static final String TAG = "SchemeUrlObject";

    /**
     * Instant-call group: event id, type, registering user uid and key, and caller and callee uids
     * and display names; each is null until its setter runs.
     */
    private String instantCallEventUid;
    private String instantCallType;
    private String instantRegisterUserUid;
    private String instantRegisterUserKey;
    private String instantCallerUserUid;
    private String instantCalleeUserUid;
    private String instantCallerDisplayName;
    private String instantCalleeDisplayName;

    /**
     * Held by reference; reset drops it but does not change the item itself.
     */
    private CallEventItem callEventItem;

    /**
     * Phone-call group of two strings, cleared by reset together with the others.
     */
    private String phoneCallEventUid;
    private String phoneCallNumber;

    /**
     * Single-con group: caller and callee uids and display names, the event uid and a message, all
     * cleared by reset.
     */
    private String singleConCallerUserUid;
    private String singleConCalleeUserUid;
    private String singleConCallerDisplayName;
    private String singleConCalleeDisplayName;
    private String singleConCallEventUid;
    private String singleConCallMessage;

    /**
     * Sets all seventeen fields to null; the order of the assignments has no effect because none
     * depends on another. Calling it on an already empty object only logs.
     */
    public void reset(){
        Logger.log(TAG,"reset() @ SchemeUrlObject");
        instantCallEventUid=null;
        instantCallType=null;
        instantRegisterUserUid=null;
        instantRegisterUserKey=null;
        instantCallerUserUid=null;
        instantCallerDisplayName=null;
        instantCalleeUserUid=null;
        instantCalleeDisplayName=null;
        callEventItem=null;
        phoneCallEventUid=null;
        phoneCallNumber=null;

        singleConCalleeDisplayName=null;
        singleConCalleeUserUid=null;
        singleConCallerDisplayName=null;
        singleConCallerUserUid=null;
        singleConCallEventUid=null;
        singleConCallMessage=null;
    }

    /**
     * Returns null until set or after reset; the setters store null or empty strings as given,
     * with no checks.
     */
    public String getInstantCallerUserUid() {
        return instantCallerUserUid;
    }
    public void setInstantCallerUserUid(String instantCallerUserUid) {
        this.instantCallerUserUid = instantCallerUserUid;
    }
    public String getInstantCalleeUserUid() {
        return instantCalleeUserUid;
    }
    public void setInstantCalleeUserUid(String instantCalleeUserUid) {
        this.instantCalleeUserUid = instantCalleeUserUid;
    }
    public String getInstantCallerDisplayName() {
        return instantCallerDisplayName;
    }
    public void setInstantCallerDisplayName(String instantCallerDisplayName) {
        this.instantCallerDisplayName = instantCallerDisplayName;
    }
    public String getInstantCalleeDisplayName() {
        return instantCalleeDisplayName;
    }
    public void setInstantCalleeDisplayName(String instantCalleeDisplayName) {
        this.instantCalleeDisplayName = instantCalleeDisplayName;
    }
    /**
     * Instant call event uid, independent of the event uid inside callEventItem; this class never
     * syncs the two.
     */
    public String getInstantCallEventUid() {
        return instantCallEventUid;
    }
    public void setInstantCallEventUid(String instantCallEventUid) {
        this.instantCallEventUid = instantCallEventUid;
    }
    public String getInstantCallType() {
        return instantCallType;
    }
    public void setInstantCallType(String instantCallType) {
        this.instantCallType = instantCallType;
    }
    public String getInstantRegisterUserUid() {
        return instantRegisterUserUid;
    }
    public void setInstantRegisterUserUid(String instantRegisterUserUid) {
        this.instantRegisterUserUid = instantRegisterUserUid;
    }
    /**
     * Stored like any other string; no code here reads or transforms it.
     */
    public String getInstantRegisterUserKey() {
        return instantRegisterUserKey;
    }
    public void setInstantRegisterUserKey(String instantRegisterUserKey) {
        this.instantRegisterUserKey = instantRegisterUserKey;
    }
    /**
     * Returns the same reference passed to setCallEventItem, not a copy.
     */
    public CallEventItem getCallEventItem() {
        return callEventItem;
    }
    public void setCallEventItem(CallEventItem callEventItem) {
        this.callEventItem = callEventItem;
    }
    public String getPhoneCallEventUid() {
        return phoneCallEventUid;
    }
    public void setPhoneCallEventUid(String phoneCallEventUid) {
        this.phoneCallEventUid = phoneCallEventUid;
    }
    /**
     * No format check; the number is kept as the string the caller gave.
     */
    public String getPhoneCallNumber() {
        return phoneCallNumber;
    }
    public void setPhoneCallNumber(String phoneCallNumber) {
        this.phoneCallNumber = phoneCallNumber;
    }

    public String getSingleConCallEventUid() {
        return singleConCallEventUid;
    }
    public void setSingleConCallEventUid(String singleConCallEventUid) {
        this.singleConCallEventUid = singleConCallEventUid;
    }
    public String getSingleConCallerUserUid() {
        return singleConCallerUserUid;
    }
    public void setSingleConCallerUserUid(String singleConCallerUserUid) {
        this.singleConCallerUserUid = singleConCallerUserUid;
    }
    public String getSingleConCalleeUserUid() {
        return singleConCalleeUserUid;
    }
    public void setSingleConCalleeUserUid(String singleConCalleeUserUid) {
        this.singleConCalleeUserUid = singleConCalleeUserUid;
    }
    public String getSingleConCallerDisplayName() {
        return singleConCallerDisplayName;
    }
    public void setSingleConCallerDisplayName(String singleConCallerDisplayName) {
        this.singleConCallerDisplayName = singleConCallerDisplayName;
    }
    public String getSingleConCalleeDisplayName() {
        return singleConCalleeDisplayName;
    }
    public void setSingleConCalleeDisplayName(String singleConCalleeDisplayName) {
        this.singleConCalleeDisplayName = singleConCalleeDisplayName;
    }
    /**
     * Last field of the single-con group; like the rest, it is read back exactly as stored.
     */
    public String getSingleConCallMessage() {
        return singleConCallMessage;
    }
    public void setSingleConCallMessage(String singleConCallMessage) {
        this.singleConCallMessage = singleConCallMessage;
    }
}
