/*
 * Sends the app's backend calls as parameter maps: one method for each server action, covering app
 * info, user lookup and registration, call-event lifecycle, hang-up and call push notices,
 * face-detection sync pushes, gifts, online status, device endpoints and phone verification. Every
 * method follows the same path. It logs the call, creates a fresh ConnectionHelper, fills a
 * HashMap of string keys and values, and passes it to doRequest with an endpoint name and a Volley
 * priority. The caller's listener receives the reply. No request state is kept between calls. The
 * only shared data is read from SharePool in setEndpoint.
 */
package tw.com.gallerix.atone.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

import tw.com.gallerix.atone.activity.call.FaceDetectItem;
import tw.com.gallerix.atone.data.SharePool;
import tw.com.gallerix.atone.helper.type.AppHelper;
import tw.com.gallerix.atone.helper.type.FaceDetectPushType;

/**
 * Most methods are static. setPerformerItemOnlineFromAppByUserUid, checkRemoteStatus,
 * uploadCallEventRecord, logoutDevice, setEndpoint and getSharePool are instance methods, so
 * callers need an ApiHelper object for them, though no instance fields exist.
 */
public class ApiHelper {

    /**
     * Log tag for Logger.log calls; a few calls below pass the same text as a literal instead of
     * this field.
     */
    private static String LOG = "ApiHelper";

    /**
     * Reports the installed build's versionCode to GetAppInfo at IMMEDIATE priority, so Volley
     * dispatches it ahead of queued requests with lower priority.
     */
    public static void getAppInfo(Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "GetAppInfo");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        PackageInfo pInfo = null;
        try {
            // Flags value 0 asks PackageManager for the basic package record only, which is enough
            // to read versionCode.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // versionCode is an int sent as its decimal text, e.g. 42 becomes "42".
        getParams.put("appVersion", String.valueOf(pInfo.versionCode));
        connectionHelper.doRequest("GetAppInfo", context, getParams, stringListener, Request.Priority.IMMEDIATE);
    }

    /**
     * Looks up a user by uid together with the device id; both values are also written to the log
     * before sending.
     */
    public static void getUserItemByUserUid(String userUid, String androidId, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "getUserItemByUserUid:" + userUid);
        Logger.log(LOG, "androidId:" + androidId);
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        getParams.put("userUid", userUid);
        getParams.put("deviceId", androidId);
        // Sent as the fixed text "0", so this lookup never asks the server for the auto-online
        // behaviour that the key names.
        getParams.put("isAutoOnline", "0");
        connectionHelper.doRequest("GetUserItem", context, getParams, stringListener, Request.Priority.NORMAL);
    }

    /**
     * One of the overloads that also takes an ErrorListener, so the caller hears about failed
     * requests through it. The number goes under the key calleePhoneNumber, not userPhoneNumber.
     */
    public static void getUserItemByUserPhoneNumber(String userPhoneNumber, Context context, Response.Listener<String> stringListener, Response.ErrorListener errorListener) {
        Logger.log(LOG, "getUserItemByUserPhoneNumber:" + userPhoneNumber);
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        getParams.put("calleePhoneNumber", userPhoneNumber);
        connectionHelper.doRequest("GetUserItemByPhoneNumber", context, getParams, stringListener, errorListener, Request.Priority.NORMAL);
    }

    /**
     * Sends the phone number to DealUserItemByPhoneNumber, always with isRegisteredFromApp set to
     * "1".
     */
    public static void dealUserItemByPhoneNumber(String userPhoneNumber, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "DealUserItemByPhoneNumber");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        getParams.put("userPhoneNumber", userPhoneNumber);
        getParams.put("isRegisteredFromApp", "1");
        connectionHelper.doRequest("DealUserItemByPhoneNumber", context, getParams, stringListener, Request.Priority.NORMAL);
    }

    /**
     * fromWhere only labels the log line and is never sent to the server.
     */
    public static void getCallEvent(String callEventUid, Context context, Response.Listener<String> stringListener, String fromWhere) {
        Logger.log(LOG, "getCallEvent:" + fromWhere);
        Logger.log(LOG, "callEventUid:" + callEventUid);
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        getParams.put("callEventUid", callEventUid);
        connectionHelper.doRequest("GetCallEvent", context, getParams, stringListener, Request.Priority.IMMEDIATE);
    }

    /**
     * All six call fields are put into the map as given. HashMap accepts null values, so a null
     * argument reaches doRequest as a null entry.
     */
    public static void createCallEvent(String callEventType, String callerUid, String calleeUid, String callerDisplayName, String calleeDisplayName, String callType, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "createCallEvent");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        getParams.put("callEventType", callEventType);
        getParams.put("callerUserUid", callerUid);
        getParams.put("calleeUserUid", calleeUid);
        getParams.put("callerDisplayName", callerDisplayName);
        getParams.put("calleeDisplayName", calleeDisplayName);
        getParams.put("callType", callType);
        connectionHelper.doRequest("CreateCallEvent", context, getParams, stringListener, Request.Priority.IMMEDIATE);
    }

    /**
     * callType is sent unchanged. It must be non-null, since equals is called on it.
     */
    public static void startCallEvent(String callEventUid, String callType, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "StartCallEvent");
        boolean bIsVideoCall = false;
        if (callType.equals("s")) {
            bIsVideoCall = true;
        }
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        getParams.put("callEventUid", callEventUid);
        getParams.put("callType", callType);
        connectionHelper.doRequest("StartCallEvent", context, getParams, stringListener, Request.Priority.IMMEDIATE);
    }

    /**
     * Closes a call event. The two second counts go as decimal strings, and isTriggeredByCallee is
     * encoded as "1" or "0".
     */
    public static void finishCallEvent(String callEventUid, boolean isTriggeredByCallee, String memo, int noFaceSeconds, int callTotalSecondsOfDevice, String connectionId, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "FinishCallEvent");
        Log.v(VolleyLog.TAG, "callTotalSecondsOfDevice:" + callTotalSecondsOfDevice);
        Log.v(VolleyLog.TAG, "noFaceSeconds:" + (new Integer(noFaceSeconds)).toString());
        // Any exception while building or submitting the request is printed and recorded to
        // Crashlytics instead of reaching the caller. In that case the listener is simply never
        // called.
        try {
            ConnectionHelper connectionHelper = new ConnectionHelper();
            HashMap<String, String> getParams = new HashMap<>();
            String isTriggeredByCalleeStr = "0";
            // Example: true sends isTriggeredByCallee=1, false sends 0. The hang-up methods below
            // use "true"/"false" text for their own flag.
            if (isTriggeredByCallee == true) {
                isTriggeredByCalleeStr = "1";
            }
            Log.v(VolleyLog.TAG, "noFaceSeconds:" + noFaceSeconds);
            getParams.put("callEventUid", callEventUid);
            getParams.put("isTriggeredByCallee", isTriggeredByCalleeStr);
            // new Integer(...).toString() gives the same text as String.valueOf, e.g. 37 seconds
            // becomes "37".
            getParams.put("noFaceSeconds", (new Integer(noFaceSeconds)).toString());
            getParams.put("callTotalSecondsOfDevice", (new Integer(callTotalSecondsOfDevice)).toString());
            // memo and connectionId are put in unchanged, so a null value goes through as a null
            // entry.
            getParams.put("memo", memo);
            getParams.put("connectionId", connectionId);
            connectionHelper.doRequest("FinishCallEvent", context, getParams, stringListener, Request.Priority.IMMEDIATE);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sent at LOW priority, so Volley dispatches it after any pending IMMEDIATE, HIGH or NORMAL
     * requests.
     */
    public static void addExamEventItemMissed(String userUid, String callEventUid, int endCause, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "addExamEventItemMissed");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        // endCause is sent as decimal text, e.g. 3 becomes "3".
        String endCauseStr = (new Integer(endCause)).toString();
        getParams.put("userUid", userUid);
        getParams.put("callEventUid", callEventUid);
        getParams.put("endCause", endCauseStr);
        connectionHelper.doRequest("AddExamEventItemMissed", context, getParams, stringListener, Request.Priority.LOW);
    }

    /**
     * Same key set and LOW priority as the missed variant, but with no endCause.
     */
    public static void addExamEventItemReject(String userUid, String callEventUid, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "AddExamEventItemReject");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        getParams.put("userUid", userUid);
        getParams.put("callEventUid", callEventUid);
        connectionHelper.doRequest("AddExamEventItemReject", context, getParams, stringListener, Request.Priority.LOW);
    }

    /**
     * Takes no listener from the caller, so the server's reply is discarded by the empty listener
     * below.
     */
    public static void setUserItemRegisteredFromAppByUserUid(String userUid, String isRegisteredFromApp, String isFromRegisterVC, String deviceToken, String deviceType, String deviceInfo, Context context) {
        Logger.log(LOG, "setUserItemRegisteredFromAppByUserUid");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        // Declared with the raw Listener type. It is still a String listener, so it fits the
        // doRequest overload used.
        Response.Listener emptyListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        };
        getParams.put("userUid", userUid);
        getParams.put("isRegisteredFromApp", isRegisteredFromApp);
        getParams.put("isFromRegisterVC", isFromRegisterVC);
        getParams.put("deviceToken", deviceToken);
        // The deviceType key always carries the literal "android", whatever is passed in as
        // deviceType.
        getParams.put("deviceType", "android");
        getParams.put("deviceInfo", deviceInfo);
        connectionHelper.doRequest("SetUserItemRegisteredFromAppByUserUid", context, getParams, emptyListener, Request.Priority.NORMAL);
    }

    /**
     * Sends the caller and callee fields, keyed by callEventUid, to CallOutConCallNotification at
     * IMMEDIATE priority.
     */
    public static void callOutConCall(String callEventUid, String callerUid, String calleeUid, String callerDisplayName, String calleeDisplayName, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "callOutConCall");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        getParams.put("callerUserUid", callerUid);
        getParams.put("calleeUserUid", calleeUid);
        getParams.put("callerDisplayName", callerDisplayName);
        getParams.put("calleeDisplayName", calleeDisplayName);
        getParams.put("callEventUid", callEventUid);
        connectionHelper.doRequest("CallOutConCallNotification", context, getParams, stringListener, Request.Priority.IMMEDIATE);
    }

    /**
     * Reports an answered call to AnsweredNotification with the caller uid, the callee uid and the
     * event uid.
     */
    public static void answeredConCall(String callerUid, String calleeUid, String callEventUid, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "answeredConClall");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        getParams.put("callerUserUid", callerUid);
        getParams.put("calleeUserUid", calleeUid);
        getParams.put("callEventUid", callEventUid);
        connectionHelper.doRequest("AnsweredNotification", context, getParams, stringListener, Request.Priority.IMMEDIATE);
    }

    /**
     * First of three hang-up senders that all target HangUpNotification. This one adds no
     * isOpenTok or isAgora key.
     */
    public static void hangUpConCall(String callerUid, String calleeUid, String callEventUid, boolean isCallOut, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "hangUpConCall");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        getParams.put("callerUserUid", callerUid);
        getParams.put("calleeUserUid", calleeUid);
        getParams.put("callEventUid", callEventUid);
        // Example: isCallOut true sends isCallOut=true, false sends isCallOut=false.
        getParams.put("isCallOut", (isCallOut ? "true" : "false"));
        connectionHelper.doRequest("HangUpNotification", context, getParams, stringListener, Request.Priority.IMMEDIATE);
    }

    /**
     * Hang-up variant marked with isOpenTok=1. It also carries the remote push endpoints and a
     * common end cause.
     */
    public static void hangUpOpenTokCall(String callerUid, String calleeUid, String callEventUid, boolean isCallOut, String remoteEndpointVoip, String remoteEndpoint, Integer commonEndCause, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "hangUpOpenTokCall");
        Logger.log(LOG, "測試點數用盡hangUpOpenTokCall");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        Log.v(VolleyLog.TAG, "callerUserUid:" + callerUid);
        Log.v(VolleyLog.TAG, "calleeUserUid:" + calleeUid);
        Log.v(VolleyLog.TAG, "remoteEndpointVoip:" + remoteEndpointVoip);
        Log.v(VolleyLog.TAG, "remoteEndpoint:" + remoteEndpoint);
        getParams.put("callerUserUid", callerUid);
        getParams.put("calleeUserUid", calleeUid);
        getParams.put("callEventUid", callEventUid);
        getParams.put("isOpenTok", "1");
        getParams.put("remoteEndpointVoip", remoteEndpointVoip);
        getParams.put("remoteEndpoint", remoteEndpoint);
        // Same true/false text encoding as hangUpConCall, reached through an if instead of a
        // ternary.
        String isCallOutStr = "false";
        if (isCallOut == true)
            isCallOutStr = "true";
        Log.v(VolleyLog.TAG, "isCallOutStr:" + isCallOutStr);
        getParams.put("isCallOut", isCallOutStr);
        // commonEndCause is a boxed Integer and toString is called on it, so a null value throws
        // NullPointerException here.
        getParams.put("commonEndCause", commonEndCause.toString());
        connectionHelper.doRequest("HangUpNotification", context, getParams, stringListener, Request.Priority.IMMEDIATE);
    }

    /**
     * Matches hangUpOpenTokCall key for key, except the isAgora=1 flag replaces isOpenTok.
     * commonEndCause must be non-null for the same reason.
     */
    public static void hangUpAgoraCall(String callerUid, String calleeUid, String callEventUid, boolean isCallOut, String remoteEndpointVoip, String remoteEndpoint, Integer commonEndCause, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "hangUpAgoraCall");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        Log.v(VolleyLog.TAG, "callerUserUid:" + callerUid);
        Log.v(VolleyLog.TAG, "calleeUserUid:" + calleeUid);
        Log.v(VolleyLog.TAG, "remoteEndpointVoip:" + remoteEndpointVoip);
        Log.v(VolleyLog.TAG, "remoteEndpoint:" + remoteEndpoint);
        getParams.put("callerUserUid", callerUid);
        getParams.put("calleeUserUid", calleeUid);
        getParams.put("callEventUid", callEventUid);
        getParams.put("isAgora", "1");
        getParams.put("remoteEndpointVoip", remoteEndpointVoip);
        getParams.put("remoteEndpoint", remoteEndpoint);
        String isCallOutStr = "false";
        if (isCallOut == true)
            isCallOutStr = "true";
        Log.v(VolleyLog.TAG, "isCallOutStr:" + isCallOutStr);
        getParams.put("isCallOut", isCallOutStr);
        getParams.put("commonEndCause", commonEndCause.toString());
        connectionHelper.doRequest("HangUpNotification", context, getParams, stringListener, Request.Priority.IMMEDIATE);
    }

    /**
     * Forwards a push for an incoming call. It carries the callee's device token and an opaque
     * pushPayload string, both sent unchanged.
     */
    public static void sendSinchCallPush(String calleeUserUid, String callerUserUid, String calleeDeviceToken, String callEventUid, String pushPayload, String callType, String callEventType, String callerPhoneNumber, String videoMode, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "sendSinchCallPush");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        getParams.put("calleeUserUid", calleeUserUid);
        getParams.put("callerUserUid", callerUserUid);
        getParams.put("calleeDeviceToken", calleeDeviceToken);
        getParams.put("callEventUid", callEventUid);
        getParams.put("pushPayload", pushPayload);
        getParams.put("callType", callType);
        getParams.put("callEventType", callEventType);
        getParams.put("callerPhoneNumber", callerPhoneNumber);
        getParams.put("videoMode", videoMode);
        connectionHelper.doRequest("SendSinchCallPush", context, getParams, stringListener, Request.Priority.IMMEDIATE);
    }

    /**
     * Push request that routes by endpointArnVoip and endpointArn instead of a device token. It
     * also has no pushPayload or callerPhoneNumber.
     */
    public static void sendOpenTokCallPush(String calleeUserUid, String callerUserUid, String callEventUid, String callType, String callEventType, String videoMode, String endpointArnVoip, String endpointArn, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "sendOpenTokCallPush");
        Log.v(VolleyLog.TAG, "endpointArnVoip:" + endpointArnVoip);
        Log.v(VolleyLog.TAG, "endpointArn:" + endpointArn);
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        getParams.put("calleeUserUid", calleeUserUid);
        getParams.put("callerUserUid", callerUserUid);
        getParams.put("callEventUid", callEventUid);
        getParams.put("callType", callType);
        getParams.put("callEventType", callEventType);
        getParams.put("videoMode", videoMode);
        getParams.put("endpointArnVoip", endpointArnVoip);
        getParams.put("endpointArn", endpointArn);
        connectionHelper.doRequest("SendOpenTokCallPush", context, getParams, stringListener, Request.Priority.IMMEDIATE);
    }

    /**
     * Same eight keys as sendOpenTokCallPush; only the endpoint name SendAgoraCallPush differs.
     */
    public static void sendAgoraCallPush(String calleeUserUid, String callerUserUid, String callEventUid, String callType, String callEventType, String videoMode, String endpointArnVoip, String endpointArn, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "sendAgoraCallPush");
        Log.v(VolleyLog.TAG, "endpointArnVoip:" + endpointArnVoip);
        Log.v(VolleyLog.TAG, "endpointArn:" + endpointArn);
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        getParams.put("calleeUserUid", calleeUserUid);
        getParams.put("callerUserUid", callerUserUid);
        getParams.put("callEventUid", callEventUid);
        getParams.put("callType", callType);
        getParams.put("callEventType", callEventType);
        getParams.put("videoMode", videoMode);
        getParams.put("endpointArnVoip", endpointArnVoip);
        getParams.put("endpointArn", endpointArn);
        connectionHelper.doRequest("SendAgoraCallPush", context, getParams, stringListener, Request.Priority.IMMEDIATE);
    }

    /**
     * One of the few requests sent at HIGH priority, which Volley places between IMMEDIATE and
     * NORMAL.
     */
    public static void getLatestTItemByUserUid(String userUid, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "getLatestTItemByUserUid");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        getParams.put("userUid", userUid);
        connectionHelper.doRequest("GetLatestTItemByUserUid", context, getParams, stringListener, Request.Priority.HIGH);
    }

    /**
     * Takes both listeners, so a failed send reaches errorListener. The int amount is sent as
     * text, e.g. 5 becomes "5".
     */
    public static void sendG(String userUid, String performerUserUid, int amount, String callEventUid, String giftUid, Context context, Response.Listener<String> stringListener, Response.ErrorListener errorListener) {
        Logger.log(LOG, "sendG");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        getParams.put("userUid", userUid);
        getParams.put("performerUserUid", performerUserUid);
        getParams.put("callEventUid", callEventUid);
        getParams.put("giftUid", giftUid);
        getParams.put("amount", String.valueOf(amount));

        connectionHelper.doRequest("SendG", context, getParams, stringListener, errorListener, Request.Priority.IMMEDIATE);
    }

    /**
     * Builds a new AppHelper on each call and returns the SharePool it supplies; setEndpoint calls
     * this up to three times per run.
     */
    public SharePool getSharePool(Context context) {
        return new AppHelper().getSharePool(context);
    }

    /**
     * Four of the face-detection methods below post to the same PushFaceDetectInfo endpoint, and
     * so does pushFaceDetectControl. The faceDetectPushType key tells them apart. This sync
     * request names sender and receiver instead of callee and caller.
     */
    public static void pushFaceDetectSyncRequest(String senderUserUid, String receiverUserUid, String callEventUid, int noFaceSeconds, boolean isHasFace, long publishTimestamp, String firstFaceType, boolean isTurnOnDetectFace, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "pushFaceDetectSyncRequest");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();

        Integer iNoFaceSeconds = new Integer(noFaceSeconds);
        Log.v(VolleyLog.TAG, "[][] 1 noFaceSeconds:" + iNoFaceSeconds.toString());

        // Boxes the long so it can be turned into decimal text, e.g. 1700000000000 becomes
        // "1700000000000".
        Long lPublishTimestamp = new Long(publishTimestamp);

        getParams.put("faceDetectPushType", FaceDetectPushType.faceDetectSyncRequest);
        getParams.put("senderUserUid", senderUserUid);
        getParams.put("receiverUserUid", receiverUserUid);
        getParams.put("callEventUid", callEventUid);
        getParams.put("noFaceSeconds", iNoFaceSeconds.toString());
        // Booleans go through FaceDetectItem.transBooleanToString, so these flags use whatever
        // text that helper gives, not the "1"/"0" or "true"/"false" used elsewhere.
        getParams.put("isHasFace", FaceDetectItem.transBooleanToString(isHasFace));
        getParams.put("isTurnOnDetectFace", FaceDetectItem.transBooleanToString(isTurnOnDetectFace));
        getParams.put("publishTimestamp", lPublishTimestamp.toString());
        getParams.put("firstFaceType", firstFaceType);

        connectionHelper.doRequest("PushFaceDetectInfo", context, getParams, stringListener, Request.Priority.IMMEDIATE);
    }

    /**
     * Periodic face status from caller to callee. It is the only face-detection push that also
     * carries isDuringTrial.
     */
    public static void pushFaceDetectInfo(String calleeUserUid, String callerUserUid, String callEventUid, int noFaceSeconds, boolean isHasFace, boolean isDuringTrial, long publishTimestamp, String firstFaceType, boolean isTurnOnDetectFace, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "pushFaceDetectInfo");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();

        Integer iNoFaceSeconds = new Integer(noFaceSeconds);
        Long lPublishTimestamp = new Long(publishTimestamp);

        getParams.put("faceDetectPushType", FaceDetectPushType.faceDetectInfo);
        getParams.put("calleeUserUid", calleeUserUid);
        getParams.put("callerUserUid", callerUserUid);
        getParams.put("callEventUid", callEventUid);
        getParams.put("noFaceSeconds", iNoFaceSeconds.toString());
        getParams.put("isHasFace", FaceDetectItem.transBooleanToString(isHasFace));
        getParams.put("isDuringTrial", FaceDetectItem.transBooleanToString(isDuringTrial));
        getParams.put("isTurnOnDetectFace", FaceDetectItem.transBooleanToString(isTurnOnDetectFace));
        getParams.put("publishTimestamp", lPublishTimestamp.toString());
        getParams.put("firstFaceType", firstFaceType);

        connectionHelper.doRequest("PushFaceDetectInfo", context, getParams, stringListener, Request.Priority.IMMEDIATE);
    }

    /**
     * Reply to a sync request. It has the same sender/receiver key set as
     * pushFaceDetectSyncRequest and differs only in faceDetectPushType.
     */
    public static void pushFaceDetectSyncResponse(String senderUserUid, String receiverUserUid, String callEventUid, int noFaceSeconds, boolean isHasFace, long publishTimestamp, String firstFaceType, boolean isTurnOnDetectFace, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "pushFaceDetectSyncResponse");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();

        Integer iNoFaceSeconds = new Integer(noFaceSeconds);
        Log.v(VolleyLog.TAG, "[][] 2 noFaceSeconds:" + iNoFaceSeconds.toString());
        Long lPublishTimestamp = new Long(publishTimestamp);

        getParams.put("faceDetectPushType", FaceDetectPushType.faceDetectSyncResponse);
        getParams.put("senderUserUid", senderUserUid);
        getParams.put("receiverUserUid", receiverUserUid);
        getParams.put("callEventUid", callEventUid);
        getParams.put("noFaceSeconds", iNoFaceSeconds.toString());
        getParams.put("isHasFace", FaceDetectItem.transBooleanToString(isHasFace));
        getParams.put("isTurnOnDetectFace", FaceDetectItem.transBooleanToString(isTurnOnDetectFace));
        getParams.put("publishTimestamp", lPublishTimestamp.toString());
        getParams.put("firstFaceType", firstFaceType);

        connectionHelper.doRequest("PushFaceDetectInfo", context, getParams, stringListener, Request.Priority.IMMEDIATE);
    }

    /**
     * Reply to a control push. It has the same fields as a sync reply but is addressed with
     * callee/caller keys.
     */
    public static void pushFaceDetectControlResponse(String calleeUserUid, String callerUserUid, String callEventUid, int noFaceSeconds, boolean isHasFace, long publishTimestamp, String firstFaceType, boolean isTurnOnDetectFace, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "pushFaceDetectControlResponse");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();

        Integer iNoFaceSeconds = new Integer(noFaceSeconds);
        Long lPublishTimestamp = new Long(publishTimestamp);

        getParams.put("faceDetectPushType", FaceDetectPushType.faceDetectControlResponse);
        getParams.put("calleeUserUid", calleeUserUid);
        getParams.put("callerUserUid", callerUserUid);
        getParams.put("callEventUid", callEventUid);
        getParams.put("noFaceSeconds", iNoFaceSeconds.toString());
        getParams.put("isHasFace", FaceDetectItem.transBooleanToString(isHasFace));
        getParams.put("isTurnOnDetectFace", FaceDetectItem.transBooleanToString(isTurnOnDetectFace));
        getParams.put("publishTimestamp", lPublishTimestamp.toString());
        getParams.put("firstFaceType", firstFaceType);

        connectionHelper.doRequest("PushFaceDetectInfo", context, getParams, stringListener, Request.Priority.IMMEDIATE);
    }

    /**
     * Carries no face data, only the switch state and a publish timestamp.
     */
    public static void pushFaceDetectControl(String calleeUserUid, String callerUserUid, String callEventUid, long publishTimestamp, String isTurnOnDetectFace, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "pushFaceDetectControl");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        Long lPublishTimestamp = new Long(publishTimestamp);

        getParams.put("faceDetectPushType", FaceDetectPushType.faceDetectControl);
        getParams.put("calleeUserUid", calleeUserUid);
        getParams.put("callerUserUid", callerUserUid);
        getParams.put("callEventUid", callEventUid);
        getParams.put("publishTimestamp", lPublishTimestamp.toString());
        // Unlike the other face methods, isTurnOnDetectFace arrives here already as a String and
        // is sent exactly as the caller formatted it.
        getParams.put("isTurnOnDetectFace", isTurnOnDetectFace);

        connectionHelper.doRequest("PushFaceDetectInfo", context, getParams, stringListener, Request.Priority.IMMEDIATE);
    }

    /**
     * Sets a performer's online flag. isSetToOnline is forwarded as given text, and both listeners
     * are passed on.
     */
    public void setPerformerItemOnlineFromAppByUserUid(String userUid, String isSetToOnline, Context context, Response.Listener<String> stringListener, Response.ErrorListener errorListener) {
        Logger.log(LOG, "SetPerformerItemOnlineFromAppByUserUid");
        // Locks on the userUid String object itself. Only callers holding the same instance wait
        // for each other, the lock covers only the submit and not the server reply, and a null
        // userUid throws NullPointerException here.
        synchronized (userUid) {
            ConnectionHelper connectionHelper = new ConnectionHelper();
            HashMap<String, String> getParams = new HashMap<>();
            getParams.put("userUid", userUid);
            getParams.put("isSetToOnline", isSetToOnline);

            connectionHelper.doRequest("SetPerformerItemOnlineFromAppByUserUid", context, getParams, stringListener, errorListener, Request.Priority.NORMAL);
        }
    }

    /**
     * Sends the same call counters as finishCallEvent, without memo or connectionId, to
     * CheckRemoteStatus. It has no try/catch, so exceptions reach the caller.
     */
    public void checkRemoteStatus(String callEventUid, boolean isTriggeredByCallee, int noFaceSeconds, int callTotalSecondsOfDevice, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "CheckRemoteStatus");

        Log.v(VolleyLog.TAG, "callTotalSecondsOfDevice:" + callTotalSecondsOfDevice);

        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        // Example: isTriggeredByCallee true sends "1", false sends "0", the same encoding
        // finishCallEvent uses.
        String isTriggeredByCalleeStr = "0";
        if (isTriggeredByCallee == true) {
            isTriggeredByCalleeStr = "1";
        }
        Logger.log("ApiHelper", "isTriggeredByCalleeStr:" + isTriggeredByCalleeStr);
        getParams.put("callEventUid", callEventUid);
        getParams.put("isTriggeredByCallee", isTriggeredByCalleeStr);
        getParams.put("noFaceSeconds", (new Integer(noFaceSeconds)).toString());
        getParams.put("callTotalSecondsOfDevice", (new Integer(callTotalSecondsOfDevice)).toString());

        connectionHelper.doRequest("CheckRemoteStatus", context, getParams, stringListener, Request.Priority.IMMEDIATE);
    }

    /**
     * Same four keys as checkRemoteStatus, but sent to UploadCallEventRecord, with an
     * ErrorListener for failed uploads.
     */
    public void uploadCallEventRecord(String callEventUid, boolean isTriggeredByCallee, int noFaceSeconds, int callTotalSecondsOfDevice, Context context, Response.Listener<String> stringListener, Response.ErrorListener errorListener) {
        Logger.log(LOG, "uploadCallEventRecord");

        Log.v(VolleyLog.TAG, "callEventUid:" + callEventUid);
        Log.v(VolleyLog.TAG, "isTriggeredByCallee:" + isTriggeredByCallee);
        Log.v(VolleyLog.TAG, "noFaceSeconds:" + noFaceSeconds);
        Log.v(VolleyLog.TAG, "callTotalSecondsOfDevice:" + callTotalSecondsOfDevice);

        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        String isTriggeredByCalleeStr = "0";
        if (isTriggeredByCallee == true) {
            isTriggeredByCalleeStr = "1";
        }
        Logger.log("ApiHelper", "isTriggeredByCalleeStr:" + isTriggeredByCalleeStr);
        getParams.put("callEventUid", callEventUid);
        getParams.put("isTriggeredByCallee", isTriggeredByCalleeStr);
        getParams.put("noFaceSeconds", (new Integer(noFaceSeconds)).toString());
        getParams.put("callTotalSecondsOfDevice", (new Integer(callTotalSecondsOfDevice)).toString());
        connectionHelper.doRequest("UploadCallEventRecord", context, getParams, stringListener, errorListener, Request.Priority.IMMEDIATE);
    }

    /**
     * whoTriggered is an int sent as decimal text, e.g. 2 becomes "2". hangupRecordReason is
     * forwarded as given.
     */
    public static void uploadHangupRecord(String callEventUid, String callerUserUid, String calleeUserUid, String hangupRecordReason, int whoTriggered, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "uploadHangupRecord");
        Log.v(VolleyLog.TAG, "callEventUid:" + callEventUid);
        Log.v(VolleyLog.TAG, "callerUserUid:" + callerUserUid);
        Log.v(VolleyLog.TAG, "calleeUserUid:" + calleeUserUid);
        Log.v(VolleyLog.TAG, "hangupRecordReason:" + hangupRecordReason);

        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        getParams.put("callEventUid", callEventUid);
        getParams.put("callerUserUid", callerUserUid);
        getParams.put("calleeUserUid", calleeUserUid);
        getParams.put("hangupRecordReason", hangupRecordReason);
        getParams.put("whoTriggered", (new Integer(whoTriggered).toString()));

        connectionHelper.doRequest("UploadHangupRecord", context, getParams, stringListener, Request.Priority.IMMEDIATE);
    }

    /**
     * Unregisters this android device for the user, under the same per-String-instance lock as the
     * online-status call.
     */
    public void logoutDevice(String userUid, Context context, Response.Listener<String> stringListener) {
        Logger.log(LOG, "logoutDevice userUid:" + userUid);
        synchronized (userUid) {
            ConnectionHelper connectionHelper = new ConnectionHelper();
            HashMap<String, String> getParams = new HashMap<>();
            getParams.put("userUid", userUid);
            getParams.put("deviceType", "android");
            // This endpoint name, like SetEndpoint.web below, carries a .web suffix that the other
            // endpoint names lack.
            connectionHelper.doRequest("LogoutDevice.web", context, getParams, stringListener, Request.Priority.IMMEDIATE);
        }
    }

    /**
     * Registers the push device token for a user, with a tag string describing the device. It
     * sends nothing until the app-info item is in SharePool and both ids are non-empty. Any
     * exception, including a null userUid at the lock, is recorded by the catch at the end.
     */
    public void setEndpoint(String userUid, String deviceToken, Context context, Response.Listener<String> stringListener) {
        try {
            synchronized (userUid) {
                // Until the app-info item is in SharePool, this call only logs and returns, so it
                // has to run after that data is in place to have any effect.
                if (this.getSharePool(context).getAppInfoItem() != null) {
                    // If either id is null or empty, nothing is sent and nothing is logged, unlike
                    // the missing app-info case.
                    if (userUid != null && (!userUid.equals("")) && deviceToken != null && (!deviceToken.equals(""))) {
                        Logger.log(LOG, "setEndpoint deviceToken:" + deviceToken);
                        Logger.log(LOG, "setEndpoint userUid:" + userUid);

                        // Builds bracketed tags in a fixed order, e.g.
                        // [BRAND:b][DEVICE:d][ID:i][MODEL:m][PRODUCT:p][TYPE:t][isWhiteList:true][isSaveMode:false],
                        // from android.os.Build fields and two SharePool flags.
                        String deviceInfo = "";
                        String brandTag = "[BRAND:" + Build.BRAND + "]";
                        String deviceTag = "[DEVICE:" + Build.DEVICE + "]";
                        String idTag = "[ID:" + Build.ID + "]";
                        String modelTag = "[MODEL:" + Build.MODEL + "]";
                        String productTag = "[PRODUCT:" + Build.PRODUCT + "]";
                        String typeTag = "[TYPE:" + Build.TYPE + "]";
                        // Each flag is read through a new getSharePool call, so its value is
                        // whatever that fresh AppHelper lookup returns at that moment.
                        String whiteListTag = "[isWhiteList:" + this.getSharePool(context).isWhiteList + "]";
                        String saveModeTag = "[isSaveMode:" + this.getSharePool(context).isSaveMode + "]";
                        deviceInfo += brandTag;
                        deviceInfo += deviceTag;
                        deviceInfo += idTag;
                        deviceInfo += modelTag;
                        deviceInfo += productTag;
                        deviceInfo += typeTag;
                        deviceInfo += whiteListTag;
                        deviceInfo += saveModeTag;

                        ConnectionHelper connectionHelper = new ConnectionHelper();
                        HashMap<String, String> getParams = new HashMap<>();
                        getParams.put("userUid", userUid);
                        getParams.put("deviceToken", deviceToken);
                        getParams.put("deviceType", "android");
                        // As in getUserItemByUserUid, isAutoOnline always goes as "0".
                        getParams.put("isAutoOnline", "0");
                        if (deviceInfo != null) {
                            getParams.put("deviceInfo", deviceInfo);
                        }

                        connectionHelper.doRequest("SetEndpoint.web", context, getParams, stringListener, Request.Priority.NORMAL);
                    }
                } else {
                    // The skip is only logged. No listener is called, so a caller waiting on the
                    // reply gets nothing.
                    Logger.log(LOG, "尚未取得AppInfoItem, 不執行setEndpoint userUid:" + userUid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Asks the server to issue a verification code for the number. Failures go to errorListener.
     */
    public static void requestVeriCode(String phoneNumber, Context context, Response.Listener<String> stringListener, Response.ErrorListener errorListener) {
        Logger.log(LOG, "requestVeriCode");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        getParams.put("phoneNumber", phoneNumber);
        connectionHelper.doRequest("RequestVeriCode", context, getParams, stringListener, errorListener, Request.Priority.IMMEDIATE);
    }

    /**
     * Sends the number with the entered code under the key code to VerifyCode. Its result comes
     * back through the listeners.
     */
    public static void verifyCode(String phoneNumber, String vericode, Context context, Response.Listener<String> stringListener, Response.ErrorListener errorListener) {
        Logger.log(LOG, "VerifyCode");
        ConnectionHelper connectionHelper = new ConnectionHelper();
        HashMap<String, String> getParams = new HashMap<>();
        getParams.put("phoneNumber", phoneNumber);
        getParams.put("code", vericode);
        connectionHelper.doRequest("VerifyCode", context, getParams, stringListener, errorListener, Request.Priority.IMMEDIATE);
    }

}
