/*
 * Checks that a response string parses as a JSON object, logging it first.
 */
package tw.com.gallerix.atone.helper.type;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gallerix.atone.helper.Logger;

public class JsonHelper {

    private static String TAG = JsonHelper.class.getSimpleName();

    /**
     * Returns false for null, empty or unparsable text, and for JSON that is not an object, such
     * as an array; otherwise true. No field is checked.
     */
    public static boolean checkResponseItem(String res) {
        if (res == null || res.equals("")) {
            return false;
        }

        Logger.log(TAG, "response:" + res);

        try {
            new JSONObject(res);

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


}
