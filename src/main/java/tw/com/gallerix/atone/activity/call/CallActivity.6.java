package tw.com.gallerix.atone.activity.call;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;
import tw.com.gallerix.atone.commoninterface.CommonVoipCallInterface;
import tw.com.gallerix.atone.data.AppOpenMethod;
import tw.com.gallerix.atone.data.SharePool;
import tw.com.gallerix.atone.helper.ApiHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.type.CallEventResult;
import tw.com.gallerix.atone.helper.type.JsonHelper;
import tw.com.gallerix.atone.helper.type.SnsType;
import tw.com.gallerix.atone.item.CallEventItem;
import tw.com.gallerix.atone.item.FinishReasonType;
import tw.com.gallerix.atone.item.HangupReasonType;

/**
 * Shared call-screen flow. It works out how the app was opened and where the call item comes from,
 * checks permissions and call state, and then dials, waits or finishes the screen.
 */
abstract public class CallActivity extends AppCompatActivity implements FaceDetectInterface, AudioHelperListener, Thread.UncaughtExceptionHandler, CommonVoipCallInterface {

    protected String phoneCallNumber;
    protected String finishReasonType = "";

    public CallEventItem callEventItem;
    public boolean isCallOut;
    public boolean isAudioPermission = false;
    public boolean isCameraPermission = false;
    public boolean isBluetoothPermission =false;
    protected boolean isHangUp = false;
    protected AudioHelper ah;
    public VideoFrameHandler videoFrameHandler;


    /**
     * The click path goes straight to the success step and refreshes the UI instead of requesting
     * permissions.
     */
    protected void setCallEventItem_Click_2() {
        setCallEventItem_Succ_2();
    }

    public void setCallEventItem_Succ_2() {
        checkPermissions(true);
        Logger.log("CallActivity", "$$$");
    }

    /**
     * Routes by direction and open method. Each variant here only calls initUIProcess, so
     * overriding one affects just that combination. The PhoneCall variants are not reached from
     * this method.
     */
    public void initUIProcess_PreLog() {
        if (isCallOut) {
            if (getSharePool().getOpenStatusObject().getAppOpenMethod() == AppOpenMethod.bySchemeUrlForInstantCall) {
                initUIProcess_CallOut_InstantCall();
            } else if (getSharePool().getOpenStatusObject().getAppOpenMethod() == AppOpenMethod.byClickIcon) {
                initUIProcess_CallOut_Click();
            } else {
                initUIProcess_CallOut();
            }
        } else if (getSharePool().getOpenStatusObject().getAppOpenMethod() == AppOpenMethod.bySchemeUrlForInstantCall) {
            initUIProcess_CallIn_InstantCall();
        } else if (getSharePool().getOpenStatusObject().getAppOpenMethod() == AppOpenMethod.byClickIcon) {
            initUIProcess_CallIn_Click();
        } else {
            initUIProcess_CallIn();
        }
    }

    public void initUIProcess_CallOut() {
        initUIProcess();
    }

    public void initUIProcess_CallOut_InstantCall() {
        initUIProcess();
    }

    public void initUIProcess_CallOut_PhoneCall() {
        initUIProcess();
    }

    public void initUIProcess_CallOut_Click() {
        initUIProcess();
    }

    public void initUIProcess_CallIn() {
        initUIProcess();
    }

    public void initUIProcess_CallIn_InstantCall() {
        initUIProcess();
    }

    public void initUIProcess_CallIn_PhoneCall() {
        initUIProcess();
    }

    public void initUIProcess_CallIn_Click() {
        initUIProcess();
    }


    /**
     * Picks the source of the call item from how the app was opened. A scheme-URL instant call is
     * always outgoing. A clicked notification is always incoming for phoneCall, singleConCall and
     * agoraCall. openTokCall does nothing here, and any other type goes to sinchCallBundleProcess.
     * Any exception, including a null open status, payload or sns type, finishes the screen with
     * becauseGetBundleIsNull.
     */
    public void getBundle() {
        Logger.log("CallActivity", "getBundle");
        try {
            if (getSharePool().getOpenStatusObject().getAppOpenMethod() == AppOpenMethod.bySchemeUrlForInstantCall) {
                Logger.log("CallActivity", "[Deadend3 ?]");
                CallEventItem cei = getSharePool().getOpenStatusObject().getSchemeUrlObject().getCallEventItem();
                Logger.log("CallActivity", "cei:" + cei);
                isCallOut = true;
                setCallEventItem_PreLog_1_fromBundle(cei);
            } else if (getSharePool().getOpenStatusObject().getAppOpenMethod() == AppOpenMethod.byClickIcon) {
                if (getSharePool().getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.phoneCall)) {
                    phoneCallNumber = getSharePool().getOpenStatusObject().getPayloadObject().getPhoneCallNumber();
                    CallEventItem cei = getSharePool().getOpenStatusObject().getPayloadObject().getCallEventItem();
                    isCallOut = false;
                    Logger.log("CallActivity", "phoneCallNumber 1:" + phoneCallNumber);
                    setCallEventItem_PreLog_1_fromBundle(cei);
                } else if (getSharePool().getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.singleConCall)) {
                    CallEventItem cei = getSharePool().getOpenStatusObject().getPayloadObject().getCallEventItem();
                    isCallOut = false;
                    setCallEventItem_PreLog_1_fromBundle(cei);
                } else if (!getSharePool().getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.openTokCall)) {
                    if (getSharePool().getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.agoraCall)) {
                        Logger.log("CallActivity", "agoraCall getBundle 1:" + phoneCallNumber);
                        CallEventItem cei = getSharePool().getOpenStatusObject().getPayloadObject().getCallEventItem();
                        isCallOut = false;

                        // Only the agoraCall path resets the status to 0, and it does so before
                        // the item is loaded.
                        setCallStatus(0, "2020-11-26新增");

                        setCallEventItem_PreLog_1_fromBundle(cei);
                    } else {
                        Logger.log("CallActivity", "other situations, such as callInProcess. @ getBundle()");
                        sinchCallBundleProcess();
                    }
                }
            } else {
                Logger.log("CallActivity", "other situations 2");
            }
        } catch (Exception e) {
            Logger.log("CallActivity", "getBundleException");
            e.printStackTrace();

            FirebaseCrashlytics.getInstance().setCustomKey("getBundleException", "1");
            logException(e);
            Logger.uploadCusLog("getBundleNull");
            Logger.setNeedUploadCusLog(true);

            finishReasonType = FinishReasonType.becauseGetBundleIsNull;
            // Every failure path in this class finishes in two steps: first with false, then with
            // true. The tag strings ("7-1", "7") show which path ran. Keep both calls and keep
            // them in this order.
            finishActivityProcess(false, true, "7-1");
            finishActivityProcess(true, true, "7");
        }
    }



    /**
     * The data holder is tried first and the intent extras second. isCallOut is read from the
     * holder even when its item is null. In that case the extras value overwrites it.
     */
    protected void sinchCallBundleProcess() {
        CallEventItem cei = CallDataHolder.getHolder().getCallEventItem();
        isCallOut = CallDataHolder.getHolder().getIsCallOut();
        if (cei == null) {
            Intent intent = this.getIntent();
            if (intent != null) {
                Logger.log("CallActivity", "intent is not null");
                Bundle bundle = intent.getExtras();
                cei = (CallEventItem) bundle.getSerializable("callEventItem");
                // getBoolean returns false when the key is absent, so an item without this flag is
                // treated as incoming.
                isCallOut = bundle.getBoolean("isCallOut");
                if (cei == null) {
                    setCallEventItem_NoCei_1();
                } else {
                    setCallEventItem_PreLog_1_fromBundle(cei);
                }
            } else {
                Logger.log("CallActivity", "intent is null");
                finishReasonType = FinishReasonType.becauseIntenIsNull;
                finishActivityProcess(false, true, "6-1");
                finishActivityProcess(true, true, "6");
            }
        } else {
            setCallEventItem_PreLog_1_fromDataHolder(cei);
        }
        // The holder is cleared on every path, so a later call cannot pick up this call's item or
        // direction.
        CallDataHolder.destroy();
    }



    public void onVideoTrackAddedProcess() {
        Logger.log("CallActivity", "onVideoTrackAddedProcess");
        setVideoView(true);
        setCaptureDevicePosition(true);


        // The audio helper is only started for calls that are not video and when
        // checkIsPerformingSecretCallOutCall(false) is false. Video calls skip it.
        if (!checkIsVideoCall() && !checkIsPerformingSecretCallOutCall(false)) {
            ah.onAudioCallStarted(this, isCallOut);
        }
    }


    /**
     * Nothing proceeds unless both audio and camera are granted. Otherwise the permission alert is
     * shown, and Bluetooth only changes what that alert reports. After that, the gates run in
     * order: call item present, checkEverythingIsOk, checkTimeSync, then call type. A missing item
     * finishes the screen. A failed "everything ok" check hangs up with status 16. A failed time
     * sync shows status 15 and leaves the call waiting.
     */
    public void checkPermissions(boolean isRefreshUI) {
        Logger.log("CallActivity", "checkPermissions");
        boolean isCamera = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        boolean isAudio = (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        Logger.log("CallActivity", "isAudio:" + isAudio);
        Logger.log("CallActivity", "isCamera:" + isCamera);
        boolean isBluetooth = (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);


        // Before Android 12 (API 31), BLUETOOTH_CONNECT is not a runtime permission and
        // checkSelfPermission reports it as denied. So it is counted as granted on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            isBluetooth = true;
        }

        if (isAudio && isCamera) {
            Log.v("CallActivity", "permission Check 1");
            if (getCallEventItem() != null) {
                Log.v("CallActivity", "permission Check 2");

                if (checkEverythingIsOk()) {
                    Log.v("CallActivity", "permission Check 3");
                    if (checkTimeSync()) {
                        Log.v("CallActivity", "permission Check 4");

                        //【You Can Start Call】

                        if (getCallEventItem().getCallType().equals("voc") || getCallEventItem().getCallType().equals("vc")) {
                            Log.v("CallActivity", "permission Check 5");
                            Log.v("CallActivity", "isRefreshUI:" + isRefreshUI);

                            if (isAudio && isCamera) {
                                Log.v("CallActivity", "permission Check 6");
                                initUIProcess_PreLog();
                            } else {
                                if (isAudio && !isCamera) {
                                    if (isRefreshUI) {
                                        if (isBluetooth) {
                                            setCallStatus(13, "CallStatus.needCameraPermission");
                                        } else {
                                            setCallStatus(18, "CallStatus.needCameraBluetoothPermission");
                                        }
                                        refreshWidgets();
                                    } else {
                                        getSharePool().askForPermissions(this, false, true);
                                    }
                                } else if (!isAudio && isCamera) {
                                    if (isRefreshUI) {
                                        if (isBluetooth) {
                                            setCallStatus(12, "CallStatus.needAudioPermission");
                                        } else {
                                            setCallStatus(17, "CallStatus.needAudioBluetoothPermission");
                                        }
                                        refreshWidgets();
                                    } else {
                                        getSharePool().askForPermissions(this, true, false);
                                    }
                                } else if (!isAudio && !isCamera) {
                                    if (isRefreshUI) {
                                        if (isBluetooth) {
                                            setCallStatus(14, "CallStatus.needAudioAndCameraPermission");
                                        } else {
                                            setCallStatus(19, "CallStatus.needAudioAndCameraBluetoothPermission");
                                        }
                                        refreshWidgets();
                                    } else {
                                        getSharePool().askForPermissions(this, true, true);
                                    }
                                }
                            }
                        } else if (getCallEventItem().getCallType().equals("s")) {
                            Logger.log("CallActivity", "this.isCallOut:" + isCallOut);
                            if (!isCamera && isAudio) {
                                if (!isCallOut) {
                                    initUIProcess_PreLog();
                                } else {
                                    initUIProcess_PreLog();
                                }
                            } else {
                                if (!isAudio) {
                                    if (isRefreshUI) {
                                        setCallStatus(12, "CallStatus.needAudioPermission");
                                        refreshWidgets();
                                    } else {
                                        getSharePool().askForPermissions(this, true, false);
                                    }
                                } else {
                                    initUIProcess_PreLog();
                                }
                            }
                        } else if (getCallEventItem().getCallType().equals("a") || getCallEventItem().getCallType().equals("sc") || getCallEventItem().getCallType().equals("lsc")) {
                            if (!isAudio) {
                                if (isRefreshUI) {
                                    setCallStatus(12, "CallStatus.needAudioPermission 1");
                                    refreshWidgets();
                                } else {
                                    getSharePool().askForPermissions(this, true, false);
                                }
                            } else {
                                initUIProcess_PreLog();
                            }
                        } else if (getCallEventItem().getCallType().equals("pc")) {
                            if (!isAudio) {
                                if (isRefreshUI) {
                                    setCallStatus(12, "CallStatus.needAudioPermission 2");
                                    refreshWidgets();
                                } else {
                                    getSharePool().askForPermissions(this, true, false);
                                }
                            } else {
                                initUIProcess_PreLog();
                            }
                        }
                    } else {
                        setCallStatus(15, "CallStatus.needTimeSync");
                        Logger.log("CallActivity", "checkTimeSync == false");
                        Logger.uploadCusLog("checkTimeSync");
                        refreshWidgets();
                    }
                } else {
                    Logger.log("CallActivity", "isEverythingIsOk == false");
                    setCallStatus(16, "CallStatus.notOk");
                    Logger.uploadCusLog("checkIsEverythingOk(2)");
                    hangupProcess("not OK");
                    refreshWidgets();
                }
            } else {
                Logger.log("CallActivity", "deadend");
                finishReasonType = FinishReasonType.becauseCeiIsNull_3;
                finishActivityProcess(false, true, "5-1");
                finishActivityProcess(true, true, "5");
            }
        } else {
            SharePool sp = new SharePool();
            sp.showPermissionAlert(this, isAudio, isCamera, isBluetooth, true);
        }
    }


    /**
     * Stores the three results in the public fields. onCreateSub runs only when audio, camera and
     * Bluetooth are all granted. Otherwise audio and camera are requested.
     */
    public void checkPermissionsPure() {
        Logger.log("CallActivity", "checkPermissionsPure");
        isCameraPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        isAudioPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        Logger.log("CallActivity", "isAudio:" + isAudioPermission);
        Logger.log("CallActivity", "isCamera:" + isCameraPermission);
        isBluetoothPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            isBluetoothPermission = true;
        }

        if (isAudioPermission && isCameraPermission && isBluetoothPermission) {
            Logger.log("CallActivity", "isAudio && isCamera && isBluetooth");
            onCreateSub();
        } else {
            Logger.log("CallActivity", "askForPermissions");
            getSharePool().askForPermissions(this, true, true);
        }
    }

    /**
     * True once a frame handler has been assigned.
     */
    public boolean checkIsVideoFrameHandlerCreated() {
        return videoFrameHandler != null;
    }

    /**
     * Usable only in show-face-on mode and once the handler exists.
     */
    public boolean checkVideoFrameHandlerUsable() {
        return checkIsShowFaceOnMode() && checkIsVideoFrameHandlerCreated();
    }

    /**
     * Listeners are added on every path, including ones that never dial. For an outgoing call, a
     * null, empty or "available" callee status dials. "busy" shows status 7, except for "lsc" and
     * "lmc", which dial anyway. "offline" shows status 8. Any other status neither dials nor
     * changes the status. Status comparisons ignore case.
     */
    public void initUIProcess() {
        Logger.log("CallActivity", "initUIProcess");
        Log.v("CallActivity", "CheckPoint 9-2: initUIProcess");
        addCallListenerProcess();
        if (isCallOut) {
            if (getCallEventItem().getCallEventCalleeStatus() != null && !getCallEventItem().getCallEventCalleeStatus().equals("") && !getCallEventItem().getCallEventCalleeStatus().equalsIgnoreCase("available")) {
                if (getCallEventItem().getCallEventCalleeStatus().equalsIgnoreCase("busy")) {
                    if (!getCallEventItem().getCallType().equals("lsc") && !getCallEventItem().getCallType().equals("lmc")) {
                        setCallStatus(7, "CallStatus.calleeBusy");
                    } else {
                        callOutProcess(getCallEventItem());
                        setCallStatus(0, "initUIProcess 2");
                    }
                } else if (getCallEventItem().getCallEventCalleeStatus().equalsIgnoreCase("offline")) {
                    setCallStatus(8, "CallStatus.calleeOffline");
                }
            } else {
                callOutProcess(getCallEventItem());
                setCallStatus(0, "initUIProcess 1");
            }
        } else if (getCallEventItem().getCallType().equals("pc")) {
            Logger.log("CallActivity", "this.getCallEventItem():" + getCallEventItem());
            Logger.log("CallActivity", "SharePool.getOpenStatusObject():" + getSharePool().getOpenStatusObject());
            if (getSharePool().getOpenStatusObject().getPayloadObject().isValid(this)) {
                setCallStatus(0, "initUIProcess 3");
                if (getCallEventItem().getCallType().equals("pc")) {
                    if (getCallEventItem().getCallEventCalleeStatus() != null && !getCallEventItem().getCallEventCalleeStatus().equals("") && !getCallEventItem().getCallEventCalleeStatus().equalsIgnoreCase("available")) {
                        if (getCallEventItem().getCallEventCalleeStatus().equalsIgnoreCase("busy")) {
                            Logger.log("CallActivity", "calleeBusy 1");
                            setCallStatus(7, "CallStatus.calleeBusy");
                        } else if (getCallEventItem().getCallEventCalleeStatus().equalsIgnoreCase("offline")) {
                            Logger.log("CallActivity", "calleeOffline 1");
                            setCallStatus(8, "CallStatus.calleeOffline");
                        }
                    } else {
                        callOutProcess(getCallEventItem());
                        setCallStatus(0, "initUIProcess 4");
                        Logger.log("CallActivity", "calling 1");
                    }
                }
            } else {
                Logger.log("CallActivity", "calleeOffline 2");
                setCallStatus(8, "CallStatus.calleeOffline 2");
            }
        }
        refreshWidgets();
    }

    /**
     * Permission to start is checked twice: once before the request and again on the server's
     * item. A hangup or a finished result that arrives while waiting therefore still stops the
     * call.
     */
    protected void startCallEventProcess() {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.log("CallActivity", "startCallEventProcess response");
                Logger.log("CallActivity", "response:" + response);
                try {
                    // A response that fails checkResponseItem is ignored. The call stays in its
                    // current state.
                    if (JsonHelper.checkResponseItem(response)) {
                        JSONObject object = new JSONObject(response);
                        // "nullData" is only logged. There is no hangup and no status change.
                        if (object.getString("responseStatus").equals("nullData")) {
                            Logger.log("CallActivity", "Fail to startCallEvent");
                        } else {
                            Logger.log("CallActivity", "Success to startCallEvent");
                            CallEventItem cei = new CallEventItem(object.getString("item"));
                            Log.v("CallActivity", "checkDoesAllowStartCall 2");
                            if (!checkDoesAllowStartCall(cei)) {
                                hangupByNoResponse(HangupReasonType.hangupBecauseCannotStartCallEvent);
                            } else {
                                Logger.log("CallActivity", "New CallMaxSeconds:" + cei.getCallMaxSeconds());
                                Logger.log("CallActivity", "New CallVideoMaxSeconds:" + cei.getCallVideoMaxSeconds());
                                Logger.log("CallActivity", "New CallPhoneMaxSeconds:" + cei.getCallPhoneMaxSeconds());
                                // Only the three max-seconds limits are copied from the server's
                                // item. All other fields of the current item are kept.
                                if (getCallEventItem() != null) {
                                    getCallEventItem().setCallMaxSeconds(cei.getCallMaxSeconds());
                                    getCallEventItem().setCallVideoMaxSeconds(cei.getCallVideoMaxSeconds());
                                    getCallEventItem().setCallPhoneMaxSeconds(cei.getCallPhoneMaxSeconds());
                                    // The foreground service is labelled with the other party's
                                    // name: the callee when calling out, the caller when called.
                                    if (isCallOut) {
                                        startForegroundService(getCallEventItem().getCalleeDisplayName());
                                    } else {
                                        startForegroundService(getCallEventItem().getCallerDisplayName());
                                    }
                                    // The timer starts before the status becomes talking (2).
                                    startTimer();
                                    setCallStatus(2, "CallStatus.talking");
                                    refreshWidgets();
                                } else {
                                    finishReasonType = FinishReasonType.becauseStartCeiFailed;
                                    finishActivityProcess(false, true, "8-1");
                                    finishActivityProcess(true, true, "8");
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    logException(e);
                } catch (Exception e) {
                    logException(e);
                }
            }
        };
        Log.v("CallActivity", "checkDoesAllowStartCall 1");
        if (!checkDoesAllowStartCall(getCallEventItem())) {
            hangupByNoResponse(HangupReasonType.hangupBecauseCannotStartCallEvent);
        } else {
            // Mute state is applied before the start request is sent.
            dealMuteMicrophone();
            if (getCallEventItem() != null) {
                Log.v("CallActivity", "^^^TEST 1");
                ApiHelper.startCallEvent(getCallEventItem().getCallEventUid(), getCallEventItem().getCallType(), this, listener);
                // Time sync starts right after the request is sent. It does not wait for the
                // response.
                didReceiveTimeSyncProcess(getCallEventItem().getCallEventUid());
            }
        }
    }

    protected void startDetectFace() {
        // The handler is read once into a local, so a field cleared between the null check and the
        // call cannot throw.
        VideoFrameHandler handler = this.videoFrameHandler;
        if (handler != null) {
            handler.startDetectFace();
        }
    }

    // A call may start only while not hung up and while its event has not already finished
    protected boolean checkDoesAllowStartCall(CallEventItem cei) {
        if (cei == null) {
            return false;
        }
        // Both finishedSuccess and finishedCheck block a start. The result is dereferenced
        // directly, so the item must carry a non-null result.
        if (!isHangUp && !cei.getCallEventResult().equals(CallEventResult.finishedSuccess) && !cei.getCallEventResult().equals(CallEventResult.finishedCheck)) {
            return true;
        }
        Log.v("CallActivity", "this.isHangUp:" + isHangUp);
        Log.v("CallActivity", "cei.getCallEventResult():" + cei.getCallEventResult());
        return false;
    }
}
