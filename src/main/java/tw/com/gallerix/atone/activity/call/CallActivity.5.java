package tw.com.gallerix.atone.activity.call;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import tw.com.gallerix.atone.commoninterface.CommonVoipCallInterface;
import tw.com.gallerix.atone.data.AppOpenMethod;
import tw.com.gallerix.atone.data.SilentActionListener;
import tw.com.gallerix.atone.helper.ConfigHelper;
import tw.com.gallerix.atone.helper.LocalDataHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.type.CallEventType;
import tw.com.gallerix.atone.helper.type.SnsType;
import tw.com.gallerix.atone.item.CallEventItem;
import tw.com.gallerix.atone.item.CommonEndCause;
import tw.com.gallerix.atone.item.FinishReasonType;
import tw.com.gallerix.atone.item.HangupReasonType;

/**
 * Base screen for a voice or video call. It keeps per-call state, filters incoming call events by
 * callEventUid, and runs the shared start-up chain.
 */
public abstract class CallActivity extends AppCompatActivity implements FaceDetectInterface, AudioHelperListener, Thread.UncaughtExceptionHandler, CommonVoipCallInterface {

    /**
     * Starts empty. checkEverythingIsOk sets it only when a check fails, so it holds the first
     * failing reason.
     */
    protected String finishReasonType = "";

    protected AudioHelper ah;

    public CallEventItem callEventItem;

    protected boolean isConnectWithInternet = true;
    /**
     * Set to true by a remote hangup event before the UI-thread work is posted. It is never reset
     * to false here.
     */
    protected boolean isHangUp = false;
    /**
     * Written from the hangup event's cause before posting. The posted Runnable reads this field,
     * so a later event may overwrite it before the Runnable runs.
     */
    protected int commonEndCause = 0;

    /**
     * The checks run in order, and each one dereferences what the previous check proved non-null.
     * Only the first failure is recorded. A zero server time fails only for the perform event
     * type. The counter limit is exclusive: 30 passes and 31 fails.
     */
    public boolean checkEverythingIsOk() {
        Logger.log("CallActivity", "checkEverythingIsOk origin finishReasonType:" + finishReasonType);
        boolean isOk = false;
        if (getCallEventItem() == null) {
            this.finishReasonType = FinishReasonType.becauseCeiIsNull;
        }
        else if (getCallEventItem().getCallGetServerTime().longValue() == 0L &&
                getCallEventItem().getCallEventType().equals(CallEventType.perform)) {
            this.finishReasonType = FinishReasonType.becauseServerTimeIsZero;
        }
        else if (getSharePool() == null) {
            this.finishReasonType = FinishReasonType.becauseSharePoolIsNull;
        }
        else if (getSharePool().getMyUserItem() == null) {
            this.finishReasonType = FinishReasonType.becauseMyUserItemIsNull;
        }
        else if (getRealCallTimerCounter() > 30) {
            this.finishReasonType = FinishReasonType.becauseCounterIsRunning;
            Logger.log("CallActivity", "readCallTimerCounter:" + getRealCallTimerCounter());
        }
        else {
            isOk = true;
        }

        Logger.log("CallActivity", "checkEverythingIsOk new finishReasonType:" + finishReasonType);
        return isOk;
    }

    /**
     * Precondition: getCallEventItem() and its server time must be non-null, or this throws. The
     * gap is absolute, so a device clock that runs ahead or behind is treated alike. For example,
     * device 1,000,500 ms and server 1,000,000 ms give a gap of 500.
     */
    public boolean checkTimeSync() {
        long serverTime = getCallEventItem().getCallGetServerTime().longValue();
        Logger.log("CallActivity", "serverTime:" + serverTime);
        long deviceTime = System.currentTimeMillis();
        Logger.log("CallActivity", "deviceTime:" + deviceTime);
        long gap = Math.abs(deviceTime - serverTime);
        Logger.log("CallActivity", "gap:" + gap);

        if (getCallEventItem().getCallEventType().equals(CallEventType.normal) ||
                gap < ConfigHelper.timeSyncGap) {
            Logger.log("CallActivity", "checkTimeSync == true");
            return true;
        }

        Logger.log("CallActivity", "checkTimeSync == false");
        return true;
    }

    /**
     * Null views or text are ignored. If the shown text already equals the new text, neither
     * setText nor bringToFront runs, so repeated calls cause no redraw.
     */
    protected void setTextToTextView(TextView tv, String text, boolean isReDesign) {
        if (tv != null) {
            if (text != null) {
                if (!tv.getText().equals(text)) {
                    tv.setText(text);

                    if (isReDesign) {
                        tv.bringToFront();
                    }
                }
            }
        }
    }

    /**
     * A null argument throws. With no call item, every event is treated as belonging to another
     * call.
     */
    private boolean checkCallEventUid(String callEventUid) {
        return getCallEventItem() != null && callEventUid.equals(getCallEventItem().getCallEventUid());
    }

    /**
     * No-face seconds are counted only after the trial time has ended.
     */
    protected void checkStartDetectShowFace() {
        if(!checkIsDuringTrialTime()) {
            if (videoFrameHandler != null) {
                videoFrameHandler.startCountNoFaceSeconds();
            }
        }
    }

    public TextView miniInfoTextView;
    public ImageButton showFaceButton;

    public VideoFrameHandler videoFrameHandler;

    /**
     * The mute prompt takes priority over the volume prompt. While offline, the existing text is
     * left as it is. An empty string clears the prompt without bringing the view to front. Any
     * exception is logged instead of propagated.
     */
    public void checkVolume() {
        try {
            if(ah != null && miniInfoTextView != null) {
                if (ah.isMute()) {
                    setTextToTextView(miniInfoTextView, "您已關閉麥克風", true);
                } else if (isConnectWithInternet) {

                    if (ah != null && ah.checkCurrentVolumn(this)) {
                        setTextToTextView(miniInfoTextView, "", false);
                    } else {
                        setTextToTextView(miniInfoTextView, "請調高手機音量", true);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logException(e);
        }

    }

    /**
     * Overwritten by a remote hangup with the side that hung up, and later passed to
     * hangupSubProcess.
     */
    protected String hangupReasonType = HangupReasonType.activityInit;

    /**
     * Builds a new listener on each call. Every handler first matches the event's callEventUid
     * against the current call, so events for other calls are ignored.
     */
    protected SilentActionListener getSilentActionListener() {
        Log.v("CallActivity", "CheckPoint 9: 設定getSilentActionListener");
        SilentActionListener silentActionListener = new SilentActionListener() {

            @Override
            public void didReceiveSingleConCallHangUp(int commonEndCause, String callEventUid) {
                Logger.log("CallActivity", "didReceiveSingleConCallHangUp");

                // A null callEventUid throws here.
                if(getCallEventItem() != null &&
                        callEventUid.equals(getCallEventItem().getCallEventUid())) {
                    callEndedUI(CallActivity.this.commonEndCause);
                    finishCallCommonProcess(true, false);
                    if(checkIsCallExist()) {
                        hangupCallClient(CommonEndCause.hungUp, false);
                    }
                }
                else{
                    Logger.log("CallActivity", "CallEventUid不符，不執行silentAction:hangUpConCall");
                }
            }

            @Override
            public void didReceiveSingleConCallAnswered(String callEventUid) {
                Logger.log("CallActivity", "didReceiveSingleConCallAnswered");

                if(getCallEventItem() != null &&
                        callEventUid.equals(getCallEventItem().getCallEventUid())) {

                    onCallEstablishedProcess();
                }
            }

            @Override
            public void didReceiveOpenTokCallHangUp(int commonEndCause, String callEventUid) {
                Logger.log("CallActivity", "didReceiveOpenTokCallHangUp:" + commonEndCause + " callEventUid:" + callEventUid);
                Logger.log("CallActivity", "測試點數用盡didReceiveOpenTokCallHangUp");
                // Both fields are set before posting, so code that checks isHangUp sees the hangup
                // before the UI work runs.
                if(checkCallEventUid(callEventUid)) {
                    CallActivity.this.commonEndCause = commonEndCause;
                    isHangUp = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // While callStatus is 3, neither the client hangup nor the finish step
                            // runs.
                            if(checkIsCallExist() &&
                                    callStatus != 3) {
                                hangupCallClient(CallActivity.this.commonEndCause, false);
                            }
                            if(callStatus != 3) {
                                // When this side placed the call, a remote hangup came from the
                                // callee. Otherwise it came from the caller.
                                if(isCallOut) {
                                    hangupReasonType = HangupReasonType.hangupByCallee;
                                }
                                else{
                                    hangupReasonType = HangupReasonType.hangupByCaller;
                                }
                                finishCallCommonProcess(true, false);

                                callEndedUI(CommonEndCause.hungUp);
                            }
                        }
                    });
                }
                else{
                    Logger.log("CallActivity", "CallEventUid不符，不執行silentAction:hangUpOpenTokCall");
                }
            }

            @Override
            public void didReceiveOpenTokCallAnswered(String callEventUid) {
                Logger.log("CallActivity", "didReceiveOpenTokCallAnswered(openTok不會呼叫，因為在onStreamReceived與onConnected@OpenTokCallActivity已呼叫");

                if(checkCallEventUid(callEventUid)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onCallEstablishedProcess();
                        }
                    });
                }

            }

            @Override
            public void didReceiveAgoraCallHangUp(int commonEndCause, String callEventUid) {
                Logger.log("CallActivity", "didReceiveAgoraCallHangUp:" + commonEndCause + " callEventUid:" + callEventUid);
                Logger.log("CallActivity", "測試點數用盡didReceiveAgoraCallHangUp");
                // Same sequence as the OpenTok hangup: store the cause and flag, then hang up the
                // client and finish on the UI thread.
                if(checkCallEventUid(callEventUid)) {
                    CallActivity.this.commonEndCause = commonEndCause;
                    isHangUp = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(checkIsCallExist() &&
                                    callStatus != 3) {
                                hangupCallClient(CallActivity.this.commonEndCause, false);
                            }
                            if(callStatus != 3) {
                                if(isCallOut) {
                                    hangupReasonType = HangupReasonType.hangupByCallee;
                                }
                                else{
                                    hangupReasonType = HangupReasonType.hangupByCaller;
                                }
                                finishCallCommonProcess(true, false);

                                callEndedUI(CommonEndCause.hungUp);
                            }
                        }
                    });
                }
                else{
                    Logger.log("CallActivity", "CallEventUid不符，不執行silentAction:hangUpOpenTokCall");
                }
            }

            @Override
            public void didReceiveAgoraCallAnswered(String callEventUid) {
                Logger.log("CallActivity", "didReceiveAgoraCallAnswered");
                if(checkCallEventUid(callEventUid)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onCallEstablishedProcess();
                        }
                    });
                }
            }

            @Override
            public void didReceiveTimeSync(String callEventUid) {
                Log.v("CallActivity", "didReceiveTimeSync:" + callEventUid);

                if(checkCallEventUid(callEventUid)) {
                    didReceiveTimeSyncProcess(callEventUid);
                }
            }

            @Override
            public void didReceiveFaceDetectInfo(final FaceDetectItem fdi) {
                Logger.log("CallActivity", "didReceiveFaceDetectInfo");
                // Face-detect events are matched with checkIsCorrectFdi rather than
                // checkCallEventUid.
                if(checkIsCorrectFdi(fdi.getCallEventUid())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.log("CallActivity", "videoFrameHandler:" + videoFrameHandler);
                            if(videoFrameHandler != null) {
                                Logger.log("CallActivity", "didReceiveFaceDetectInfo 2");
                                videoFrameHandler.didReceiveFaceDetectInfoProcess(fdi);
                            }
                        }
                    });
                }
            }

            @Override
            public void didReceiveFaceDetectControl(String fdiCallEventUid, final boolean isTurnOn, final long publishTimestamp) {
                Logger.log("CallActivity", "didReceiveFaceDetectControl");
                Log.v("CallActivity", "isTurnOn:" + isTurnOn);
                Log.v("CallActivity", "publishTimestamp:" + publishTimestamp);
                if(checkIsCorrectFdi(fdiCallEventUid)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (videoFrameHandler != null) {
                                videoFrameHandler.didReceiveFaceDetectControlProcess(isTurnOn, publishTimestamp);
                            }
                        }
                    });
                }
            }

            @Override
            public void didReceiveFaceDetectControlResponse(final boolean isTurnOnDetectFace, final FaceDetectItem fdi) {
                Logger.log("CallActivity", "didReceiveFaceDetectControlResponse");
                Logger.log("CallActivity", "---- isTurnOnDetectFace:" + isTurnOnDetectFace);
                if(checkIsCorrectFdi(fdi.getCallEventUid())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (videoFrameHandler != null) {
                                videoFrameHandler.didReceiveFaceDetectControlResponseProcess(isTurnOnDetectFace, fdi.getPublishTimestamp(), fdi);
                            }
                            // Runs even when videoFrameHandler is null, so the button is
                            // re-enabled in every case.
                            setButtonEnable(showFaceButton);
                        }
                    });
                }
            }

            @Override
            public void didReceiveFaceDetectSyncRequest(final FaceDetectItem fdi) {
                Log.v("CallActivity", "didReceiveFaceDetectSyncRequest");
                if(checkCallEventUid(fdi.getCallEventUid())) {
                    // The two uid arguments swap with isCallOut: the caller uid goes first when
                    // isCallOut is true. Only the caller side stores the received item.
                    if (isCallOut) {
                        if (videoFrameHandler != null) {
                            videoFrameHandler.setLatestFaceDetectItem(fdi);
                            videoFrameHandler.sendFaceDetectSyncResponse(callEventItem.getCallerUserUid(), callEventItem.getCalleeUserUid());
                            // Reached only when videoFrameHandler exists. Without a handler, no
                            // response is sent and no hangup step runs.
                            hangupSubProcess(hangupReasonType);
                        }
                    } else {
                        if (videoFrameHandler != null) {
                            videoFrameHandler.sendFaceDetectSyncResponse(callEventItem.getCalleeUserUid(), callEventItem.getCallerUserUid());
                            hangupSubProcess(hangupReasonType);
                        }
                    }
                }
            }

            @Override
            public void didReceiveFaceDetectSyncResponse(FaceDetectItem fdi) {
                Log.v("CallActivity", "didReceiveFaceDetectSyncResponse");
                // Both branches hang up, but only when videoFrameHandler is non-null. The caller
                // side also keeps the received item.
                if(checkCallEventUid(fdi.getCallEventUid())) {
                    if (videoFrameHandler != null) {
                        if (isCallOut) {
                            videoFrameHandler.setLatestFaceDetectItem(fdi);
                            hangupSubProcess(hangupReasonType);
                        } else {
                            hangupSubProcess(hangupReasonType);
                        }
                    }
                }
            }

        };
        return silentActionListener;
    }

    public String callEventUid;
    public int callStatus;
    public boolean isCallOut;

    /**
     * Requires getSharePool() and its open status to be non-null. callEventUid is copied only when
     * a call item exists; otherwise it keeps its earlier value. Unknown open methods are only
     * logged, and nothing is initialised.
     */
    public void initProcess() {
        Logger.log("CallActivity", "initProcess");
        if(getCallEventItem() != null) {
            callEventUid = getCallEventItem().getCallEventUid();
        }

        if(getSharePool().getOpenStatusObject().getAppOpenMethod() == AppOpenMethod.bySchemeUrlForInstantCall){
            isCallOut = true;
            LocalDataHelper ldh = new LocalDataHelper(this);
            // The previous value is read before it is replaced with this instant call's uid.
            String latestCallEventUid = ldh.getString("latestCallEventUid");
            ldh.setValue("latestCallEventUid", getSharePool().getOpenStatusObject().getSchemeUrlObject().getInstantCallEventUid());
            Logger.log("CallActivity","[check latestCallEventUid]:" + latestCallEventUid + " InstantCallEventUid():" + getSharePool().getOpenStatusObject().getSchemeUrlObject().getInstantCallEventUid());
            if(latestCallEventUid == null) {
                Logger.log("CallActivity","[initProcess 1]");
                initSharePoolProcess();
            }
            else{
                Logger.log("CallActivity","[initProcess 2]");
                initSharePoolProcess();
            }
        }
        else if(getSharePool().getOpenStatusObject().getAppOpenMethod() == AppOpenMethod.byClickIcon){
            // Only the four call SNS types go through the call path. Any other payload goes to
            // checkPermissions.
            if(getSharePool().getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.phoneCall) ||
                    getSharePool().getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.singleConCall) ||
                    getSharePool().getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.openTokCall) ||
                    getSharePool().getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.agoraCall)) {
                Logger.log("CallActivity", "[openTokCall 1]:" + isHangUp);
                isCallOut = false;

                LocalDataHelper ldh = new LocalDataHelper(this);
                String latestPhoneCallEventUid = ldh.getString("latestPhoneCallEventUid");
                if (latestPhoneCallEventUid == null) {
                    Logger.log("CallActivity", "[initProcess 1]");
                    initSharePoolProcess();
                } else {
                    // When the payload's call uid matches the stored one (ignoring case), the app
                    // redirects to the main screen instead of initialising.
                    if (latestPhoneCallEventUid.equalsIgnoreCase(getSharePool().getOpenStatusObject().getPayloadObject().getOpenTokCallEventUid())) {
                        Logger.log("CallActivity", "[Redirect to MainActivity 2]");
                        redirectToMainActivity();
                    } else {
                        Logger.log("CallActivity", "[initProcess 2]");
                        initSharePoolProcess();
                    }
                }
            }
            else{
                Logger.log("CallActivity","[initUIProcess checkPermissions]");
                checkPermissions(true);


            }
        }
        else{
            Logger.log("CallActivity", "[Unknown 1]:" + getSharePool().getOpenStatusObject().getAppOpenMethod());
        }
    }

    protected void initSharePoolProcess() {
        // Passes this activity as the callback target for the batch fetch.
        getSharePool().fetchBatchProcess(this);
    }

    /**
     * Same flow as the fromBundle variant. A null item takes the Dead path instead of being
     * stored.
     */
    public void setCallEventItem_PreLog_1_fromDataHolder(CallEventItem callEventItem) {
        Logger.log("CallActivity", "[setCallEventItem_PreLog_1]");
        if(callEventItem != null) {
            setCallEventItem(callEventItem);
            setCallEventItem_Succ_1();
        }
        else{
            setCallEventItem_Dead_1();
        }
    }

    public void setCallEventItem_PreLog_1_fromBundle(CallEventItem callEventItem) {
        Logger.log("CallActivity", "[setCallEventItem_PreLog_1]");
        if(callEventItem != null) {
            setCallEventItem(callEventItem);
            setCallEventItem_Succ_1();
        }
        else{
            setCallEventItem_Dead_1();
        }
    }

    /**
     * Picks an open-method hook. The base hooks all end in setCallEventItem_Succ_1, so subclasses
     * override them to change the outcome.
     */
    public void setCallEventItem_Dead_1() {
        Logger.log("CallActivity", "setCallEventItem_Dead_1");
        if(getSharePool().getOpenStatusObject().getAppOpenMethod() == AppOpenMethod.bySchemeUrlForInstantCall){
            setCallEventItem_InstantCall_1();
        }
        else if(getSharePool().getOpenStatusObject().getAppOpenMethod() == AppOpenMethod.byClickIcon){
            if(getSharePool().getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.phoneCall)) {
                setCallEventItem_PhoneCall_1();
            }
            else{
                setCallEventItem_Click_1();
            }
        }
        else{
            setCallEventItem_Succ_1();
        }
    }

    protected void setCallEventItem_PhoneCall_1() {
        setCallEventItem_Succ_1();
    }
    protected void setCallEventItem_InstantCall_1() {
        setCallEventItem_Succ_1();
    }
    protected void setCallEventItem_Click_1() {
        setCallEventItem_Succ_1();
    }

    public void setCallEventItem_NoCei_1() {
        setCallEventItem_Succ_1();
    }

    public void setCallEventItem_NoBundle_1() {
        setCallEventItem_Succ_1();
    }

    /**
     * Every path through the first stage ends here. initProcess then assigns callEventUid.
     */
    public void setCallEventItem_Succ_1() {
        Logger.log("CallActivity", "setCallEventItem_Succ_1");
        initProcess();//賦予callEventUid

    }

    /**
     * A null item takes the Dead path. Otherwise the item is stored before the second-stage
     * success step.
     */
    public void setCallEventItem_PreLog_2_fromInstantCall(CallEventItem callEventItem) {
        Logger.log("CallActivity", "setCallEventItem_PreLog_2_fromInstantCall:" + callEventItem);
        if(callEventItem != null) {
            setCallEventItem(callEventItem);
            setCallEventItem_Succ_2();
        }
        else{
            setCallEventItem_Dead_2();
        }
    }

    public void setCallEventItem_Dead_2() {
        setCallEventItem_Succ_2();

        if(getSharePool().getOpenStatusObject().getAppOpenMethod() == AppOpenMethod.bySchemeUrlForInstantCall){
            setCallEventItem_InstantCall_2();
        }
        else if(getSharePool().getOpenStatusObject().getAppOpenMethod() == AppOpenMethod.byClickIcon){
            if(getSharePool().getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.phoneCall)) {
                setCallEventItem_PhoneCall_2();
            }
            else{
                setCallEventItem_Click_2();
            }
        }
        else{
            setCallEventItem_Succ_2();
        }
    }

    protected void setCallEventItem_PhoneCall_2() {
        setCallEventItem_Succ_2();
    }

    protected void setCallEventItem_InstantCall_2() {
        setCallEventItem_Succ_2();
    }

}
