package tw.com.gallerix.atone.activity.call;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.Response;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Method;

import tw.com.gallerix.atone.commoninterface.CommonVoipCallInterface;
import tw.com.gallerix.atone.data.SharePool;
import tw.com.gallerix.atone.helper.ApiHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.type.AppHelper;
import tw.com.gallerix.atone.helper.type.IsBlur;
import tw.com.gallerix.atone.helper.type.IsCover;
import tw.com.gallerix.atone.item.CallEventItem;
import tw.com.gallerix.atone.item.LocalCoveredView;
import tw.com.gallerix.atone.item.RemoteCoveredView;
import tw.com.gallerix.atone.item.VideoMode;

/**
 * This is the shared base for call screens. Subclasses provide the call client, views, timers and
 * hang-up handling through the abstract methods.
 */
public abstract class CallActivity extends AppCompatActivity
        implements
        FaceDetectInterface,
        AudioHelperListener,
        Thread.UncaughtExceptionHandler,
        CommonVoipCallInterface {

    public CallEventItem callEventItem;
    /**
     * The values used in this class are 0, 1, 2, 3 and 10. Status 3 blocks a return to 0.
     */
    public int callStatus;
    public SurfaceView remoteView;
    public VideoFrameHandler videoFrameHandler;
    public LocalCoveredView localCoveredView;
    public RemoteCoveredView remoteCoveredView;
    public SharePool sharePool;
    protected AudioHelper ah;
    public String callEventUid;
    public boolean isCallOut;
    public boolean isBluetoothConnecting = false;
    /**
     * This counts the disconnect() calls that found a headset proxy to close.
     */
    public int bluetoothDisconnectTimes = 0;
    protected boolean isHangUp = false;

    /**
     * This field is set to true on the first ended callback and is never set back in this class.
     */
    private boolean hasVibratedFromEndedProcess = false;
    private BluetoothHeadset mBluetoothHeadset;
    private BluetoothDevice mBluetoothDevice;


    protected void testProcess(){

    }

    /**
     * Only the showFace branch, when not performing a secret call-out, passes true so trial-time
     * rules apply. Every other mode passes false and sets the views from isCovered, isCallOut and
     * isSwitchSuccess alone.
     */
    protected void switchCoveredView(boolean isCovered, boolean isSwitchSuccess) {

        Log.v("CallActivity", "switchCoveredView:" + isCovered);
        Log.v("CallActivity", "this.callEventItem.getVideoMode():" + callEventItem.getVideoMode());

        if (callEventItem.getVideoMode().equals(VideoMode.showFace) && checkIsPerformingSecretCallOutCall(true) == false) {
            if (isCovered) {
                // 被Cover 狀態 以下

                if (isCallOut) {
                    Log.v("CallActivity", "isCallOut:true");
                    if (isSwitchSuccess) {
                        // 換成功
                        setLocalViewCovered(IsCover.ignore, IsBlur.ignore, true);
                        setRemoteViewCovered(IsCover.ignore, IsBlur.ignore, true);

                    } else {
                        setLocalViewCovered(IsCover.yes, IsBlur.ignore, true);
                        setRemoteViewCovered(IsCover.no, IsBlur.ignore, true);
                    }
                } else {
                    Log.v("CallActivity", "isCallOut:false");
                    if (isSwitchSuccess) {
                        // 換成功
                        setLocalViewCovered(IsCover.ignore, IsBlur.ignore, true);
                        setRemoteViewCovered(IsCover.ignore, IsBlur.ignore, true);

                    } else {

                        // 換失敗
                        setLocalViewCovered(IsCover.no, IsBlur.ignore, true);
                        setRemoteViewCovered(IsCover.yes, IsBlur.ignore, true);
                    }
                }
            } else {
                // 非Cover狀態 以下
                if (isCallOut) {
                    Log.v("CallActivity", "isCallOut:true");
                    if (isSwitchSuccess) {
                        // 換成功
                        setLocalViewCovered(IsCover.ignore, IsBlur.ignore, true);
                        setRemoteViewCovered(IsCover.ignore, IsBlur.ignore, true);
                    } else {
                        // 換失敗
                        setLocalViewCovered(IsCover.no, IsBlur.no, true);
                        setRemoteViewCovered(IsCover.no, IsBlur.ignore, true);
                    }
                } else {
                    if (isSwitchSuccess) {
                        Log.v("CallActivity", "isCallOut:false");
                        // 換成功
                        setLocalViewCovered(IsCover.ignore, IsBlur.ignore, true);
                        setRemoteViewCovered(IsCover.ignore, IsBlur.ignore, true);
                    } else {
                        // 換失敗
                        setLocalViewCovered(IsCover.no, IsBlur.ignore, true);
                        setRemoteViewCovered(IsCover.no, IsBlur.no, true);

                    }
                }
            }
        } else {
            if (checkIsPerformingSecretCallInCall() == false) {

                Log.v("CallActivity", "switchCoveredView in showFaceMode == No");
                if (isCovered) {

                    if (isCallOut) {
                        Log.v("CallActivity", "isCallOut:true");
                        if (isSwitchSuccess) {
                            setLocalViewCovered(IsCover.yes, IsBlur.no, false);
                            setRemoteViewCovered(IsCover.no, IsBlur.no, false);
                        } else {
                            setLocalViewCovered(IsCover.no, IsBlur.no, false);
                            setRemoteViewCovered(IsCover.no, IsBlur.no, false);
                        }
                    } else {
                        Log.v("CallActivity", "isCallOut:false");
                        if (isSwitchSuccess) {
                            setLocalViewCovered(IsCover.no, IsBlur.no, false);
                            setRemoteViewCovered(IsCover.yes, IsBlur.no, false);
                        } else {
                            setLocalViewCovered(IsCover.no, IsBlur.no, false);
                            setRemoteViewCovered(IsCover.no, IsBlur.no, false);
                        }
                    }

                } else {
                    if (isCallOut) {

                        Log.v("CallActivity", "isCallOut:true");
                        if (isSwitchSuccess) {
                            setLocalViewCovered(IsCover.no, IsBlur.no, false);
                            setRemoteViewCovered(IsCover.no, IsBlur.no, false);
                        } else {
                            setLocalViewCovered(IsCover.no, IsBlur.no, false);
                            setRemoteViewCovered(IsCover.no, IsBlur.no, false);
                        }
                    } else {
                        Log.v("CallActivity", "isCallOut:false");
                        if (isSwitchSuccess) {
                            setLocalViewCovered(IsCover.no, IsBlur.no, false);
                            setRemoteViewCovered(IsCover.no, IsBlur.no, false);
                        } else {
                            setLocalViewCovered(IsCover.no, IsBlur.no, false);
                            setRemoteViewCovered(IsCover.no, IsBlur.no, false);
                        }
                    }
                }
            } else {
                // 使用者想要呼叫的模式是Secret
                if (checkIsPerformingSecretCallInCall()) {
                    remoteCoveredView.setAlpha(0f);
                    remoteView.setAlpha(0f);
                }
            }
        }
    }

    /**
     * When isNeedTestInTrialTime is set, the trial check overrides the caller's cover value.
     * Inside the trial an outgoing call always covers the local view. Outside it the cover value
     * becomes ignore, so only the blur value still takes effect. Cover wins over blur. If neither
     * is yes and at least one is no, the view is hidden. With both set to ignore the view keeps
     * its current state and is only invalidated.
     */
    public void setLocalViewCovered(int localCovered, int localBlurred, boolean isNeedTestInTrialTime) {
        if (isNeedTestInTrialTime) {
            if (checkIsInTrialTime()) {
                if (isCallOut) {
                    localCovered = IsCover.yes;
                }
            } else {
                localCovered = IsCover.ignore;
            }
        }
        if (localCoveredView != null) {
            if (localCovered == IsCover.yes) {
                localCoveredView.setCovered(true);
            } else if (localBlurred == IsBlur.yes) {
                localCoveredView.setBlurred(true);
            } else {
                if (localCovered == IsCover.no || localBlurred == IsBlur.no) {
                    localCoveredView.setHide(true);
                }
            }
            localCoveredView.invalidate();
        }
    }

    /**
     * This mirrors setLocalViewCovered, but here the trial check forces the remote view covered on
     * an incoming call rather than an outgoing one.
     */
    public void setRemoteViewCovered(int remoteCovered, int remoteBlurred, boolean isNeedTestInTrialTime) {
        if (isNeedTestInTrialTime) {
            if (checkIsInTrialTime()) {
                if (isCallOut == false) {
                    remoteCovered = IsCover.yes;
                }
            } else {
                remoteCovered = IsCover.ignore;
            }
        }
        if (remoteCoveredView != null) {
            if (remoteCovered == IsCover.yes) {
                remoteCoveredView.setCovered(true);
            } else if (remoteBlurred == IsBlur.yes) {
                remoteCoveredView.setBlurred(true);
            } else {
                if (remoteCovered == IsCover.no || remoteBlurred == IsBlur.no) {
                    remoteCoveredView.setHide(true);
                }
            }
            remoteCoveredView.invalidate();
        }
    }

    public abstract SurfaceView getRemoteView();

    public abstract SurfaceView getLocalView();

    public CallEventItem getCallEventItem() {
        return callEventItem;
    }

    /**
     * A null item is ignored, and the previous item and isHangUp stay as they were. A non-null
     * item resets isHangUp and tags crash reports with the call's identifiers, so crashes can be
     * matched to a call.
     */
    protected void setCallEventItem(CallEventItem cei) {
        Log.v("CallActivity", "==[[setCallEventItem]]");

        if (cei != null) {

            callEventItem = cei;
            isHangUp = false;
            FirebaseCrashlytics.getInstance().setCustomKey("callEventUid", cei.getCallEventUid());
            FirebaseCrashlytics.getInstance().setCustomKey("callerUserUid", cei.getCallerUserUid());
            FirebaseCrashlytics.getInstance().setCustomKey("calleeUserUid", cei.getCalleeUserUid());
            FirebaseCrashlytics.getInstance().setCustomKey("calleeDisplayName", cei.getCalleeDisplayName());
            FirebaseCrashlytics.getInstance().setCustomKey("callEventType", cei.getCallEventType());
            FirebaseCrashlytics.getInstance().setCustomKey("callType", cei.getCallType());
            FirebaseCrashlytics.getInstance().setCustomKey("callCreateServerTimeReadable", cei.getCallCreateServerTimeReadable());
        }
    }

    public AudioHelper getAudioHelper() {
        return ah;
    }

    protected void dealInterruptionProcess() {

    }

    /**
     * The SharePool is created lazily on first use and then cached for the life of the activity.
     */
    public SharePool getSharePool() {
        if (sharePool == null) {
            sharePool = new AppHelper().getSharePool(this);
        }
        return sharePool;
    }

    public abstract void unmuteAudio();

    public abstract void muteAudio();

    public abstract void setCaptureDevicePosition(boolean value);

    public abstract boolean checkIsCallExist();

    public abstract int realCallTimerCounterAdder();

    /**
     * Status 1 is set only when an AudioHelper exists. Without one the call stays at its previous
     * status and no widgets are refreshed.
     */
    @Override
    public void onCallConnectingCommonProcess() {
        Logger.log("CallActivity", "onCallConnectingCommonProcess");
        if (ah != null) {
            setCallStatus(1, "CallStatus.connecting");
            ah.onCallConnecting(this, checkIsVideoCall(), isCallOut);
            refreshWidgets();
        }
    }

    /**
     * Status 0 here is dropped by setCallStatus if the call already reached 3.
     */
    @Override // 只有CALLOUT使用
    public void onCallProgressingCommonProcess() {
        Logger.log("CallActivity", "onCallProgressing, 只有CALLOUT使用:" + isCallOut);
        setCallStatus(0, "onCallProgressingCommonProcess");
        refreshWidgets();

        // Incoming calls never start the calling timer from this callback.
        if (isCallOut) {  // 只有CALLOUT使用
            startCallingTimer();
        }
    }

    /**
     * Once callStatus is 3, a later request to set 0 is ignored, so a progressing callback that
     * arrives late cannot undo that state. With no call event item, a request for 3 finishes the
     * activity instead of storing the value. Any other value is stored only while callEventUid is
     * still null; otherwise callStatus stays as it was.
     */
    private void setCallStatus(int cs, String memo) {
        Log.v("CallActivity", "CheckPoint 7: callStatus:" + cs + " setCallStatus:" + memo);
        Log.v("CallActivity", "CheckPoint 7-1 this.callEventUid:" + this.callEventUid);

        if (getCallEventItem() != null) {
            if (this.callStatus == 3 && cs == 0) {
                Log.v("CallActivity", " 不動作 2");
            } else {
                Log.v("CallActivity", "CheckPoint 8 cei.uid:" + getCallEventItem().getCallEventUid());
                this.callStatus = cs;
                Log.v("CallActivity", "CheckPoint 8-1 設定callStatus成功!");
            }
        } else {
            if (cs == 3) {
                Log.v("CallActivity", "CheckPoint 8-4 殘留ACTIVITY,應該結束");
                finish();
            } else {
                if (this.callEventUid == null) {
                    if (this.callStatus == 3 && cs == 0) {
                        Log.v("CallActivity", " 不動作 2");
                    } else {
                        this.callStatus = cs;
                        Log.v("CallActivity", "CheckPoint 8-2 設定callStatus成功!");
                    }
                }
            }
        }
        Log.v("CallActivity", "CheckPoint 8-3: callStatus:" + this.callStatus);
    }

    @Override
    public void onAudioCallEstablishedCommonProcess() {
        Log.v("CallActivity", "onAudioCallEstablishedCommonProcess");
        if (ah != null) {
            ah.vibrate(this, false, "onAudioCallEstablishedCommonProcess");
        }
        onCallEstablishedProcess();
    }

    @Override
    public void onShouldSendAudioPushNotificationCommonProcess() {

    }

    /**
     * hasVibratedFromEndedProcess is never cleared here, so repeated end callbacks vibrate at most
     * once for each activity instance. The rest of the teardown still runs on every call.
     */
    @Override
    public void onAudioCallEndedCommonProcess() {
        Logger.log("CallActivity", "onCallEnded");
        if (ah != null) {
            if (hasVibratedFromEndedProcess == false) {
                hasVibratedFromEndedProcess = true;
                ah.vibrate(this, false, "onAudioCallEndedCommonProcess");
            }
        }

        unbindServiceProcess(false);
        Logger.log("CallActivity", "## set isHangUp to false 1");
        isHangUp = false;
        if (videoFrameHandler != null) {
            videoFrameHandler.stopDetectFace();
            videoFrameHandler.stopCountNoFaceSeconds();
        }
        if (ah != null) {
            ah.onCallFinished(this);
        }
    }

    public void stopForegroundService() {
    }

    public abstract void setAudioCallListenerProcess();

    public abstract void setVideoCallListenerProcess();

    public abstract void setVideoFrameHandlerProcess();

    public abstract void sendHangUpNotification(Integer hangupType);

    public abstract void setSpeakerTo(boolean b);

    public abstract void removeCallClient();

    public abstract void startCallingTimer();

    public abstract void hangupCallClient(int hangupReason, boolean isHangup);

    public abstract void answerCallClient();

    public abstract void shouldPlaySound(Activity ac, boolean isPlay, boolean forceResetMediaPlayer);

    public abstract void callOutProcess(CallEventItem cei);

    public abstract void setCallClient(Object callClient);

    public abstract void switchCameraProcess();

    public abstract void finishCallProcess(boolean isForce);

    public abstract int getRealCallTimerCounter();

    public abstract boolean isHangUpWhileInternetChanged();

    public abstract void didReceiveTimeSyncProcess(String deviceTimeBaseStartTimeMilliSec);

    protected void dealSpeakerProcess() {

    }

    /**
     * Statuses 0, 1, 2, 3 and 10 all close the call event with 0 before the client is removed. Any
     * other status removes the client without closing the event. The silent action listener is
     * cleared every time. The open status object is reset only when removeCallClient is true.
     */
    @Override
    public void finishCallCommonProcess(boolean removeCallClient, boolean isForce) {
        Logger.log("CallActivity", "finishCallCommonProcess");

        if (checkIsCallExist()) {
            if (this.callStatus == 2 || this.callStatus == 1 ||
                    this.callStatus == 0 || this.callStatus == 10 || this.callStatus == 3) {
                finishCallEventProcess(0);
            }
            Logger.log("CallActivity", "removeCallListener");
            removeCallClient();
        }
        getSharePool().setSilentActionListener(null);
        if (removeCallClient) {
            getSharePool().getOpenStatusObject().reset("5");
        }
    }

    /**
     * This needs the BLUETOOTH_CONNECT permission and does nothing without it.
     * isBluetoothConnecting is cleared only when a connected headset device is found or the
     * headset reports none.
     */
    public void disconnectBTProcess() {
        Log.v("CallActivity", "disconnectBTProcess");
        if (ActivityCompat.checkSelfPermission(CallActivity.this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            if (getmBluetoothHeadset() != null && getmBluetoothDevice() != null) {
                Log.v("CallActivity", "enter connectBTProcess");

                BluetoothHeadset bh = mBluetoothHeadset;
                BluetoothDevice bd = mBluetoothDevice;

                Log.v("CallActivity", "device getBondState:" + bd.getBondState());
                Log.v("CallActivity", "bh.getConnectedDevices().size():" + bh.getConnectedDevices().size());

                if (bh != null && bh.getConnectedDevices() != null && bh.getConnectedDevices().size() > 0) {
                    if (ah != null) {
                        ah.getAudioController(this);
                        isBluetoothConnecting = false;
                        disconnect();
                        Logger.log("CallActivity", "bd 11:" + bd.getName());
                        Logger.log("CallActivity", "bd.bongState 11:" + bd.getBondState());
                        boolean isOne = bh.isAudioConnected(bd);
                        int connectionState = bh.getConnectionState(bd);

                        Log.v("CallActivity", "isAudioConnected:" + isOne);
                        Log.v("CallActivity", "connectionState:" + connectionState);

                        boolean isTwo = bh.isAudioConnected(bd);
                        Log.v("CallActivity", "isAudioConnected 22:" + isTwo);
                    }
                } else {
                    isBluetoothConnecting = false;
                }
            } else {
                Log.v("CallActivity", "無法開啟 mBluetoothHeadset == null");
            }
        }
    }

    /**
     * Unlike disconnectBTProcess, this checks the headset and device before the permission.
     * Without BLUETOOTH_CONNECT it does nothing and leaves isBluetoothConnecting unchanged.
     */
    public void connectBTProcess() {
        Log.v("CallActivity", "connectBTProcess");

        if (getmBluetoothHeadset() != null && getmBluetoothDevice() != null) {

            Log.v("CallActivity", "enter connectBTProcess");

            BluetoothHeadset bh = mBluetoothHeadset;
            BluetoothDevice bd = mBluetoothDevice;

            if (ActivityCompat.checkSelfPermission(CallActivity.this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                Log.v("CallActivity", "bluetooth test 5");

                Log.v("CallActivity", "bh.getConnectedDevices().size():" + bh.getConnectedDevices().size());

                if (bh != null && bd != null && bh.getConnectedDevices().size() > 0 && ah != null) {
                    Log.v("CallActivity", "bluetooth test 5-1");

                    // The speakerphone is turned off before the bond attempt so that audio is not
                    // left routed to the loudspeaker while the headset comes up.
                    ah.getAudioController(this).getAudioManager(this).setSpeakerphoneOn(false);
                    isBluetoothConnecting = true;
                    connect(bd);

                    Logger.log("CallActivity", "bd 11:" + bd.getName());
                    Logger.log("CallActivity", "bd.bongState 11:" + bd.getBondState());

                    boolean isOne = bh.isAudioConnected(bd);
                    int connectionState = bh.getConnectionState(bd);

                    Log.v("CallActivity", "isAudioConnected:" + isOne);
                    Log.v("CallActivity", "connectionState:" + connectionState);

                    boolean isTwo = bh.isAudioConnected(bd);
                    Log.v("CallActivity", "isAudioConnected 22:" + isTwo);
                } else {
                    Log.v("CallActivity", "bluetooth test 5-2");
                    isBluetoothConnecting = false;
                }
            }
        } else {
            Log.v("CallActivity", "無法開啟 mBluetoothHeadset == null");
        }
    }

    /**
     * createBond is called through reflection by name. Any failure, including a missing method, is
     * logged and not rethrown, so callers cannot tell whether pairing started.
     */
    public void pairDevice(BluetoothDevice device) {
        try {
            Log.d("CallActivity", "Start Pairing...");
            Method m = device.getClass()
                    .getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
            Log.d("CallActivity", "Pairing finished.");
        } catch (Exception e) {
            Log.e("CallActivity", e.getMessage());
        }
    }

    /**
     * removeBond is also looked up by name. Failures are only logged.
     */
    public void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("CallActivity", e.getMessage());
        }
    }

    /**
     * Closing the headset profile proxy ends this activity's headset link.
     * bluetoothDisconnectTimes grows only when a proxy was present. It is a count, not a flag.
     */
    public void disconnect() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothHeadset bh = mBluetoothHeadset;
        if (bh != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bh);
            isBluetoothConnecting = false;
            bluetoothDisconnectTimes = bluetoothDisconnectTimes + 1;
        }
    }

    /**
     * Connecting here means starting a bond with the device. No profile-level connect call is
     * made.
     */
    public void connect(BluetoothDevice device) {
        pairDevice(device);
    }

    /**
     * This needs a non-null callEventItem. The server response is only logged, and no error
     * listener is passed.
     */
    private void uploadHangupRecordProcess(String hangupReason) {

        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.v("CallActivity", "uploadHangupRecordProcess onResponse:" + response);
            }
        };

        // 1: incoming call, 2: outgoing call
        int callInOrOut = 1;
        if (isCallOut) {
            callInOrOut = 2;
        }
        ApiHelper.uploadHangupRecord(callEventItem.getCallEventUid(),
                callEventItem.getCallerUserUid(),
                callEventItem.getCalleeUserUid(),
                hangupReason,
                callInOrOut,
                this, responseListener);
    }
}
