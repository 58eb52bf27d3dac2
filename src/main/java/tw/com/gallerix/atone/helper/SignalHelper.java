/*
 * Sends and receives call-time signals about face detection and touches, and uploads no-face
 * durations to a server. Uploads go through ApiHelper with Volley listeners and are held back by
 * the last-upload timestamp, the last uploaded value and a counter of unanswered requests.
 * Outgoing signals are JSON objects whose signalType comes from SignalType, published through an
 * AgoraClient. An incoming touch stores a timestamp that isPassedTouchExam later compares with the
 * clock. An incoming face switch request is passed to the current CallActivity's videoFrameHandler
 * on the UI thread.
 */
package tw.com.gallerix.atone.helper;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gallerix.atone.activity.call.CallActivity;
import tw.com.gallerix.atone.activity.call.FaceDetectItem;
import tw.com.gallerix.atone.activity.call.agora.AgoraClient;
import tw.com.gallerix.atone.helper.type.SignalType;

public class SignalHelper {
    private static String TAG = SignalHelper.class.getSimpleName();

    /**
     * Last no-face value in milliseconds that was uploaded; 0 until the first upload.
     */
    private long prevNoFaceMilliSeconds = 0;
    /**
     * Wall-clock time of the last upload; 0 means none yet, so the first call always passes both
     * three second checks.
     */
    private long setNoFaceSecondsTimestamp = 0;
    /**
     * Incremented per upload and decremented when it succeeds or fails, so it counts uploads not
     * yet answered.
     */
    private int sendNoFaceSecondsToServerCounter=0;
    /**
     * Arrival time of the last touch signal, 0 until one arrives; read by isPassedTouchExam.
     */
    private long touchTimestamp = 0;
    /**
     * Nesting depth of retries in willSendSwitchShowFaceToPerformerSub, capped at five and reset
     * to 0 in its finally block.
     */
    private int signalRetryTimes = 0;
    private boolean isAgora;

    public SignalHelper(boolean isAgora) {
        this.isAgora = isAgora;
    }

    /**
     * Uploads only when a uid and a CallActivity exist and more than 3000 ms of wall-clock time
     * have passed since the last upload. After the first upload the value must also have grown by
     * more than 3000 ms, unless the previous value was 0. Example: a previous upload of 5000 ms
     * ten seconds ago and a new value of 7000 ms differ by 2000, so nothing is sent; 9000 ms would
     * be sent. A smaller value than before is never sent. Exceptions are logged and reported to
     * Crashlytics.
     */
    public void sendNoFaceSecondsToServer(String uid, boolean isCallOut, long noFaceMilliSeconds, int callTotalSecondsOfDevice) {
        // Stops while four uploads are still unanswered.
        if (this.sendNoFaceSecondsToServerCounter >3) return;

        try {
            Log.v(TAG, "noFaceMilliSeconds:" + noFaceMilliSeconds);
            Log.v(TAG, "this.prevNoFaceMilliSeconds:" + this.prevNoFaceMilliSeconds);
            Log.v(TAG, "this.setNoFaceSecondsTimestamp:" + this.setNoFaceSecondsTimestamp);

            if (uid != null) {
                if (CallActivity.getInstance() != null) {
                    long nowMilliSeconds = System.currentTimeMillis();

                    // Wall-clock limit of one upload per three seconds.
                    if (nowMilliSeconds - this.setNoFaceSecondsTimestamp > 3000L) {

                        /* 與上一次上傳的差異在可容忍毫秒數內時不上傳。 */
                        if (this.setNoFaceSecondsTimestamp == 0 || !(this.prevNoFaceMilliSeconds != 0 && noFaceMilliSeconds - this.prevNoFaceMilliSeconds <= 3000L)) {

                            /* 紀錄時間差和時間。 */
                            this.prevNoFaceMilliSeconds = noFaceMilliSeconds;
                            // Both fields are set before the request, so a failed upload still
                            // counts toward the limits.
                            this.setNoFaceSecondsTimestamp = System.currentTimeMillis();

                            final CallActivity callActivity = CallActivity.getInstance();

                            /* 更新到伺服器。 */
                            ApiHelper apiHelper = new ApiHelper();
                            // Either listener undoes the increment below, so each answered or
                            // failed request frees one slot.
                            Response.Listener<String> listener = new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.v(TAG, "Upload CallEventRecord OK!");
                                    sendNoFaceSecondsToServerCounter -- ;
                                }
                            };
                            Response.ErrorListener errorListener = new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    sendNoFaceSecondsToServerCounter -- ;
                                }
                            };

                            /* 將毫秒轉換為秒。 */
                            long noFaceSeconds = noFaceMilliSeconds / 1000L;
                            Log.v(TAG, "新noFaceSeconds:" + noFaceSeconds);
                            // Incremented before the request so the decrement on its answer or
                            // failure balances it.
                            this.sendNoFaceSecondsToServerCounter++;
                            // Seconds are truncated, e.g. 4999 ms becomes 4. The second argument
                            // is true when this side received the call.
                            apiHelper.uploadCallEventRecord(uid, !isCallOut, (int) noFaceSeconds, callTotalSecondsOfDevice, callActivity, listener, errorListener);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Publishes a faceResult signal carrying the call event uid and hasFace as text from
     * FaceDetectItem.transBooleanToString. A JSONException while building leaves the fields added
     * so far and still publishes. A null agoraClient throws into the outer catch, which reports
     * the exception to Crashlytics.
     */
    public void willSendFaceResultToClient(String uid, boolean hasFace, final AgoraClient agoraClient) {
        try {

            String type = SignalType.faceResult;
            String value = FaceDetectItem.transBooleanToString(hasFace);

            JSONObject jsonObjSend = new JSONObject();
            try {
                jsonObjSend.put("callEventUid", uid);
                jsonObjSend.put("signalType", type);
                jsonObjSend.put("isHasFace", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final String jsonStr = jsonObjSend.toString();
            Log.v(SignalHelper.class.getSimpleName(), "jsonStr:" + jsonStr);
            agoraClient.signalPublish(jsonStr, type);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Passes the inverse of isTurnOff, with the current time, to the activity's videoFrameHandler
     * on the UI thread. Does nothing when no CallActivity instance exists.
     */
    public void didReceiveSwitchShowFaceFromClient(final boolean isTurnOff){
        try {
            if(CallActivity.getInstance() != null) {
                CallActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CallActivity.getInstance().videoFrameHandler != null) {
                            CallActivity.getInstance().videoFrameHandler.didReceiveFaceDetectControlProcess(!isTurnOff, System.currentTimeMillis());
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Publishes a touch signal with the isCallOut field.
     */
    public void willSendTouchToClient(final AgoraClient agoraClient, boolean isCallOut) {
        try {
            Log.v(TAG, "willSendTouchToClient");

            String type = SignalType.touch;

            JSONObject jsonObjSend = new JSONObject();
            try {
                jsonObjSend.put("signalType", type);
                // Stored as a JSON boolean, whereas isHasFace in the face result is a string.
                jsonObjSend.put("isCallOut", isCallOut);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final String jsonStr = jsonObjSend.toString();
            Log.v(SignalHelper.class.getSimpleName(), "jsonStr:" + jsonStr);
            agoraClient.signalPublish(jsonStr, type);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The log shows the previous timestamp because it runs before the update.
     */
    public void didReceiveTouchFromClient() {
        Log.i(TAG, "didReceiveTouchFromClient:" + touchTimestamp);
        try {
            this.touchTimestamp = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Passes when no touch has arrived yet, when the last touch is at most 8000 ms old, or when
     * ConfigHelper reports the touch exam as disabled. Example: with the exam enabled, a touch
     * 9000 ms ago fails. Any exception makes the result false.
     */
    public boolean isPassedTouchExam(final boolean isCallOut) {

        boolean result = false;
        try {
            Log.i(TAG, "isPassedTouchExam");
            Log.i(TAG,"this.touchTimestamp:"+this.touchTimestamp);
            long gap = System.currentTimeMillis() - this.touchTimestamp;
            Log.i(TAG,"gap:"+gap);
            boolean enabled = ConfigHelper.getTouchExamEnabled(CallActivity.getInstance());
            result =  (this.touchTimestamp == 0 || gap <= 8000 || enabled == false);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return result;
    }

    /**
     * 要求對方開啟己方顯示人臉畫面。
     */
    public void willSendSwitchShowFaceToPerformer(final AgoraClient agoraClient) {
        // Publishes the request twice in a row, each with its own retries and UI update.
        willSendSwitchShowFaceToPerformerSub(agoraClient);
        willSendSwitchShowFaceToPerformerSub(agoraClient);
        return;
    }

    /**
     * Publishes a switchFace signal when a CallActivity exists. On an exception it calls itself
     * again. Every call's finally block, retries included, resets the count to 0 and posts
     * didReceiveFaceDetectControlProcess(false, now) to the videoFrameHandler on the UI thread, so
     * a failing publish can post several of these.
     */
    public void willSendSwitchShowFaceToPerformerSub(final AgoraClient agoraClient) {

        try {
            String type = SignalType.switchFace;

            CallActivity instance = CallActivity.getInstance();
            if (instance != null) {
                JSONObject jsonObjSend = new JSONObject();

                try {
                    jsonObjSend.put("signalType", type);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String jsonStr = jsonObjSend.toString();
                agoraClient.signalPublish(jsonStr, type);
            }
        } catch (Exception e) {
            // The count rises before each nested call, so at most five retries follow the first
            // attempt.
            if (this.signalRetryTimes < 5) {
                this.signalRetryTimes++;
                willSendSwitchShowFaceToPerformerSub(agoraClient);
            }
        } finally {
            this.signalRetryTimes = 0;

            if(CallActivity.getInstance() != null) {
                CallActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CallActivity.getInstance().videoFrameHandler != null) {
                            CallActivity.getInstance().videoFrameHandler.didReceiveFaceDetectControlProcess(false, System.currentTimeMillis());
                        }
                    }
                });
            }
        }
    }
}
