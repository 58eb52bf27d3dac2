package tw.com.gallerix.atone.activity.call;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.MyApplication;
import tw.com.gallerix.atone.activity.main.MainActivity;
import tw.com.gallerix.atone.commoninterface.CommonVoipCallInterface;
import tw.com.gallerix.atone.data.SharePool;
import tw.com.gallerix.atone.data.SharePoolListener;
import tw.com.gallerix.atone.helper.InternetHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.SignalHelper;
import tw.com.gallerix.atone.helper.type.CallEventType;
import tw.com.gallerix.atone.helper.type.JsonHelper;
import tw.com.gallerix.atone.item.CallEventItem;
import tw.com.gallerix.atone.item.HangupReasonType;
import tw.com.gallerix.atone.item.LocalCoveredView;
import tw.com.gallerix.atone.item.RemoteCoveredView;
import tw.com.gallerix.atone.service.CallService;
import tw.com.gallerix.atone.service.HeadsetReceiver;

/**
 * Abstract base for the call screens. It receives face-detect results, audio helper events and
 * uncaught exceptions, and it handles the proximity sensor and the binding to CallService.
 * Subclasses supply the screen-specific parts, such as refreshWidgetsProcess and getBundle.
 */
public abstract class CallActivity extends AppCompatActivity implements FaceDetectInterface, AudioHelperListener, Thread.UncaughtExceptionHandler, CommonVoipCallInterface {
    protected static final String TAG = "CallActivity";
    /**
     * Static handle to the current call screen. checkInstance and bindServiceProcess do nothing
     * while it is null.
     */
    protected static CallActivity instance = null;
    protected static int createTimes = 0;
    protected static int destroyTimes = 0;
    public CallUIHelper callUIHelper;
    public BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothHeadset mBluetoothHeadset;
    public BluetoothProfile mBluetoothProxy;
    public ServiceConnection mConnection;
    public CallService mService;
    protected Handler callHandler;
    protected Timer callTimer;
    protected TimerTask callTimerTask;
    public TextView remoteUserNameTextView, callStatusTextView, callEventUidTextView;
    protected boolean isTestVoice = false;
    protected boolean isConnectWithInternet = true;
    protected boolean isFinishCallEventSuccess = false;
    protected boolean isSensorOn = false;
    /**
     * Wake-lock level used for the proximity lock. While it is held, the system turns the screen
     * off when something is near.
     */
    protected int field = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    protected PowerManager powerManager;
    protected PowerManager.WakeLock wakeLock;
    protected SensorManager mySensorManager;
    protected Sensor myProximitySensor;
    protected SensorEventListener proximitySensorEventListener;
    public boolean isBluetoothConnecting = false;
    protected HeadsetReceiver headsetReceiver;
    public int bluetoothDisconnectTimes = 0;
    protected String connectionId = "";
    public boolean isAudioPermission = false, isCameraPermission = false,
            isBluetoothPermission = false;
    boolean mBound = false;
    public boolean isCallOut;
    public boolean isShowButtons = true;
    public String extra = "";
    protected String phoneCallNumber;
    protected Timer startCallTimer;
    protected TimerTask startCallTimerTask;
    protected int realCallTimerCounter = 0;
    public CallEventItem callEventItem;
    public String callEventUid;
    public int callStatus;
    public SharePool sharePool;
    protected SharePoolListener sharePoolListener;
    public VideoFrameHandler videoFrameHandler;
    public SurfaceView remoteView, localView;
    public LocalCoveredView localCoveredView;
    public RemoteCoveredView remoteCoveredView;
    public ImageButton hangButton, speakerButton, muteButton,
            answerButton, switchCamButton, showFaceButton;

    public TextView counterTextViewForVideo, randomStampTextView,
            miniInfoTextView, showFaceButtonInfo, showFaceStatusTextView;
    public ImageView noCameraView, showFaceStatusImg;
    public Button updateButton;
    public ImageButton closeButton, giftButton;
    protected InternetHelper ih;
    protected AudioHelper ah;
    public SignalHelper signalHelper;
    private TextureView.SurfaceTextureListener stl;
    private SurfaceTexture st;

    /**
     * The flag becomes true whenever checkResponseItem accepts the response and responseStatus can
     * be read, whether or not it equals nullData. A JSON error leaves the flag unchanged.
     */
    Response.Listener<String> finishCallEventSuccessCallback = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                if (JsonHelper.checkResponseItem(response)) {
                    Logger.log(TAG, "response:" + response);
                    if (new JSONObject(response).getString("responseStatus").equals("nullData")) {
                        Logger.log(TAG, "Fail to finishCallEvent");
                        isFinishCallEventSuccess = true;
                    } else {
                        Logger.log(TAG, "Success to finishCallEvent");
                        isFinishCallEventSuccess = true;
                    }
                }
            } catch (JSONException e) {
                logException(e);
            } catch (Exception e) {
                logException(e);
            }
        }
    };

    /**
     * Only logs the outcome. No state changes here.
     */
    Response.Listener<String> commonSuccessCallback = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Logger.log(TAG, "commonSuccessCallback:" + response);
            try {
                if (JsonHelper.checkResponseItem(response)) {
                    if (new JSONObject(response).getString("responseStatus").equals("nullData")) {
                        Logger.log(TAG, "Fail to commonSuccessCallback");
                    } else {
                        Logger.log(TAG, "Success to commonSuccessCallback");
                    }
                }
            } catch (JSONException e) {
                logException(e);
            } catch (Exception e) {
                logException(e);
            }
        }
    };

    @Override
    public void withFaceUIProcess(FaceDetectItem fdi) {
        // Face-detect callbacks may arrive off the UI thread, so the UI work is posted.
        // callUIHelper may still be null or already cleared.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callUIHelper != null) {
                    callUIHelper.withFaceUIProcess(fdi);
                }
            }
        });
    }

    @Override
    public void withoutFaceUIProcess(FaceDetectItem fdi) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callUIHelper != null) {
                    callUIHelper.withoutFaceUIProcess(fdi);
                }
            }
        });
    }

    public static CallActivity getInstance() {
        return instance;
    }

    public BluetoothHeadset getmBluetoothHeadset() {
        return mBluetoothHeadset;
    }

    /**
     * The tag is used only in the log line, to show which caller set the headset.
     */
    public void setmBluetoothHeadset(BluetoothHeadset mBluetoothHeadset, String tag) {
        Log.v(TAG, "setmBluetoothHeadset:" + tag);
        this.mBluetoothHeadset = mBluetoothHeadset;
    }

    public BluetoothDevice getmBluetoothDevice() {
        return mBluetoothDevice;
    }

    public void setmBluetoothDevice(BluetoothDevice mBluetoothDevice, String tag) {
        Log.v(TAG, "setmBluetoothDevice:" + tag);
        this.mBluetoothDevice = mBluetoothDevice;
    }

    protected String finishReasonType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate");
        checkPermissionsPure();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log(TAG, "onResume");
        // Paired with activityPaused in onPause. The proximity listener checks this visibility
        // before acting.
        MyApplication.activityResumed();
        Logger.log(TAG, "this.callStatus:" + callStatus);
        initFaceSensor();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log(TAG, "onPause");
        MyApplication.activityPaused();
        // This also releases the proximity wake lock, so the screen is not left off after leaving
        // the call screen.
        unregisterFaceSensor();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log(TAG, "onStart");
        Logger.log(TAG, "onStart @ CallActivity");
        // The SharePool listener is reattached on each start. Sensor setup here depends on
        // SharePool existing, while onResume sets it up regardless.
        if (getSharePool() != null) {
            getSharePool().setSharePoolListener(getSharePoolListener());
            initFaceSensor();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.log(TAG, "onStop");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.log(TAG, "onRestart");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.log(TAG, "onConfigurationChanged:" + newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.log(TAG, "onSaveInstanceState:" + outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.log(TAG, "onRestoreInstanceState:" + savedInstanceState);
    }

    /**
     * The connection object is built only once. onServiceConnected casts the binder to
     * CallService.CallBinder, so the binder must come from CallService running in this process.
     */
    protected void initConnection() {
        Log.v(TAG, "initConnection");
        if (mConnection == null) {
            mConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {

                    Logger.log(TAG, "onServiceConnected");
                    CallService.CallBinder binder = (CallService.CallBinder) service;
                    mService = binder.getService();

                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    Logger.log(TAG, "onServiceDisconnected");
                    Log.v(TAG, "onServiceDisconnected");
                }
            };
        }
    }

    /**
     * These status codes count as finished: 3, 5, 6, 7, 8, 9, 10, 12, 13, 14, 15 and 16. Every
     * other value, including 0 to 2, 4 and 11, counts as not finished.
     */
    protected boolean checkIsCallStatusFinished() {
        return (callStatus == 3 || callStatus == 10
                || callStatus == 7 || callStatus == 5 || callStatus == 8
                || callStatus == 6 || callStatus == 9
                || callStatus == 14
                || callStatus == 12
                || callStatus == 13
                || callStatus == 15
                || callStatus == 16
        );
    }

    protected void unregisterInternetHelperOfMainActivity() {
        Logger.log(TAG, "unregisterSharePoolListernerOfMainActivity");
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().unregisterInternetHelper();
        }
    }

    /**
     * Opens the store page through the market scheme. The web URL is used only when no activity
     * handles that scheme.
     */
    public void onClickUpdateButton(View view) {
        Logger.log(TAG, "onClickUpdateButton");
        String packageName = getApplicationContext().getPackageName();
        try {
            getApplicationContext()
                    .startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id="
                                            + packageName)));
        } catch (ActivityNotFoundException anfe) {
            getApplicationContext()
                    .startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id="
                                            + packageName)));
        }
    }

    protected void registerInternetHelperOfMainActivity() {
        Logger.log(TAG, "registerSharePoolListernerOfMainActivity");
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().registerInternetHelper();
        }
    }

    public boolean checkInstance() {
        return getInstance() != null;
    }

    /**
     * Binds only while a static instance exists, the service is absent or not running, and no bind
     * has been made yet. This keeps repeated calls from binding twice.
     */
    protected void bindServiceProcess() {
        if (checkInstance()) {
            try {
                String tag = TAG;
                Log.v(tag, "確認是否重複: bindService");
                Logger.log(tag, "bindService");
                Log.v(tag, "mService:" + mService);
                Log.v(tag, "mBound:" + mBound);
                Log.v(tag, "mConnection:" + mConnection);
                initConnection();
                // This is equivalent to mService being null or not running.
                if (mService == null || (mService != null && !mService.isRunning())) {
                    if (!mBound) {
                        Intent intent = new Intent(this, CallService.class);
                        Log.v(tag, "start bindService: " + getInstance());
                        // The flag value 1 is Context.BIND_AUTO_CREATE, so the service is created
                        // if needed. Binding through the application context ties the connection
                        // to the app rather than to this activity.
                        MyApplication.getAppContext().bindService(intent, mConnection, 1);
                        // mBound is set right after the call, whatever bindService returned. It is
                        // never reset in onServiceDisconnected.
                        mBound = true;
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                logException(e);
            } catch (Exception e) {
                e.printStackTrace();
                logException(e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        String tag = TAG;
        Log.v(tag, "onDestroy @ CallActivity");
        super.onDestroy();
        // Static counter shared by all instances. It is paired with createTimes.
        destroyTimes++;
        // Unbinding happens only when the Bluetooth and audio permission flags are set.
        if (isBluetoothPermission && isAudioPermission && isBluetoothPermission) {
            unbindServiceProcess(true);
        }
    }

    protected void checkNeedUpdate() {
        if (getSharePool().getAppInfoItem() != null && getSharePool().getAppInfoItem().getIsForceUpdate() != null) {
            getSharePool().getAppInfoItem().getIsForceUpdate().equals("1");
        }
    }

    protected void initFaceSensor() {
        Logger.log(TAG, "initFaceSensor");
        if (proximitySensorEventListener == null) {

            proximitySensorEventListener = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                    Logger.log(TAG, "onAccuracyChanged");

                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    try {
                        // Events are ignored unless MyApplication reports an activity as visible,
                        // which onResume and onPause keep up to date.
                        if (MyApplication.isActivityVisible()) {
                            Logger.log(TAG, "onSensorChanged");
                            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                                Logger.log(TAG, "TYPE_PROXIMITY");
                                Logger.log(TAG, "event.values[0]:"
                                        + event.values[0]);
                                Logger.log(
                                        TAG,
                                        "event.sensor.getMaximumRange():"
                                                + event.sensor.getMaximumRange());
                                // event.values[0] >= maxValue 表示離開 event.values[0] <
                                // maxValue 表示靠近
                                boolean isProximativeView = (event.values[0] < event.sensor.getMaximumRange());
                                // Only a change between near and far does anything, so repeated
                                // identical readings do not toggle the button or touch the wake
                                // lock again.
                                if (isProximativeView != isSensorOn) {
                                    isSensorOn = isProximativeView;

                                    if (isProximativeView) {
                                        Logger.log(TAG, "turn off screen");
                                        if (hangButton != null) {
                                            // The hang-up button is disabled while something is
                                            // near, so a cheek against the screen cannot end the
                                            // call.
                                            hangButton.setEnabled(false);
                                        }
                                        if (powerManager == null) {
                                            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                                        }
                                        if (wakeLock == null) {
                                            wakeLock = powerManager.newWakeLock(
                                                    field,
                                                    getLocalClassName());
                                        }
                                        if (!wakeLock.isHeld()) {
                                            // The lock is not reference-counted, so the single
                                            // release in unregisterFaceSensor frees it however
                                            // often acquire ran.
                                            wakeLock.setReferenceCounted(false);
                                            wakeLock.acquire();
                                        }
                                    } else {
                                        // Moving away only re-enables the button. The wake lock
                                        // stays held until unregisterFaceSensor releases it.
                                        Logger.log(TAG, "turn on screen");
                                        if (hangButton != null) {
                                            hangButton.setEnabled(true);
                                        }
                                    }
                                }
                            }

                        }
                    } catch (Exception e) {
                        logException(e);
                    }
                }
            };

        }
        if (proximitySensorEventListener != null) {
            synchronized (proximitySensorEventListener) {
                if (mySensorManager == null) {
                    mySensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                }
                if (myProximitySensor == null) {
                    // getDefaultSensor returns null on devices without a proximity sensor.
                    // Registering with a null sensor then has no effect.
                    myProximitySensor = mySensorManager
                            .getDefaultSensor(Sensor.TYPE_PROXIMITY);
                }
                mySensorManager.registerListener(proximitySensorEventListener,
                        myProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

    }

    protected void unregisterFaceSensor() {
        Logger.log(TAG, "unregisterFaceSensor");
        try {
            if (proximitySensorEventListener != null) {
                Logger.log(TAG, "unregisterFaceSensor 1");
                Logger.log(TAG, "unregisterFaceSensor 2");
                // Cleanup needs a sensor. When none was found, the listener and any wake lock are
                // left untouched here.
                if (proximitySensorEventListener != null
                        && myProximitySensor != null) {
                    Logger.log(TAG, "unregisterFaceSensor 3");
                    mySensorManager.unregisterListener(
                            proximitySensorEventListener, myProximitySensor);
                    if (wakeLock != null) {
                        Logger.log(TAG, "unregisterFaceSensor 4");
                        wakeLock.release();
                        wakeLock = null;
                    }

                    // Clearing these forces the next initFaceSensor to rebuild the listener, look
                    // up the sensor again and start with isSensorOn as last set.
                    proximitySensorEventListener = null;
                    myProximitySensor = null;
                    mySensorManager = null;
                }
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Stops the timers and clears FLAG_SECURE so the screen can be captured again after the call.
     * It posts the finished layout to the UI thread, stops and resets sounds, and closes any open
     * GiftActivity.
     */
    protected void finishWidgets() {
        finishTimerProcess();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callUIHelper != null) {
                    callUIHelper.setLayoutWhileCallFinished(null);
                    setVideoView(false);
                }
            }
        });
        if (ah != null) {
            ah.stopSound(this);
            ah.resetSound(this);
        }
        if (GiftActivity.getInstance() != null) {
            GiftActivity.getInstance().close();
        }
    }

    protected boolean isHungupByCallee = false;
    protected boolean isLocalBig = false;
    protected boolean isHangUp = false;
    protected int numberOfCheckingRemoteState = 0;
    protected int previousDisplayCallTimerCounter = 0;
    protected int commonEndCause = 0;
    protected long latestShowFaceButtonClickedTimestamp = 0L;
    public String accumExtra = "";
    boolean hasSwitchedCoveredView = false;
    protected boolean hasSentFaceDetectSyncRequest = false;
    public String shortCallEventUid = "";
    protected double acceGapTime = 0.0;
    protected boolean hasRescheduledTimer = false;
    /**
     * Starts as activityInit until a hang-up reason is recorded.
     */
    protected String hangupReasonType = HangupReasonType.activityInit;
    private int finishCallEventTotalCounter = 0;
    private boolean hasVibratedFromEndedProcess = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.log(TAG, "onNewIntent");
        checkIsCallStatusFinished();
        Logger.log(TAG, "CheckPoint 19: setIntent");
        // setIntent must run first so that getIntent below and getBundle read the new intent.
        setIntent(intent);
        // The bundle is read only when the open-status object accepts this intent under the key
        // "A".
        if (getSharePool().getOpenStatusObject().checkInstantObject(getIntent(), this, "A")) {
            getBundle();
        }
    }

    /**
     * Outgoing calls show the callee and incoming calls show the caller. Outgoing calls whose type
     * is not perform get a "*" prefix. A missing item or name shows "#".
     */
    protected void setRemoteUserNameTextViewProcess() {
        if (isCallOut) {
            if (getCallEventItem() != null
                    && getCallEventItem().getCalleeDisplayName() != null) {
                if (getCallEventItem().getCallEventType().equals(
                        CallEventType.perform)) {
                    setTextToTextView(remoteUserNameTextView, getCallEventItem()
                            .getCalleeDisplayName(), true);
                } else {
                    setTextToTextView(remoteUserNameTextView, "*" + getCallEventItem()
                            .getCalleeDisplayName(), true);

                }
            } else {
                setTextToTextView(remoteUserNameTextView, "#", true);
            }
        } else {
            if (getCallEventItem() != null
                    && getCallEventItem().getCallerDisplayName() != null) {
                if (getCallEventItem().getCallEventType().equals(
                        CallEventType.perform)) {
                    setTextToTextView(remoteUserNameTextView, getCallEventItem()
                            .getCallerDisplayName(), true);
                } else {
                    setTextToTextView(remoteUserNameTextView, getCallEventItem()
                            .getCallerDisplayName(), true);

                }
            } else {
                setTextToTextView(remoteUserNameTextView, "#", true);
            }
        }
    }

    /**
     * For call type "pc", a fixed text replaces the resource string and is written straight to
     * callStatusTextView, so that view must exist. Other types only pass the text to callUIHelper.
     */
    public void setCallStatusFinishedUI() {
        String tag = TAG;
        Log.v(tag, "setCallStatusFinishedUI");
        String status = getResources().getString(R.string.callFinished);
        if (getCallEventItem() != null && getCallEventItem().getCallType().equals("pc")) {
            status = "通話結束";
            callStatusTextView.setText(status);
        }
        if (callUIHelper != null) {
            callUIHelper.setLayoutWhileCallFinished(status);
        }
        finishWidgets();
    }

    /**
     * Posts refreshWidgetsProcess to the UI thread, so this may be called from any thread.
     */
    public void refreshWidgets() {
        Logger.log(TAG, "refreshWidgets");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshWidgetsProcess();

            }
        });

    }
}
