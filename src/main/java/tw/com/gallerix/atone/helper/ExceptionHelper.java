/*
 * Prints an exception's stack trace and records it in Firebase Crashlytics as a non-fatal.
 * JSONException arguments bind to the first overload and all other exceptions to the second, and
 * both do the same thing.
 */
package tw.com.gallerix.atone.helper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;

public class ExceptionHelper {
    public static void handleJSONException(JSONException ex){
        ex.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(ex);
    }

    public static void handleJSONException(Exception ex){
        ex.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(ex);
    }
}
