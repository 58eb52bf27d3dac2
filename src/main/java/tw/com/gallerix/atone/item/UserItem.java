/*
 * Holds one user's account data and maps it to and from JSON on top of BaseItem. mapJson lets the
 * base class read its own keys first, then fills six fields from the same key names that toJson
 * writes back, so the two use one key set. The setters change the fields between the two calls.
 */
package tw.com.gallerix.atone.item;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gallerix.atone.helper.Logger;

/**
 * 這個Object是使用者的資料
 */
public class UserItem extends BaseItem  {
    private static final String TAG = "UserItem";
    private String itemName = "UserItem";

    private String userUid;
    private String userKey;
    private String userPhoneNumber;
    private boolean isRegisteredFromApp;                    // 是否為已註冊的app
    /**
     * Kept as a string, not a boolean, and stored exactly as read from JSON.
     */
    private String isFemalePassedPerformer;
    private String performerStatus;

    public UserItem(String jsonString){
        super(jsonString);
    }
    public void mapJson(JSONObject jsonObject){
        super.mapJson(jsonObject);
        userUid=getStringValue("userUid",jsonObject);
        userKey=getStringValue("userKey",jsonObject);
        userPhoneNumber=getStringValue("userPhoneNumber",jsonObject);
        isRegisteredFromApp=getBooleanValue("isRegisteredFromApp",jsonObject);
        isFemalePassedPerformer=getStringValue("isFemalePassedPerformer",jsonObject);
        performerStatus=getStringValue("performerStatus",jsonObject);
        // Logs only the boolean flag, after all the fields are set.
        Logger.log(TAG,"isRegisteredFromApp:"+isRegisteredFromApp);
    }

    public JSONObject toJson() throws JSONException {
        // Starts from the base class's object, so base keys and these six end up in one
        // JSONObject; org.json drops a key whose value is null, so unset string fields are left
        // out.
        JSONObject jsonObject= super.toJson();
        jsonObject.put("userUid",userUid);
        jsonObject.put("userKey",userKey);
        jsonObject.put("userPhoneNumber",userPhoneNumber);
        jsonObject.put("isRegisteredFromApp",isRegisteredFromApp);
        jsonObject.put("isFemalePassedPerformer",isFemalePassedPerformer);
        jsonObject.put("performerStatus",performerStatus);
        return jsonObject;
    }
    public boolean isRegisteredFromApp() {
        return isRegisteredFromApp;
    }
    public void setRegisteredFromApp(boolean registeredFromApp) {
        isRegisteredFromApp = registeredFromApp;
    }

    public String getUserUid() {
        return userUid;
    }
    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }
    public String getUserPhoneNumber() {
        // Returns the literal "Empty" when unset; toJson reads the field directly and does not use
        // this fallback.
        if (userPhoneNumber!=null) {
            return userPhoneNumber;
        }else{
            return "Empty";
        }
    }
    public void setUserPhoneNumber(String userPhoneNumber) {
        this.userPhoneNumber = userPhoneNumber;
    }
    public String getUserKey() {
        return userKey;
    }
    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }
    public String getIsFemalePassedPerformer() {
        return isFemalePassedPerformer;
    }
    public void setIsFemalePassedPerformer(String isFemalePassedPerformer) {
        this.isFemalePassedPerformer = isFemalePassedPerformer;
    }
    public String getPerformerStatus() {
        return performerStatus;
    }
    public void setPerformerStatus(String performerStatus) {
        this.performerStatus = performerStatus;
    }
}
