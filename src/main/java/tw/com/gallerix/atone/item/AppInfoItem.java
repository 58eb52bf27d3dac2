/*
 * Holds app settings read from a JSON object and writes them back out: mapJson copies each key
 * into a typed field, toJson writes the same key names, and the getters and setters expose the
 * fields in between. Both directions call the BaseItem version first, so the base keys travel with
 * these. A key that is missing or null in the input arrives as "", 0 or false, never as null,
 * because the BaseItem helpers supply those defaults.
 */
package tw.com.gallerix.atone.item;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoItem extends BaseItem {

    /**
     * None of these fields has an initializer. mapJson runs from inside super(), so an initializer
     * added here would run after it and overwrite the parsed value.
     */
    private Integer appVersion;
    private String devMode;
    private String platform;

    // 是否強制更新
    private String isForceUpdate;
    // 試用計時器
    private String isTurnOnNewTimer;
    // 試用時間 (Trial Timer Period)
    private Integer trialTimerPeriod;
    private Integer payloadTimeout;
    // Call Touch Exam Seconds
    private Integer callTouchExamSeconds;
    // Open tok 參數
    private Boolean isOpenTok;
    private Integer otRs;
    private Integer otFr;
    // 觸控考試
    private boolean isTouchExamEnabled;


    /**
     * Builds the item in code. itemName gets the fixed label, and every other field starts null
     * (false for isTouchExamEnabled) until a setter assigns it.
     */
    public AppInfoItem(){
        itemName = "AppInfoItem";
    }

    /**
     * Parsing happens inside super(), so mapJson below runs before this constructor body. On this
     * path itemName is read from the JSON.
     */
    public AppInfoItem(String jsonString){
        super(jsonString);
    }

    @Override
    public void mapJson(JSONObject jsonObject){
        // Calling super first fills itemName and objectUid from the same object. With a null
        // jsonObject, every lookup below falls back to its default.
        super.mapJson(jsonObject);
        // A value whose text is not a whole number, such as 3.5, makes Integer.valueOf throw
        // NumberFormatException out of this method. The fields assigned below are then left unset.
        appVersion = getIntegerValue("appVersion", jsonObject);
        devMode = getStringValue("devMode", jsonObject);
        platform = getStringValue("platform", jsonObject);
        // isForceUpdate and isTurnOnNewTimer are kept as text, so a JSON true arrives as the
        // string "true" rather than a boolean.
        isForceUpdate = getStringValue("isForceUpdate", jsonObject);
        isTurnOnNewTimer = getStringValue("isTurnOnNewTimer", jsonObject);
        trialTimerPeriod = getIntegerValue("trialTimerPeriod", jsonObject);
        payloadTimeout = getIntegerValue("payloadTimeout", jsonObject);
        callTouchExamSeconds = getIntegerValue("callTouchExamSeconds", jsonObject);
        // getBooleanValue gives true only for the text true in any letter case, so 1 or "yes"
        // gives false.
        isOpenTok = getBooleanValue("isOpenTok", jsonObject);
        otFr = getIntegerValue("otFr", jsonObject);
        otRs = getIntegerValue("otRs", jsonObject);
        // The Boolean from getBooleanValue is unboxed into the primitive field. It is never null
        // here, since a missing key yields false.
        isTouchExamEnabled = getBooleanValue("isTouchExamEnabled", jsonObject);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Starting from the base object means the result also carries itemName, objectUid and
        // clientSaveTimestamp.
        JSONObject jsonObject = super.toJson();
        // org.json's put removes the key when the value is null. Fields never set after the no-arg
        // constructor are therefore left out of the output.
        jsonObject.put("appVersion", appVersion);
        jsonObject.put("devMode", devMode);
        jsonObject.put("platform", platform);
        jsonObject.put("isForceUpdate", isForceUpdate);
        jsonObject.put("isTurnOnNewTimer", isTurnOnNewTimer);
        jsonObject.put("trialTimerPeriod", trialTimerPeriod);
        jsonObject.put("payloadTimeout", payloadTimeout);
        jsonObject.put("callTouchExamSeconds", callTouchExamSeconds);
        jsonObject.put("isOpenTok", isOpenTok);
        jsonObject.put("otRs", otRs);
        jsonObject.put("otFr", otFr);
        jsonObject.put("isTouchExamEnabled", isTouchExamEnabled);
        return jsonObject;
    }

    public Integer getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(Integer appVersion) {
        this.appVersion = appVersion;
    }

    public String getDevMode() {
        return devMode;
    }

    public void setDevMode(String devMode) {
        this.devMode = devMode;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getIsForceUpdate() {
        return isForceUpdate;
    }

    public void setIsForceUpdate(String isForceUpdate) {
        this.isForceUpdate = isForceUpdate;
    }

    public String getIsTurnOnNewTimer() {
        return isTurnOnNewTimer;
    }

    public void setIsTurnOnNewTimer(String isTurnOnNewTimer) {
        this.isTurnOnNewTimer = isTurnOnNewTimer;
    }

    public Integer getTrialTimerPeriod() {
        return trialTimerPeriod;
    }

    public void setTrialTimerPeriod(Integer trialTimerPeriod) {
        this.trialTimerPeriod = trialTimerPeriod;
    }

    public Integer getPayloadTimeout() {
        return payloadTimeout;
    }

    public void setPayloadTimeout(Integer payloadTimeout) {
        this.payloadTimeout = payloadTimeout;
    }

    public Integer getCallTouchExamSeconds() {
        return callTouchExamSeconds;
    }

    public void setCallTouchExamSeconds(Integer callTouchExamSeconds) {
        this.callTouchExamSeconds = callTouchExamSeconds;
    }

    /**
     * After mapJson this is never null, but after the no-arg constructor it stays null until set,
     * so unboxing it would throw.
     */
    public Boolean getOpenTok() {
        return isOpenTok;
    }

    public void setOpenTok(Boolean openTok) {
        isOpenTok = openTok;
    }

    public Integer getOtRs() {
        return otRs;
    }

    public void setOtRs(Integer otRs) {
        this.otRs = otRs;
    }

    public Integer getOtFr() {
        return otFr;
    }

    public void setOtFr(Integer otFr) {
        this.otFr = otFr;
    }

    public boolean isTouchExamEnabled() {
        return isTouchExamEnabled;
    }

    public void setTouchExamEnabled(boolean touchExamEnabled) {
        isTouchExamEnabled = touchExamEnabled;
    }
}
