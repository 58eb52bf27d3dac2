/*
 * Tracks how the app was opened, as an AppOpenMethod code, along with a PayloadObject and a
 * SchemeUrlObject that are created on first access. checkInstantObject reads a deep-link URI from
 * an Intent and, based on its host, records an instant call's event uid and type or an instant
 * register's user uid and key. It writes these to the OpenStatusObject returned by the share pool.
 * reset returns to the icon-click default and drops both child objects, so the getters build fresh
 * ones on next use.
 */
package tw.com.gallerix.atone.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.type.AppHelper;
import tw.com.gallerix.atone.object.PayloadObject;
import tw.com.gallerix.atone.object.SchemeUrlObject;

public class OpenStatusObject {

    private static final String TAG = "OpenStatusObject";

    /**
     * Holds one of the AppOpenMethod codes. It is set to 0 (byClickIcon) on construction and on
     * reset.
     */
    private int appOpenMethod;
    /**
     * Public and set to null by reset. Code that reads the field directly can see null, while
     * getPayloadObject cannot.
     */
    public PayloadObject payloadObject;
    public SchemeUrlObject schemeUrlObject;

    public OpenStatusObject() {
        // Default
        appOpenMethod = AppOpenMethod.byClickIcon;
    }

    /**
     * Each call builds a new AppHelper and asks it for the pool, so the loops below fetch it once
     * per statement.
     */
    public SharePool getSharePool(Context context) {
        return new AppHelper().getSharePool(context);
    }

    /**
     * The getters create a child if it is missing before reset is called on it, so this also works
     * on a fresh object. fromWhere is used only in the log.
     */
    public void reset(String fromWhere) {

        Logger.log(TAG, "追13 reset() @ OpenStatusObject:" + fromWhere);

        // Default
        appOpenMethod = AppOpenMethod.byClickIcon;

        getSchemeUrlObject().reset();
        getPayloadObject().reset();
        schemeUrlObject = null;
        payloadObject = null;
    }

    /**
     * Returns true whenever both the Intent and its data URI are non-null, whatever the host. It
     * returns false only for a null Intent or an Intent with no data. fromWhere is used only in
     * the log.
     */
    public boolean checkInstantObject(Intent intent, Context context, String fromWhere) {

        Logger.log(TAG, "checkInstantObject:" + fromWhere);

        boolean result = false;

        if (intent != null) {

            Logger.log(TAG, "追11");

            // The deep-link URI. Its host chooses the branch and its path carries the ids.
            Uri data = intent.getData();

            Logger.log(TAG, "checkInstantObject 1");

            if (data != null) {

                Logger.log(TAG, "追12:" + data.getHost());

                Logger.log(TAG, "checkInstantObject 2");
                Logger.log(TAG, "Intent data is not null");
                Logger.log(TAG, "data.getPath:" + data.getPath());
                Logger.log(TAG, "data.getHost:" + data.getHost());

                // ce = Call Event
                if ("ce".equalsIgnoreCase(data.getHost()) && data.getPathSegments().size() > 0) {

                    // Instant Call
                    Logger.log(TAG, "Instant Call");
                    // The path must hold at least the uid segment, or the link sets nothing, like an
                    // unknown host. "/abc/v" splits into "", "abc", "v", so index 1 is the uid and
                    // index 2 the optional call type. Without index 2 the type stays "a".
                    String pathUri = data.getPath();
                    String[] splitUri = pathUri.split("/");
                    String callEventUid = splitUri[1];
                    Logger.log(TAG, "Instant Call callEventUid:" + callEventUid);

                    String callType = "a";

                    if (splitUri.length > 2) {
                        Logger.log(TAG, "Instant callType 1");
                        callType = splitUri[2];
                    } else {
                        Logger.log(TAG, "Instant callType 2");
                    }

                    Logger.log(TAG, "callType:" + callType);


                    // Writes go to the share pool's OpenStatusObject, fetched again for each
                    // setter, rather than to this instance's fields.
                    getSharePool(context).getOpenStatusObject().setAppOpenMethod(AppOpenMethod.bySchemeUrlForInstantCall);
                    getSharePool(context).getOpenStatusObject().getSchemeUrlObject().setInstantCallEventUid(callEventUid);
                    getSharePool(context).getOpenStatusObject().getSchemeUrlObject().setInstantCallType(callType);

                } else if ("ceo".equalsIgnoreCase(data.getHost()) && data.getPathSegments().size() > 0) {

                    // Instant OpenTok Call
                    Logger.log(TAG, "Instant OpenTok Call");
                    // Parsed the same way as the "ce" host, and it records the same open method.
                    // After this, appOpenMethod alone does not tell which of the three call hosts
                    // opened the app.
                    String pathUri = data.getPath();
                    String[] splitUri = pathUri.split("/");
                    String callEventUid = splitUri[1];
                    Logger.log(TAG, "Instant Call callEventUid:" + callEventUid);

                    String callType = "a";

                    if (splitUri.length > 2) {
                        Logger.log(TAG, "Instant callType 1");
                        callType = splitUri[2];
                    } else {
                        Logger.log(TAG, "Instant callType 2");
                    }

                    Logger.log(TAG, "callType:" + callType);


                    getSharePool(context).getOpenStatusObject().setAppOpenMethod(AppOpenMethod.bySchemeUrlForInstantCall);
                    getSharePool(context).getOpenStatusObject().getSchemeUrlObject().setInstantCallEventUid(callEventUid);
                    getSharePool(context).getOpenStatusObject().getSchemeUrlObject().setInstantCallType(callType);

                } else if ("cea".equalsIgnoreCase(data.getHost()) && data.getPathSegments().size() > 0) {

                    // Instant Agora Call
                    Logger.log(TAG, "Instant Agora Call");
                    // Same parsing and recording as the other two call hosts. For example, "/e9"
                    // gives uid "e9" with type "a".
                    String pathUri = data.getPath();
                    String[] splitUri = pathUri.split("/");
                    String callEventUid = splitUri[1];
                    Logger.log(TAG, "Instant Call callEventUid:" + callEventUid);

                    String callType = "a";

                    if (splitUri.length > 2) {
                        Logger.log(TAG, "Instant callType 1");
                        callType = splitUri[2];
                    } else {
                        Logger.log(TAG, "Instant callType 2");
                    }

                    Logger.log(TAG, "callType:" + callType);


                    getSharePool(context).getOpenStatusObject().setAppOpenMethod(AppOpenMethod.bySchemeUrlForInstantCall);
                    getSharePool(context).getOpenStatusObject().getSchemeUrlObject().setInstantCallEventUid(callEventUid);
                    getSharePool(context).getOpenStatusObject().getSchemeUrlObject().setInstantCallType(callType);

                } else if ("ir".equalsIgnoreCase(data.getHost()) && data.getPathSegments().size() > 1) {

                    // Instant Register
                    Logger.log(TAG, "Instant Register");
                    // Both segments are needed, or the link sets nothing: "/u1/k1" gives userUid
                    // "u1" and userKey "k1".
                    String pathUri = data.getPath();

                    String[] splitUri = pathUri.split("/");
                    String userUid = splitUri[1];
                    // Segments past the second are ignored, so "/u1/k1/x" still yields "u1" and
                    // "k1".
                    String userKey = splitUri[2];

                    Logger.log(TAG, "userUid:" + userUid);
                    Logger.log(TAG, "userKey:" + userKey);

                    // Marks the register open method and stores the uid and key together in the
                    // scheme URL object.
                    getSharePool(context).getOpenStatusObject().setAppOpenMethod(AppOpenMethod.bySchemeUrlForInstantRegister);
                    getSharePool(context).getOpenStatusObject().getSchemeUrlObject().setInstantRegisterUserUid(userUid);
                    getSharePool(context).getOpenStatusObject().getSchemeUrlObject().setInstantRegisterUserKey(userKey);

                }

                // Set for any host, including ones not handled above or missing a segment.
                result = true;

            } else {

                Logger.log(TAG, "checkInstantObject 3");

                Logger.log(TAG, "Intent data is null");

            }

        } else {
            Logger.log(TAG, "Intent is null");
        }

        return result;
    }

    public int getAppOpenMethod() {
        return appOpenMethod;
    }

    public void setAppOpenMethod(int appOpenMethod) {
        this.appOpenMethod = appOpenMethod;
    }

    /**
     * Creates the payload object on first call and returns the same one until reset clears it.
     */
    public PayloadObject getPayloadObject() {

        if (payloadObject == null) {
            payloadObject = new PayloadObject();
        }

        return payloadObject;
    }

    /**
     * Creates the scheme URL object on first call and returns the same one until reset clears it.
     */
    public SchemeUrlObject getSchemeUrlObject() {

        if (schemeUrlObject == null) {
            schemeUrlObject = new SchemeUrlObject();
        }

        return schemeUrlObject;
    }
}
