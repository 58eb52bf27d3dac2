package tw.com.gallerix.atone.activity.call;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Timer;
import java.util.TimerTask;
import tw.com.gallerix.atone.commoninterface.CommonVoipCallInterface;
import tw.com.gallerix.atone.data.SharePoolListener;
import tw.com.gallerix.atone.helper.ApiHelper;
import tw.com.gallerix.atone.helper.ConfigHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.SignalHelper;
import tw.com.gallerix.atone.helper.type.CallEventType;
import tw.com.gallerix.atone.helper.type.HangupRecordReason;
import tw.com.gallerix.atone.item.CallEventItem;
import tw.com.gallerix.atone.item.CommonEndCause;
import tw.com.gallerix.atone.item.FinishReasonType;
import tw.com.gallerix.atone.item.HangupReasonType;
import tw.com.gallerix.atone.item.VideoMode;

public abstract class CallActivity extends AppCompatActivity implements AudioHelperListener, Thread.UncaughtExceptionHandler, CommonVoipCallInterface, FaceDetectInterface {

    public String callEventUid;
    public SignalHelper signalHelper = null;

    //System===============
    protected int numberOfCheckingRemoteState = 0;
    public boolean isCallOut;
    protected static int createTimes = 0;
    protected static int destroyTimes = 0;
    //====================
    protected Timer startCallTimer;

    //Status===============
    public int callStatus;
    public CallEventItem callEventItem = null;
    protected String finishReasonType = "";
    protected boolean isTestVoice = false;
    protected boolean isFinishCallEventSuccess = false;
    protected String connectionId = "";
    //====================

    //Timer and Handler=====
    protected Timer callTimer;
    protected TimerTask callTimerTask;
    protected int realCallTimerCounter = 0;
    protected Handler callHandler;
    protected SharePoolListener sharePoolListener;
    //==============

    //UI helpers=======
    protected AudioHelper ah;
    public VideoFrameHandler videoFrameHandler;
    public CallUIHelper callUIHelper;
    //=====================

    //Final===============
    protected boolean isHungupByCallee = false;
    protected boolean isHangUp = false;
    protected int previousDisplayCallTimerCounter = 0;
    protected boolean hasSentFaceDetectSyncRequest = false;
    protected String hangupReasonType = HangupReasonType.activityInit;
    private int finishCallEventTotalCounter = 0;
    //==============

    public int onCallEndStatusProcess(int callEndStatus) {
        Logger.log("CallActivity", "onCallEndStatusProcess:" + callEndStatus);
        // Results: 3 for none or hung up, 5 for timeout, no answer or failure, 6 for denied, 10
        // for canceled, 11 for anything else.
        int callStatus = 3;
        if(callEndStatus == CommonEndCause.none){
            return 3;
        } else if (callEndStatus == CommonEndCause.timeout) {
            callStatus = 5;
            // Only the calling side records a missed exam event, and only for perform events.
            if (isCallOut && getCallEventItem() != null && getCallEventItem().getCallEventType().equalsIgnoreCase(CallEventType.perform)) {
                ApiHelper.addExamEventItemMissed(getCallEventItem().getCalleeUserUid(), getCallEventItem().getCallEventUid(), callEndStatus, this, commonSuccessCallback);
            }

        } else if (callEndStatus == CommonEndCause.denied) {
            callStatus = 6;
            if (isCallOut && getCallEventItem() != null && getCallEventItem().getCallEventType().equalsIgnoreCase(CallEventType.perform) && !isCallOut) {
                Logger.log("CallActivity", "[addExamEventItemReject] to Callee");
                ApiHelper.addExamEventItemReject(getCallEventItem().getCalleeUserUid(), getCallEventItem().getCallEventUid(), this, commonSuccessCallback);
            }
        } else if (callEndStatus == CommonEndCause.noAnsewr) {
            callStatus = 5;
            if (isCallOut && getCallEventItem() != null && getCallEventItem().getCallEventType().equalsIgnoreCase(CallEventType.perform)) {
                ApiHelper.addExamEventItemMissed(getCallEventItem().getCalleeUserUid(), getCallEventItem().getCallEventUid(), callEndStatus, this, commonSuccessCallback);
            }
        } else if (callEndStatus == CommonEndCause.failure) {
            Logger.log("CallActivity", "CallEndCause.FAILURE");
            callStatus = 5;
        } else if (callEndStatus == CommonEndCause.noAnsewr) {
            Logger.log("CallActivity", "CallEndCause.NoANSWER");
            callStatus = 5;
        } else if (callEndStatus == CommonEndCause.hungUp) {
            Logger.log("CallActivity", "CallEndCause.HUNG_UP");
            callStatus = 3;
            try {
                // The event is finished before the timers stop. An exception here is logged and
                // the status is still 3.
                finishCallEventProcess(0);
                finishTimer();
            } catch (Exception e) {
                logException(e);
            }
        } else if (callEndStatus == CommonEndCause.canceled) {
            callStatus = 10;
        } else {
            callStatus = 11;
        }
        return callStatus;
    }

    public boolean checkIsCorrectFdi(String callEventUid_) {
        Log.v("CallActivity", "checkIsCorrectFdi:" + callEventUid_);
        // Requires callEventItem and callEventUid_ to be non-null, or this throws.
        Log.v("CallActivity", "this.callEventItem.getCallEventUid():" + this.callEventItem.getCallEventUid());
        Log.v("CallActivity", "this.callEventItem.getShowFaceMode():" + this.callEventItem.getVideoMode());
        if (callEventUid_.equals(this.callEventItem.getCallEventUid()) && this.callEventItem.getVideoMode().equals(VideoMode.showFace)) {
            Log.v("CallActivity", "checkIsCorrectFdi: true");
            return true;
        } else {
            Log.v("CallActivity", "checkIsCorrectFdi: false");
            return false;
        }
    }

    protected void logException(Exception e){
        e.printStackTrace();
        // Keys are set before recordException so they are attached to this report.
        FirebaseCrashlytics.getInstance().setCustomKey("callStatus", this.callStatus);
        FirebaseCrashlytics.getInstance().setCustomKey("isCallout", this.isCallOut);
        FirebaseCrashlytics.getInstance().setCustomKey("createTimes", createTimes);
        FirebaseCrashlytics.getInstance().setCustomKey("destroyTimes", destroyTimes);
        FirebaseCrashlytics.getInstance().setCustomKey("realCallTimerCounter", this.getRealCallTimerCounter());
        FirebaseCrashlytics.getInstance().setCustomKey("finishReasonType", this.finishReasonType);
        FirebaseCrashlytics.getInstance().setCustomKey("hangupReasonType", this.hangupReasonType);
        // The user id prefers the signed-in uid. Otherwise it uses the caller's uid when calling
        // out and the callee's when answering.
        if(getSharePool() != null && getSharePool().getMyUserItem()!=null && getSharePool().getMyUserItem().getUserUid()!=null) {
            FirebaseCrashlytics.getInstance().setUserId(getSharePool().getMyUserItem().getUserUid());
        }else if(getCallEventItem()!=null){
            if(isCallOut) {
                FirebaseCrashlytics.getInstance().setUserId(getCallEventItem().getCallerUserUid());
            }else{
                FirebaseCrashlytics.getInstance().setUserId(getCallEventItem().getCalleeUserUid());
            }
        }

        if (getSharePool() == null){
            FirebaseCrashlytics.getInstance().setCustomKey("isGetSharePoolNull", true);
        } else{
            FirebaseCrashlytics.getInstance().setCustomKey("isGetSharePoolNull", false);

            if (getSharePool().getMyUserItem() == null){
                FirebaseCrashlytics.getInstance().setCustomKey("isGetMyUserItemNull", true);
            } else{
                FirebaseCrashlytics.getInstance().setCustomKey("isGetMyUserItemNull", false);

                if (getSharePool().getMyUserItem().getUserUid() == null){
                    FirebaseCrashlytics.getInstance().setCustomKey("isGetUserUidNull", true);
                } else{
                    FirebaseCrashlytics.getInstance().setCustomKey("isGetUserUidNull", false);
                }
            }
        }

        if (getCallEventItem() != null){
            FirebaseCrashlytics.getInstance().setCustomKey("isCeiNull", false);
            FirebaseCrashlytics.getInstance().setCustomKey("callEventUid", getCallEventItem().getCallEventUid());
            FirebaseCrashlytics.getInstance().setCustomKey("callerUserUid", getCallEventItem().getCallerUserUid());
            FirebaseCrashlytics.getInstance().setCustomKey("calleeUserUid", getCallEventItem().getCalleeUserUid());
        } else{
            FirebaseCrashlytics.getInstance().setCustomKey("isCeiNull", true);
        }

        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public boolean checkIsShowFaceOnMode(){
        // Null-safe for the event item only. getVideoMode must not return null.
        if(getCallEventItem()!=null &&getCallEventItem().getVideoMode().equals(VideoMode.showFace)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 125 gives "02:05" and 6000 gives "100:00", since minutes are not capped. A negative time
     * gives an empty string.
     */
    protected String getReadableTimer(int callTime) {
        String strReadableTimer = "";
        if(callTime>=0) {
            int minutes = callTime / 60;
            int seconds = callTime % 60;
            String strMinutes = (minutes < 10) ? ("0" + Integer.toString(minutes)) : Integer.toString(minutes);
            String strSeconds = (seconds < 10) ? ("0" + Integer.toString(seconds)) : Integer.toString(seconds);
            strReadableTimer = strMinutes + ":" + strSeconds;
        }
        return strReadableTimer;
    }

    public void startTimer(){
        Logger.log("CallActivity", "startTimer");
        Log.v("CallActivity", "startTimer");
        // Counters are reset only when no task exists, so a second startTimer during a running
        // call keeps the count.
        if (this.callTimerTask == null){
            this.realCallTimerCounter = 0;
            previousDisplayCallTimerCounter = 0;
            setReadableCounter();
            this.callTimerTask = new TimerTask() {
                @Override
                public void run() {
                    callTimerAdder(true);
                }
            };
        }
        if (this.callHandler == null){
            this.callHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // what == 1 is the per-second tick. After hangup, ticks no longer update the
                    // counter, volume or face checks.
                    if (msg.what == 1 && !isHangUp) {
                        CallActivity.this.setReadableCounter();
                        checkVolume();
                        checkStartDetectShowFace();
                    }
                }
            };
        }
        // If callTimer is null, scheduleTimer replaces the callTimerTask built above with its own
        // task. If the timer already runs, the call changes nothing.
        this.scheduleTimer(1000, 0, true);
    }

    protected boolean checkIsRemoteStatusAlive(){
        // Pre-increment, so this is true for the first five calls and false from the sixth. The
        // count is not reset here.
        if (++numberOfCheckingRemoteState < 6) {
            return true;
        } else {
            return false;
        }
    }

    public void finishTimer() {
        Logger.log("CallActivity", "finishTimer");
        if(this.callTimerTask!=null) {
            this.callTimerTask.cancel();
            this.callTimerTask = null;
        }
        if (this.callTimer!=null) {
            this.callTimer.cancel();
            this.callTimer = null;
        }
        if (this.startCallTimer!=null) {
            this.startCallTimer.cancel();
            this.startCallTimer = null;
        }
        // Only the real counter is cleared. The display counter kept for the finish upload is
        // untouched.
        this.realCallTimerCounter = 0;
    }

    public void hangupByNoResponse(String hangupReasonType_){
        Logger.log("CallActivity", "hangupByNoResponse:" + hangupReasonType_);
        // A no-response hangup on a perform event always clears the callee flag, even after a
        // button hangup set it.
        if(getCallEventItem()!=null && getCallEventItem().getCallEventType().equalsIgnoreCase(CallEventType.perform)){
            isHungupByCallee = false;
        }
        hangupProcess(hangupReasonType_);
    }

    protected void scheduleTimer(long intervalMills, long startDelayMills, boolean isAddRealTimer){
        if (this.callTimer == null) {
            this.callTimer = new Timer();
            this.callTimerTask = new TimerTask() {
                @Override
                public void run() {
                    callTimerAdder(isAddRealTimer);
                }
            };
            this.callTimer.scheduleAtFixedRate(callTimerTask, startDelayMills, intervalMills);
        }
    }

    protected void resetSharePoolListener(){
        Logger.log("CallActivity", "resetSharePoolListener");
        this.sharePoolListener = null;
        // getSharePool must not be null here.
        getSharePool().setSharePoolListener(null);
    }

    public void hangupByClickingButton(){
        Logger.log("CallActivity", "hangupByClickingButton");
        // Only the callee of a perform event marks the hangup as the callee's. This flag is sent
        // with the finish request.
        if(!isCallOut && getCallEventItem()!=null && getCallEventItem().getCallEventType().equalsIgnoreCase(CallEventType.perform)){
            isHungupByCallee = true;
        }
        String hangupReasonType = HangupReasonType.hangupByCallee;
        if (isCallOut) {
            hangupReasonType = HangupReasonType.hangupByCaller;
        } else {
            hangupReasonType = HangupReasonType.hangupByCallee;
        }
        hangupProcess(hangupReasonType);
    }

    protected void callTimerAdder(boolean isAddRealTimer){
        Logger.log("CallActivity", "callTimerAdder:" + getRealCallTimerCounter());
        Handler callHandler = this.callHandler;
        if(callHandler!=null) {
            // This runs on the Timer thread. UI work is handed to the handler, which runs on the
            // looper of the thread that created it in startTimer.
            synchronized (callHandler){
                if(isAddRealTimer){
                    // Once a face-detect sync request has gone out in show-face mode, the real
                    // counter stops advancing. It stays frozen until the forced hangup.
                    if (!checkIsShowFaceOnMode() || !checkHasSentFaceDetectSyncRequest()) {
                        realCallTimerCounterAdder();
                    }
                }
                callTimerExam();
                callUIHelper.showRandomStamp(true);
                Message msg = new Message();
                msg.what = 1;
                this.callHandler.sendMessage(msg);
                Log.v("CallActivity", "無聲測試a");
                if (!ah.isMute()) {
                    Log.v("CallActivity", "無聲測試b");
                    unmuteAudio();
                }
            }
        }
    }

    protected void callTimerExam(){
        if(getCallEventItem()!=null) {
            synchronized (getCallEventItem()) {
                // A limit below zero other than -1 ends the call for lack of points. -1 means no
                // limit, and a null limit skips this check.
                if ((getCallEventItem().getCallMaxSeconds() != null && getCallEventItem().getCallMaxSeconds() != -1 && getCallEventItem().getCallMaxSeconds() < 0) || (getCallEventItem().getCallVideoMaxSeconds() != null && getCallEventItem().getCallVideoMaxSeconds() != -1 && getCallEventItem().getCallVideoMaxSeconds() < 0) || (getCallEventItem().getCallPhoneMaxSeconds() != null && getCallEventItem().getCallPhoneMaxSeconds() != -1 && getCallEventItem().getCallPhoneMaxSeconds() < 0)) {
                    hangupByNoResponse(HangupReasonType.hangupBecauseNoPoints);
                    uploadHangupRecordProcess(HangupRecordReason.noPoints);
                } else {
                    // Types a, sc, s and a null type use the general limit below. voc and vc use
                    // the video limit, and pc uses the phone limit. Any other type gets no limit
                    // check.
                    if (getCallEventItem().getCallType() != null && !getCallEventItem().getCallType().equals("a") && !getCallEventItem().getCallType().equals("sc") && !getCallEventItem().getCallType().equals("s")) {
                        if (getCallEventItem().getCallType().equals("voc") || getCallEventItem().getCallType().equals("vc")) {
                            if (checkIsShowFaceOnMode()) {
                                // In show-face mode the video limit is measured against the
                                // show-face counter instead of the display counter.
                                int showFaceCounter = getShowFaceTimerCounter();
                                if(getCallEventItem().getCallVideoMaxSeconds() != -1 && showFaceCounter >= getCallEventItem().getCallVideoMaxSeconds()){
                                    Log.v("CallActivity", "][][ bug detect 1:" + showFaceCounter);
                                    hangupByNoResponse(HangupReasonType.hangupBecauseNoPoints);
                                    uploadHangupRecordProcess(HangupRecordReason.noPoints);
                                }
                            } else {
                                if (getCallEventItem().getCallVideoMaxSeconds() != -1 && getDisplayCallTimerCounter() >= getCallEventItem().getCallVideoMaxSeconds()) {
                                    Log.v("CallActivity", "][][ bug detect 2");
                                    hangupByNoResponse(HangupReasonType.hangupBecauseNoPoints);
                                    uploadHangupRecordProcess(HangupRecordReason.noPoints);
                                }
                            }
                        } else if (getCallEventItem().getCallType().equals("pc")) {
                            if (getDisplayCallTimerCounter() >= getCallEventItem().getCallPhoneMaxSeconds()) {
                                hangupByNoResponse(HangupReasonType.hangupBecauseNoPoints);
                                uploadHangupRecordProcess(HangupRecordReason.noPoints);
                            }
                        }
                    } else {
                        if (getCallEventItem().getCallMaxSeconds() != -1 && getDisplayCallTimerCounter() >= getCallEventItem().getCallMaxSeconds()) {
                            hangupByNoResponse(HangupReasonType.hangupBecauseNoPoints);
                            uploadHangupRecordProcess(HangupRecordReason.noPoints);
                        }
                    }
                }
                // The callee's counter is shifted by half the touch-exam interval so both sides do not check at the same moment
                int skewedRealCallTimerCounter;
                if (isCallOut) {
                    skewedRealCallTimerCounter = getRealCallTimerCounter();
                } else {
                    // Integer division, so an odd interval of 7 shifts the callee by 3.
                    skewedRealCallTimerCounter = getRealCallTimerCounter() + (ConfigHelper.getCallTouchExamSeconds(this) / 2);
                }
                // && binds tighter than ||, so the remote check runs on every nonzero multiple of
                // the touch-exam interval, and also at real seconds 1 and 6 whatever the skew.
                // With a 10-second interval the caller checks at 10, 20, 30 and the callee at real
                // 5, 15, 25.
                if (skewedRealCallTimerCounter != 0 && skewedRealCallTimerCounter % ConfigHelper.getCallTouchExamSeconds(this) == 0 || this.getRealCallTimerCounter() == 1 || this.getRealCallTimerCounter() == 6) {
                    checkRemoteStatus();
                }
                Log.v("CallActivity", "checkTime:" + skewedRealCallTimerCounter);
                // Every third skewed second the touch signal is sent (Agora calls only) and the
                // touch exam is read. With a 10-second interval the callee's skew of 5 puts this
                // at real seconds 1, 4, 7 and so on.
                if (skewedRealCallTimerCounter != 0 && skewedRealCallTimerCounter % 3 == 0) {
                    if (this.signalHelper != null) {
                        if (getCallEventItem().isAgora()) {
                            this.signalHelper.willSendTouchToClient(getSharePool().getAgoraClient(), isCallOut);
                        }
                        if (!this.signalHelper.isPassedTouchExam(getCallEventItem().isFromWebCall())) {
                            Log.v("CallActivity", "【由SignalTouch結束通話】");
                        }
                    }
                }
            }
        }
    }

    protected void finishCallEventProcess(int n){
        // Caps total entries at four for the activity's lifetime, retries included. Each entry
        // still unbinds the service even when nothing is uploaded.
        finishCallEventTotalCounter = finishCallEventTotalCounter + 1;
        if(finishCallEventTotalCounter<=4){
            unbindServiceProcess(false);
            String hangupReason = this.hangupReasonType;
            // With no event item, zero no-face seconds are reported.
            int noFaceSeconds = getCallEventItem()!=null? getCallEventItem().getNoFaceSeconds():0;
            // Once isFinishCallEventSuccess is true, no further finish request is sent.
            if(!isFinishCallEventSuccess && n<= 1) {
                try {
                    // An empty reason is not uploaded. The field starts as activityInit, so a
                    // reason is present unless one was set to empty.
                    if(!hangupReason.equals("") && getCallEventItem()!=null && getSharePool()!=null && getSharePool().getMyUserItem()!=null) {
                        Logger.uploadHangupReason(getCallEventItem().getCallEventUid(), getSharePool().getMyUserItem().getUserUid(), hangupReason);
                    }
                    if(n<=1) {
                        if (getCallEventItem() != null) {
                            // previousDisplayCallTimerCounter is sent as the duration. finishTimer
                            // does not clear it, so the order of these two calls does not affect
                            // the value.
                            ApiHelper.finishCallEvent(getCallEventItem().getCallEventUid(), isHungupByCallee, hangupReason, noFaceSeconds, previousDisplayCallTimerCounter, connectionId, CallActivity.this, finishCallEventSuccessCallback);
                        } else if (callEventUid != null) {
                            // Falls back to the stored uid when no event item exists. If both are
                            // null, nothing is sent.
                            ApiHelper.finishCallEvent(callEventUid, isHungupByCallee, hangupReason, noFaceSeconds, previousDisplayCallTimerCounter, connectionId, CallActivity.this, finishCallEventSuccessCallback);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    logException(e);
                    // A failed attempt at n = 0 retries once with n = 1. At n = 2 only the unbind
                    // runs.
                    finishCallEventProcess(n + 1);
                }
            }
        }
    }

    protected void dealMuteMicrophone(){
        Logger.log("CallActivity", "dealMuteMicrophone");
        if(!isTestVoice){
            if (getCallEventItem().getCallType().equals("lsc") || getCallEventItem().getCallType().equals("lmc")) {
                Log.v("CallActivity", "mute");
            } else {
                Log.v("CallActivity", "unmute");
            }
        }
    };

    public void answerProcess() {
        Logger.log("CallActivity", "answerProcess");
        onCallConnectingCommonProcess();

        // For sc calls this side dials out rather than answering an incoming call.
        if (getCallEventItem().getCallType().equals("sc")) {
            callOutProcess(getCallEventItem());

            Logger.log("CallActivity", "sinchCall 2");

            setAudioCallListenerProcess();
        } else {
            Logger.log("CallActivity", "sinchCall 3");
            if (checkIsCallExist()) {
                Logger.log("CallActivity", "answer 3");
                answerCallClient();
            } else {
                // With no call to answer, the finish process runs twice, first with false and then
                // with true as its first argument.
                finishReasonType = FinishReasonType.becauseSinchCallIsNull;
                finishActivityProcess(false, true, "9-1");

                finishActivityProcess(true, true, "9");
            }
        }

        // The open status is reset on both paths, including when the activity is finishing.
        getSharePool().getOpenStatusObject().reset("6");
    }

    protected void hangupProcess(String hangupReasonType) {
        Logger.log("CallActivity", "hangupProcess:" + hangupReasonType);
        this.hangupReasonType = hangupReasonType;
        // In show-face mode an established video call first syncs face detection with the other side, then hangs up by force
        if (this.checkIsPerformingVideoCall() && this.callEventItem.getVideoMode().equals(VideoMode.showFace) && callStatus == 2) {
            Log.v("CallActivity", "showFaceMode is 1");
            // Set before the request is sent, so the timer stops adding real seconds at once.
            hasSentFaceDetectSyncRequest = true;
            if (this.isCallOut) {
                Log.v("CallActivity", "客人端發送sendFaceDetectSyncRequest");
                // Each side sends its own uid first and the other side's uid second.
                String userUid = this.callEventItem.getCallerUserUid();
                String calleeUserUid = this.callEventItem.getCalleeUserUid();
                if(videoFrameHandler!=null) {
                    videoFrameHandler.sendFaceDetectSyncRequest(userUid, calleeUserUid);
                }
            } else {
                Log.v("CallActivity", "主播端發送sendFaceDetectSyncRequest");
                String validUid = this.callEventItem.getCalleeUserUid();
                String calleeUserUid = this.callEventItem.getCallerUserUid();
                if(videoFrameHandler!=null) {
                    videoFrameHandler.sendFaceDetectSyncRequest(validUid, calleeUserUid);
                }
            }
            this.forceHangupThread((isCallOut) ? HangupReasonType.forceThreadHangupByCaller : HangupReasonType.forceThreadHangupByCallee);
        } else {
            this.hangupSubProcess(hangupReasonType);
        }
    }
}
