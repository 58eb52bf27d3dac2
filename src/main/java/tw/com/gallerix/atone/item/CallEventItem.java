/*
 * Holds one call event's data and moves it between four forms: a "::"-joined push string, a push
 * header map, a JSON object, and plain fields set through accessors. genPushString and
 * genCallEventItemFromPushString share one fixed part order, indices 0 to 9. genPushHeader and
 * genCallEventItemFromPushHeader share one set of header keys. mapJson and toJson use matching key
 * names and delegate to BaseItem first. OpenTok, Agora, voice-endpoint, mode and web-call fields
 * travel only through JSON; neither push form carries them.
 */
package tw.com.gallerix.atone.item;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gallerix.atone.helper.Logger;

/**
 * Implements Serializable, so every non-static field declared here, tokens and keys included, is
 * part of the serialized form; the static TAG and separator are not.
 */
public class CallEventItem extends BaseItem implements Serializable {
    private static final String TAG = "CallEventItem";
    private String itemName = TAG;
    /**
     * Used both to join and to split the push string; split reads it as a regex, and "::" has no
     * special characters, so it matches literally. A field value containing "::" adds extra parts
     * and shifts every later index.
     */
    private static String separator = "::";
    private String callEventUid;
    private String callEventType;
    private String callerUserUid;
    private String calleeUserUid;
    private String callerDisplayName;
    private String calleeDisplayName;
    /**
     * The server times are boxed Doubles, so each stays null until mapJson or a setter fills it.
     */
    private Double callCreateServerTime;
    private Double callStartServerTime;
    private Double callFinishServerTime;
    /**
     * genPushString and genPushHeader call toString on callMaxSeconds, callVideoMaxSeconds and
     * callPhoneMaxSeconds, so all three must be non-null before either is called.
     */
    private Double callMaxSeconds;
    private Double callVideoMaxSeconds;
    private Double callPhoneMaxSeconds;
    private String callEventCalleeStatus;
    private String callType;
    private Double callGetServerTime;
    private String callEventResult;
    private String mainCallEventUid;
    private String mainCallEventResult;
    private Double callerTouchServerTime;
    /**
     * Each Readable string has its own JSON key next to its Double; nothing in this class derives
     * one from the other.
     */
    private String callerTouchServerTimeReadable;
    private Double calleeTouchServerTime;
    private String calleeTouchServerTimeReadable;
    // server
    private String callCreateServerTimeReadable;
    private String callStartServerTimeReadable;
    private String callFinishServerTimeReadable;

    /**
     * Stored raw and possibly null; getVideoMode substitutes VideoMode.normal, while toJson writes
     * the raw field.
     */
    private String videoMode;
    /**
     * Only the setter changes it; no push form or JSON mapping carries it, so it is 0 in any item
     * rebuilt from one of them.
     */
    private int noFaceSeconds;

    // OpenTok 字段
    private boolean isOpenTok;
    
    // Voice 字段
    private String calleeEndpointVoip;
    private String calleeEndpoint;
    private String callerEndpointVoip;
    private String callerEndpoint;
    
    // ===== Agora 相關欄位 =====
    // Agora 應用 ID 和 Token
    private String agoraAppId;
    private String agoraCallerToken;
    private String agoraCalleeToken;
    
    // Agora RTM Token
    private String agoraCallerRtmToken;
    private String agoraCalleeRtmToken;
    
    /**
     * Defaults to false; set from genCallEventItem's argument, mapJson's isAgora key, or setAgora.
     */
    private boolean isAgora;
    
    // ===== 遮罩/秀臉相關欄位 =====
    // showfaceMode: 秀臉模式
    private int showfaceMode;
    // maskMode: 遮罩模式
    private int maskMode;
    
    // ===== 通話來源標記 =====
    // isFromWebCall: 是否來自網頁版呼叫
    private boolean isFromWebCall;
    
    // OpenTok 相關字段
    private String otId;  // OpenTok ID
    private String otCalleeToken;  // OpenTok 被叫 Token
    private String otCallerToken;  // OpenTok 主叫 Token 
    private String otApiKey;  // OpenTok API Key
    
    /**
     * Leaves every field at its default (null, false or 0); the static builders start here and
     * then call setters.
     */
    public CallEventItem(){}

    public CallEventItem(String jsonString) {
        super(jsonString);
    }
    
    /**
     * The phone limit starts equal to the video limit: passing 600.0 as callVideoMaxSeconds gives
     * both callVideoMaxSeconds and callPhoneMaxSeconds 600.0.
     */
    public CallEventItem(String callEventUid, String callEventType, String callerDisplayName, String callerUserUid,
                         String calleeDisplayName, String calleeUserUid,
                         Double callMaxSeconds,Double callVideoMaxSeconds) {
        this.callEventUid = callEventUid;
        this.callEventType = callEventType;
        this.callerDisplayName = callerDisplayName;
        this.callerUserUid = callerUserUid;
        this.calleeDisplayName = calleeDisplayName;
        this.calleeUserUid = calleeUserUid;
        this.callMaxSeconds = callMaxSeconds;
        this.callVideoMaxSeconds = callVideoMaxSeconds;
        this.callPhoneMaxSeconds = callVideoMaxSeconds;
    }

    /**
     * Reads parts by position: 0 uid, 1 event type, 2 caller name, 3 caller uid, 4 callee name, 5
     * callee uid, 6 call limit, 7 video limit, 8 callType, 9 phone limit. Example:
     * "e1::t1::n1::u1::n2::u2::60.0::30.0::v::45.0" splits into 10 parts and sets all ten fields,
     * with limits 60.0, 30.0 and 45.0.
     */
    public static CallEventItem genCallEventItemFromPushString(String pushString) {
        String [] stringArray = pushString.split(separator);

        // Three or more parts take this branch, which reads indices 3 to 6 without further checks,
        // so the input needs at least seven parts; a non-numeric limit makes Double.valueOf throw
        // NumberFormatException.
        if(stringArray.length>2) {
            CallEventItem callEventItem = new CallEventItem();
            callEventItem.setCallEventUid(stringArray[0]); // callEventUid
            callEventItem.setCallEventType(stringArray[1]); // callEventType
            callEventItem.setCallerDisplayName(stringArray[2]); // callerDisplayName
            callEventItem.setCallerUserUid(stringArray[3]); // callerUserUid
            callEventItem.setCalleeDisplayName(stringArray[4]); // calleeDisplayName
            callEventItem.setCalleeUserUid(stringArray[5]); // calleeUserUid
            callEventItem.setCallMaxSeconds(Double.valueOf(stringArray[6])); // callMaxSeconds
            // Parts 7 and 8 are read together, so the string carries the video limit and callType
            // as a pair. An empty callType at the end is dropped by split and read back as "".
            if(stringArray.length>7) {
                callEventItem.setCallVideoMaxSeconds(Double.valueOf(stringArray[7])); // callVideoMaxSeconds
                callEventItem.setCallType(stringArray.length>8 ? stringArray[8] : ""); // callType
            }
            // The phone limit is read only when a tenth part exists; otherwise it stays null.
            if(stringArray.length>9){
                callEventItem.setCallPhoneMaxSeconds(Double.valueOf(stringArray[9]));
            }
            return callEventItem;
        }else{
            // Two or fewer parts, as from an empty string or one without "::", give a placeholder
            // item: every text field "0", all three limits 0.0 and callType "a".
            CallEventItem callEventItem = new CallEventItem();
            callEventItem.setCallEventUid("0"); // callEventUid
            callEventItem.setCallEventType("0"); // callEventType
            callEventItem.setCallerDisplayName("0"); // callerDisplayName
            callEventItem.setCallerUserUid("0"); // callerUserUid
            callEventItem.setCalleeDisplayName("0"); // calleeDisplayName
            callEventItem.setCalleeUserUid("0"); // calleeUserUid
            callEventItem.setCallMaxSeconds(Double.valueOf(0)); // callMaxSeconds
            callEventItem.setCallVideoMaxSeconds(Double.valueOf(0)); // callVideoMaxSeconds
            callEventItem.setCallType("a"); // callType
            callEventItem.setCallPhoneMaxSeconds(Double.valueOf(0));
            return callEventItem;
        }
    }

    /**
     * Reads the keys genPushHeader writes. callMaxSeconds is required, since Double.valueOf(null)
     * throws NullPointerException; the video limit, callType and phone limit are optional and stay
     * null when absent. Values are stored as given, with no charset conversion.
     */
    public static CallEventItem genCallEventItemFromPushHeader(Map<String,String> messageHeaders) {
        Logger.log(TAG, "genCallEventItemFromPushHeader:" + messageHeaders.size());
        CallEventItem callEventItem = new CallEventItem();
        callEventItem.setCallEventUid(messageHeaders.get("callEventUid"));
        callEventItem.setCallEventType(messageHeaders.get("callEventType"));
        callEventItem.setCallerDisplayName(messageHeaders.get("callerDisplayName"));
        callEventItem.setCallerUserUid(messageHeaders.get("callerUserUid"));
        callEventItem.setCalleeDisplayName(messageHeaders.get("calleeDisplayName"));
        callEventItem.setCalleeUserUid(messageHeaders.get("calleeUserUid"));
        callEventItem.setCallMaxSeconds(Double.valueOf(messageHeaders.get("callMaxSeconds")));
        if(messageHeaders.get("callVideoMaxSeconds")!=null) {
            callEventItem.setCallVideoMaxSeconds(Double.valueOf(messageHeaders.get("callVideoMaxSeconds")));
        }
        if(messageHeaders.get("callType")!=null){
            callEventItem.setCallType(messageHeaders.get("callType"));
        }
        if(messageHeaders.get("callPhoneMaxSeconds")!=null){
            callEventItem.setCallPhoneMaxSeconds(Double.valueOf(messageHeaders.get("callPhoneMaxSeconds")));
        }
        return callEventItem;
    }

    /**
     * Fills only the seven given values; caller uid, callee name and all three limits stay null,
     * so they must be set before genPushString or genPushHeader can use this item.
     */
    public static CallEventItem genCallEventItem(String callerDisplayName,String callType,String callEventType,String calleeUserUid,String videoMode,String callEventUid,boolean isAgora) {
        Log.v(TAG, "確認點6 isAgora:" + isAgora);
        CallEventItem callEventItem = new CallEventItem();
        callEventItem.setCallType(callType);
        callEventItem.setCallEventType(callEventType);
        callEventItem.setCalleeUserUid(calleeUserUid);
        callEventItem.setCallerDisplayName(callerDisplayName);
        callEventItem.setCallEventUid(callEventUid);
        callEventItem.setAgora(isAgora);
        // A null argument becomes VideoMode.normal, so the field is non-null when built here.
        callEventItem.setVideoMode((videoMode!=null)?videoMode:VideoMode.normal);
        return callEventItem;
    }

    /**
     * Joins ten fields in the order genCallEventItemFromPushString reads them. A null String field
     * appends the text "null". Example: limits 60.0, 30.0 and 45.0 append as "60.0", "30.0" and
     * "45.0", which Double.valueOf parses back to the same values.
     */
    public String genPushString(){
        Logger.log(TAG, "genPushString");
        StringBuilder pushStringBuilder = new StringBuilder();
        pushStringBuilder.append(this.callEventUid);
        pushStringBuilder.append(separator).append(this.callEventType);
        pushStringBuilder.append(separator).append(this.callerDisplayName);
        pushStringBuilder.append(separator).append(this.callerUserUid);
        pushStringBuilder.append(separator).append(this.calleeDisplayName);
        pushStringBuilder.append(separator).append(this.calleeUserUid);
        pushStringBuilder.append(separator).append(this.callMaxSeconds.toString());
        pushStringBuilder.append(separator).append(this.callVideoMaxSeconds.toString());
        // callType sits between two limits, so an empty callType yields "::::" and an empty part
        // at index 8, keeping the phone limit at index 9.
        pushStringBuilder.append(separator).append(this.callType);
        pushStringBuilder.append(separator).append(this.callPhoneMaxSeconds.toString());
        String pushString = pushStringBuilder.toString();
        Logger.log(TAG, "pushString:" +pushString);
        return pushString;
    }

    /**
     * Uses the key names genCallEventItemFromPushHeader reads. Every field here is required: a
     * null one throws NullPointerException, which the catch below does not handle.
     */
    public Map<String, String> genPushHeader(){
        Map<String, String> messageHeaders = new HashMap<>();

        try {
            // Each value is encoded as UTF-8 bytes and read back as ISO-8859-1, one char per byte:
            // ASCII text such as "60.0" is unchanged, while a character taking three UTF-8 bytes
            // becomes three chars. Decoding the value's ISO-8859-1 bytes as UTF-8 restores the
            // text.
            messageHeaders.put("callEventUid", new String(callEventUid.getBytes("utf-8"), "iso8859-1"));
            messageHeaders.put("callEventType", new String(callEventType.getBytes("utf-8"), "iso8859-1"));
            messageHeaders.put("callerDisplayName", new String(callerDisplayName.getBytes("utf-8"), "iso8859-1"));
            messageHeaders.put("callerUserUid", new String(callerUserUid.getBytes("utf-8"), "iso8859-1"));
            messageHeaders.put("calleeDisplayName", new String(calleeDisplayName.getBytes("utf-8"), "iso8859-1"));
            messageHeaders.put("calleeUserUid", new String(calleeUserUid.getBytes("utf-8"), "iso8859-1"));
            messageHeaders.put("callMaxSeconds", new String(callMaxSeconds.toString().getBytes("utf-8"), "iso8859-1"));
            messageHeaders.put("callVideoMaxSeconds", new String(callVideoMaxSeconds.toString().getBytes("utf-8"), "iso8859-1"));
            messageHeaders.put("callType", new String(callType.getBytes("utf-8"), "iso8859-1"));
            messageHeaders.put("callPhoneMaxSeconds", new String(callPhoneMaxSeconds.toString().getBytes("utf-8"), "iso8859-1"));

        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support both charsets; if this still runs, the map
            // holds only the keys put before the failure, and the error is printed and reported to
            // Crashlytics.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return messageHeaders;
    }

    /**
     * Assigns every field it maps, replacing earlier values, using the same key names toJson
     * writes. What a missing key or a wrong type yields is decided by BaseItem's getStringValue,
     * getDoubleValue, getIntegerValue and getBooleanValue. noFaceSeconds and itemName are not
     * read.
     */
    @Override
    public void mapJson(JSONObject jsonObject) {
        // BaseItem maps its own part first; the lines below add only this class's keys.
        super.mapJson(jsonObject);
        this.callEventUid = getStringValue("callEventUid", jsonObject);
        this.callEventType = getStringValue("callEventType", jsonObject);
        this.callerUserUid = getStringValue("callerUserUid", jsonObject);
        this.calleeUserUid = getStringValue("calleeUserUid", jsonObject);
        this.callerDisplayName = getStringValue("callerDisplayName", jsonObject);
        this.calleeDisplayName = getStringValue("calleeDisplayName", jsonObject);
        this.callCreateServerTime = getDoubleValue("callCreateServerTime", jsonObject);
        this.callStartServerTime = getDoubleValue("callStartServerTime", jsonObject);
        this.callFinishServerTime = getDoubleValue("callFinishServerTime", jsonObject);
        this.callMaxSeconds = getDoubleValue("callMaxSeconds", jsonObject);
        this.callEventCalleeStatus = getStringValue("callEventCalleeStatus", jsonObject);
        this.callVideoMaxSeconds = getDoubleValue("callVideoMaxSeconds", jsonObject);
        this.callType = getStringValue("callType", jsonObject);
        this.callPhoneMaxSeconds = getDoubleValue("callPhoneMaxSeconds", jsonObject);
        this.callGetServerTime = getDoubleValue("callGetServerTime", jsonObject);
        this.callEventResult = getStringValue("callEventResult", jsonObject);
        this.mainCallEventUid = getStringValue("mainCallEventUid", jsonObject);
        this.mainCallEventResult = getStringValue("mainCallEventResult", jsonObject);
        this.callerTouchServerTime = getDoubleValue("callerTouchServerTime", jsonObject);
        this.callerTouchServerTimeReadable = getStringValue("callerTouchServerTimeReadable", jsonObject);
        this.calleeTouchServerTime = getDoubleValue("calleeTouchServerTime", jsonObject);
        this.calleeTouchServerTimeReadable = getStringValue("calleeTouchServerTimeReadable", jsonObject);
        this.callCreateServerTimeReadable = getStringValue("callCreateServerTimeReadable", jsonObject);
        this.callFinishServerTimeReadable = getStringValue("callFinishServerTimeReadable", jsonObject);
        this.callStartServerTimeReadable = getStringValue("callStartServerTimeReadable", jsonObject);
        this.videoMode = getStringValue("videoMode",jsonObject);
        
        // ===== OpenTok 字段 =====
        // 映射 OpenTok 相關字段
        this.otId = getStringValue("otId",jsonObject);
        this.otCalleeToken = getStringValue("otCalleeToken",jsonObject);
        this.otCallerToken = getStringValue("otCallerToken",jsonObject);
        this.otApiKey = getStringValue("otApiKey",jsonObject);
        this.isOpenTok = getBooleanValue("isOpenTok",jsonObject);
        
        // ===== Voice 字段 =====
        // 映射 Voice 相關字段
        this.calleeEndpointVoip = getStringValue("calleeEndpointVoip",jsonObject);
        this.calleeEndpoint = getStringValue("calleeEndpoint",jsonObject);
        this.callerEndpointVoip = getStringValue("callerEndpointVoip",jsonObject);
        this.callerEndpoint = getStringValue("callerEndpoint",jsonObject);

        // ===== Agora 字段 =====
        this.showfaceMode = getIntegerValue("showfaceMode", jsonObject);
        this.maskMode = getIntegerValue("maskMode", jsonObject);
        this.agoraAppId = getStringValue("agoraAppId", jsonObject);
        this.agoraCallerToken = getStringValue("agoraCallerToken", jsonObject);
        this.agoraCalleeToken = getStringValue("agoraCalleeToken", jsonObject);
        this.agoraCallerRtmToken = getStringValue("agoraCallerRtmToken", jsonObject);
        this.agoraCalleeRtmToken = getStringValue("agoraCalleeRtmToken", jsonObject);
        //設定通道是否使用 Agora
        this.isAgora = getBooleanValue("isAgora", jsonObject);

        // ===== 網頁版呼叫標記 =====
        // 設定是否為網頁版呼叫
        this.isFromWebCall = getBooleanValue("isFromWebCall", jsonObject);
    }

    /**
     * Starts from BaseItem's object and adds the keys mapJson reads. On Android's JSONObject a
     * null value removes the key, so unset String and Double fields are absent from the output; a
     * NaN or infinite Double makes put throw JSONException. The booleans and ints are written in
     * every case.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();
        jsonObject.put("callEventUid",this.callEventUid);
        jsonObject.put("callEventType",this.callEventType);
        jsonObject.put("callerUserUid",this.callerUserUid);
        jsonObject.put("calleeUserUid",this.calleeUserUid);
        jsonObject.put("callerDisplayName",this.callerDisplayName);
        jsonObject.put("calleeDisplayName",this.calleeDisplayName);
        jsonObject.put("callCreateServerTime",this.callCreateServerTime);
        jsonObject.put("callStartServerTime",this.callStartServerTime);
        jsonObject.put("callFinishServerTime",this.callFinishServerTime);
        jsonObject.put("callMaxSeconds",this.callMaxSeconds);
        jsonObject.put("callEventCalleeStatus",this.callEventCalleeStatus);
        jsonObject.put("callVideoMaxSeconds",this.callVideoMaxSeconds);
        jsonObject.put("callType",this.callType);
        jsonObject.put("callPhoneMaxSeconds",this.callPhoneMaxSeconds);
        jsonObject.put("callGetServerTime",this.callGetServerTime);
        jsonObject.put("callEventResult",this.callEventResult);
        jsonObject.put("mainCallEventUid",this.mainCallEventUid);
        jsonObject.put("mainCallEventResult",this.mainCallEventResult);
        jsonObject.put("calleeTouchServerTime",this.calleeTouchServerTime);
        jsonObject.put("calleeTouchServerTimeReadable",this.calleeTouchServerTimeReadable);
        jsonObject.put("callerTouchServerTime",this.callerTouchServerTime);
        jsonObject.put("callerTouchServerTimeReadable",this.callerTouchServerTimeReadable);
        jsonObject.put("callCreateServerTimeReadable",this.callCreateServerTimeReadable);
        jsonObject.put("callStartServerTimeReadable",this.callStartServerTimeReadable);
        jsonObject.put("callFinishServerTimeReadable",this.callFinishServerTimeReadable);
        jsonObject.put("videoMode", this.videoMode);
        
        // ===== OpenTok 字段 =====
        // 儲存 OpenTok 相關字段
        jsonObject.put("isOpenTok",this.isOpenTok);
        jsonObject.put("otId",this.otId);
        jsonObject.put("otCalleeToken",this.otCalleeToken);
        jsonObject.put("otCallerToken",this.otCallerToken);
        jsonObject.put("otApiKey",this.otApiKey);
        
        // ===== Voice 字段 =====
        // 儲存 Voice 相關字段
        jsonObject.put("calleeEndpointVoip",this.calleeEndpointVoip);
        jsonObject.put("calleeEndpoint",this.calleeEndpoint);
        jsonObject.put("callerEndpointVoip",this.callerEndpointVoip);
        jsonObject.put("callerEndpoint",this.callerEndpoint);

        // ===== Agora 字段 =====
        jsonObject.put("showfaceMode", this.showfaceMode);
        jsonObject.put("maskMode", this.maskMode);
        jsonObject.put("agoraAppId", this.agoraAppId);
        jsonObject.put("agoraCallerToken", this.agoraCallerToken);
        jsonObject.put("agoraCalleeToken", this.agoraCalleeToken);
        jsonObject.put("agoraCallerRtmToken", this.agoraCallerRtmToken);
        jsonObject.put("agoraCalleeRtmToken", this.agoraCalleeRtmToken);
        jsonObject.put("isAgora", this.isAgora);

        // ===== 網頁版呼叫標記 =====
        jsonObject.put("isFromWebCall", this.isFromWebCall);

        return jsonObject;
    }

    public String getCallEventUid() {
        return callEventUid;
    }

    public void setCallEventUid(String callEventUid) {
        this.callEventUid = callEventUid;
    }

    public String getCallEventType() {
        return callEventType;
    }

    public void setCallEventType(String callEventType) {
        this.callEventType = callEventType;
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

    public String getCallerDisplayName() {
        return callerDisplayName;
    }

    public void setCallerDisplayName(String callerDisplayName) {
        this.callerDisplayName = callerDisplayName;
    }

    public String getCalleeDisplayName() {
        return calleeDisplayName;
    }

    public void setCalleeDisplayName(String calleeDisplayName) {
        this.calleeDisplayName = calleeDisplayName;
    }

    public Double getCallCreateServerTime() {
        return callCreateServerTime;
    }

    public void setCallCreateServerTime(Double callCreateServerTime) {
        this.callCreateServerTime = callCreateServerTime;
    }

    public Double getCallStartServerTime() {
        return callStartServerTime;
    }

    public void setCallStartServerTime(Double callStartServerTime) {
        this.callStartServerTime = callStartServerTime;
    }

    public Double getCallFinishServerTime() {
        return callFinishServerTime;
    }

    public void setCallFinishServerTime(Double callFinishServerTime) {
        this.callFinishServerTime = callFinishServerTime;
    }

    /**
     * Null until a constructor, a push parser, mapJson or the setter assigns it.
     */
    public Double getCallMaxSeconds() {
        return callMaxSeconds;
    }

    public void setCallMaxSeconds(Double callMaxSeconds) {
        this.callMaxSeconds = callMaxSeconds;
    }

    public String getCallEventCalleeStatus() {
        return callEventCalleeStatus;
    }

    public void setCallEventCalleeStatus(String callEventCalleeStatus) {
        this.callEventCalleeStatus = callEventCalleeStatus;
    }

    /**
     * The push-string parser can leave "" here, and the placeholder item holds "a"; genPushHeader
     * calls getBytes on it, so it must be non-null there.
     */
    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public Double getCallVideoMaxSeconds() {
        return callVideoMaxSeconds;
    }

    public void setCallVideoMaxSeconds(Double callVideoMaxSeconds) {
        this.callVideoMaxSeconds = callVideoMaxSeconds;
    }

    /**
     * Set by the eight-argument constructor from the video limit, by either push parser when a
     * phone limit is present, to 0.0 in the placeholder item, by mapJson, or by the setter.
     */
    public Double getCallPhoneMaxSeconds() {
        return callPhoneMaxSeconds;
    }

    public void setCallPhoneMaxSeconds(Double callPhoneMaxSeconds) {
        this.callPhoneMaxSeconds = callPhoneMaxSeconds;
    }

    public Double getCallGetServerTime() {
        return callGetServerTime;
    }

    public void setCallGetServerTime(Double callGetServerTime) {
        this.callGetServerTime = callGetServerTime;
    }

    public String getCallEventResult() {
        return callEventResult;
    }

    public void setCallEventResult(String callEventResult) {
        this.callEventResult = callEventResult;
    }

    public String getMainCallEventUid() {
        return mainCallEventUid;
    }

    public void setMainCallEventUid(String mainCallEventUid) {
        this.mainCallEventUid = mainCallEventUid;
    }

    public String getMainCallEventResult() {
        return mainCallEventResult;
    }

    public void setMainCallEventResult(String mainCallEventResult) {
        this.mainCallEventResult = mainCallEventResult;
    }

    public String getCallCreateServerTimeReadable() {
        return callCreateServerTimeReadable;
    }

    public void setCallCreateServerTimeReadable(String callCreateServerTimeReadable) {
        this.callCreateServerTimeReadable = callCreateServerTimeReadable;
    }

    public String getCallStartServerTimeReadable() {
        return callStartServerTimeReadable;
    }

    public void setCallStartServerTimeReadable(String callStartServerTimeReadable) {
        this.callStartServerTimeReadable = callStartServerTimeReadable;
    }

    public String getCallFinishServerTimeReadable() {
        return callFinishServerTimeReadable;
    }

    public void setCallFinishServerTimeReadable(String callFinishServerTimeReadable) {
        this.callFinishServerTimeReadable = callFinishServerTimeReadable;
    }

    public Double getCalleeTouchServerTime() {
        return calleeTouchServerTime;
    }

    public void setCalleeTouchServerTime(Double calleeTouchServerTime) {
        this.calleeTouchServerTime = calleeTouchServerTime;
    }

    public String getCalleeTouchServerTimeReadable() {
        return calleeTouchServerTimeReadable;
    }

    public void setCalleeTouchServerTimeReadable(String calleeTouchServerTimeReadable) {
        this.calleeTouchServerTimeReadable = calleeTouchServerTimeReadable;
    }

    public Double getCallerTouchServerTime() {
        return callerTouchServerTime;
    }

    public void setCallerTouchServerTime(Double callerTouchServerTime) {
        this.callerTouchServerTime = callerTouchServerTime;
    }

    public String getCallerTouchServerTimeReadable() {
        return callerTouchServerTimeReadable;
    }

    public void setCallerTouchServerTimeReadable(String callerTouchServerTimeReadable) {
        this.callerTouchServerTimeReadable = callerTouchServerTimeReadable;
    }


    /**
     * Never returns null: a null field reads as VideoMode.normal, though toJson still writes the
     * raw field.
     */
    public String getVideoMode() {
        return videoMode!=null?videoMode:VideoMode.normal;
    }

    public void setVideoMode(String videoMode) {
        this.videoMode = videoMode;
    }

    public int getNoFaceSeconds() {
        return noFaceSeconds;
    }

    public void setNoFaceSeconds(int noFaceSeconds) {
        this.noFaceSeconds = noFaceSeconds;
    }
    
    // ===== OpenTok 相關 Getter/Setter 方法 =====
    /**
     * 取得是否使用 OpenTok
     */
    public boolean isOpenTok() {
        // Defaults to false; only mapJson's isOpenTok key or setOpenTok change it.
        return isOpenTok;
    }

    /**
     * 設定是否使用 OpenTok
     */
    public void setOpenTok(boolean openTok) {
        isOpenTok = openTok;
    }

    /**
     * 取得 OpenTok ID
     */
    public String getOtId() {
        // Like the other OpenTok fields, set only through mapJson or its setter, so an item built
        // from a push string or header has it null.
        return otId;
    }

    /**
     * 設定 OpenTok ID
     */
    public void setOtId(String otId) {
        this.otId = otId;
    }

    /**
     * 取得 OpenTok 被叫 Token
     */
    public String getOtCalleeToken() {
        return otCalleeToken;
    }

    /**
     * 設定 OpenTok 被叫 Token
     */
    public void setOtCalleeToken(String otCalleeToken) {
        this.otCalleeToken = otCalleeToken;
    }

    /**
     * 取得 OpenTok 主叫 Token
     */
    public String getOtCallerToken() {
        return otCallerToken;
    }

    /**
     * 設定 OpenTok 主叫 Token
     */
    public void setOtCallerToken(String otCallerToken) {
        this.otCallerToken = otCallerToken;
    }

    /**
     * 取得 OpenTok API Key
     */
    public String getOtApiKey() {
        return otApiKey;
    }

    /**
     * 設定 OpenTok API Key
     */
    public void setOtApiKey(String otApiKey) {
        this.otApiKey = otApiKey;
    }
    
    // ===== Voice 相關 Getter/Setter 方法 =====
    /**
     * 取得 Voice 被叫 VoIP Endpoint
     */
    public String getCalleeEndpointVoip() {
        // The four endpoint fields are set only through mapJson or their setters; neither push
        // form carries them.
        return calleeEndpointVoip;
    }

    /**
     * 設定 Voice 被叫 VoIP Endpoint
     */
    public void setCalleeEndpointVoip(String calleeEndpointVoip) {
        this.calleeEndpointVoip = calleeEndpointVoip;
    }

    /**
     * 取得 Voice 被叫 Endpoint
     */
    public String getCalleeEndpoint() {
        return calleeEndpoint;
    }

    /**
     * 設定 Voice 被叫 Endpoint
     */
    public void setCalleeEndpoint(String calleeEndpoint) {
        this.calleeEndpoint = calleeEndpoint;
    }

    /**
     * 取得 Voice 主叫 VoIP Endpoint
     */
    public String getCallerEndpointVoip() {
        return callerEndpointVoip;
    }

    /**
     * 設定 Voice 主叫 VoIP Endpoint
     */
    public void setCallerEndpointVoip(String callerEndpointVoip) {
        this.callerEndpointVoip = callerEndpointVoip;
    }

    /**
     * 取得 Voice 主叫 Endpoint
     */
    public String getCallerEndpoint() {
        return callerEndpoint;
    }

    /**
     * 設定 Voice 主叫 Endpoint
     */
    public void setCallerEndpoint(String callerEndpoint) {
        this.callerEndpoint = callerEndpoint;
    }
    
    // ===== Agora 相關 Getter/Setter 方法 =====
    /**
     * 取得 Agora App ID
     */
    public String getAgoraAppId() {
        // The App ID and the four Agora tokens travel only through mapJson and toJson, so an item
        // built from a push form has them null.
        return agoraAppId;
    }

    /**
     * 設定 Agora App ID
     */
    public void setAgoraAppId(String agoraAppId) {
        this.agoraAppId = agoraAppId;
    }

    /**
     * 取得 Agora 被叫 Token
     */
    public String getAgoraCalleeToken() {
        return agoraCalleeToken;
    }

    /**
     * 設定 Agora 被叫 Token
     */
    public void setAgoraCalleeToken(String agoraCalleeToken) {
        this.agoraCalleeToken = agoraCalleeToken;
    }

    /**
     * 取得 Agora 主叫 Token
     */
    public String getAgoraCallerToken() {
        return agoraCallerToken;
    }

    /**
     * 設定 Agora 主叫 Token
     */
    public void setAgoraCallerToken(String agoraCallerToken) {
        this.agoraCallerToken = agoraCallerToken;
    }
    
    /**
     * 取得是否使用 Agora
     */
    public boolean isAgora() {
        return isAgora;
    }

    /**
     * 設定是否使用 Agora
     */
    public void setAgora(boolean agora) {
        isAgora = agora;
    }

    /**
     * 取得秀臉模式
     */
    public int getShowfaceMode() {
        // 0 by default; changed only by mapJson's showfaceMode key or the setter.
        return showfaceMode;
    }

    /**
     * 設定秀臉模式
     */
    public void setShowfaceMode(int showfaceMode) {
        this.showfaceMode = showfaceMode;
    }

    /**
     * 取得遮罩模式
     */
    public int getMaskMode() {
        return maskMode;
    }

    /**
     * 設定遮罩模式
     */
    public void setMaskMode(int maskMode) {
        this.maskMode = maskMode;
    }

    /**
     * 取得是否為網頁版呼叫
     */
    public boolean isFromWebCall() {
        // False unless mapJson reads isFromWebCall as true or setFromWebCall is called; no push
        // form carries it.
        return isFromWebCall;
    }

    /**
     * 設定是否為網頁版呼叫
     */
    public void setFromWebCall(boolean fromWebCall) {
        isFromWebCall = fromWebCall;
    }

    /**
     * 取得 Agora 主叫 RTM Token
     */
    public String getAgoraCallerRtmToken() {
        return agoraCallerRtmToken;
    }

    /**
     * 設定 Agora 主叫 RTM Token
     */
    public void setAgoraCallerRtmToken(String agoraCallerRtmToken) {
        this.agoraCallerRtmToken = agoraCallerRtmToken;
    }

    /**
     * 取得 Agora 被叫 RTM Token
     */
    public String getAgoraCalleeRtmToken() {
        return agoraCalleeRtmToken;
    }

    /**
     * 設定 Agora 被叫 RTM Token
     */
    public void setAgoraCalleeRtmToken(String agoraCalleeRtmToken) {
        this.agoraCalleeRtmToken = agoraCalleeRtmToken;
    }
}
