/*
 * Runs a call over the Agora RTC and RTM engines held in the shared pool, as a CallActivity
 * subclass. setCallClient registers new event, frame and RTM listeners before each call out,
 * answer or existing-call check. Joining the channel moves the call to connecting or progressing,
 * and a remote user joining sets up video and marks the call established. A remote user leaving or
 * the token nearing expiry hangs up, which notifies the server, shows the ended UI and stops the
 * client. Call time is counted in whole seconds from a time-sync stamp, and the same sync starts
 * face detection.
 */
package tw.com.gallerix.atone.activity.call.agora;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;

import com.android.volley.Response;

import io.agora.base.VideoFrame;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.video.EncodedVideoFrameInfo;
import io.agora.rtc2.video.IVideoEncodedFrameObserver;
import io.agora.rtc2.video.IVideoFrameObserver;
import io.agora.rtm.MessageEvent;
import io.agora.rtm.PresenceEvent;
import io.agora.rtm.RtmEventListener;
import io.agora.rtm.TopicEvent;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gallerix.atone.activity.MyApplication;
import tw.com.gallerix.atone.activity.call.CallActivity;
import tw.com.gallerix.atone.activity.call.CallStatus;
import tw.com.gallerix.atone.activity.call.VideoFrameHandler;
import tw.com.gallerix.atone.data.AgoraClientListener;
import tw.com.gallerix.atone.helper.ApiHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.type.CallEventResult;
import tw.com.gallerix.atone.helper.type.JsonHelper;
import tw.com.gallerix.atone.helper.type.SignalType;
import tw.com.gallerix.atone.item.CallEventItem;
import tw.com.gallerix.atone.item.CommonEndCause;
import tw.com.gallerix.atone.item.HangupReasonType;

public class AgoraCallActivity extends CallActivity {

    private static String TAG = AgoraCallActivity.class.getSimpleName();
    /**
     * Delay in milliseconds, 60 seconds, before startCallingTimer ends an unanswered call.
     */
    public int startCallingTimeLimit = 60*1000;

    /**
     * Wall-clock milliseconds set when the matching time sync arrives; 0 means no sync yet, and
     * the elapsed time then reads 0.
     */
    private long timeSyncStamp = 0;

    public AgoraCallActivity () {

    }

    /**
     * The argument is not read; the pool's client is set up with a new set of listeners each time
     * this runs.
     */
    @Override
    public void setCallClient(Object object) {
        Log.v(TAG, "setCallClient");
        getSharePool().getAgoraClient();
        getSharePool().initAgoraCall(getAgoraListener(), getAgoraClientListener(), getiVideoFrameObserver(), getiVideoEncodedFrameObserver(), getRtmEventListener());
    }

    /**
     * Returns true only when the static instance and a call event both exist, and in that case
     * re-registers the Agora listeners as a side effect.
     */
    @Override
    public boolean checkIsCallExist() {
        boolean result;
        Log.v(TAG, "checkIsCallExist");
        if (instance != null && getCallEventItem() != null) {
            Log.v(TAG, "checkIsCallExist 2");
            result = true;
            setCallClient(getSharePool().getAgoraClient());
        } else {
            Log.v(TAG, "checkIsCallExist 1");
            result = false;
        }

        return result;
    }

    /**
     * Whole seconds since the sync, truncated: with a stamp of 1,000,000 and a current time of
     * 1,065,400 the difference is 65,400 ms, which gives 65.
     */
    private int getRealTimeSecs () {
        long currentTime = System.currentTimeMillis();
        if (this.timeSyncStamp == 0) {
            Log.v(TAG, "this.timeSyncStamp == 0");
            return 0;
        }
        long miliSec = currentTime - this.timeSyncStamp;
        return (int) (miliSec/1000);
    }

    @Override
    public void setVideoFrameHandlerProcess() {
        Log.v(TAG, "setVideoFrameHandlerProcess");
        videoFrameHandler = new VideoFrameHandler(this, callEventItem, this);
        Log.v(TAG, "this.callEventItem.getVideoMode():" + callEventItem.getVideoMode());
    }

    @Override
    public void setAudioCallListenerProcess() {

    }

    @Override
    public void setVideoCallListenerProcess() {

    }

    /**
     * Runs on the UI thread from onUserJoined; video-track processing is skipped when the call
     * type equals "a", and the remote status check comes last.
     */
    private void onBothStreamConnected () {
        onAudioCallEstablishedCommonProcess();
        if (!getCallEventItem().getCallType().equals("a")) {
            onVideoTrackAddedProcess();
        }

        checkRemoteStatus();
    }

    @Override
    public void hangupCallClient(int commonEndCause, boolean shouldSendRequest) {
        Logger.log(TAG, "Agora HangUp Step 1 啟動掛斷:" + commonEndCause);
        sendHangUpNotification(commonEndCause);
        agoraCallEndedProcess();
    }

    @Override
    public void removeCallClient() {
        Log.v(TAG, "removeCallClient");
    }

    @Override
    public void finishCallProcess(boolean updateCallEvent) {
        // Passes updateCallEvent on, together with a fixed true and "3".
        Logger.log(TAG, "Agora HangUp Step 5 finishCallCommonProcess已結束");
        finishActivityProcess(updateCallEvent, true, "3");
    }

    @Override
    public void callOutProcess(CallEventItem callEventItem) {
        // Listeners are registered before callOut, and the push request is sent after it, so the
        // callee is notified only once the outgoing call has been started.
        Logger.log(TAG, "Agora Calling Step 1 準備Session");
        if (callUIHelper != null) {
            // The hang button stays disabled until hangButtonEnableThread re-enables it 6 seconds
            // later.
            callUIHelper.setHangButtonEnabled(false);
            hangButtonEnableThread();
        }
        setCallClient(getSharePool().getAgoraClient());
        getSharePool().getAgoraClient().callOut(this, callEventItem);

        agoraShouldSendNotificaitonProcess();
    }

    /**
     * Sleeps on a background thread so the UI is not blocked, then posts the enable to the UI
     * thread; if the sleep is interrupted, the button is not re-enabled.
     */
    protected void hangButtonEnableThread () {
        Thread enableHangButtonThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(6000);
                    if (callUIHelper != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callUIHelper.setHangButtonEnabled(true);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        enableHangButtonThread.start();

    }

    @Override
    public void sendHangUpNotification(Integer commonEndCause) {
        if (getCallEventItem() != null) {
            Log.v(TAG, "[sendHangUpNotification]");

            // Only logs the response: a "nullData" status or a parse error is logged and does not
            // change the hangup already under way.
            Response.Listener listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.log(TAG, "response:" + response);

                    JSONObject jsonObject = null;
                    String responseStatus = null;
                    try {
                        boolean check = JsonHelper.checkResponseItem(response);

                        if (check) {
                            jsonObject = new JSONObject(response);

                            responseStatus = jsonObject.getString("responseStatus");
                            if (responseStatus.equals("nullData")) {
                                Logger.log(TAG, "Fail to hangupProcess");
                            }
                        }
                    } catch (JSONException e) {
                        logException(e);

                    } catch (Exception e) {
                        logException(e);
                    }
                }
            };

            String otherSideVoip = null;
            String otherSideToken = null;
            // The caller (isCallOut true) targets the callee's voip and endpoint values; the
            // callee targets the caller's.
            if (isCallOut) {
                otherSideVoip = getCallEventItem().getCalleeEndpointVoip();
                otherSideToken = getCallEventItem().getCalleeEndpoint();
            } else {
                otherSideVoip = getCallEventItem().getCallerEndpointVoip();
                otherSideToken = getCallEventItem().getCallerEndpoint();
            }
            ApiHelper.hangUpAgoraCall (getCallEventItem().getCallerUserUid(), getCallEventItem().getCalleeUserUid(), getCallEventItem().getCallEventUid(),
                    isCallOut, otherSideVoip, otherSideToken, commonEndCause, this, listener);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callEndedUI(commonEndCause);
                }
            });
        }
    }

    @Override
    public SurfaceView getRemoteView() {
        return getSharePool().getAgoraClient().getRemoteView();
    }

    @Override
    public SurfaceView getLocalView() {
        return getSharePool().getAgoraClient().getLocalView();
    }

    @Override
    public void muteAudio() {
        // Mutes only the local outgoing audio stream; remote audio keeps playing.
        Log.v(TAG, "muteAudio");
        getSharePool().getAgoraClient().getmRtcEngine().muteLocalAudioStream(true);
    }

    @Override
    public void unmuteAudio() {
        Log.v(TAG, "unmuteAudio");
        getSharePool().getAgoraClient().getmRtcEngine().muteLocalAudioStream(false);
    }

    @Override
    public void didReceiveTimeSyncProcess(String receiveCallEventId) {
        Log.v(TAG, "didReceiveTimeSyncProcess:" + receiveCallEventId);
        if (receiveCallEventId.equals(getCallEventItem().getCallEventUid())) {
            Log.v(TAG, "step 1");
            this.timeSyncStamp = getCurrentTime();
            startDetectFace();
        }
    }

    private long getCurrentTime() {
        // Every branch returns System.currentTimeMillis(), so the stamp is the device clock
        // whatever the call type or direction.
        if (checkCallTypeIsVideo()) {
            // video call
            if (isCallOut) {
                return System.currentTimeMillis();
            } else {
                return System.currentTimeMillis();
            }
        } else {
            // audio call
            if (isCallOut) {
                return System.currentTimeMillis();

            } else {
                return System.currentTimeMillis();
            }
        }

    }

    @Override
    public int getRealCallTimerCounter() {
        return getRealTimeSecs();
    }

    @Override
    public boolean isHangUpWhileInternetChanged() {
        return false;
    }

    @Override
    public int realCallTimerCounterAdder() {
        return getRealTimeSecs();
    }

    @Override
    public void setCaptureDevicePosition(boolean value) {

    }

    @Override
    public void switchCameraProcess() {
        getSharePool().getAgoraClient().getmRtcEngine().switchCamera();
    }

    @Override
    public void startCallingTimer() {
        Log.v(TAG, "startCallingTimer");
        if (startCallTimer == null) {
            startCallTimer = new Timer();

            startCallTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread. If the call is not hung up and is still calling
                    // or connecting, it ends as no answer and is marked as hung up by the callee.
                    Log.v(TAG, "startCallingTimer execute");
                    if (!isHangUp) {
                        // Set whenever the call is not hung up, even when the status is neither
                        // calling nor connecting and no hangup follows.
                        isHungupByCallee = true;
                        if (callStatus == CallStatus.calling) {
                            hangupSubProcess(HangupReasonType.hangupBecauseNoAnswer);
                        } else if (callStatus == CallStatus.connecting) {
                            hangupSubProcess(HangupReasonType.hangupBecauseNoAnswer);

                        }
                    }
                }
            };

            startCallTimer.schedule(startCallTimerTask, this.startCallingTimeLimit);
        }
    }

    protected void agoraShouldSendNotificaitonProcess () {
        // Runs only for a call event whose result is still initial, and sends the call push to the
        // callee's voip and endpoint values; the listener only logs the response.
        Logger.log(TAG, "agoraShouldSendNotificaitonProcess");
        if (getCallEventItem() != null && getCallEventItem().getCallEventResult().equals(CallEventResult.initial)) {
            String calleeEndpointVoip = getCallEventItem().getCalleeEndpointVoip();
            String calleeEndpoint = getCallEventItem().getCalleeEndpoint();

            Response.Listener listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.log(TAG, "response:" + response);

                    JSONObject jsonObject = null;
                    String responseStatus = null;
                    try {
                        boolean check = JsonHelper.checkResponseItem(response);

                        if (check) {
                            jsonObject = new JSONObject(response);

                            responseStatus = jsonObject.getString("responseStatus");
                            if (responseStatus.equals("nullData")) {
                                Logger.log(TAG, "Fail to sendAgoraCallPush");
                            }
                        }
                    } catch (JSONException e) {
                        logException(e);

                    } catch (Exception e) {
                        logException(e);
                    }
                }
            };

            ApiHelper.sendAgoraCallPush(getCallEventItem().getCalleeUserUid(), getCallEventItem().getCallerUserUid(), getCallEventItem().getCallEventUid(),
                    getCallEventItem().getCallType(), getCallEventItem().getCallEventType(),
                    getCallEventItem().getVideoMode(), calleeEndpointVoip, calleeEndpoint, CallActivity.getInstance(), listener);

        }
    }

    private void agoraCallEndedProcess () {
        // Stops the shared pool's Agora client, ending the engine session for this call.
        getSharePool().getAgoraClient().stopAgoraClient();
    }

    private AgoraClientListener getAgoraClientListener() {
        // Only logs an incoming call; the callee path in this class is driven by answerCallClient.
        return new AgoraClientListener() {

            @Override
            public void onIncomingAgoraCall(CallEventItem callEventItem) {
                // Callee
                Log.v(TAG, "onIncomingAgoraCall");
            }
        };
    }

    protected IVideoFrameObserver  getiVideoFrameObserver() {
        // Every callback returns false or 0, so this observer processes no raw frames.
        return new IVideoFrameObserver() {
            @Override
            public boolean onCaptureVideoFrame(int sourceType, VideoFrame videoFrame) {
                return false;
            }

            @Override
            public boolean onPreEncodeVideoFrame(int sourceType, VideoFrame videoFrame) {
                return false;
            }

            @Override
            public boolean onMediaPlayerVideoFrame(VideoFrame videoFrame, int mediaPlayerId) {
                return false;
            }

            @Override
            public boolean onRenderVideoFrame(String channelId, int uid, VideoFrame videoFrame) {
                return false;
            }

            @Override
            public int getVideoFrameProcessMode() {
                return 0;
            }

            @Override
            public int getVideoFormatPreference() {
                return 0;
            }

            @Override
            public boolean getRotationApplied() {
                return false;
            }

            @Override
            public boolean getMirrorApplied() {
                return false;
            }

            @Override
            public int getObservedFramePosition() {
                return 0;
            }
        };
    }

    protected IVideoEncodedFrameObserver getiVideoEncodedFrameObserver () {
        // Returns false for every encoded frame and does not forward frames to videoFrameHandler.
        return new IVideoEncodedFrameObserver () {
            @Override
            public boolean onEncodedVideoFrameReceived(ByteBuffer byteBuffer, EncodedVideoFrameInfo encodedVideoFrameInfo) {
                return false;
            }
        };
    }

    private IRtcEngineEventHandler getAgoraListener() {
        return new IRtcEngineEventHandler() {

            @Override
            public void onFacePositionChanged(int imageWidth, int imageHeight, AgoraFacePositionInfo[] vFacePositionInfos) {
                Log.v(TAG, "onFacePositionChanged:" + vFacePositionInfos.length);
                videoFrameHandler.getFaceDetectController().detectSucessProcess(vFacePositionInfos);
            }

            @Override
            public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
                super.onJoinChannelSuccess(channel, uid, elapsed);
                Log.v(TAG, "agora 加入Channel成功");
                // Skipped unless the pool, its client and the static instance all exist; the
                // callee moves to connecting and the caller to progressing.
                if (getSharePool() != null && getSharePool().getAgoraClient() != null && CallActivity.getInstance() != null) {
                    if (isCallOut == false) {
                        onCallConnectingCommonProcess();

                    } else {
                        onCallProgressingCommonProcess();
                    }
                    Logger.log(TAG, "Agora Calling Step 另一位使用者PUBLISH STREAM到SESSION，開始訂閱對方");

                }
            }

            @Override
            public void onUserJoined(int uid, int elapsed) {
                // Listen for the remote user joining the channel
                Log.v(TAG, "agora user加入:" + uid);
                // Posted to the UI thread because it creates and attaches views; the remote view
                // is set up before preview and the established processing.
                runOnUiThread(() -> {
                    getSharePool().getAgoraClient().setupRemoteVideo(MyApplication.getAppContext(), uid);
                    getSharePool().getAgoraClient().startPreview();
                    onBothStreamConnected();
                });
            }

            @Override
            public void onUserOffline(int uid, int reason) {
                // Listen for remote users leaving the channel
                super.onUserOffline(uid, reason);
                Log.v(TAG, "agora user離線");
                // Any remote user leaving ends the call as hung up.
                hangupCallClient(CommonEndCause.hungUp, true);
            }

            @Override
            public void onTokenPrivilegeWillExpire(String token) {
                Log.v(TAG, "onTokenPrivilegeWillExpire");
                // The call is ended as timed out instead of renewing the token.
                hangupCallClient(CommonEndCause.timeout, true);
            }
        };
    }

    public RtmEventListener getRtmEventListener () {
        return new RtmEventListener () {
            @Override
            public void onMessageEvent(MessageEvent event) {
                RtmEventListener.super.onMessageEvent(event);
                Log.v(TAG, "AgoraSignal onMessageEvent:" + event.getMessage() +
                        "\ntopicName:" + event.getCustomType());
                // A switchFace message triggers the show-face switch with true, and a touch
                // message triggers touch handling; a null type or any other type is only logged.
                if (event.getCustomType() != null && event.getCustomType().equals(SignalType.switchFace)) {
                    if (CallActivity.getInstance() != null) {
                        if (CallActivity.getInstance().signalHelper != null) {
                            if (CallActivity.getInstance() != null) {
                                CallActivity.getInstance().signalHelper.didReceiveSwitchShowFaceFromClient(true);
                            }
                        }
                    }
                } else if (event.getCustomType() != null && event.getCustomType().equals(SignalType.touch)) {
                    if (CallActivity.getInstance() != null) {
                        if (CallActivity.getInstance().signalHelper != null) {
                            CallActivity.getInstance().signalHelper.didReceiveTouchFromClient();
                        }
                    }
                }
            }

            @Override
            public void onPresenceEvent(PresenceEvent event) {
                RtmEventListener.super.onPresenceEvent(event);
                Log.v(TAG, "AgoraSignal onPresenceEvent");

            }

            @Override
            public void onTopicEvent(TopicEvent event) {
                RtmEventListener.super.onTopicEvent(event);
                Log.v(TAG, "AgoraSignal onTopicEvent");

            }
        };
    }

    @Override
    public void setSpeakerTo(boolean isSpeaker) {
        Log.v(TAG, "setSpeakerTo:" + isSpeaker);
        // Routes output to the speakerphone when true and to the earpiece when false.
        getSharePool().getAgoraClient().getmRtcEngine().setEnableSpeakerphone(isSpeaker);
    }

    @Override
    public void shouldPlaySound(Activity activity, boolean isCallOut, boolean shouldPlaySound) {
        if (shouldPlaySound) {
            // Plays only when the requested direction matches this call and the status is still
            // calling.
            if (this.isCallOut == isCallOut && callStatus == CallStatus.calling) {
                ah.playSound(this, "shouldPlaySound", isCallOut);
            }
        }
    }

    @Override
    public void answerCallClient() {
        Log.v(TAG, "agora answerCallClient");
        // Listeners are registered again before answering, so engine events for the answered call
        // reach this instance.
        setCallClient(getSharePool().getAgoraClient());
        getSharePool().getAgoraClient().answerCall(this, callEventItem);
    }
}
