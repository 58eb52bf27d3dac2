/*
 * Runs one audio or video call over Agora's RTC engine and RTM signaling client, from either the
 * caller or the callee side. callOut or answerCall copy a CallEventItem's app id, tokens, channel
 * name and user uids into an AgoraServerItem, then call initializeAndJoinChannel. That method
 * builds the engine, joins the channel, creates the signaling client, logs in and subscribes to
 * the same channel name. The RTC handler and RTM listener must be set first, since they are copied
 * into the configs at that point. While the call is up, signalPublish sends messages on that
 * channel; stopAgoraClient then tears everything down and clears the shared state.
 */
package tw.com.gallerix.atone.activity.call.agora;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.video.IVideoEncodedFrameObserver;
import io.agora.rtc2.video.IVideoFrameObserver;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.PublishOptions;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmConfig;
import io.agora.rtm.RtmEventListener;
import io.agora.rtm.SubscribeOptions;

import tw.com.gallerix.atone.activity.MyApplication;
import tw.com.gallerix.atone.data.AgoraClientListener;
import tw.com.gallerix.atone.item.CallEventItem;
import tw.com.gallerix.atone.item.VideoMode;

public class AgoraClient {

    private static String TAG = "AgoraClient";

    /**
     * Both are null before the first initializeAndJoinChannel and again after stopAgoraClient;
     * startPreview and signalPublish use them without a null check, so call those only while a
     * call is set up.
     */
    private RtcEngine mRtcEngine;
    private RtmClient mRtmClient;

    /**
     * localView is set only for video calls, and remoteView only when setupRemoteVideo runs while
     * an engine exists; both are nulled by stopAgoraClient.
     */
    public SurfaceView localView;
    public SurfaceView remoteView;

    /**
     * Filled by createAgoraServerItem and read by initializeAndJoinChannel, signalPublish and
     * stopAgoraClient; null until the first callOut or answerCall and again after stop.
     */
    private AgoraServerItem agoraServerItem;

    private IVideoEncodedFrameObserver iVideoEncodedFrameObserver;
    private IVideoFrameObserver iVideoFrameObserver;
    private AgoraClientListener agoraClientListener;
    /**
     * Both listeners are read only inside initializeAndJoinChannel, so changing them afterwards
     * does not affect a running call.
     */
    private IRtcEngineEventHandler agoraListener;
    private RtmEventListener agoraRtmEventListener;

    public AgoraClient(){}

    /**
     * Requires createAgoraServerItem to have run first, which callOut and answerCall do; isCaller
     * picks the caller or callee token pair, numeric uid and signaling user uid.
     */
    public void initializeAndJoinChannel(Context mContext, boolean isCaller, String callType, String videoMode) {
        try {
            Log.v(TAG,"initializeAndJoinChannel:1");
            String rtcToken="";
            String rtmToken="";
            int localUid;
            // The caller joins as uid 1 and the callee as uid 2, each with its own tokens
            if(isCaller){
                rtcToken=agoraServerItem.getCallerRtcToken();
                rtmToken=agoraServerItem.getCallerRtmToken();
                localUid=1;
            }else{
                rtcToken=agoraServerItem.getCalleeRtcToken();
                rtmToken=agoraServerItem.getCalleeRtmToken();
                localUid=2;
            }
            boolean isShowFace;
            // If videoMode or callType is null, equals throws, and the catch below turns that into
            // a RuntimeException.
            if(videoMode.equals(VideoMode.showFace)){
                isShowFace=true;
            }else{
                isShowFace=false;
            }
            boolean isAudioCall=false;
            // Only the exact string "a" counts as audio; any other value, including "A", takes the
            // video path below.
            if(callType.equals("a")){
                isAudioCall=true;
            }
            Log.v(TAG,"initializeAndJoinChannel:3");
            RtcEngineConfig engineConfig= new  RtcEngineConfig();
            engineConfig.mContext=mContext;
            engineConfig.mAppId=agoraServerItem.getAppId();
            Log.v(TAG,"initializeAndJoinChannel:4");
            Log.v(TAG,"config.mEventHandler:"+ engineConfig.mEventHandler);
            Log.v(TAG,"this.agoraListener:"+this.agoraListener);
            // Whatever handler is set at this moment is the one the engine keeps.
            engineConfig.mEventHandler = this.agoraListener;
            Log.v(TAG,"initializeAndJoinChannel:5");

            mRtcEngine = RtcEngine.create(engineConfig);
            // Audio calls create no local view and never enable video, so localView keeps its old
            // value, which is null after a stop.
            if (! isAudioCall) {
                SurfaceView localView = new SurfaceView(MyApplication.getAppContext());
                Log.v(TAG,"initializeAndJoinChannel:7");
                // On Android, a media-overlay surface draws above ordinary surface views, so the
                // local preview sits over the remote view, which sets this flag to false.
                localView.setZOrderMediaOverlay(true);
                Log.v(TAG,"initializeAndJoinChannel:8");
                VideoCanvas localVideoCanvas = new VideoCanvas(localView, 2, localUid);
                Log.v(TAG,"initializeAndJoinChannel:9");
                mRtcEngine.setupLocalVideo(localVideoCanvas);
                Log.v(TAG,"initializeAndJoinChannel:10");
                this.localView = localView;
                mRtcEngine.enableLocalVideo(true);
                Log.v(TAG,"initializeAndJoinChannel:12");
                mRtcEngine.enableVideo();
                Log.v(TAG,"initializeAndJoinChannel:13");
                Log.v(TAG,"initializeAndJoinChannel:11 isShowFace:"+isShowFace);
                // Face detection is turned on only in the showFace video mode.
                if(isShowFace){
                    mRtcEngine.enableFaceDetection(true);
                }else{
                    mRtcEngine.enableFaceDetection(false);
                }
            }

            ChannelMediaOptions channelMediaOptions = new ChannelMediaOptions();
            // Set the client role
            channelMediaOptions.clientRoleType= Constants.CLIENT_ROLE_BROADCASTER;
            // Set the channel profile.
            channelMediaOptions.channelProfile= Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;

            // Both tracks are published and both remote kinds auto-subscribed for every call type,
            // including audio calls.
            channelMediaOptions.publishMicrophoneTrack=true;
            channelMediaOptions.publishCameraTrack=true;
            channelMediaOptions.autoSubscribeAudio = true;
            channelMediaOptions.autoSubscribeVideo = true;
            // Join a channel
            mRtcEngine.joinChannel(
                    rtcToken,
                    this.agoraServerItem.getChannelName(),
                    localUid,
                    channelMediaOptions);
            // The signaling client is identified by the string user uid, not by the numeric RTC
            // uid 1 or 2.
            RtmConfig.Builder configBuilder = new RtmConfig.Builder(this.agoraServerItem.getAppId(),
                    isCaller ? this.agoraServerItem.getCallerUserUid() : this.agoraServerItem.getCalleeUserUid());

            RtmConfig config = configBuilder.eventListener(this.agoraRtmEventListener).build();
            Log.v(TAG,"this.agoraServerItem.getAppId():"+this.agoraServerItem.getAppId());

            mRtmClient = RtmClient.create(config);
            Log.v(TAG,"String.valueOf(uid):" + String.valueOf(localUid));
            // Login and subscribe are issued one after another, and their results are only logged,
            // so a failure reaches neither the caller nor any listener.
            mRtmClient.login(rtmToken, new ResultCallback<Void>() {
                public void onSuccess(Void result) {
                    Log.v(TAG,"AgoraSignal:onSuccess login:" + result);
                }

                public void onFailure(ErrorInfo errorInfo) {
                    String error = " failed to log in to Signaling!"+errorInfo.toString();
                    Log.v(TAG,"AgoraSignal:onFailure login:" + error);
                }
            });

            SubscribeOptions options = new SubscribeOptions();
            // Asks for message payloads on the subscribed channel, which arrive through
            // agoraRtmEventListener.
            options.setWithMessage(true);
            mRtmClient.subscribe(this.agoraServerItem.getChannelName(), options, new ResultCallback<Void>() {
                public void onSuccess(Void result) {
                    Log.v(TAG,"AgoraSignal:onSuccess subscribe");
                }

                public void onFailure(ErrorInfo errorInfo) {
                    Log.v(TAG, "AgoraSignal:onFailure subscribe:" + errorInfo);
                }
            });

        } catch (Exception e) {
            // Any failure above is printed and rethrown unchecked; engine or client objects
            // created before the failure stay in the fields.
            e.printStackTrace();
            throw new RuntimeException("Check the error.");
        }
    }

    public void startPreview(){
        mRtcEngine.startPreview();
    }

    /**
     * Binds a new view to the given remote uid; for a caller (uid 1) the other side is uid 2. If
     * no engine exists, the view is dropped and remoteView keeps its old value.
     */
    public void setupRemoteVideo(Context context,int uid) {
        // 创建 SurfaceView 对象
        SurfaceView remoteView = new SurfaceView(context);

        remoteView.setZOrderMediaOverlay(false);
        VideoCanvas remoteVideoCanvas=new VideoCanvas(remoteView, 2, uid);

        if(mRtcEngine!=null){
            this.remoteView = remoteView;
            // 设置远端视图
            mRtcEngine.setupRemoteVideo(remoteVideoCanvas);
        }
    }

    public SurfaceView getLocalView() {
        return this.localView;
    }

    public SurfaceView getRemoteView() {
        return this.remoteView;
    }

    /**
     * Does nothing if no engine exists. Video is stopped and the channel left before the engine
     * reference is dropped; the engine and the signaling client are then released. agoraListener
     * and agoraClientListener are cleared here, so set them again before the next call.
     */
    public void stopAgoraClient() {
        if(mRtcEngine!=null){
            mRtcEngine.stopPreview();
            mRtcEngine.leaveChannel();
            mRtcEngine.disableVideo();
            // The null callbacks mean the unsubscribe and logout results are not observed.
            mRtmClient.unsubscribe(agoraServerItem.getChannelName(), null);
            mRtmClient.logout(null);
            // Released on another thread, as this may run inside one of the engine's callbacks.
            new Thread(() -> {
                RtcEngine.destroy();
                RtmClient.release();
            }).start();
            mRtcEngine = null;
            mRtmClient = null;
            this.localView = null;
            this.remoteView = null;
            agoraListener = null;
            agoraServerItem = null;
            agoraClientListener = null;
        }
    }

    /**
     * Events are passed only to the app listener; after stopAgoraClient clears it, they are logged
     * and dropped.
     */
    public void relayIncomingCall(CallEventItem callEventItem) {
        Log.v(TAG,"relayIncomingCall:"+callEventItem);
        if(this.agoraClientListener!=null){
            agoraClientListener.onIncomingAgoraCall(callEventItem);
        }else{
            Log.v(TAG,"getAgoraClientListener is null");
        }
    }

    public void callOut(Context mContext, CallEventItem callEventItem){
        Log.v(TAG,"callOut");
        // The call event uid becomes the channel name, so both sides join a channel named after
        // the same call event.
        this.createAgoraServerItem(
                callEventItem.getAgoraAppId(),
                callEventItem.getAgoraCallerToken(),
                callEventItem.getAgoraCalleeToken(),
                callEventItem.getAgoraCallerRtmToken(),
                callEventItem.getAgoraCalleeRtmToken(),
                callEventItem.getCallEventUid(),
                callEventItem.getCallerUserUid(),
                callEventItem.getCalleeUserUid()
        );
        // Joins as the caller: uid 1, the caller RTC and RTM tokens, and the caller user uid.
        this.initializeAndJoinChannel(mContext,true,callEventItem.getCallType(),callEventItem.getVideoMode());
    }

    public void answerCall(Context mContext, CallEventItem callEventItem){
        Log.v(TAG,"answerCall");
        this.createAgoraServerItem(
                callEventItem.getAgoraAppId(),
                callEventItem.getAgoraCallerToken(),
                callEventItem.getAgoraCalleeToken(),
                callEventItem.getAgoraCallerRtmToken(),
                callEventItem.getAgoraCalleeRtmToken(),
                callEventItem.getCallEventUid(),
                callEventItem.getCallerUserUid(),
                callEventItem.getCalleeUserUid()

        );
        // Joins as the callee: uid 2, the callee tokens, and the callee user uid.
        this.initializeAndJoinChannel(mContext,false,callEventItem.getCallType(),callEventItem.getVideoMode());
    }

    /**
     * Replaces any earlier item with a new one; values are stored as given, with no checks.
     */
    public void createAgoraServerItem(
            String appId,
            String callerRtcToken,
            String calleeRtcToken,
            String callerRtmToken,
            String calleeRtmToken,
            String channelName,
            String callerUserUid,
            String calleeUserUid
    ) {
        Log.v(TAG,"Agora! appId:"+appId+" channelName:"+channelName);

        this.agoraServerItem = new AgoraServerItem();
        this.agoraServerItem.setAppId(appId);
        this.agoraServerItem.setCallerRtcToken(callerRtcToken);
        this.agoraServerItem.setCalleeRtcToken(calleeRtcToken);
        this.agoraServerItem.setCallerRtmToken(callerRtmToken);
        this.agoraServerItem.setCalleeRtmToken(calleeRtmToken);
        this.agoraServerItem.setChannelName(channelName);
        this.agoraServerItem.setCallerUserUid(callerUserUid);
        this.agoraServerItem.setCalleeUserUid(calleeUserUid);

    }

    public RtmClient getmRtmClient() {
        return mRtmClient;
    }

    public RtcEngine getmRtcEngine() {
        return mRtcEngine;
    }

    /**
     * The custom type is attached so the receiving side can tell message kinds apart; this needs
     * an active call, because the client and server item must be non-null.
     */
    public void signalPublish(String messageString,String customType){
        Log.v(TAG,"signalPublish:"+messageString+" "+customType);
        PublishOptions options = new PublishOptions();
        options.setCustomType(customType);
        mRtmClient.publish(this.agoraServerItem.getChannelName(), messageString, options, new ResultCallback<Void>() {
            public void onSuccess(Void result) {
                Log.v(TAG,"AgoraSignal:onSuccess publish:" + result);
            }

            public void onFailure(ErrorInfo errorInfo) {
                String errorMsg= "Message fails to send to channel " + " Error: " + errorInfo + "\n";
                Log.v(TAG,"AgoraSignal:onFailure:"+errorMsg);
            }
        });
    }

    public void setiVideoEncodedFrameObserver(IVideoEncodedFrameObserver iVideoEncodedFrameObserver) {
        this.iVideoEncodedFrameObserver = iVideoEncodedFrameObserver;
    }

    public void setiVideoFrameObserver(IVideoFrameObserver iVideoFrameObserver) {
        this.iVideoFrameObserver = iVideoFrameObserver;
    }

    public void setAgoraClientListener(AgoraClientListener agoraClientListener) {
        this.agoraClientListener = agoraClientListener;
    }

    /**
     * Must be called before callOut or answerCall to take effect.
     */
    public void setAgoraListener(IRtcEngineEventHandler agoraListener){
        this.agoraListener=agoraListener;
    }

    public RtmEventListener getAgoraRtmEventListener() {
        return agoraRtmEventListener;
    }

    /**
     * Like setAgoraListener, this is read only when the signaling client is built.
     */
    public void setAgoraRtmEventListener(RtmEventListener agoraRtmEventListener) {
        this.agoraRtmEventListener = agoraRtmEventListener;
    }
}
