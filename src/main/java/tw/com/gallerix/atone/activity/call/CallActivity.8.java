package tw.com.gallerix.atone.activity.call;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.MyApplication;
import tw.com.gallerix.atone.activity.main.MainActivity;
import tw.com.gallerix.atone.commoninterface.CommonVoipCallInterface;
import tw.com.gallerix.atone.helper.ApiHelper;
import tw.com.gallerix.atone.helper.ConfigHelper;
import tw.com.gallerix.atone.helper.InternetHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.type.CallEventType;
import tw.com.gallerix.atone.helper.type.InternetHelperCallback;
import tw.com.gallerix.atone.helper.type.JsonHelper;
import tw.com.gallerix.atone.item.CallEventItem;
import tw.com.gallerix.atone.item.CommonEndCause;
import tw.com.gallerix.atone.item.FinishReasonType;
import tw.com.gallerix.atone.item.HangupReasonType;
import tw.com.gallerix.atone.item.VideoMode;

/**
 * Abstract base for call screens. It tracks the hang-up state, the call timers and the on-screen
 * counter, and reports uncaught exceptions from the threads it is registered on.
 */
public abstract class CallActivity extends AppCompatActivity implements FaceDetectInterface, AudioHelperListener, Thread.UncaughtExceptionHandler, CommonVoipCallInterface {
    public int callStatus;//2-有人接聽
    public boolean isCallOut;
    //通訊中計時器
    public TextView counterTextViewForVideo;
    public CallEventItem callEventItem;
    public CallUIHelper callUIHelper;
    public TextView miniInfoTextView;

    public VideoFrameHandler videoFrameHandler;

    protected String finishReasonType = "";
    protected boolean isConnectWithInternet = true;
    protected boolean isHangUp = false;
    //檢查對方狀態的次數
    protected int numberOfCheckingRemoteState = 0;

    protected Timer startCallTimer;
    protected TimerTask startCallTimerTask;
    protected Timer callTimer;
    protected TimerTask callTimerTask;

    protected InternetHelper ih;

    protected int previousDisplayCallTimerCounter = 0;

    protected int commonEndCause = 0;

    protected boolean hasSentFaceDetectSyncRequest = false;

    protected AudioHelper ah;

    protected String hangupReasonType = HangupReasonType.activityInit;

    public void failOfCheckRemoteStatus() {
        Logger.log("CallActivity", "failOfCheckRemoteStatus");
    }

    public void successOfCheckRemoteStatus(boolean result, int callMaxSeconds, int callVideoMaxSeconds, int callPhoneMaxSeconds) {
        Logger.log("CallActivity", "successOfCheckRemoteStatus:" + result);
        if (getCallEventItem() != null) {
            getCallEventItem().setCallMaxSeconds(new Integer(callMaxSeconds).doubleValue());
            getCallEventItem().setCallVideoMaxSeconds(new Integer(callVideoMaxSeconds).doubleValue());
            getCallEventItem().setCallPhoneMaxSeconds(new Integer(callPhoneMaxSeconds).doubleValue());
            // Only a failed check on an outgoing "perform" event ends the call; "pc" calls are
            // never ended by this check. The limits above are stored even when the call is ended.
            if (result == false && (!getCallEventItem().getCallType().equals("pc")) && getCallEventItem().getCallEventType().equals(CallEventType.perform)) {
                //反查對方狀態，如果沒有通過，認為通話取消...
                hangupByNoResponse(HangupReasonType.hangupBecauseRemoteCheckNotPassed);
            }
        } else {
            // With no call event item the limits are dropped, and the state is sent to Crashlytics
            // for diagnosis.
            FirebaseCrashlytics.getInstance().setCustomKey("callStatus", callStatus);
            FirebaseCrashlytics.getInstance().setCustomKey("isCallOut", isCallOut);
            FirebaseCrashlytics.getInstance().log("successOfCheckRemoteStatus: callEventItem is null");
        }
    }

    public void finishTimerProcess() {
        Logger.log("CallActivity", "finishTimerProcess");
        finishTimer();
        // References are cleared after stopping, so later null checks see no timers. A new timer
        // must be created to restart counting.
        callTimer = null;
        callTimerTask = null;
        startCallTimer = null;
        startCallTimerTask = null;
    }

    public void initUIProcessByInstantCall() {
        Logger.log("CallActivity", "initUIProcessByInstantCall");
        setCallEventItem_PreLog_2_fromInstantCall(getSharePool().getOpenStatusObject().getSchemeUrlObject().getCallEventItem());
    }

    public void initUIProcessByClick() {
        Logger.log("CallActivity", "initUIProcessByClick");
        setCallEventItem_PreLog_2_fromInstantCall(getSharePool().getOpenStatusObject().getPayloadObject().getCallEventItem());
    }

    public void redirectToMainActivity() {
        Logger.log("CallActivity", "redirectToMainActivity");
        Intent mainIntent = new Intent(this, MainActivity.class);

        // The main screen is started before this one finishes, so the app is not left without a
        // screen. Keep the two finish calls in this order, false first and then true.
        startActivity(mainIntent);

        Logger.log("CallActivity", "finishActivityProcess 5");
        finishReasonType = FinishReasonType.becauseRedirectToMainActivity;
        finishActivityProcess(false, false, "10-1");
        finishActivityProcess(true, false, "10");
    }

    public void startForegroundService(String actionName) {
        this.ah.onCallEstablished(this, checkIsVideoCall(), isCallOut);
    }

    public InternetHelperCallback getInternetHelperCallback() {
        Log.v("CallActivity", "getInternetHelperCallback");
        return new InternetHelperCallback() {
            @Override
            public void connectionWithoutInternet() {
                Logger.log("CallActivity", "connectionWithoutInternet");
                isConnectWithInternet = false;
                setNoConnectionInfo();
                checkIsChangeConnectionType(false);
            }

            @Override
            public void connectionWithInternet() {
                Logger.log("CallActivity", "connectionWithInternet");
                isConnectWithInternet = true;
                // A changed connection type keeps the unstable-network notice even though the
                // connection is back. The timer is re-examined only when the info view exists.
                if (!checkIsChangeConnectionType(true)) {
                    if (miniInfoTextView != null) {
                        miniInfoTextView.setText("");
                        callTimerExam();
                    }
                } else {
                    setNoConnectionInfo();
                }
            }
        };
    }

    protected void setNoConnectionInfo() {
        if (miniInfoTextView != null) {
            Log.v("CallActivity", "設定網路狀態不穩資訊");
            miniInfoTextView.setText("網路狀態不穩");
        }
    }

    protected boolean checkIsChangeConnectionType(boolean isConnected) {
        Logger.log("CallActivity", "checkIsChangeConnectionType");
        if (ih != null) {
            boolean isChangeConnectionType = ih.isChangeConnectionType(this);
            Logger.log("CallActivity", "isChangeConnectionType:" + isChangeConnectionType);
            return isChangeConnectionType;
        } else {
            // With no InternetHelper a change in connection type is never reported.
            return false;
        }
    }

    @Override
    public void turnOnSpeaker(boolean turnOnSpeaker) {
        setSpeakerButton(turnOnSpeaker);
    }

    @Override
    public void turnOnMute(boolean turnOnMute) {
        setMuteButton(turnOnMute);
    }

    protected void setHangupReason(String reason) {
        hangupReasonType = reason;
    }

    /**
     * Gives the normal hang-up path 5 seconds. After that the hang-up is forced on the UI thread,
     * but only if isHangUp is still false. An interrupt forces it straight away under the same
     * check.
     */
    protected void forceHangupThread(String hangupReasonType) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5 * 1000);
                    if (!isHangUp) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hangupSubProcess(hangupReasonType);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (!isHangUp) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hangupSubProcess(hangupReasonType);
                            }
                        });
                    }
                }
            }
        });
        t.start();
    }

    public boolean checkIsTalkingStatus() {
        return CallActivityHelper.checkIsTalkingCallStatus(callStatus);
    }

    /**
     * "a" is never video, while "voc" and "vc" always are. "s" counts as video only on the
     * calling-out side.
     */
    protected boolean checkCallTypeIsVideo() {
        return !(getCallEventItem().getCallType().equals("a")) && (getCallEventItem().getCallType().equals("voc") || getCallEventItem().getCallType().equals("vc") || (getCallEventItem().getCallType().equals("s") && isCallOut));
    }

    /**
     * Runs the hang-up once. The isHangUp flag makes later calls only redraw the end screen with
     * the end cause already stored, so a delayed forced hang-up and a user hang-up can both arrive
     * safely.
     */
    protected void hangupSubProcess(String hangupReasonType) {
        Log.v("CallActivity", "hangupSubProcess:" + hangupReasonType);
        // A face-detect request carries no reason of its own, so the reason stored earlier is used
        // instead. An empty stored reason becomes unrecognizableReason.
        if (hangupReasonType.equals(HangupReasonType.hangupBecauseFaceDetectRequest)) {
            hangupReasonType = this.hangupReasonType;
            if (hangupReasonType.equals("")) {
                hangupReasonType = HangupReasonType.unrecognizableReason;
            }
        }

        Log.v("CallActivity", "檢查 hangupSubProcess hangupReasonType" + hangupReasonType);
        Log.v("CallActivity", "檢查 hangupSubProcess this.isHangUp" + this.isHangUp);
        if (!this.isHangUp) {
            this.isHangUp = true;

            setHangupReason(hangupReasonType);

            Logger.log("CallActivity", "## set isHangUp to true 2");

            if (hangupReasonType.equals(HangupReasonType.hangupBecauseNoAnswer)) {
                if (isCallOut) {
                    commonEndCause = CommonEndCause.noAnsewr;
                } else {
                    commonEndCause = CommonEndCause.noAnsewr;
                }
            } else {
                commonEndCause = CommonEndCause.hungUp;
            }

            // endCause goes to the call client and commonEndCause goes to the UI; they can differ.
            // Only before anyone answers (callStatus 0) does a caller or callee hang-up map to
            // denied.
            int endCause;
            Log.v("CallActivity", "hangupReasonType:" + hangupReasonType);
            //對方拒接
            if (this.callStatus == 0) {
                if (hangupReasonType.equals(HangupReasonType.hangupByCallee)) {
                    endCause = CommonEndCause.denied;
                } else if (hangupReasonType.equals(HangupReasonType.hangupByCaller)) {
                    endCause = CommonEndCause.denied;
                } else if (hangupReasonType.equals(HangupReasonType.hangupBecauseNoAnswer)) {
                    if (!isCallOut) {
                        endCause = CommonEndCause.noAnsewr;
                    } else {
                        endCause = CommonEndCause.noAnsewr;
                    }
                } else {
                    endCause = CommonEndCause.hungUp;
                }
            } else {
                endCause = CommonEndCause.hungUp;
            }
            // The client is only told to hang up while a call exists; with no call the end screen
            // is still shown.
            if (checkIsCallExist()) {
                hangupCallClient(endCause, true);
            }

            // For "sc" calls the server is also asked to end the call. A reply of nullData is only
            // logged and does not undo the local hang-up.
            if (getCallEventItem() != null && getCallEventItem().getCallType().equals("sc")) {
                //由伺服器掛斷
                Response.Listener listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.log("CallActivity", "response:" + response);

                        try {
                            if (JsonHelper.checkResponseItem(response)) {
                                JSONObject jsonResponse = new JSONObject(response);

                                if (jsonResponse.getString("responseStatus").equals("nullData")) {
                                    Logger.log("CallActivity", "Fail to hangupProcess");
                                }
                            }
                        } catch (JSONException e) {
                            logException(e);
                        } catch (Exception e) {
                            logException(e);
                        }
                    }
                };
                ApiHelper.hangUpConCall(getCallEventItem().getCallerUserUid(), getCallEventItem().getCalleeUserUid(), getCallEventItem().getCallEventUid(), this.isCallOut, this, listener);

                // Copied into a final local for the posted Runnable, so the UI shows the cause as
                // it is at this moment.
                final int finalCommonEndCause = commonEndCause;
                runOnUiThread(new Runnable() {
                    public void run() {
                        callEndedUI(finalCommonEndCause);
                    }
                });
            } else if (getCallEventItem() != null && getCallEventItem().isOpenTok()) {
                //直接掛斷就好
                Log.v("CallActivity", "callEndedUI 1");
                callEndedUI(commonEndCause);
            } else {
                Log.v("CallActivity", "callEndedUI 2");
                callEndedUI(commonEndCause);
            }
        } else {
            callEndedUI(commonEndCause);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Logger.log("MyApplication", "uncaughtException 3:" + MyApplication.getFullStackString(e));
        Logger.setNeedUploadCusLog(true);
        FirebaseCrashlytics.getInstance().recordException(e);
        Logger.uploadCusLog("unhandleException");
    }

    public void checkRemoteStatus() {
        Logger.log("CallActivity", "checkRemoteStatus");
        if (checkIsRemoteStatusAlive()) {
            Logger.log("CallActivity", "checkRemoteStatus is alive");

            try {
                Response.Listener listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Decremented for every reply before parsing, so malformed or nullData
                            // replies still lower the count.
                            numberOfCheckingRemoteState--;

                            if (JsonHelper.checkResponseItem(response)) {
                                JSONObject jsonResponse = new JSONObject(response);

                                if (jsonResponse.getString("responseStatus").equals("nullData")) {
                                    failOfCheckRemoteStatus();
                                } else {
                                    boolean result = jsonResponse.getJSONObject("item").getBoolean("result");
                                    long touchGap = jsonResponse.getJSONObject("item").getInt("touchGap");
                                    int callMaxSeconds = jsonResponse.getJSONObject("item").getInt("callMaxSeconds");
                                    int callVideoMaxSeconds = jsonResponse.getJSONObject("item").getInt("callVideoMaxSeconds");
                                    int callPhoneMaxSeconds = jsonResponse.getJSONObject("item").getInt("callPhoneMaxSeconds");
                                    Logger.log("CallActivity", "touchGap:" + touchGap);
                                    Logger.log("CallActivity", "callMaxSeconds:" + callMaxSeconds);
                                    successOfCheckRemoteStatus(result, callMaxSeconds, callVideoMaxSeconds, callPhoneMaxSeconds);
                                }
                            }
                        } catch (JSONException e) {
                            logException(e);
                        } catch (Exception e) {
                            logException(e);
                        }
                    }
                };

                if (getCallEventItem() != null) {
                    //通知伺服器並查詢對方狀態
                    Logger.log("CallActivity", "thread start");
                    int noFaceSeconds = getCallEventItem().getNoFaceSeconds();
                    // The second argument is true on the receiving side. The server gets the last
                    // displayed counter, not the real one.
                    new ApiHelper().checkRemoteStatus(getCallEventItem().getCallEventUid(), this.isCallOut == false, noFaceSeconds, previousDisplayCallTimerCounter, getInstance(), listener);
                    Logger.log("CallActivity", "thread end");
                }
            } catch (Exception e) {
                logException(e);
            }
        } else {
            Logger.log("CallActivity", "checkRemoteStatus is dead");
        }
    }

    //通話部分
    protected void setReadableCounter() {
        // Redraws only when the displayed counter has not gone backward. The stored previous value
        // is updated even when the redraw is skipped.
        if (previousDisplayCallTimerCounter <= getDisplayCallTimerCounter()) {
            String text = getReadableTimer(getDisplayCallTimerCounter());

            if (callStatus == 2) {
                if (getSharePool().getAppInfoItem().getIsTurnOnNewTimer() != null && getSharePool().getAppInfoItem().getIsTurnOnNewTimer().equals("1")) {
                    //新計時器模式
                    String timerName;
                    // In the new timer mode a counter of 0 or less means the trial is still
                    // running, so "starting soon" is shown.
                    if (getDisplayCallTimerCounter() <= 0) {
                        timerName = "即將開始";
                    } else {
                        timerName = getResources().getString(R.string.talking);
                    }
                    setLayoutProcess(timerName);
                } else {
                    // In the old timer mode the talking layout is applied while the counter is
                    // within the trial period (inclusive).
                    if (getDisplayCallTimerCounter() <= ConfigHelper.getTrialTimerPeriod(this, isCallOut == false)) {
                        //正在通訊中
                        String timerName = getResources().getString(R.string.talking);
                        hideConsumerVideoView(false, false);
                        if (callUIHelper != null) {
                            callUIHelper.setLayoutWhileTalking(timerName, callEventItem.getVideoMode());
                        }
                    }
                }
            }

            // A null or empty string leaves the counter text as it was.
            if (text != null && text.equals("") == false) {
                setTextToTextView(counterTextViewForVideo, text, true);
            }
        }
        previousDisplayCallTimerCounter = getDisplayCallTimerCounter();
    }


    /**
     * Strictly less than the trial period. setLayoutProcess uses <=, so with a trial of 10 and a
     * real counter of 10 this returns false while the trial layout is still shown.
     */
    protected boolean checkIsDuringTrialTime() {
        return getRealCallTimerCounter() < ConfigHelper.getTrialTimerPeriod(this, isCallOut == false);
    }

    protected void setLayoutProcess(String text) {
        Log.v("CallActivity", "setVideoLayoutProcess:" + text);
        Log.v("CallActivity", "realCallTimerCounter:" + getRealCallTimerCounter());
        if (getRealCallTimerCounter() <= ConfigHelper.getTrialTimerPeriod(this, isCallOut == false)) {
            //正在介面試算中
            hideConsumerVideoView(true, true);
            if (callUIHelper != null) {
                callUIHelper.setLayoutWhileTrial(text, callEventItem.getVideoMode());
            }
        } else {
            Log.v("CallActivity", "! realCallTimerCounter:" + getRealCallTimerCounter());
            hideConsumerVideoView(false, false);
            if (callUIHelper != null) {
                callUIHelper.setLayoutWhileTalking(text, callEventItem.getVideoMode());
            }
        }
    }

    /**
     * The old timer mode returns the real counter. The new mode returns 0 during the trial, then
     * the face-based count or the real count minus the trial. For example, a real count of 25 with
     * a trial of 10 gives 15.
     */
    protected int getDisplayCallTimerCounter() {
        int displayCallTimerCounter;

        if (getSharePool().getAppInfoItem() == null || getSharePool().getAppInfoItem().getIsTurnOnNewTimer() == null || getSharePool().getAppInfoItem().getIsTurnOnNewTimer().equals("1") == false) {
            displayCallTimerCounter = getRealCallTimerCounter();
        } else {
            if (checkIsDuringTrialTime()) {
                displayCallTimerCounter = 0;
            } else {
                if (checkIsShowFaceOnMode() && checkShowFaceItemsExist()) {
                    displayCallTimerCounter = getShowFaceTimerCounter();
                } else {
                    displayCallTimerCounter = getRealCallTimerCounter() - ConfigHelper.getTrialTimerPeriod(this, isCallOut == false);
                }
                //計時器不倒退
                if (displayCallTimerCounter < previousDisplayCallTimerCounter) {
                    if (isCallOut == false && !(displayCallTimerCounter == 0) && !(previousDisplayCallTimerCounter == 0)) {
                        displayCallTimerCounter = previousDisplayCallTimerCounter;
                    }
                }
            }
        }
        return displayCallTimerCounter;
    }

    /**
     * Counts only seconds with a face shown. While counting is on and a face is present, the
     * result is real minus trial minus noFaceSeconds: 40 - 10 - 5 gives 25. With no face the
     * counter freezes at the previous display value. It returns 0 when there is no frame handler.
     */
    protected int getShowFaceTimerCounter() {
        int showFaceTimerCounter = 0;
        if (this.videoFrameHandler != null) {
            if (this.videoFrameHandler.isStartCountNoFaceSeconds() && this.videoFrameHandler.isTurnOnDetectFace()) {
                Log.v("CallActivity", "isStartCountNoFaceSeconds開啟");
                int noFaceSeconds;
                if (this.videoFrameHandler != null && this.videoFrameHandler.getLatestFaceDetectItem() != null && this.videoFrameHandler.getLatestFaceDetectItem().isHasFace() == true) {
                    //原來的計算方式
                    noFaceSeconds = this.videoFrameHandler.getLatestFaceDetectItem().getNoFaceSeconds();
                    showFaceTimerCounter = getRealCallTimerCounter() - ConfigHelper.getTrialTimerPeriod(this, isCallOut == false) - noFaceSeconds;
                    setCallEventUidTextViewProcess("b");
                    Log.v("CallActivity", "原來的計算方式 - noFaceSeconds:" + showFaceTimerCounter);
                } else {
                    if (this.videoFrameHandler != null && this.videoFrameHandler.getLatestFaceDetectItem() == null) {
                        Log.v("CallActivity", "未收到通知前");
                        // Before the first face result, the count is allowed through only while it
                        // is 0 or below, that is, within the trial. After that it freezes until a
                        // result arrives.
                        showFaceTimerCounter = getRealCallTimerCounter() - ConfigHelper.getTrialTimerPeriod(this, isCallOut == false);

                        if (showFaceTimerCounter <= 0) {
                            setCallEventUidTextViewProcess("c");
                        } else {
                            showFaceTimerCounter = previousDisplayCallTimerCounter;
                            setCallEventUidTextViewProcess("d");
                        }
                    } else {
                        showFaceTimerCounter = previousDisplayCallTimerCounter;
                        setCallEventUidTextViewProcess("e");
                        Log.v("CallActivity", "無臉的計算方式(不加秒數):" + showFaceTimerCounter);
                    }
                }
            } else {
                Log.v("CallActivity", "null check");
                // With counting off, a stored result still has its noFaceSeconds subtracted. With
                // no result the counter stays 0.
                if (this.videoFrameHandler.getLatestFaceDetectItem() != null) {
                    int noFaceSeconds = 0;
                    //原來的計算方式
                    noFaceSeconds = this.videoFrameHandler.getLatestFaceDetectItem().getNoFaceSeconds();
                    showFaceTimerCounter = getRealCallTimerCounter() - ConfigHelper.getTrialTimerPeriod(this, isCallOut == false) - noFaceSeconds;
                    Log.v("CallActivity", "isStartCountNoFaceSeconds關閉:0");
                    Log.v("CallActivity", "this.realCallTimerCounter:" + getRealCallTimerCounter());
                }
                setCallEventUidTextViewProcess("a");
            }
        }
        return showFaceTimerCounter;
    }

    protected boolean checkShowFaceItemsExist() {
        if (this.callEventItem != null && this.videoFrameHandler != null) {
            return true;
        }
        return false;
    }

    protected boolean checkHasSentFaceDetectSyncRequest() {
        return this.hasSentFaceDetectSyncRequest;
    }

    /**
     * Synchronized because it can be reached from timer callbacks as well as the UI. It only acts
     * for video calls or a secret call-out. Both video modes currently switch the cover the same
     * way.
     */
    protected synchronized void hideConsumerVideoView(boolean isHide, boolean needAnimation) {
        Log.v("CallActivity", "hideConsumerVideoView:" + isHide);
        if (checkIsVideoCall() || checkIsPerformingSecretCallOutCall(false)) {
            Log.v("CallActivity", "switchCoveredView");
            if (this.callEventItem.getVideoMode().equals(VideoMode.showFace)) {
                switchCoveredView(isHide, needAnimation);
            } else {
                //嘗試暫時都 cover 起來看看
                switchCoveredView(isHide, needAnimation);
            }
        }
    }
}
