package tw.com.gallerix.atone.activity.call;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.MyApplication;
import tw.com.gallerix.atone.commoninterface.CommonVoipCallInterface;
import tw.com.gallerix.atone.data.SharePool;
import tw.com.gallerix.atone.helper.InternetHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.NotificationHelper;
import tw.com.gallerix.atone.helper.type.CallEventType;
import tw.com.gallerix.atone.item.CallEventItem;
import tw.com.gallerix.atone.item.FinishReasonType;
import tw.com.gallerix.atone.item.HangupReasonType;
import tw.com.gallerix.atone.item.VideoMode;
import tw.com.gallerix.atone.service.CallService;
import tw.com.gallerix.atone.service.HeadsetReceiver;

public abstract class CallActivity extends AppCompatActivity implements FaceDetectInterface, AudioHelperListener, Thread.UncaughtExceptionHandler
,CommonVoipCallInterface
{

    /**
     * Static counters are shared by every CallActivity instance and never reset here.
     */
    protected static int createTimes,destroyTimes;
    protected static CallActivity instance;
    public TextView randomStampTextView;
    public ServiceConnection mConnection;
    boolean mBound = false;
    protected InternetHelper ih;
    protected String finishReasonType="";
    public CallService mService;
    public String extra="";

    protected  AudioHelper ah;

    public ImageButton answerButton;
    public CallEventItem callEventItem;
    public String callEventUid;
    public TextView callEventUidTextView;
    protected Handler callHandler;
    public TextView callStatusTextView;
    public CallUIHelper callUIHelper;
    public ImageButton closeButton;
    public TextView counterTextViewForVideo;
    public ImageButton giftButton;
    public ImageButton hangButton;
    protected HeadsetReceiver headsetReceiver;
    public boolean isCallOut;
    public TextView miniInfoTextView;
    public ImageButton muteButton;
    public ImageView noCameraView;
    public TextView remoteUserNameTextView;
    public SharePool sharePool;
    public ImageButton showFaceButton;
    public TextView showFaceButtonInfo;
    public ImageView showFaceStatusImg;
    public TextView showFaceStatusTextView;
    public ImageButton speakerButton;
    public ImageButton switchCamButton;
    public Button updateButton;
    public VideoFrameHandler videoFrameHandler;
    public boolean isBluetoothConnecting = false;
    public int bluetoothDisconnectTimes = 0;
    public String accumExtra = "";
    protected boolean hasSentFaceDetectSyncRequest = false;
    public String shortCallEventUid = "";

    private void onCreateSub() {

        Logger.log("CallActivity", "追9");

        new NotificationHelper().resetBadge(getApplicationContext());
        // FLAG_SECURE blocks screenshots and screen recording of the call screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_call);

        Logger.setContext(this);
        createTimes++;
        Logger.log("CallActivity", "createTimes:" + createTimes);

        // Takes over connectivity monitoring from the main activity. finishActivityProcess(false)
        // hands it back, so the two calls must stay paired.
        unregisterInternetHelperOfMainActivity();
        instance = this;
        // Lets an incoming call show over the lock screen and wake the display.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        Logger.log("CallActivity", "onCreate");

        initConnection();

        initWidgets();

        // Registers only when no helper exists, so a repeated onCreateSub does not register a
        // second receiver.
        if (this.ih == null) {
            this.ih = new InternetHelper();
            this.ih.registerConnectivityReceiver(this, getInternetHelperCallback());
        }

        // Assumes the launching intent always carries extras.
        Logger.log("CallActivity", "*追10:" + getIntent().getExtras().size());
        // When the instant-object check fails, the activity still proceeds if either a payload or
        // a held call event uid exists. It returns to the main activity only when both are null.
        if (getSharePool().getOpenStatusObject().checkInstantObject(getIntent(),getInstance(),"B"))
        {
            getBundle();
        } else {
            Log.v("CallActivity", "Got you~~");
            Logger.log("CallActivity", "追10-1:" + CallDataHolder.getHolder().getCallEventItem().getCallEventUid());
            if (getSharePool().getOpenStatusObject().payloadObject==null && CallDataHolder.getHolder().getCallEventItem().getCallEventUid()==null) {
                Log.v("CallActivity", "Got you~~ 2");
                redirectToMainActivity();
            } else {
                getBundle();
            }
        }
    }

    /**
     * True only for a performed call of type "vc".
     */
    public boolean checkIsPerformingVideoCall() {
        return  getCallEventItem()!=null &&
                this.getCallEventItem().getCallEventType().equals(CallEventType.perform) && this.getCallEventItem().getCallType().equals("vc");
    }


    /**
     * Hangs up before anything is unbound, even when the unbind conditions below are not met. It
     * is synchronized with finishActivityProcess, so the two never interleave on one activity.
     */
    public synchronized void unbindServiceProcess(boolean forceUnbind)
    {
        hangupProcess(HangupReasonType.forceThreadHangupByCallee);
        Log.v("CallActivity","unbindServiceProcess");
        try {
            Log.v("CallActivity", "確認是否有執行: unbindService");
            Log.v("CallActivity", "unbindService");
            // forceUnbind skips the running, bound and connection checks. The fields below are
            // cleared even when mConnection is null.
            if (forceUnbind || (this.mService!=null && this.mService.isRunning() && this.mBound && this.mConnection!=null)) {
                Log.v("CallActivity", "start unbindService");
                // Blocks the calling thread for one second between the hangup and the unbind.
                Thread.sleep(1000);
                if(this.mConnection!=null) {
                    MyApplication.getAppContext().unbindService(this.mConnection);
                }
                this.mBound = false;
                this.mService = null;
                this.mConnection = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            logException(e);
        } catch (Exception e) {
            e.printStackTrace();
            logException(e);
        }
        Log.v("CallActivity","unbindServiceProcess finished");
    }

    protected void initWidgets()
    {
        Logger.log("CallActivity", "start initWidgets");
        getSupportActionBar().hide();

        // ah stays null without the audio settings permission, so every later use has to
        // null-check it.
        if(checkAudioSettingsPermission()) {
            ah = new AudioHelper(this);
        }
        if (this.callUIHelper == null) {
            this.callUIHelper = new CallUIHelper(this);
        }
        callStatusTextView = (TextView) findViewById(R.id.callStatusTextView);

        showFaceStatusTextView = (TextView) findViewById(R.id.showFaceStatusTextView);

        showFaceStatusImg = (ImageView) findViewById(R.id.showFaceStatusImg);

        remoteUserNameTextView = (TextView) findViewById(R.id.remoteUserNameTextView);

        callEventUidTextView = (TextView) findViewById(R.id.callEventUidTextView);

        randomStampTextView = (TextView) findViewById(R.id.randomStampTextView);

        miniInfoTextView = (TextView) findViewById(R.id.miniInfoTextView);

        // All call controls start hidden, and the call state decides which ones appear.
        closeButton = (ImageButton) findViewById(R.id.closeButton);
        closeButton.setVisibility(View.INVISIBLE);

        hangButton = (ImageButton) findViewById(R.id.hangButton);
        hangButton.setVisibility(View.INVISIBLE);
        answerButton = (ImageButton) findViewById(R.id.answerButton);
        answerButton.setVisibility(View.INVISIBLE);
        speakerButton = (ImageButton) findViewById(R.id.speakerButton);
        speakerButton.setVisibility(View.INVISIBLE);
        muteButton = (ImageButton) findViewById(R.id.muteButton);
        muteButton.setVisibility(View.INVISIBLE);
        switchCamButton = (ImageButton) findViewById(R.id.switchCamButton);
        switchCamButton.setVisibility(View.INVISIBLE);
        giftButton = (ImageButton) findViewById(R.id.giftButton);
        giftButton.setVisibility(View.INVISIBLE);

        noCameraView = (ImageView) findViewById(R.id.noCameraButton);
        noCameraView.setVisibility(View.INVISIBLE);

        showFaceButton = (ImageButton) findViewById(R.id.showFaceButton);
        showFaceButton.setVisibility(View.INVISIBLE);

        showFaceButtonInfo = (TextView) findViewById(R.id.showFaceButtonInfo);
        showFaceButtonInfo.setVisibility(View.INVISIBLE);

        updateButton = (Button) findViewById(R.id.updateButtonCallActivity);

        counterTextViewForVideo = (TextView) findViewById(R.id.counterTextViewForVideo);
        counterTextViewForVideo.setVisibility(View.INVISIBLE);
        counterTextViewForVideo.setText("00:00");

        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        this.headsetReceiver = new HeadsetReceiver() {
            @Override
            public void bluetoothConnected() {
                Logger.log("CallActivity", "bluetoothConnected");
                connectBTProcess();
            }

            @Override
            public void bluetoothDisconnected() {
                Logger.log("CallActivity", "bluetoothDisconnected");
                // Each disconnect clears the connecting flag and increments the counter. Only
                // finishActivityProcess(true) resets the counter to 0.
                isBluetoothConnecting = false;
                bluetoothDisconnectTimes++;
                disconnectBTProcess();
            }
        };
        this.registerReceiver(headsetReceiver, filter);
    }


    /**
     * With isFinishActivity false, this releases call-level resources: badge, widgets, audio mode,
     * face sensor, receivers, and it hands connectivity back to the main activity. With true, it
     * releases helpers, drops view references, unbinds the service and finishes. Any exception is
     * swallowed, and the result is always true.
     */
    public synchronized boolean finishActivityProcess(boolean isFinishActivity, boolean notifyCallEnd,String reason)
    {
        Logger.log("CallActivity", "finishActivityProcess!: " + reason);
        try {
            if (!isFinishActivity) {
                // 停止按UI同停電話
                setCallStatus(11, "finishActivityProcess");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                new NotificationHelper().resetBadge(getApplicationContext());
                finishWidgets();
                finishCallCommonProcess(notifyCallEnd,false);
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Returns the shared audio mode to normal once the call ends.
                am.setMode(AudioManager.MODE_NORMAL);
                Logger.log("CallActivity", "destroyTimes:" + destroyTimes);
                unregisterFaceSensor();

                // Nulling the field keeps a second pass from unregistering again, which Android
                // rejects with IllegalArgumentException.
                if (headsetReceiver != null) {
                    unregisterReceiver(headsetReceiver);
                    headsetReceiver = null;
                }
                Logger.log("CallActivity", "finishActivityProcess 1");
                if (ih != null) {
                    ih.unregisterConnectivityReceiver(this);
                    ih = null;
                }
                finishReasonType = FinishReasonType.becauseOnDestroy;

                registerInternetHelperOfMainActivity();
            } else {
                Logger.log("CallActivity", "isFinishActivity=true");
                if (ah != null) {
                    ah.close();
                    ah = null;
                }
                if (this.callUIHelper != null) {
                    this.callUIHelper.close();
                    this.callUIHelper = null;
                }
                if (videoFrameHandler != null) {
                    videoFrameHandler.destroy();

                }
                videoFrameHandler = null;

                if (instance != null) {
                    if (instance.callEventUid != null) {
                        // Clears the static instance only when it belongs to the same call event,
                        // so an activity already created for a different call keeps its reference.
                        // This dereferences this.callEventUid.
                        if (this.callEventUid.equalsIgnoreCase(instance.callEventUid)) {
                            instance = null;
                        }
                    }
                }

                setCallStatus(3, "finishActivityProcess CallStatus.callFinished");
                remoteUserNameTextView = null;
                answerButton = null;
                callStatusTextView = null;
                closeButton = null;
                hangButton = null;
                resetSharePoolListener();
                speakerButton = null;
                muteButton = null;
                switchCamButton = null;
                giftButton = null;
                noCameraView = null;
                showFaceButton = null;

                counterTextViewForVideo = null;
                callHandler = null;
                callEventItem = null;

                sharePool = null;

                isBluetoothConnecting = false;
                bluetoothDisconnectTimes = 0;

                // Unbinds only while bound. unbindServiceProcess also triggers a hangup.
                if (this.mConnection != null && this.mBound) {
                    CallActivity.this.unbindServiceProcess(false);
                }
                this.hasSentFaceDetectSyncRequest = false;
                Log.v("CallActivity", "finish 4");

                Log.v("CallActivity", "this.getSharePool().getOpenStatusObject().payloadObject:" + getSharePool().getOpenStatusObject().payloadObject);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("CallActivity", "!! 不能進");
        }
        return true;
    }


    protected void setCallEventUidTextViewProcess(String extra2) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (getCallEventItem()!=null) {
                    // Keeps only the last 8 characters of the call event uid, so a 20-character
                    // uid yields characters 12 to 19. A uid shorter than 8 characters or a null
                    // uid throws here inside the UI runnable.
                    shortCallEventUid = getCallEventItem().getCallEventUid().substring(getCallEventItem().getCallEventUid().length() - 8);
                    if (!isCallOut && extra2!=null) {
                        // Only incoming calls take extra2. It is stored with a leading dot, and
                        // accumExtra keeps growing with every such call, so "a" then "b" gives
                        // ".a.b".
                        CallActivity.this.extra = "."+extra2;
                        accumExtra = accumExtra + extra;
                    }
                    String warnAndTestStr = (isCallOut ? "私自截圖需負法律責任，請勿以身試法\n": "視訊過程會有被側錄的風險，請注意安全\n") +
                            "通話識別碼: " + shortCallEventUid + CallActivity.this.extra;
                    setTextToTextView(CallActivity.this.callEventUidTextView,warnAndTestStr,true);
                }
            }
        });
    }


    // for 各種情況下接收callEvent都可以觸發 call listener
    public void addCallListenerProcess() {

        Log.v("CallActivity","addSinchCallListener");
        Log.v("CallActivity", "CheckPoint 9-1: addCallListenerProcess");

        getSharePool().setSilentActionListener(getSilentActionListener());

        if (checkIsCallExist()) {
            Log.v("CallActivity", "addSinchCallListener 1");
            // "a" and "pc" get audio listeners. "s" gets a video listener in both directions. "sc"
            // gets audio. Any other type gets video, and it also gets a frame handler when the
            // mode is showFace.
            if(getCallEventItem().getCallType().equals("a") || getCallEventItem().getCallType().equals("pc")) {
                Logger.log("CallActivity", "addSinchCallListener 1-1");
                setAudioCallListenerProcess();
            } else {
                if (getCallEventItem().getCallType().equals("s")) {
                    Log.v("CallActivity", "addSinchCallListener 1-2");
                    if (isCallOut) {
                        Log.v("CallActivity", "addSinchCallListener 1-2-1");
                        setVideoCallListenerProcess();
                    } else {
                        Log.v("CallActivity", "addSinchCallListener secret");
                        setVideoCallListenerProcess();
                    }
                } else {
                    if (getCallEventItem().getCallType().equals("sc")) {
                        Log.v("CallActivity", "addSinchCallListener 2");
                        setAudioCallListenerProcess();
                    } else {
                        getCallEventItem().isOpenTok();
                        Log.v("CallActivity", "addSinchCallListener 3");
                        Log.v("CallActivity", "this.callEventItem.getShowFaceMode():" + this.callEventItem.getVideoMode());
                        setVideoCallListenerProcess();
                        if(this.callEventItem.getVideoMode().equals(VideoMode.showFace)) {
                            setVideoFrameHandlerProcess();
                        }
                    }
                }
            }
        }
    }


    /**
     * A "s" call counts as audio only on the receiving side. "a" counts either way.
     */
    public boolean checkIsPerformingAudioCall() {
        return  getCallEventItem() != null && (this.getCallEventItem().getCallType().equals("a") ||
                (this.getCallEventItem().getCallType().equals("s") && !this.isCallOut));
    }

    /**
     * True only for a performed "s" call on the receiving side.
     */
    public boolean checkIsPerformingSecretCallInCall() {
        return  getCallEventItem()!=null &&
                this.getCallEventItem().getCallEventType().equals(CallEventType.perform) &&
                this.getCallEventItem().getCallType().equals("s") && !this.isCallOut;
    }

}
