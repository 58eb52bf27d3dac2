/*
 * Turns incoming Firebase data messages into app actions. onMessageReceivedProcess drops repeats
 * through the static snsMap, then routes on the snsType field. Depending on the type, a handler
 * writes call details into the SharePool payload and push objects, forwards a silent action to the
 * SharePool listener, or posts a notification. Call types are handled only when
 * checkIsInCallActivity is false, and they post a notification only while MyApplication reports no
 * visible activity. Afterwards, a visible app gets preChooseOpenMethod, and a hidden one has any
 * CallActivity and DialActivity finished. Every notification goes through genNotificationBuilder,
 * which has initChannels create the channel whose id it then uses on Android O and later.
 */
package tw.com.gallerix.atone.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.IncomingCallActivity;
import tw.com.gallerix.atone.activity.MyApplication;
import tw.com.gallerix.atone.activity.call.CallActivity;
import tw.com.gallerix.atone.activity.call.CallStatus;
import tw.com.gallerix.atone.activity.call.FaceDetectItem;
import tw.com.gallerix.atone.activity.dial.DialActivity;
import tw.com.gallerix.atone.activity.main.MainActivity;
import tw.com.gallerix.atone.data.AppOpenMethod;
import tw.com.gallerix.atone.data.SharePool;
import tw.com.gallerix.atone.helper.type.AppHelper;
import tw.com.gallerix.atone.helper.type.SilentActionType;
import tw.com.gallerix.atone.helper.type.SnsType;
import tw.com.gallerix.atone.item.CallEventItem;
import tw.com.gallerix.atone.item.VideoMode;

public class FcmHelper {

    private String TAG = "FcmHelper";

    /**
     * Maps each seen snsType+sendTimestamp key to the device time, in milliseconds, when it was
     * last seen. The map is static, so every FcmHelper instance shares one dedupe history, and the
     * concurrent map lets its key set be iterated while entries are removed.
     */
    private static ConcurrentHashMap<String, Long> snsMap = new ConcurrentHashMap<>();
    /**
     * Context given at construction, used for most intents, resources and the call-channel sound
     * URI; showNotification posts, and showSnsOpenLinkNotification works, through
     * MyApplication.getAppContext() instead.
     */
    private Context ctx;

    public FcmHelper(Context ctx) {

        this.ctx = ctx;
    }


    /**
     * Returns true when the same snsType and sendTimestamp pair was seen before. A message missing
     * either field is never a duplicate and is not recorded.
     */
    private static boolean checkIsDuplicated(Map<String, String> map) {
        boolean isDuplicated = false;

        // The key joins the type with the timestamp parsed as a long, so snsType "agoraCall" with
        // sendTimestamp "12345" gives "agoraCall12345"; a non-integer value such as "12345.5"
        // makes Long.valueOf throw NumberFormatException out of this method.
        if(map.get("snsType") != null && map.get("sendTimestamp") != null) {
            String key = map.get("snsType") + Long.valueOf(map.get("sendTimestamp")).toString();
            if (snsMap.containsKey(key)) {
                isDuplicated = true;
                // A repeat refreshes its last-seen time, so a message that keeps being redelivered
                // stays in the map and keeps being rejected.
                snsMap.put(key, System.currentTimeMillis());
            } else {
                isDuplicated = false;
                snsMap.put(key, System.currentTimeMillis());

                // Eviction runs only when a new key is added: entries last seen more than 6000000
                // ms (100 minutes) ago are dropped, so the same pair arriving after that gap is
                // processed again.
                for (String k : snsMap.keySet()) {
                    long lastSeenTimestamp = snsMap.get(k);
                    long dif = System.currentTimeMillis() - lastSeenTimestamp;
                    if (dif > 6000000) {
                        snsMap.remove(k);
                    }
                }
            }
        }

        return isDuplicated;
    }


    /**
     * Entry point for each received message. openLink and silentAction are handled even during a
     * call; every other type is dropped while checkIsInCallActivity is true. The type handler runs
     * first and may itself finish activities and post a notification; the block after it then
     * tidies activities based on visibility.
     */
    public void onMessageReceivedProcess(RemoteMessage remoteMessage) {
        // The data map can lack any field; each handler reads only the keys it needs, and several
        // of them parse fields that must then be present.
        Map<String, String> cmap = remoteMessage.getData();
        Logger.log(TAG, "onMessageReceivedProcess:" + cmap);

        //過濾重複的SNS訊息
        if (checkIsDuplicated(cmap) == false) {
            Logger.log(TAG, "收到FCM: Sns");

            // snsType may be null when the message carried none; every SnsType equals test then
            // fails, and the message takes the call path with removeInCallActivity set to false.
            String snsType = cmap.get("snsType");
            Logger.log(TAG, "SNS Push:" + snsType);
            if (SnsType.openLink.equals(snsType)) {
                snsTypeDataOfOpenLink(cmap);
            }
            else if (SnsType.silentAction.equals(snsType)) {
                snsTypeDataOfSilentAction(cmap);
            }
            else {
                //如果在CallActivity, 就不要收到!
                Logger.log(TAG, "是否收得到?");
                // Call pushes go through only when no CallActivity exists or its status is one of
                // the ended or idle states listed in checkIsInCallActivity.
                if (checkIsInCallActivity() == false) {
                    Logger.log(TAG, "不在CallActivity");

                    // Stays true for the five known call types; any other type leaves it false, so
                    // that a visible app keeps its live CallActivity.
                    boolean removeInCallActivity = true;
                    if (SnsType.sinchCall.equals(snsType)) {
                        snsTypeDataOfSinchCall(cmap);

                    } else if (SnsType.phoneCall.equals(snsType)) {

                        snsTypeDataOfPhoneCall(cmap);
                    }  else if (SnsType.singleConCall.equals(snsType)) {

                        snsTypeDataOfSingleConCall(cmap);
                    } else if (SnsType.openTokCall.equals(snsType)) {
                        Logger.log(TAG, "openTokCall");
                        snsTypeDataOfOpenTokCall(cmap);

                    } else if (SnsType.agoraCall.equals(snsType)) {
                        Logger.log(TAG, "agoraCall");
                        snsTypeDataOfAgoraCall(cmap);

                    } else {
                        removeInCallActivity = false;
                    }



                    // When visible, a CallActivity is finished only for known call types, and
                    // preChooseOpenMethod then runs on the SharePool whose payload the handler
                    // just filled.
                    if(MyApplication.isActivityVisible()) {

                        if (CallActivity.getInstance() != null && removeInCallActivity) {
                            CallActivity.getInstance().finishActivityProcess(true, false, "132");
                        }
                        getSharePool().preChooseOpenMethod(ctx);

                    } else {

                        // The show*Push methods already finish these activities for hidden
                        // OpenTok, Agora and sinch calls; these checks also cover phoneCall,
                        // singleConCall and unknown types, which reach here without one.
                        if (CallActivity.getInstance() != null) {
                            CallActivity.getInstance().finishActivityProcess(true, false, "12");
                        }

                        if (DialActivity.getInstance() != null) {
                            DialActivity.getInstance().finishActivityProcess();
                        }
                    }


                }
                else {
                    Logger.log(TAG, "在CallActivity");
                }
            }
            Log.v(TAG, "Parcel 6");
        }

    }


    /**
     * Each call builds a fresh AppHelper to look up the SharePool for ctx, and the handlers call
     * this once per field they set.
     */
    private SharePool getSharePool() {
        return new AppHelper().getSharePool(ctx);
    }

    /**
     * Stores the name and sinch fields with the current time in the SharePool push object, marks
     * the open method as byClickIcon and shows the call notification. The visibility test only
     * changes the log line, because both branches call showSinchPush.
     */
    private void dealSinchPush(Map<String, String> cmap) {
        Logger.log(TAG, "dealSinchPush");
        String sinchPayload = cmap.get("sinch");
        String pushString = cmap.get("name");

        if (pushString != null) {

            getSharePool().getPushObject().setPushString(pushString);
            getSharePool().getPushObject().setSinchPayload(sinchPayload);
            getSharePool().getPushObject().setTimestamp(System.currentTimeMillis());
            getSharePool().getOpenStatusObject().setAppOpenMethod(AppOpenMethod.byClickIcon);

            // The item is built from the push string; with no name, the else branch builds it from
            // an empty string instead.
            CallEventItem cei = CallEventItem.genCallEventItemFromPushString(pushString);

            if (MyApplication.isActivityVisible()) {
                Logger.log(TAG, "MyApplication.isActivityVisible()==true, but sinchClient has not started.");

                showSinchPush(cei);

            }
            else {

                showSinchPush(cei);

            }

        } else {
            //no callee
            CallEventItem cei = CallEventItem.genCallEventItemFromPushString("");

            showSinchPush(cei);

        }

    }

    /**
     * Finishes any open CallActivity and DialActivity, posts the incoming-call notification with
     * isRunning false, and adds a badge. showNotification picks the answer path from
     * cei.isAgora(), not from which show method called it.
     */
    private void showOpenTokPush(CallEventItem cei) {

        if (CallActivity.getInstance() != null) {
            CallActivity.getInstance().finishActivityProcess(true, false, "14");
        }

        if (DialActivity.getInstance() != null) {
            DialActivity.getInstance().finishActivityProcess();
        }

        Logger.log(TAG, "MyApplication.isActivityVisible()==false, show notification.");
        showNotification(cei.getCallerDisplayName(), cei.getCallType(), false, cei.getVideoMode(), cei);

        NotificationHelper notificationHelper = new NotificationHelper();
        notificationHelper.addBadge();

    }

    /**
     * Same sequence as showOpenTokPush; the Agora answer path is taken inside showNotification
     * when cei.isAgora() is true.
     */
    private void showAgoraPush(CallEventItem cei) {

        if (CallActivity.getInstance() != null) {
            CallActivity.getInstance().finishActivityProcess(true, false, "14");
        }

        if (DialActivity.getInstance() != null) {
            DialActivity.getInstance().finishActivityProcess();
        }

        Logger.log(TAG, "MyApplication.isActivityVisible()==false, show notification.");
        showNotification(cei.getCallerDisplayName(), cei.getCallType(), false, cei.getVideoMode(), cei);

        NotificationHelper notificationHelper = new NotificationHelper();
        notificationHelper.addBadge();

    }

    /**
     * Same sequence as showOpenTokPush, used by the sinchCall handler and by dealSinchPush.
     */
    private void showSinchPush(CallEventItem cei) {

        if (CallActivity.getInstance() != null) {
            CallActivity.getInstance().finishActivityProcess(true, false, "14");
        }

        if (DialActivity.getInstance() != null) {
            DialActivity.getInstance().finishActivityProcess();
        }

        Logger.log(TAG, "MyApplication.isActivityVisible()==false, show notification.");
        showNotification(cei.getCallerDisplayName(), cei.getCallType(), false, cei.getVideoMode(), cei);

        NotificationHelper notificationHelper = new NotificationHelper();
        notificationHelper.addBadge();

    }



    /**
     * Shows a notification that opens the message's url. It runs even during an active call,
     * because openLink is routed before the CallActivity check.
     */
    private void snsTypeDataOfOpenLink(Map<String, String> cmap) {

        String message = cmap.get("message");
        String url = cmap.get("url");

        Logger.log(TAG, "SNS url:" + url);
        showSnsOpenLinkNotification(message, url);
        Log.v(TAG, "Parcel 5");
    }

    /**
     * Records a phone call push in the payload object and posts a notification opening
     * MainActivity, but only while no activity is visible.
     */
    private void snsTypeDataOfPhoneCall(Map<String, String> cmap) {
        String message = cmap.get("message");
        String callEventUid = cmap.get("callEventUid");
        String phoneNumber = cmap.get("phoneNumber");
        // sendTimestamp is parsed as a double and truncated by longValue, so "12345" becomes
        // 12345L. A missing value makes parseDouble throw NullPointerException before any state is
        // written.
        Double sendTimestamp = Double.parseDouble(cmap.get("sendTimestamp"));

        Logger.log(TAG, "SNS phoneNumber:" + phoneNumber);
        getSharePool().getOpenStatusObject().getPayloadObject().setSnsType(SnsType.phoneCall);
        getSharePool().getOpenStatusObject().getPayloadObject().setPhoneCallEventUid(callEventUid);
        Logger.log(TAG, "$% SNS PhoneCallEventUid:" + callEventUid);
        getSharePool().getOpenStatusObject().getPayloadObject().setPhoneCallNumber(phoneNumber);
        getSharePool().getOpenStatusObject().getPayloadObject().setSendServerTimestamp(sendTimestamp.longValue());
        //收到後,立刻設定客戶的時間
        getSharePool().getOpenStatusObject().getPayloadObject().setGetPayloadDeviceTimestamp(System.currentTimeMillis());
        // Clears the push object's string, payload and time, so no data from an earlier call push
        // stays alongside this phone call.
        getSharePool().getPushObject().setPushString(null);
        getSharePool().getPushObject().setSinchPayload(null);
        getSharePool().getPushObject().setTimestamp(0L);

        if(!MyApplication.isActivityVisible()) {

            showSnsPhoneCallNotification(message);
        }


    }

    /**
     * Same storage pattern as the phone call handler, keeping the message instead of a phone
     * number and posting the heart-icon notification when hidden.
     */
    private void snsTypeDataOfSingleConCall(Map<String, String> cmap) {
        String message = cmap.get("message");
        String callEventUid = cmap.get("callEventUid");
        Double sendTimestamp = Double.parseDouble(cmap.get("sendTimestamp"));

        getSharePool().getOpenStatusObject().getPayloadObject().setSnsType(SnsType.singleConCall);
        getSharePool().getOpenStatusObject().getPayloadObject().setSingleConCallEventUid(callEventUid);
        Logger.log(TAG, "$% SNS PhoneCallEventUid:" + callEventUid);
        getSharePool().getOpenStatusObject().getPayloadObject().setSingleConCallMessage(message);
        getSharePool().getOpenStatusObject().getPayloadObject().setSendServerTimestamp(sendTimestamp.longValue());
        //收到後,立刻設定客戶的時間
        getSharePool().getOpenStatusObject().getPayloadObject().setGetPayloadDeviceTimestamp(System.currentTimeMillis());
        getSharePool().getPushObject().setPushString(null);
        getSharePool().getPushObject().setSinchPayload(null);
        getSharePool().getPushObject().setTimestamp(0L);

        if(!MyApplication.isActivityVisible()) {

            showSnsSingleConCallNotification(message);
        }


    }


    /**
     * Copies the call fields into the OpenTok slots of the payload object, stamps the push object
     * with the current time and sets the open method to byClickIcon. Unlike the phone and single
     * con paths, the push string and sinch payload are left as they were.
     */
    private void snsTypeDataOfOpenTokCall(Map<String, String> cmap) {
        Logger.log(TAG, "snsTypeDataOfOpenTokCall");
        String message = cmap.get("message");
        String callEventUid = cmap.get("callEventUid");
        String callType = cmap.get("callType");
        String callEventType = cmap.get("callEventType");
        String calleeUserUid = cmap.get("calleeUserUid");
        String sendTimestampStr = cmap.get("sendTimestamp");
        String videoMode = cmap.get("videoMode");


        Double sendTimestamp = Double.parseDouble(sendTimestampStr);
        getSharePool().getOpenStatusObject().getPayloadObject().setSnsType(SnsType.openTokCall);
        getSharePool().getOpenStatusObject().getPayloadObject().setOpenTokCallEventUid(callEventUid);
        getSharePool().getOpenStatusObject().getPayloadObject().setOpenTokCallType(callType);
        getSharePool().getOpenStatusObject().getPayloadObject().setOpenTokCallEventType(callEventType);
        getSharePool().getOpenStatusObject().getPayloadObject().setOpenTokCalleeUserUid(calleeUserUid);
        Logger.log(TAG, "$% SNS OpenTokCallEventUid:" + callEventUid);
        Logger.log(TAG, "$% SNS OpenTokCallType:" + callType);

        Logger.log(TAG, "$% SNS OpenTok message:" + message);
        getSharePool().getOpenStatusObject().getPayloadObject().setOpenTokMessage(message);
        getSharePool().getOpenStatusObject().getPayloadObject().setSendServerTimestamp(sendTimestamp.longValue());
        //收到後,立刻設定客戶的時間
        getSharePool().getOpenStatusObject().getPayloadObject().setGetPayloadDeviceTimestamp(System.currentTimeMillis());
        // Only the push time is refreshed here; the push string and sinch payload keep whatever an
        // earlier push stored.
        getSharePool().getPushObject().setTimestamp(System.currentTimeMillis());




        getSharePool().getOpenStatusObject().setAppOpenMethod(AppOpenMethod.byClickIcon);


        // The final argument is false here, while the Agora handler passes true with the same
        // other arguments.
        CallEventItem cei = CallEventItem
                .genCallEventItem(message, callType, callEventType, calleeUserUid, videoMode, callEventUid, false);
        Log.v(TAG, "cei.getCallEventUid():"+cei.getCallEventUid());


        // While visible nothing is shown; the caller then runs preChooseOpenMethod with the
        // payload just stored.
        if (MyApplication.isActivityVisible()) {
            Logger.log(TAG, "MyApplication.isActivityVisible()==true, sinchClient has started. 1");

            if (getSharePool().getOpenStatusObject().getPayloadObject().getCallEventItem() != null) {
                Log.v(TAG, "== 執行此段，表示已從SERVER取得最新的cei");
                getSharePool().getOpenStatusObject().getPayloadObject().getCallEventItem();

            }

        }
        else {
            showOpenTokPush(cei);

        }
    }

    /**
     * Mirrors the OpenTok handler but writes the Agora slots, sets the payload's Agora flag and
     * passes true as the item's final argument. The message is stored through setOpenTokMessage,
     * so both call types share one message field.
     */
    private void snsTypeDataOfAgoraCall(Map<String, String> cmap) {
        Logger.log(TAG, "snsTypeDataOfAgoraCall");
        String message = cmap.get("message");
        String callEventUid = cmap.get("callEventUid");
        String callType = cmap.get("callType");
        String callEventType = cmap.get("callEventType");
        String calleeUserUid = cmap.get("calleeUserUid");
        String sendTimestampStr = cmap.get("sendTimestamp");
        String videoMode = cmap.get("videoMode");


        Double sendTimestamp = Double.parseDouble(sendTimestampStr);
        getSharePool().getOpenStatusObject().getPayloadObject().setAgora(true);
        getSharePool().getOpenStatusObject().getPayloadObject().setSnsType(SnsType.agoraCall);
        getSharePool().getOpenStatusObject().getPayloadObject().setAgoraCallEventUid(callEventUid);
        getSharePool().getOpenStatusObject().getPayloadObject().setAgoraCallType(callType);
        getSharePool().getOpenStatusObject().getPayloadObject().setAgoraCallEventType(callEventType);
        getSharePool().getOpenStatusObject().getPayloadObject().setAgoraCalleeUserUid(calleeUserUid);
        Logger.log(TAG, "$% SNS AgoraCallEventUid:" + callEventUid);
        Logger.log(TAG, "$% SNS AgoraCallType:" + callType);

        Logger.log(TAG, "$% SNS Agora message:" + message);
        getSharePool().getOpenStatusObject().getPayloadObject().setOpenTokMessage(message);
        getSharePool().getOpenStatusObject().getPayloadObject().setSendServerTimestamp(sendTimestamp.longValue());
        //收到後,立刻設定客戶的時間
        getSharePool().getOpenStatusObject().getPayloadObject().setGetPayloadDeviceTimestamp(System.currentTimeMillis());
        getSharePool().getPushObject().setTimestamp(System.currentTimeMillis());




        getSharePool().getOpenStatusObject().setAppOpenMethod(AppOpenMethod.byClickIcon);


        CallEventItem cei = CallEventItem
                .genCallEventItem(message, callType, callEventType, calleeUserUid, videoMode, callEventUid, true);
        Log.v(TAG, "cei.getCallEventUid():"+cei.getCallEventUid());


        if (MyApplication.isActivityVisible()) {


            if (getSharePool().getOpenStatusObject().getPayloadObject().getCallEventItem() != null) {
                Log.v(TAG, "== 執行此段，表示已從SERVER取得最新的cei");
                getSharePool().getOpenStatusObject().getPayloadObject().getCallEventItem();

            }


        }
        else {
            showAgoraPush(cei);

        }
    }


    /**
     * Mirrors the OpenTok handler for sinch calls, also storing the pushPayload field as the push
     * object's sinch payload. The uid goes to the general setCallEventUid rather than a
     * type-specific setter.
     */
    private void snsTypeDataOfSinchCall(Map<String, String> cmap) {
        Logger.log(TAG, "snsTypeDataOfSinchCall");
        String message = cmap.get("message");
        String callEventUid = cmap.get("callEventUid");
        String sinchPayload = cmap.get("pushPayload");
        String callType = cmap.get("callType");
        String callEventType = cmap.get("callEventType");
        String calleeUserUid = cmap.get("calleeUserUid");
        String sendTimestampStr = cmap.get("sendTimestamp");
        String videoMode = cmap.get("videoMode");

        Double sendTimestamp = Double.parseDouble(sendTimestampStr);
        getSharePool().getOpenStatusObject().getPayloadObject().setSnsType(SnsType.sinchCall);
        getSharePool().getOpenStatusObject().getPayloadObject().setCallEventUid(callEventUid);
        getSharePool().getOpenStatusObject().getPayloadObject().setSinchCallType(callType);
        getSharePool().getOpenStatusObject().getPayloadObject().setSinchCallEventType(callEventType);
        getSharePool().getOpenStatusObject().getPayloadObject().setSinchCalleeUserUid(calleeUserUid);
        Logger.log(TAG, "$% SNS SinchCallEventUid:" + callEventUid);
        Logger.log(TAG, "$% SNS SinchCallType:" + callType);

        Logger.log(TAG, "$% SNS message:" + message);
        getSharePool().getOpenStatusObject().getPayloadObject().setSinchMessage(message);
        getSharePool().getOpenStatusObject().getPayloadObject().setSendServerTimestamp(sendTimestamp.longValue());
        //收到後,立刻設定客戶的時間
        getSharePool().getOpenStatusObject().getPayloadObject().setGetPayloadDeviceTimestamp(System.currentTimeMillis());
        getSharePool().getPushObject().setSinchPayload(sinchPayload);
        getSharePool().getPushObject().setTimestamp(System.currentTimeMillis());




        getSharePool().getOpenStatusObject().setAppOpenMethod(AppOpenMethod.byClickIcon);


        CallEventItem cei = CallEventItem.genCallEventItem(message, callType, callEventType, calleeUserUid, videoMode, callEventUid, false);


        // While visible only a log line is written; the notification and answer path are taken
        // only in the background.
        if (MyApplication.isActivityVisible()) {
            Logger.log(TAG, "MyApplication.isActivityVisible()==true, sinchClient has started. 2");

        } else {

            showSinchPush(cei);
        }

    }


    /**
     * Forwards control messages to the SharePool's silent-action listener, matched on the
     * silentAction field; a value that matches no branch does nothing. The first three branches
     * compare with literals and the rest with SilentActionType constants.
     */
    private void snsTypeDataOfSilentAction(Map<String, String> cmap) {
        Logger.log(TAG, "snsTypeDataOfSilentAction");
        String silentAction = cmap.get("silentAction");
        String callEventUid = cmap.get("callEventUid");

        if (silentAction.equals("answeredConCall")) {
            Logger.log(TAG, "silent action: answeredConCall");
            getSharePool().getSilentActionListener().didReceiveSingleConCallAnswered(callEventUid);

        }
        else if (silentAction.equals("hangUpConCall")) {
            Logger.log(TAG, "silent action: hangUpConCall");
            String endCauseStr = cmap.get("endCause");
            Logger.log(TAG, "endCauseStr:" + endCauseStr);
            // new Integer parses endCause as a decimal int. A missing or non-numeric value throws
            // NumberFormatException before the listener is called, and the same holds in the other
            // two hang-up branches.
            int endCause = new Integer(endCauseStr);
            getSharePool().getSilentActionListener().didReceiveSingleConCallHangUp(endCause, callEventUid);
        }
        else if (silentAction.equals("answeredOpenTokCall")) {
            Logger.log(TAG, "silent action: answeredOpenTokCall");
            getSharePool().getSilentActionListener().didReceiveOpenTokCallAnswered(callEventUid);

        }
        else if (silentAction.equals(SilentActionType.timeSync)) {
            Logger.log(TAG, "silent action: timeSync");
            getSharePool().getSilentActionListener().didReceiveTimeSync(callEventUid);

        }
        else if (silentAction.equals(SilentActionType.openTokHangUpCall)) {
            Logger.log(TAG, "silent action: hangUpOpenTokCall");
            String endCauseStr = cmap.get("endCause");
            Logger.log(TAG, "endCauseStr:" + endCauseStr);
            int endCause = new Integer(endCauseStr);
            getSharePool().getSilentActionListener().didReceiveOpenTokCallHangUp(endCause, callEventUid);
        }
        else if (silentAction.equals(SilentActionType.agoraHangUpCall)) {
            Logger.log(TAG, "silent action: agoraHangUpCall");
            String endCauseStr = cmap.get("endCause");
            Logger.log(TAG, "endCauseStr:" + endCauseStr);
            int endCause = new Integer(endCauseStr);
            getSharePool().getSilentActionListener().didReceiveAgoraCallHangUp(endCause, callEventUid);
        }
        else if (silentAction.equals(SilentActionType.faceDetectInfo)) {
            // The three face-detect branches decode the same fields through genFdiFromData and
            // differ only in the listener method they call.
            Log.v(TAG, "收到遠方的FaceDetectInfo");
            FaceDetectItem fdi = genFdiFromData(cmap);
            getSharePool().getSilentActionListener().didReceiveFaceDetectInfo(fdi);

        }
        else if (silentAction.equals(SilentActionType.faceDetectSyncRequest)) {
            Log.v(TAG, "收到遠方的FaceDetectInfo");
            FaceDetectItem fdi = genFdiFromData(cmap);
            getSharePool().getSilentActionListener().didReceiveFaceDetectSyncRequest(fdi);

        }
        else if (silentAction.equals(SilentActionType.faceDetectSyncResponse)) {
            Log.v(TAG, "收到遠方的FaceDetectInfo");
            FaceDetectItem fdi = genFdiFromData(cmap);
            getSharePool().getSilentActionListener().didReceiveFaceDetectSyncResponse(fdi);

        }
        else if (silentAction.equals(SilentActionType.faceDetectControl)) {
            Log.v(TAG, "faceDetectControl");
            // Only the exact text "1" turns detection on; absence or any other value means off.
            // This branch reads isTurnOn, whereas the response branch reads isTurnOnDetectFace.
            String isTurnOnDetectFace = cmap.get("isTurnOn");
            boolean isTurnOnB = false;
            if (isTurnOnDetectFace != null && isTurnOnDetectFace.equals("1")) {
                isTurnOnB = true;
            }

            String publishTimestamp = cmap.get("publishTimestamp");
            // publishTimestamp defaults to 0 when absent; present but non-numeric text throws
            // NumberFormatException.
            Long publishTimestampL = new Long(0);
            if (publishTimestamp != null) {
                publishTimestampL = new Long(publishTimestamp);
            }

            Log.v(TAG, "  isTurnOnB:" + isTurnOnB);
            Log.v(TAG, "  publishTimestamp:" + publishTimestampL);

            getSharePool().getSilentActionListener().didReceiveFaceDetectControl(callEventUid, isTurnOnB, publishTimestampL);

        }
        else if (silentAction.equals(SilentActionType.faceDetectControlResponse)) {
            Log.v(TAG, "faceDetectControlResponse");
            String isTurnOnDetectFace = cmap.get("isTurnOnDetectFace");
            boolean isTurnOnB = false;
            if (isTurnOnDetectFace != null && isTurnOnDetectFace.equals("1")) {
                isTurnOnB = true;
            }

            // The response carries both the on or off flag and the face state decoded from the
            // same message.
            FaceDetectItem fdi = genFdiFromData(cmap);

            Log.v(TAG, "  isTurnOnB:" + isTurnOnB);

            getSharePool().getSilentActionListener().didReceiveFaceDetectControlResponse(isTurnOnB, fdi);

        }
    }

    /**
     * Builds a FaceDetectItem with these defaults: noFaceSeconds and publishTimestamp are 0 when
     * absent, isHasFace is true only for "1", and firstFaceType is passed through and may be null.
     * For example, noFaceSeconds "3", isHasFace "0" and no publishTimestamp give (uid, false, 0,
     * 3, firstFaceType); non-numeric numbers throw NumberFormatException.
     */
    private FaceDetectItem genFdiFromData(Map<String, String> cmap) {
        String callEventUid = cmap.get("callEventUid");
        String noFaceSeconds = cmap.get("noFaceSeconds");
        int noFaceSecondsI=0;
        if (noFaceSeconds != null) {
            noFaceSecondsI = new Integer(noFaceSeconds);
        }

        boolean isHasFaceB = false;
        String isHasFace = cmap.get("isHasFace");
        if (isHasFace != null && isHasFace.equals("1")) {
            isHasFaceB = true;
        }

        String firstFaceType = cmap.get("firstFaceType");

        String publishTimestamp = cmap.get("publishTimestamp");
        Long publishTimestampL = new Long(0);
        if (publishTimestamp != null) {
            publishTimestampL = new Long(publishTimestamp);
        }

        Log.v(TAG, "  noFaceSeconds:" + noFaceSeconds);
        Log.v(TAG, "  isHasFace:" + isHasFace);
        Log.v(TAG, "  publishTimestamp:" + publishTimestamp);

        return new FaceDetectItem(callEventUid, isHasFaceB, publishTimestampL, noFaceSecondsI, firstFaceType);
    }

    // True when a CallActivity exists and its call status is none of callCanceled, callFinished,
    // calleeBusy, calleeNoAnswer, calleeOffline, calleeReject, noChange
    private boolean checkIsInCallActivity() {
        boolean isInCallActivity = false;
        if (CallActivity.getInstance() != null) {
            // Any status not in this list counts as being in a call, so a new CallStatus value
            // blocks call pushes until it is added here.
            if (CallActivity.getInstance().callStatus != CallStatus.callCanceled &&
                    CallActivity.getInstance().callStatus != CallStatus.callFinished &&
                    CallActivity.getInstance().callStatus != CallStatus.calleeBusy &&
                    CallActivity.getInstance().callStatus != CallStatus.calleeNoAnswer &&
                    CallActivity.getInstance().callStatus != CallStatus.calleeOffline &&
                    CallActivity.getInstance().callStatus != CallStatus.calleeReject &&
                    CallActivity.getInstance().callStatus != CallStatus.noChange) {
                isInCallActivity = true;
                Log.v(TAG, "callStatus:" + CallActivity.getInstance().callStatus);
            }
        }
        return isInCallActivity;
    }


    /**
     * Starts IncomingCallActivity. FLAG_ACTIVITY_NEW_TASK is needed because ctx need not be an
     * Activity, and Android rejects startActivity from a non-Activity context without it.
     */
    public void showDialog() {

        Intent i = new Intent(ctx, IncomingCallActivity.class);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        i.setAction(Intent.ACTION_VIEW);

        ctx.startActivity(i);
    }


    /**
     * Empty hook that genNotificationBuilder calls before building every notification.
     */
    public void beforeShowNotification() {
    }

    /**
     * Builds an ACTION_VIEW intent for the url with an XHTML MIME type, wraps it as an immutable
     * pending intent with request code 0, and posts it under the fixed title string. Any exception
     * is printed and recorded to Crashlytics rather than thrown back to onMessageReceivedProcess.
     */
    public void showSnsOpenLinkNotification(String message, String url) {

        try {
            Context c = MyApplication.getAppContext();
            Log.v(TAG, "showSnsOpenLinkNotification");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "application/xhtml+xml");
            PendingIntent appIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_IMMUTABLE);


            Bitmap bm = BitmapFactory.decodeResource(c.getResources(),
                    R.mipmap.ic_launcher);
            String target = "聊寓訊息";

            // Passing SnsType.openLink selects the message channel, the default notification sound
            // and a ticker of just the message.
            genNotificationBuilder(c, bm, target, message, appIntent, SnsType.openLink);
            // The bitmap is recycled only after genNotificationBuilder has called notify.
            bm.recycle();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }



    }

    /**
     * Posts a call-channel notification that opens MainActivity on top of its declared parent
     * stack. Because type is null, the ticker becomes the message followed directly by the fixed
     * title, and the no-argument notification id is used.
     */
    public void showSnsPhoneCallNotification(String message) {


        Intent intent = new Intent(ctx, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);

        stackBuilder.addParentStack(MainActivity.class);

        stackBuilder.addNextIntent(intent);

        // Request code 2 with FLAG_IMMUTABLE is used by every MainActivity pending intent in this
        // class. Android treats pending intents with the same request code and equal intents as
        // one, so an existing one is returned unchanged.
        PendingIntent appIntent = stackBuilder.getPendingIntent(2, PendingIntent.FLAG_IMMUTABLE);

        Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(),
                R.mipmap.ic_launcher);
        String target = "聊寓訊息";
        Uri soundUri = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/"
                + R.raw.freicca8);

        genNotificationBuilder(ctx, bm, target, message, appIntent, null);

        bm.recycle();


    }

    /**
     * Like the phone call notification, but with the heart icon and no title. Type singleConCall
     * still maps to the call channel but picks its notification id by type.
     */
    public void showSnsSingleConCallNotification(String message) {


        Intent intent = new Intent(ctx, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);

        stackBuilder.addParentStack(MainActivity.class);

        stackBuilder.addNextIntent(intent);

        PendingIntent appIntent = stackBuilder.getPendingIntent(2, PendingIntent.FLAG_IMMUTABLE);

        Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(),
                R.mipmap.heart);
        String target = null;
        Uri soundUri = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/"
                + R.raw.freicca8);

        genNotificationBuilder(ctx, bm, target, message, appIntent, SnsType.singleConCall);

        bm.recycle();


    }

    /**
     * Posts an incoming-call notification on the call channel. isRunning true adds SINGLE_TOP and
     * a launcher MAIN action, so a tap brings back a MainActivity already on top; false uses a
     * plain MainActivity intent.
     */
    public void showSnsOpenTokCallNotification(String message, String callType, boolean isRunning, String videoMode) {
        PendingIntent appIntent = null;
        if (isRunning) {
            Logger.log(TAG, "isRunning=true");
            Intent newIntent = new Intent(ctx, MainActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            newIntent.setAction(Intent.ACTION_MAIN);
            newIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);

            stackBuilder.addParentStack(MainActivity.class);

            stackBuilder.addNextIntent(newIntent);

            appIntent = stackBuilder.getPendingIntent(2, PendingIntent.FLAG_IMMUTABLE);
        } else {
            Intent newIntent = new Intent(ctx, MainActivity.class);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);

            stackBuilder.addParentStack(MainActivity.class);

            stackBuilder.addNextIntent(newIntent);
            Logger.log(TAG, "isRunning=false");

            appIntent = stackBuilder.getPendingIntent(2, PendingIntent.FLAG_IMMUTABLE);
        }

        Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(),
                R.mipmap.ic_launcher);

        Uri soundUri = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/"
                + R.raw.freicca8);


        String incomingCall = "";

        // Title choice: callType "a" or "s" uses the plain incoming-call string whatever videoMode
        // is. Any other callType uses the show-face string when videoMode equals
        // VideoMode.showFace, and the video-call string otherwise. Both values must be non-null
        // where they are read.
        if(callType.equals("a") || callType.equals("s")) {
            Logger.log(TAG, "callType1:"+callType);
            incomingCall = ctx.getResources().getString(R.string.incoming_call);
        }
        else {
            if(videoMode.equals(VideoMode.showFace)) {
                incomingCall = ctx.getResources().getString(R.string.show_face_video_incoming_call);

            }
            else {
                Logger.log(TAG, "callType2:"+callType);

                incomingCall = ctx.getResources().getString(R.string.video_incoming_call);
            }

        }

        Logger.log(TAG, "incomingCall:"+incomingCall);


        genNotificationBuilder(ctx, bm, incomingCall, message, appIntent, null);

        bm.recycle();


    }

    /**
     * Same intent and title logic as showSnsOpenTokCallNotification, but posts through the
     * application context. It then passes cei to MainActivity's Agora or OpenTok answer method,
     * chosen by cei.isAgora().
     */
    public void showNotification(String message, String callType, boolean isRunning, String videoMode, CallEventItem cei) {

        Context c = MyApplication.getAppContext();

        PendingIntent appIntent = null;
        if (isRunning) {
            Logger.log(TAG, "isRunning=true");
            Intent newIntent = new Intent(ctx, MainActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            newIntent.setAction(Intent.ACTION_MAIN);
            newIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);

            stackBuilder.addParentStack(MainActivity.class);

            stackBuilder.addNextIntent(newIntent);

            appIntent = stackBuilder.getPendingIntent(2, PendingIntent.FLAG_IMMUTABLE);
        } else {
            Intent newIntent = new Intent(ctx, MainActivity.class);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);

            stackBuilder.addParentStack(MainActivity.class);

            stackBuilder.addNextIntent(newIntent);
            Logger.log(TAG, "isRunning=false");

            appIntent = stackBuilder.getPendingIntent(2, PendingIntent.FLAG_IMMUTABLE);
        }

        // Resources come from ctx here, while the notification itself is built with the
        // application context c.
        Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(),
                R.mipmap.ic_launcher);

        Uri soundUri = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/"
                + R.raw.freicca8);


        String incomingCall = "";

        if(callType.equals("a") || callType.equals("s")) {
            Logger.log(TAG, "callType1:"+callType);
            incomingCall = ctx.getResources().getString(R.string.incoming_call);
        }
        else {
            if(videoMode.equals(VideoMode.showFace)) {
                incomingCall = ctx.getResources().getString(R.string.show_face_video_incoming_call);

            }
            else {
                Logger.log(TAG, "callType2:"+callType);

                incomingCall = ctx.getResources().getString(R.string.video_incoming_call);
            }

        }

        Logger.log(TAG, "incomingCall:"+incomingCall);


        genNotificationBuilder(c, bm, incomingCall, message, appIntent, null);

        bm.recycle();


        if (cei.isAgora()) {
            Log.v(TAG, "showNotification: Agora");
            MainActivity.getInstance();
            // The answer method is called right after posting, not when the notification is
            // tapped.
            MainActivity.intentToAnswerAgoraCall(cei);
        }
        else {
            Log.v(TAG, "showNotification: OpenTok");
            MainActivity.getInstance();
            MainActivity.intentToAnswerOpenTokCall(cei);
        }


    }


    /**
     * Empty hook that genNotificationBuilder calls after each notify.
     */
    public void afterShowNotificaiton() {

    }



    /**
     * Creates the channel, then builds and posts one notification. type decides three things at
     * once: msgChannel or callChannel, the default notification sound or the bundled raw sound,
     * and whether target is added to the ticker.
     */
    private void genNotificationBuilder(Context context, Bitmap bitmap, String target, String msg, PendingIntent appIntent,
                                        String type) {
        beforeShowNotification();

        String tickerText = msg;

        // Example: msg "Hi" with target "T" gives ticker "HiT" for type null, but "Hi" for
        // openLink.
        if(target != null && !checkSnsTypeNotification(type)) {
            tickerText = msg + target;
        }

        Notification.Builder builder = null;


        // initChannels runs first so the channel named below exists on Android O and later. Its
        // openLink test must stay in step with checkSnsTypeNotification, or the builder would name
        // a channel that was never created.
        NotificationManager nm = initChannels(context, type);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context);

        } else {
            builder = NotificationApiHelper
                    .newBuilder(context, checkSnsTypeNotification(type) ? "msgChannel":"callChannel");
        }

        builder.setContentIntent(appIntent)
                .setLargeIcon(bitmap)
                .setTicker(tickerText);

        // A null target, as for single con calls, leaves the notification without a title; a null
        // msg leaves it without text.
        if(target != null) {
            builder.setContentTitle(target);

        }

        if(msg != null) {
            builder.setContentText(msg);
        }




        // Before O the builder itself carries priority and sound; from O on these come from the
        // channel created in initChannels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_MAX);

            Uri soundUri;
            if(checkSnsTypeNotification(type)) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            else {
                soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/"
                        + R.raw.freicca8);
            }
            builder.setSound(soundUri,
                    checkSnsTypeNotification(type) ?
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                                    .build() :
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build());

        } else {

            builder.setVisibility(Notification.VISIBILITY_PUBLIC);


        }

        // Public visibility, message category, auto-cancel on tap and the launcher small icon
        // apply on every version.
        Notification notification = builder.setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher).build();

        // Typed notifications take their id from getNotificationId(type), untyped ones from the
        // no-argument getNotificationId().
        if(type != null) {
            nm.notify(NotificationHelper.getNotificationId(type), notification);
        }

        else {
            nm.notify(NotificationHelper.getNotificationId(), notification);
        }

        afterShowNotificaiton();


    }

    /**
     * True only for openLink; null and every other type, including all call types, count as call
     * notifications.
     */
    private boolean checkSnsTypeNotification(String type) {
        boolean isSnsTypeNotification = false;

        if(type != null && type.equals(SnsType.openLink)) {
            isSnsTypeNotification = true;
        }

        return isSnsTypeNotification;
    }


    /**
     * Returns the notification manager. On O and later it first creates the channel that type
     * selects: msgChannel for openLink, with the default notification sound, or callChannel
     * otherwise, with the bundled raw sound used as a ringtone. Both channels use high importance
     * and show badges; before O no channel is created.
     */
    public NotificationManager initChannels(Context c, String type) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel n = null;
        Uri soundUri;
        AudioAttributes attribute;
        if(type != null && type.equals(SnsType.openLink)) {
            n = NotificationApiHelper
                    .newChannel("msgChannel", "aToneCall",
                            NotificationManager.IMPORTANCE_HIGH);
            n.setDescription("Message");
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            attribute = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .build();
        }
        else {
            n = NotificationApiHelper
                    .newChannel("callChannel", "aToneCall",
                            NotificationManager.IMPORTANCE_HIGH);
            n.setDescription("Incoming Call");
            soundUri = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/"
                    + R.raw.freicca8);
            attribute = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
        }


        n.setShowBadge(true);
        n.setSound(soundUri, attribute);
        Log.v(TAG, "channel:"+n);
        // Creating a channel whose id already exists does not reset it, because Android lets only
        // its name and description change, so sound and importance take effect only at first
        // creation.
        notificationManager.createNotificationChannel(n);

        return notificationManager;
    }



}
