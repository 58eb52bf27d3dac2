/*
 * Reads and writes string values in one private SharedPreferences file named after TAG. With a
 * null context, reads return "" and writes do nothing.
 */
package tw.com.gallerix.atone.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class LocalDataHelper {
    private static String TAG = "LocalDataHelper";
    private static String log = "log";
    private static String logCount = "logCount";
    private Context context;
    public LocalDataHelper(Context context){
        this.context = context;
    }


    /**
     * A missing key gives null, while a null context gives "", so callers have to treat both as
     * empty.
     */
    public String getString(String key) {
        if (this.context != null) {
            SharedPreferences sharedPreferences = this.context.getSharedPreferences(this.TAG, Context.MODE_PRIVATE);
            return sharedPreferences.getString(key, null);
        } else {
            return "";
        }
    }

    public void setValue(String key, String value){
        Log.v(TAG, "++ setValue key:" + key);
        if (this.context != null) {
            SharedPreferences sharedPreferences = this.context.getSharedPreferences(this.TAG, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, value);
            // commit writes synchronously and blocks until the value is stored, unlike apply.
            editor.commit();
        }
    }
}
