/*
 * Base for JSON-backed items: it parses a string into a JSONObject, passes it to the overridable
 * mapJson, and serializes back through toJson, which subclasses extend. The protected getters look
 * up a key through checkJsonValid and convert the value. They substitute "", 0, 0.0 or false when
 * the object, the key or the value is absent.
 */
package tw.com.gallerix.atone.item;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gallerix.atone.helper.ExceptionHelper;

public class BaseItem {

    private static final String TAG = "BaseItem";

    public String objectUid;
    public long clientSaveTimestamp;

    public String itemName;

    public BaseItem(){

    }

    /**
     * If the text fails to parse, the exception goes to ExceptionHelper. Provided that call
     * returns, mapJson receives null and every field takes its default.
     */
    public BaseItem(String jsonString){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            ExceptionHelper.handleJSONException(e);
        }
        // mapJson is virtual, so a subclass override runs here, before the subclass's field
        // initializers and constructor body.
        mapJson(jsonObject);
    }

    public void mapJson(JSONObject jsonObject){

        itemName = getStringValue("itemName", jsonObject);
        objectUid = getStringValue("objectUid", jsonObject);

    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("itemName", itemName);
        jsonObject.put("objectUid", objectUid);
        jsonObject.put("clientSaveTimestamp", clientSaveTimestamp);

        return jsonObject;
    }

    protected Object checkJsonValid(JSONObject jsonObject, String key){
        if (jsonObject == null) {
            return null;
        }

        try {
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // returns null.
            if (jsonObject.isNull(key) || !jsonObject.has(key)) {
                return null;
            }

            Object targetValue = jsonObject.get(key);
            if(targetValue==null) return null;

            return targetValue;
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    protected String getStringValue(String s, JSONObject jsonObject) {
        Object tempValue = checkJsonValid(jsonObject, s);
        // An absent key yields "", which callers cannot tell apart from an empty string in the
        // JSON.
        if(tempValue == null) return "";
        return tempValue.toString();
    }

    protected Integer getIntegerValue(String s, JSONObject jsonObject) {
        Object tempValue = checkJsonValid(jsonObject, s);
        if(tempValue == null) return 0;
        // Conversion goes through the value's text, so both the number 5 and the string "5" give
        // 5. A JSON 5.0 has the text "5.0", which makes Integer.valueOf throw
        // NumberFormatException to the caller.
        return Integer.valueOf(tempValue.toString());
    }

    protected Double getDoubleValue(String s, JSONObject jsonObject) {
        Object tempValue = checkJsonValid(jsonObject, s);
        if(tempValue == null) return 0d;
        // Double.valueOf accepts whole-number text as well, so 5 gives 5.0.
        return Double.valueOf(tempValue.toString());
    }

    protected Boolean getBooleanValue(String s, JSONObject jsonObject) {
        Object tempValue = checkJsonValid(jsonObject, s);
        if(tempValue == null) return false;
        return Boolean.valueOf(tempValue.toString());
    }
}
