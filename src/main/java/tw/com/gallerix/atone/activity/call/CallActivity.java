/*
 * Runs the screen for one voice or video call. It works out how the app was opened, loads the call
 * item from the shared pool, a data holder or the intent, checks permissions, the start conditions
 * and the server clock gap, and then dials, waits for an answer or shows why it cannot go on.
 * callStatus is the shared state that refreshWidgetsProcess turns into layout, text and sound; in
 * this class only setCallStatus writes it. Once a call is live, a fixed-rate timer counts seconds,
 * checks point limits and polls the server about the remote side. Hang-up runs through
 * hangupProcess and hangupSubProcess, and failure paths tear the screen down with
 * finishActivityProcess, first with false and then with true.
 */
package tw.com.gallerix.atone.activity.call;
import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telecom.Call;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.MyApplication;
import tw.com.gallerix.atone.activity.main.MainActivity;
import tw.com.gallerix.atone.activity.main.MainUIStatus;
import tw.com.gallerix.atone.commoninterface.CommonVoipCallInterface;
import tw.com.gallerix.atone.data.AppOpenMethod;
import tw.com.gallerix.atone.data.SharePool;
import tw.com.gallerix.atone.data.SharePoolListener;
import tw.com.gallerix.atone.data.SilentActionListener;
import tw.com.gallerix.atone.helper.ApiHelper;
import tw.com.gallerix.atone.helper.ConfigHelper;
import tw.com.gallerix.atone.helper.IntentRequestCode;
import tw.com.gallerix.atone.helper.InternetHelper;
import tw.com.gallerix.atone.helper.LocalDataHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.NotificationHelper;
import tw.com.gallerix.atone.helper.SignalHelper;
import tw.com.gallerix.atone.helper.type.AppHelper;
import tw.com.gallerix.atone.helper.type.CallEventResult;
import tw.com.gallerix.atone.helper.type.CallEventType;
import tw.com.gallerix.atone.helper.type.HangupRecordReason;
import tw.com.gallerix.atone.helper.type.InternetHelperCallback;
import tw.com.gallerix.atone.helper.type.IsBlur;
import tw.com.gallerix.atone.helper.type.IsCover;
import tw.com.gallerix.atone.helper.type.JsonHelper;
import tw.com.gallerix.atone.helper.type.SnsType;
import tw.com.gallerix.atone.item.CallEventItem;
import tw.com.gallerix.atone.item.CommonEndCause;
import tw.com.gallerix.atone.item.FinishReasonType;
import tw.com.gallerix.atone.item.HangupReasonType;
import tw.com.gallerix.atone.item.LocalCoveredView;
import tw.com.gallerix.atone.item.RemoteCoveredView;
import tw.com.gallerix.atone.item.VideoMode;
import tw.com.gallerix.atone.service.CallService;
import tw.com.gallerix.atone.service.HeadsetReceiver;

/**
 * Abstract base for the call screens. It receives face-detect results, audio helper events and
 * uncaught exceptions, and it handles the proximity sensor and the binding to CallService.
 * Subclasses supply the screen-specific parts, such as refreshWidgetsProcess and getBundle.
 * Abstract base for the call screen. Subclasses supply the call, audio and service steps, while
 * this class maps callStatus to the layout, the sound and the button handlers.
 * Abstract base for the call screens: lays out the local and remote video views, gates the
 * show-face switch and reports call progress to the server through ApiHelper.
 * Base screen for a voice or video call. It keeps per-call state, filters incoming call events by
 * callEventUid, and runs the shared start-up chain.
 * Shared call-screen flow. It works out how the app was opened and where the call item comes from,
 * checks permissions and call state, and then dials, waits or finishes the screen.
 * Abstract base for call screens. It tracks the hang-up state, the call timers and the on-screen
 * counter, and reports uncaught exceptions from the threads it is registered on.
 * This is the shared base for call screens. Subclasses provide the call client, views, timers and
 * hang-up handling through the abstract methods.
 */
public abstract class CallActivity extends AppCompatActivity implements FaceDetectInterface, AudioHelperListener, Thread.UncaughtExceptionHandler, CommonVoipCallInterface {
    protected static final String TAG = "CallActivity";
    /**
     * Last screen to run onCreateSub. The final teardown pass clears it only when its callEventUid
     * matches this screen's, so a newer screen for another call keeps the slot. Most of this class
     * and its helpers reach the activity through getInstance.
     */
    protected static CallActivity instance = null;
    /**
     * Counters shared by the whole process. onCreateSub increments createTimes and onDestroy
     * increments destroyTimes. logException attaches both to every recorded exception, so a report
     * shows how many call screens were built and destroyed before it.
     */
    protected static int createTimes = 0;
    protected static int destroyTimes = 0;
    /**
     * Does all the layout work for each status. initWidgets creates it and the final teardown pass
     * closes it and sets it to null, which is why most calls on it check for null first.
     */
    public CallUIHelper callUIHelper;
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * The headset proxy and the device are set from outside through the tagged setters.
     * connectBTProcess and disconnectBTProcess act only when both are non-null.
     */
    private BluetoothDevice mBluetoothDevice;
    private BluetoothHeadset mBluetoothHeadset;
    public BluetoothProfile mBluetoothProxy;
    /**
     * Built lazily by initConnection and reused after that. unbindServiceProcess sets it to null,
     * so the next bind builds a fresh connection object.
     */
    public ServiceConnection mConnection;
    /**
     * Filled from the binder in onServiceConnected. bindServiceProcess skips binding while this is
     * non-null and reports isRunning.
     */
    public CallService mService;
    /**
     * Created in startTimer on the calling thread's looper. It receives the message with what == 1
     * that callTimerAdder posts on each timer tick.
     */
    protected Handler callHandler;
    /**
     * Created by scheduleTimer. Its background thread calls callTimerAdder once per interval until
     * finishTimer cancels it.
     */
    protected Timer callTimer;
    protected TimerTask callTimerTask;
    public TextView remoteUserNameTextView, callStatusTextView, callEventUidTextView;
    protected boolean isTestVoice = false;
    /**
     * Updated by the connectivity callback. checkVolume shows its volume hint only while this is
     * true, so the unstable-network text stays on screen while offline.
     */
    protected boolean isConnectWithInternet = true;
    /**
     * Set by finishCallEventSuccessCallback once any reply passes checkResponseItem. After that,
     * finishCallEventProcess sends no further finish requests for this screen.
     */
    protected boolean isFinishCallEventSuccess = false;
    /**
     * Last proximity state seen, true meaning near. The sensor listener acts only when a reading
     * flips this value.
     */
    protected boolean isSensorOn = false;
    /**
     * Wake-lock level used while the proximity sensor reports near. A lock held at this level lets
     * the system turn the screen off when something covers the sensor and back on when it moves
     * away.
     */
    protected int proximityWakeLockLevel = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    protected PowerManager powerManager;
    protected PowerManager.WakeLock wakeLock;
    protected SensorManager mySensorManager;
    protected Sensor myProximitySensor;
    protected SensorEventListener proximitySensorEventListener;
    public boolean isBluetoothConnecting = false;
    /**
     * Created and registered in initWidgets. The first finish pass unregisters it and sets it to
     * null.
     */
    protected HeadsetReceiver headsetReceiver;
    /**
     * Incremented by the receiver's disconnect callback and by disconnect(). The final teardown
     * pass resets it to 0.
     */
    public int bluetoothDisconnectTimes = 0;
    /**
     * Passed to finishCallEvent. This class only reads it and never assigns it.
     */
    protected String connectionId = "";
    /**
     * Filled by checkPermissionsPure during onCreate and read by onDestroy before it unbinds.
     * Below Android S the Bluetooth flag is forced to true, because BLUETOOTH_CONNECT is a runtime
     * permission only from S onward.
     */
    public boolean isAudioPermission = false, isCameraPermission = false,
            isBluetoothPermission = false;
    /**
     * Set right after the bindService call, not when onServiceConnected fires. It goes back to
     * false only in unbindServiceProcess.
     */
    boolean mBound = false;
    /**
     * True on the calling side. getBundle, sinchCallBundleProcess and initProcess set it from how
     * the app was opened. Many decisions below depend on it: status labels, which uid counts as
     * this side, and which video view gets covered during the trial.
     */
    public boolean isCallOut;
    /**
     * Toggled by taps on the video views. callUIHelper shows or hides the talking buttons to
     * match.
     */
    public boolean isShowButtons = true;
    /**
     * Suffix shown after the short call id. On the receiving side setCallEventUidTextViewProcess
     * sets it to "." plus a one-letter tag, and accumExtra keeps appending each suffix it is
     * given.
     */
    public String extra = "";
    /**
     * Filled from the payload only when the payload's sns type is phoneCall.
     */
    protected String phoneCallNumber;
    /**
     * This class only cancels and clears it: finishTimer stops it together with the call timer.
     */
    protected Timer startCallTimer;
    protected TimerTask startCallTimerTask;
    /**
     * Reset to 0 by startTimer (only when it builds a new task) and by finishTimer. Other code
     * reads the count through getRealCallTimerCounter and adds to it through
     * realCallTimerCounterAdder.
     */
    protected int realCallTimerCounter = 0;
    /**
     * Data for the current call. It is set only through setCallEventItem, which ignores null, and
     * the final teardown pass sets it to null. Most reads go through getCallEventItem.
     */
    public CallEventItem callEventItem;
    /**
     * Copied from the item in initProcess. setCallStatus uses whether it is null to tell a screen
     * that has not started a call from one that has. finishActivityProcess compares it with the
     * static instance's value before clearing that slot.
     */
    public String callEventUid;
    //2-有人接聽
    public int callStatus;
    /**
     * Lazily fetched by getSharePool and set to null in the final teardown pass. Any later
     * getSharePool call fetches the pool again.
     */
    public SharePool sharePool;
    /**
     * Built once by getSharePoolListener and cleared by resetSharePoolListener. onStart
     * re-attaches it to the pool each time the screen starts.
     */
    protected SharePoolListener sharePoolListener;
    /**
     * Face-detection helper used on show-face calls. This class reads it and, in the final
     * teardown pass, destroys it and sets it to null, so every use checks for null.
     */
    public VideoFrameHandler videoFrameHandler;
    /**
     * Video surfaces placed by setCamViewSize. A null localView is how setVideoView knows the
     * views still have to be built.
     */
    public SurfaceView remoteView, localView;
    /**
     * Overlays stacked on the local and remote video views with the same sizes.
     * setLocalViewCovered and setRemoteViewCovered switch them between covered, blurred and
     * hidden.
     */
    public LocalCoveredView localCoveredView;
    public RemoteCoveredView remoteCoveredView;
    /**
     * Found in initWidgets and made invisible there. callUIHelper shows the ones that fit each
     * status.
     */
    public ImageButton hangButton, speakerButton, muteButton,
            answerButton, switchCamButton, showFaceButton;

    //通訊中計時器
    public TextView counterTextViewForVideo, randomStampTextView,
            miniInfoTextView, showFaceButtonInfo, showFaceStatusTextView;
    /**
     * noCameraView starts invisible in initWidgets. showFaceStatusImg is found there along with
     * the status text beside it.
     */
    public ImageView noCameraView, showFaceStatusImg;
    /**
     * Shown at the end of every refresh when the pool's checkAppInfo returns true, and hidden
     * otherwise.
     */
    public Button updateButton;
    public ImageButton closeButton, giftButton;
    /**
     * Connectivity watcher created once in onCreateSub with the callback from
     * getInternetHelperCallback. The first finish pass unregisters it and sets it to null.
     */
    protected InternetHelper ih;
    /**
     * Audio helper, created only when MODIFY_AUDIO_SETTINGS is granted. It may therefore be null
     * for the whole call, and the final teardown pass closes it.
     */
    protected AudioHelper ah;
    /**
     * Built fresh in onCallEstablishedProcess for each established call, with the client kind
     * taken from the item. Used for touch signals and for the show-face switch signal.
     */
    public SignalHelper signalHelper;
    private TextureView.SurfaceTextureListener stl;
    private SurfaceTexture st;

    /**
     * Reply handler for finishCallEvent. A nullData status and any other status both set
     * isFinishCallEventSuccess, so any well-formed reply stops further finish attempts. Only a
     * reply that fails checkResponseItem or cannot be parsed leaves the flag false, which lets a
     * later finishCallEventProcess send again.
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
     * Shared handler for requests whose outcome is only logged, such as the missed and rejected
     * exam events sent from onCallEndStatusProcess.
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

    /**
     * Face-detect results may be delivered from any thread. The update is posted with
     * runOnUiThread, and the helper is re-checked inside the Runnable because teardown may have
     * set it to null in the meantime.
     */
    @Override
    public void withFaceUIProcess(FaceDetectItem fdi) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callUIHelper != null) {
                    callUIHelper.withFaceUIProcess(fdi);
                }
            }
        });
    }

    /**
     * Same route as withFaceUIProcess, for the result where no face was found.
     */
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

    /**
     * Returns the most recent call screen, or null after the final teardown pass has cleared it.
     */
    public static CallActivity getInstance() {
        return instance;
    }

    public BluetoothHeadset getmBluetoothHeadset() {
        return mBluetoothHeadset;
    }

    /**
     * The tag only names the caller in the verbose log. The value is stored as given, including
     * null.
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

    /**
     * Empty until a finish path sets a reason; the permission-denied path sets it before
     * finishing.
     * Starts empty. checkEverythingIsOk sets it only when a check fails, so it holds the first
     * failing reason.
     */
    protected String finishReasonType = "";

    /**
     * Only the permission check runs here. checkPermissionsPure calls onCreateSub, which sets the
     * content view, only when camera, audio and Bluetooth are all granted. Otherwise it only asks
     * for permissions, and the screen has no layout yet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate");
        checkPermissionsPure();
    }

    /**
     * Registers the proximity listener again, because onPause unregisters it and throws it away.
     * The visibility flag set here is what lets the listener react to readings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.log(TAG, "onResume");
        MyApplication.activityResumed();
        Logger.log(TAG, "this.callStatus:" + callStatus);
        initFaceSensor();
    }

    /**
     * Marks the app as not visible and unregisters the proximity sensor, which also releases the
     * screen-off wake lock.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.log(TAG, "onPause");
        MyApplication.activityPaused();
        unregisterFaceSensor();
    }

    /**
     * Re-attaches this screen's listener to the shared pool on every start, so pool events reach
     * this screen again after it returns to the front.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Logger.log(TAG, "onStart");
        Logger.log(TAG, "onStart @ CallActivity");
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
     * Builds the connection once. onServiceConnected casts the binder to CallService.CallBinder,
     * which only holds when the bound service is CallService in this process. A disconnection only
     * logs, leaving mService and mBound as they were.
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
     * True for the ended and blocked statuses: finished, cancelled, the four callee outcomes,
     * connection failure, the three audio and camera permission states, time sync and notOk.
     * calling, connecting, talking, callHanging and noChange return false.
     */
    protected boolean checkIsCallStatusFinished() {
        return (callStatus == CallStatus.callFinished || callStatus == CallStatus.callCanceled
                || callStatus == CallStatus.calleeBusy || callStatus == CallStatus.calleeNoAnswer || callStatus == CallStatus.calleeOffline
                || callStatus == CallStatus.calleeReject || callStatus == CallStatus.connectionFail
                || callStatus == CallStatus.needAudioAndCameraPermission
                || callStatus == CallStatus.needAudioPermission
                || callStatus == CallStatus.needCameraPermission
                || callStatus == CallStatus.needTimeSync
                || callStatus == CallStatus.notOk
        );
    }

    /**
     * While a call screen is up, the main screen's connectivity watcher is switched off. The first
     * finish pass turns it back on with registerInternetHelperOfMainActivity.
     */
    protected void unregisterInternetHelperOfMainActivity() {
        Logger.log(TAG, "unregisterSharePoolListernerOfMainActivity");
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().unregisterInternetHelper();
        }
    }

    /**
     * Tries the store app's market scheme for this package first. When no activity can handle
     * that, ActivityNotFoundException falls back to the store's web page for the same package id.
     */
    public void onClickUpdateButton(View view) {
        Logger.log(TAG, "onClickUpdateButton");
        String packageName = getApplicationContext().getPackageName();
        try {
            startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id="
                                            + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(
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

    /**
     * True while any call screen is registered as the static instance, not necessarily this one.
     */
    public boolean checkInstance() {
        return getInstance() != null;
    }

    /**
     * Binds at most once per connection. Nothing happens when no screen instance exists, when a
     * running service is already held, or when mBound is already set. initConnection runs first so
     * the connection is never null at bind time. Any exception, including
     * IllegalArgumentException, is logged and then dropped.
     */
    protected void bindServiceProcess() {
        if (checkInstance()) {
            try {
                Log.v(TAG, "確認是否重複: bindService");
                Logger.log(TAG, "bindService");
                Log.v(TAG, "mService:" + mService);
                Log.v(TAG, "mBound:" + mBound);
                Log.v(TAG, "mConnection:" + mConnection);
                initConnection();
                if (mService == null || (mService != null && !mService.isRunning())) {
                    if (!mBound) {
                        Intent intent = new Intent(this, CallService.class);
                        Log.v(TAG, "start bindService: " + getInstance());
                        // BIND_AUTO_CREATE creates the service if needed. Binding through the
                        // application context ties the connection to the app rather than to this
                        // activity.
                        MyApplication.getAppContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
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

    /**
     * destroyTimes is counted before the permission check. unbindServiceProcess(true) also calls
     * hangupProcess, so destroying a screen that has the permissions hangs up a live call before
     * unbinding.
     */
    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy @ CallActivity");
        super.onDestroy();
        destroyTimes++;
        if (isBluetoothPermission && isAudioPermission && isBluetoothPermission) {
            unbindServiceProcess(true);
        }
    }

    protected void checkNeedUpdate() {
        if (getSharePool().getAppInfoItem() != null && getSharePool().getAppInfoItem().getIsForceUpdate() != null) {
            getSharePool().getAppInfoItem().getIsForceUpdate().equals("1");
        }
    }

    /**
     * Builds the proximity listener once and registers it with the default proximity sensor at
     * normal rate on every call. A reading below the sensor's maximum range counts as near. Going
     * near disables the hang button and takes a non-reference-counted proximity wake lock so the
     * system blanks the screen. Going far enables the button again. Readings that arrive while the
     * app is not visible are ignored.
     */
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
                                // Only a change of state acts, so a run of near readings does not
                                // disable the button or acquire the lock again.
                                if (isProximativeView != isSensorOn) {
                                    isSensorOn = isProximativeView;

                                    if (isProximativeView) {
                                        Logger.log(TAG, "turn off screen");
                                        if (hangButton != null) {
                                            hangButton.setEnabled(false);
                                        }
                                        if (powerManager == null) {
                                            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                                        }
                                        // The lock is built once and kept. With reference counting
                                        // off, one release in unregisterFaceSensor undoes any
                                        // number of acquires.
                                        if (wakeLock == null) {
                                            wakeLock = powerManager.newWakeLock(
                                                    proximityWakeLockLevel,
                                                    getLocalClassName());
                                        }
                                        if (!wakeLock.isHeld()) {
                                            wakeLock.setReferenceCounted(false);
                                            wakeLock.acquire();
                                        }
                                    } else {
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
        // Registration runs on every call, whether or not the listener already existed. Locking on
        // the listener keeps two concurrent initFaceSensor calls from building the manager and
        // sensor at the same time.
        if (proximitySensorEventListener != null) {
            synchronized (proximitySensorEventListener) {
                if (mySensorManager == null) {
                    mySensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                }
                // getDefaultSensor returns null on devices with no proximity sensor.
                // registerListener then returns false and registers nothing.
                if (myProximitySensor == null) {
                    myProximitySensor = mySensorManager
                            .getDefaultSensor(Sensor.TYPE_PROXIMITY);
                }
                mySensorManager.registerListener(proximitySensorEventListener,
                        myProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

    }

    /**
     * Unregisters the listener, releases the wake lock, and drops the listener, sensor and manager
     * so initFaceSensor rebuilds them all next time. When no proximity sensor was found, nothing
     * here is cleared.
     */
    protected void unregisterFaceSensor() {
        Logger.log(TAG, "unregisterFaceSensor");
        try {
            if (proximitySensorEventListener != null) {
                Logger.log(TAG, "unregisterFaceSensor 1");
                Logger.log(TAG, "unregisterFaceSensor 2");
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
     * Common end-of-call cleanup. It stops all timers, clears FLAG_SECURE, resets the layout and
     * removes the video views on the UI thread, stops and resets the audio helper's sounds, and
     * closes an open gift screen. It runs from setCallStatusFinishedUI and from the first finish
     * pass.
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

    /**
     * Sent to finishCallEvent. It is set to true when the receiving side taps hang-up on a
     * perform-type event, and to false when a perform-type event ends through hangupByNoResponse.
     */
    protected boolean isHungupByCallee = false;
    /**
     * Whether the local camera fills the screen. The first tap on the small local view sets it,
     * and setCamViewSize swaps the sizes. Nothing in this class sets it back to false.
     */
    protected boolean isLocalBig = false;
    /**
     * Makes hangupSubProcess do its work once per call. A new item and
     * onAudioCallEndedCommonProcess reset it to false. While it is true the timer handler stops
     * updating the display, forceHangupThread does nothing, and checkDoesAllowStartCall refuses to
     * start.
     */
    protected boolean isHangUp = false;
    //檢查對方狀態的次數
    protected int numberOfCheckingRemoteState = 0;
    /**
     * Last second shown on the counter. setReadableCounter stores it on each tick. It is sent as
     * the call length to finishCallEvent and checkRemoteStatus, and getDisplayCallTimerCounter
     * uses it to keep the display from going back.
     */
    protected int previousDisplayCallTimerCounter = 0;
    /**
     * Last end cause, a CommonEndCause value. The hang-up paths set it and callEndedUI maps it to
     * a status.
     */
    protected int commonEndCause = 0;
    protected long latestShowFaceButtonClickedTimestamp = 0L;
    public String accumExtra = "";
    boolean hasSwitchedCoveredView = false;
    /**
     * Set when a show-face hang-up sends its sync request. From then on, callTimerAdder stops
     * adding real seconds in show-face mode, so the counted time stops while both sides settle.
     */
    protected boolean hasSentFaceDetectSyncRequest = false;
    /**
     * Last 8 characters of the call id, shown on the id line.
     */
    public String shortCallEventUid = "";
    protected double acceGapTime = 0.0;
    protected boolean hasRescheduledTimer = false;
    /**
     * Starts as activityInit until a hang-up reason is recorded.
     * Overwritten by a remote hangup with the side that hung up, and later passed to
     * hangupSubProcess.
     */
    protected String hangupReasonType = HangupReasonType.activityInit;
    /**
     * Counts finishCallEventProcess calls. From the fifth call on the method does nothing at all,
     * including the unbind.
     */
    private int finishCallEventTotalCounter = 0;
    /**
     * Keeps the end-of-call vibration to at most once per screen instance.
     */
    private boolean hasVibratedFromEndedProcess = false;

    /**
     * A reused screen gets its new intent here. setIntent stores it so getIntent returns it, and
     * getBundle reloads the call only when the pool's open-status object accepts the intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.log(TAG, "onNewIntent");
        checkIsCallStatusFinished();
        Logger.log(TAG, "CheckPoint 19: setIntent");
        setIntent(intent);
        if (getSharePool().getOpenStatusObject().checkInstantObject(getIntent(), this, "A")) {
            getBundle();
        }
    }

    /**
     * Shows the other party's name: the callee's on the calling side, the caller's on the
     * receiving side. On the calling side, a non-perform event gets a "*" prefix, so a normal
     * event to a callee named X shows "*X". With no item or no name the text is "#".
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
     * Call type "pc" replaces the callFinished resource with a fixed literal and also writes it
     * straight into callStatusTextView. Both the literal and the resource text then go to the
     * layout helper, and finishWidgets stops the timers and sounds.
     */
    public void setCallStatusFinishedUI() {
        Log.v(TAG, "setCallStatusFinishedUI");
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
     * Entry point for status changes from any thread: it posts refreshWidgetsProcess to the UI
     * thread. Callers set callStatus first and then call this.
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

    private void onCreateSub() {

        // The real set-up, reached only after the permission check passes. FLAG_SECURE and the
        // layout come first. instance is set before the open-status check below, which passes
        // getInstance(). Widgets and the connectivity watcher exist before getBundle starts the
        // loading chain that may refresh them.
        Logger.log("CallActivity", "追9");

        // Clears the launcher badge count as the call screen opens.
        new NotificationHelper().resetBadge(getApplicationContext());
        // FLAG_SECURE blocks screenshots and screen capture of the call; finishWidgets clears it
        // again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_call);

        Logger.setContext(this);
        createTimes++;
        Logger.log("CallActivity", "createTimes:" + createTimes);

        unregisterInternetHelperOfMainActivity();
        instance = this;
        // Lets the call screen appear over the lock screen, dismiss the keyguard and turn the
        // display on.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        Logger.log("CallActivity", "onCreate");

        initConnection();

        initWidgets();

        // Built only once. The first finish pass unregisters it and sets it to null.
        if (this.ih == null) {
            this.ih = new InternetHelper();
            this.ih.registerConnectivityReceiver(this, getInternetHelperCallback());
        }

        Logger.log("CallActivity", "*追10:" + getIntent().getExtras());
        if (getSharePool().getOpenStatusObject().checkInstantObject(getIntent(),getInstance(),"B"))
        {
            getBundle();
        } else {
            Log.v("CallActivity", "Got you~~");
            Logger.log("CallActivity", "追10-1:" + CallDataHolder.getHolder().getCallEventItem().getCallEventUid());
            // The screen goes to the main screen only when there is neither a push payload nor a
            // call id in the data holder. Otherwise getBundle tries the remaining sources.
            if (getSharePool().getOpenStatusObject().payloadObject==null && CallDataHolder.getHolder().getCallEventItem().getCallEventUid()==null) {
                Log.v("CallActivity", "Got you~~ 2");
                redirectToMainActivity();
            } else {
                getBundle();
            }
        }
    }

    /**
     * True only for a perform-type event with call type "vc". hangupProcess uses it to decide
     * whether a show-face sync comes before the hang-up.
     */
    public boolean checkIsPerformingVideoCall() {
        return  getCallEventItem()!=null &&
                this.getCallEventItem().getCallEventType().equals(CallEventType.perform) && this.getCallEventItem().getCallType().equals("vc");
    }


    /**
     * Hangs up first, with forceThreadHangupByCallee as the reason, and then unbinds. forceUnbind
     * true unbinds even when the service is not running or not bound. The one-second sleep blocks
     * the calling thread before the unbind. The method is synchronized, so concurrent callers wait
     * in turn. Unbinding goes through the application context, because the bind did too. If unbind
     * throws IllegalArgumentException, the error is logged and the fields keep their old values.
     */
    public synchronized void unbindServiceProcess(boolean forceUnbind)
    {
        hangupProcess(HangupReasonType.forceThreadHangupByCallee);
        Log.v("CallActivity","unbindServiceProcess");
        try {
            Log.v("CallActivity", "確認是否有執行: unbindService");
            Log.v("CallActivity", "unbindService");
            if (forceUnbind || (this.mService!=null && this.mService.isRunning() && this.mBound && this.mConnection!=null)) {
                Log.v("CallActivity", "start unbindService");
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
        // Finds every view and hides the call buttons until a status shows them, and the counter
        // starts at "00:00". The audio helper is made only when MODIFY_AUDIO_SETTINGS is granted.
        // The headset receiver registered at the end routes connection changes to connectBTProcess
        // and disconnectBTProcess.
        Logger.log("CallActivity", "start initWidgets");
        getSupportActionBar().hide();

        if(checkAudioSettingsPermission()) {
            ah = new AudioHelper(this);
        }
        if (this.callUIHelper == null) {
            this.callUIHelper = new CallUIHelper(this);
        }
        callStatusTextView = findViewById(R.id.callStatusTextView);

        showFaceStatusTextView = findViewById(R.id.showFaceStatusTextView);

        showFaceStatusImg = findViewById(R.id.showFaceStatusImg);

        remoteUserNameTextView = findViewById(R.id.remoteUserNameTextView);

        callEventUidTextView = findViewById(R.id.callEventUidTextView);

        randomStampTextView = findViewById(R.id.randomStampTextView);

        miniInfoTextView = findViewById(R.id.miniInfoTextView);

        closeButton = findViewById(R.id.closeButton);
        closeButton.setVisibility(View.INVISIBLE);

        hangButton = findViewById(R.id.hangButton);
        hangButton.setVisibility(View.INVISIBLE);
        answerButton = findViewById(R.id.answerButton);
        answerButton.setVisibility(View.INVISIBLE);
        speakerButton = findViewById(R.id.speakerButton);
        speakerButton.setVisibility(View.INVISIBLE);
        muteButton = findViewById(R.id.muteButton);
        muteButton.setVisibility(View.INVISIBLE);
        switchCamButton = findViewById(R.id.switchCamButton);
        switchCamButton.setVisibility(View.INVISIBLE);
        giftButton = findViewById(R.id.giftButton);
        giftButton.setVisibility(View.INVISIBLE);

        noCameraView = findViewById(R.id.noCameraButton);
        noCameraView.setVisibility(View.INVISIBLE);

        showFaceButton = findViewById(R.id.showFaceButton);
        showFaceButton.setVisibility(View.INVISIBLE);

        showFaceButtonInfo = findViewById(R.id.showFaceButtonInfo);
        showFaceButtonInfo.setVisibility(View.INVISIBLE);

        updateButton = findViewById(R.id.updateButtonCallActivity);

        counterTextViewForVideo = findViewById(R.id.counterTextViewForVideo);
        counterTextViewForVideo.setVisibility(View.INVISIBLE);
        counterTextViewForVideo.setText("00:00");

        // Listens for BluetoothHeadset connection-state broadcasts. The receiver's two callbacks
        // decide which path runs.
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
                isBluetoothConnecting = false;
                bluetoothDisconnectTimes++;
                disconnectBTProcess();
            }
        };
        this.registerReceiver(headsetReceiver, filter);
    }


    /**
     * Two-pass teardown. With isFinishActivity false, it ends the call but keeps the screen:
     * sounds and timers stop, the call client is removed, audio mode goes back to normal, and
     * sensors, receivers and the watcher are released. With true, it frees helpers and views,
     * clears the static instance when it belongs to this call, unbinds and calls finish().
     * Exceptions are only logged, and the method always returns true.
     */
    public synchronized boolean finishActivityProcess(boolean isFinishActivity, boolean notifyCallEnd,String reason)
    {
        Logger.log("CallActivity", "finishActivityProcess!: " + reason);
        try {
            if (!isFinishActivity) {
                // 停止按UI同停電話
                setCallStatus(CallStatus.noChange, "finishActivityProcess");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                new NotificationHelper().resetBadge(getApplicationContext());
                finishWidgets();
                // notifyCallEnd is passed on as removeCallClient, so the open-status object is
                // reset only when it is true.
                finishCallCommonProcess(notifyCallEnd,false);
                // Puts the audio system back into MODE_NORMAL.
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.setMode(AudioManager.MODE_NORMAL);
                Logger.log("CallActivity", "destroyTimes:" + destroyTimes);
                unregisterFaceSensor();

                if (headsetReceiver != null) {
                    unregisterReceiver(headsetReceiver);
                    headsetReceiver = null;
                }
                Logger.log("CallActivity", "finishActivityProcess 1");
                if (ih != null) {
                    ih.unregisterConnectivityReceiver(this);
                    ih = null;
                }
                // From here on the recorded finish reason is becauseOnDestroy, replacing the one
                // the caller set.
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

                // The static slot is cleared only when it still belongs to this call. A newer
                // screen for another call keeps its slot.
                if (instance != null) {
                    if (instance.callEventUid != null) {
                        if (this.callEventUid.equalsIgnoreCase(instance.callEventUid)) {
                            instance = null;
                        }
                    }
                }

                // callEventItem is still set at this point, so setCallStatus stores callFinished
                // instead of taking its leftover-screen path, which calls finish().
                setCallStatus(CallStatus.callFinished, "finishActivityProcess CallStatus.callFinished");
                remoteUserNameTextView = null;
                answerButton = null;
                callStatusTextView = null;
                closeButton = null;
                hangButton = null;
                // Detaches this screen's listener from the pool before sharePool is set to null
                // below.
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

                // A bound connection is unbound without force. That also runs hangupProcess, which
                // only records the reason and shows the end status again once isHangUp is set.
                if (this.mConnection != null && this.mBound) {
                    CallActivity.this.unbindServiceProcess(false);
                }
                this.hasSentFaceDetectSyncRequest = false;
                Log.v("CallActivity", "finish 4");

                // sharePool was set to null above, so getSharePool fetches the pool again here.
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
        // Builds the notice and short id on the UI thread. The first line is one of two fixed
        // warnings chosen by isCallOut, and the second line is a label, the last 8 characters of
        // the call id and the suffix. On the receiving side a non-null extra2 sets the suffix to
        // "." plus extra2 and appends it to accumExtra; a null extra2 keeps the previous suffix.
        // For example, an id ending "1a2b3c4d" with extra2 "b" ends the line "1a2b3c4d.b".
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (getCallEventItem()!=null) {
                    shortCallEventUid = getCallEventItem().getCallEventUid().substring(getCallEventItem().getCallEventUid().length() - 8);
                    if (!isCallOut && extra2!=null) {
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

        // Always points the pool's silent actions at this screen. When a call client exists, it
        // also attaches a listener by call type: audio for "a", "pc" and "sc", and video for "s"
        // on both sides and for any other type. Only that last branch also sets up the frame
        // handler, and only in show-face mode.
        Log.v("CallActivity","addSinchCallListener");
        Log.v("CallActivity", "CheckPoint 9-1: addCallListenerProcess");

        getSharePool().setSilentActionListener(getSilentActionListener());

        if (checkIsCallExist()) {
            Log.v("CallActivity", "addSinchCallListener 1");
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
     * True for "a", and for "s" on the receiving side. This matches checkCallTypeIsVideo, which
     * counts "s" as video only for the calling side.
     */
    public boolean checkIsPerformingAudioCall() {
        return  getCallEventItem() != null && (this.getCallEventItem().getCallType().equals("a") ||
                (this.getCallEventItem().getCallType().equals("s") && !this.isCallOut));
    }

    /**
     * Receiving side of a perform-type "s" call. On that side setCamViewSize shrinks the video to
     * 5x5 pixels and adds no remote view, and switchCoveredView makes the remote view transparent.
     */
    public boolean checkIsPerformingSecretCallInCall() {
        return  getCallEventItem()!=null &&
                this.getCallEventItem().getCallEventType().equals(CallEventType.perform) &&
                this.getCallEventItem().getCallType().equals("s") && !this.isCallOut;
    }

    protected void refreshWidgetsProcess(){

        // Runs on the UI thread through refreshWidgets. Each pass refreshes the name and id lines,
        // applies callStatus, and then sets the update button from the pool's app-info check.
        Log.v("CallActivity","CheckPoint 6:"+callStatus);
        setRemoteUserNameTextViewProcess();
        setCallEventUidTextViewProcess(null);

        // callStatus is a plain int. Any value not listed falls to default, which changes
        // nothing.
        switch(callStatus){
            case CallStatus.connecting:
                // Besides the layout, connecting asks the server for the call event. Any
                // non-nullData reply runs the established-call steps, and a finishedSuccess result
                // then hangs up with the no-answer reason.
                Logger.log("CallActivity", "CallStatus.connecting");
                if(ah != null){
                    ah.stopSound(this);
                }
                if(callUIHelper != null){
                    callUIHelper.setLayoutWhileConnecting(getResources().getString(R.string.connecting));
                }
                getCallEvent(getCallEventItem().getCallEventUid());
                break;
            case CallStatus.talking:

                Logger.log("CallActivity", "CallStatus.talking");

                if(ah != null){
                    ah.stopSound(this);
                }
                break;
            case CallStatus.calling:
                // Calling starts the ring or dial sound through the audio helper. The status label
                // then depends on direction and call type.
                Logger.log("CallActivity", "CallStatus.calling");

                if(ah != null){
                    ah.onCalling(this, checkIsVideoCall(),isCallOut );
                }

                if(isCallOut) {
                    Logger.log("CallActivity", "CallStatus.calling 1:"+getCallEventItem().getCallType());
                    String callingStatusString;
                    //當call type = a or sc 時走 else
                    if(!getCallEventItem().getCallType().equals("a")
                            && !getCallEventItem().getCallType().equals("sc")) {
                        // On the calling side "s" gets a literal label, and "lsc" and "lmc" get a
                        // fixed literal string instead of a resource.
                        if(getCallEventItem().getCallType().equals("s")){
                            Logger.log("CallActivity", "CallStatus.calling 1-2");
                            callingStatusString = "Calling";
                        }
                        else if(getCallEventItem().getCallType().equals("lsc")
                                || getCallEventItem().getCallType().equals("lmc")){
                            Logger.log("CallActivity", "CallStatus.calling 1-3");
                            callingStatusString = "悄悄進入聊天中…";
                        }
                        else{
                            // Show-face calls pick the label by sub-mode in this order:
                            // showfaceMode 1, then maskMode 1, then the plain show-face label.
                            if (checkIsShowFaceOnMode()) { // 顯影
                                Logger.log("CallActivity", "CallStatus.calling 1-4-1");
                                if(getCallEventItem().getShowfaceMode()==1) { // 綠色交談
                                    callingStatusString = getResources().getString(R.string.greenTalkVideoCalling);
                                }
                                else if(getCallEventItem().getMaskMode() == 1) { // 遮面
                                    callingStatusString = getResources().getString(R.string.maskVideoCalling);
                                }
                                else{// 一般顯影
                                    callingStatusString = getResources().getString(R.string.showFaceVideoCalling);
                                }


                            } else {
                                Logger.log("CallActivity", "CallStatus.calling 1-4");
                                // Both arms of this choice give the same videoCalling resource,
                                // whatever isOpenTok returns.
                                callingStatusString = getCallEventItem().isOpenTok() ? getResources().getString(R.string.videoCalling) : getResources().getString(R.string.videoCalling);
                            }
                        }
                    }
                    else
                    {
                        Logger.log("CallActivity", "CallStatus.calling 1-1");
                        callingStatusString = getCallEventItem().isOpenTok() ? getResources().getString(R.string.calling) : getResources().getString(R.string.calling);
                    }
                    if (callUIHelper != null) {
                        callUIHelper.setLayoutWhileCallingOut(callingStatusString);
                    }
                }
                else {
                    // Receiving side: "a", "sc" and "s" use callingFrom, "pc" uses a fixed literal
                    // notice, and video types follow the same sub-mode order as the calling side.
                    Logger.log("CallActivity", "CallStatus.calling 2");
                    String callingStatusString;
                    if(getCallEventItem().getCallType().equals("a")
                            || getCallEventItem().getCallType().equals("sc")
                            || getCallEventItem().getCallType().equals("s")) {
                        Logger.log("CallActivity", "CallStatus.calling 21");
                        callingStatusString = getCallEventItem().isOpenTok() ? getResources().getString(R.string.callingFrom) : getResources().getString(R.string.callingFrom);
                    }
                    else if(getCallEventItem().getCallType().equals("pc")){
                        Logger.log("CallActivity", "CallStatus.calling 22");
                        callingStatusString = "已連線,等待對方回應,約需50秒,請稍候";

                    }
                    else {

                        if (checkIsShowFaceOnMode()) {
                            if(getCallEventItem().getShowfaceMode()==1 ) { // 綠色交談
                                callingStatusString = getResources().getString(R.string.greenTalkVideoCallingFrom);
                            }
                            else if(getCallEventItem().getMaskMode()==1 ) { // 遮面
                                callingStatusString = getResources().getString(R.string.maskVideoCallingFrom);
                            }
                            else{// 顯影
                                callingStatusString = getResources().getString(R.string.showFaceVideoCallingFrom);
                            }
                        } else{
                            Logger.log("CallActivity", "CallStatus.calling 23");
                            callingStatusString = getCallEventItem().isOpenTok() ? getResources().getString(R.string.videoCallingFrom) : getResources().getString(R.string.videoCallingFrom);
                        }
                    }
                    if(callUIHelper != null){
                        Log.v("CallActivity","CheckPoint 5");
                        callUIHelper.setLayoutWhileCallingIn(callingStatusString);
                    }
                }
                break;
            case CallStatus.callFinished:
                Logger.log("CallActivity", "CallStatus.callFinished");

                setCallStatusFinishedUI();

                break;

            case CallStatus.callCanceled:
                // The cancel reason is recorded before the finished layout runs. A notOk screen or
                // a crash report shown later then carries it.
                Logger.log("CallActivity", "callCanceled");
                if(ah != null){
                    ah.stopSound(this);
                }

                Logger.log("CallActivity", "finishActivityProcess 2");
                finishReasonType = FinishReasonType.becauseCallCanceled;
                setCallStatusFinishedUI();
                break;

            case CallStatus.calleeNoAnswer:
                //判斷call notification存不存在
                Logger.log("CallActivity", "CallStatus.calleeNoAnswer");
                // The layout and sound change only while a call client exists. For "pc" the screen
                // also starts its own hang-up with the no-answer-during-phone-call reason.
                if(checkIsCallExist()) {
                    if (callUIHelper != null) {
                        callUIHelper.setLayoutWhileCallFinished(getResources().getString(R.string.noResponse));
                    }
                    if (ah != null) {
                        ah.stopSound(this);
                    }


                    if (getCallEventItem().getCallType().equals("pc")) {
                        hangupProcess(HangupReasonType.hangupBecauseCalleeNoAnswerWhilePhoneCall);
                    }

                }

                break;
            case CallStatus.calleeBusy:
                Logger.log("CallActivity", "CallStatus.calleeBusy");
                if (callUIHelper != null) {
                    callUIHelper.setLayoutWhileCallFinished(getResources().getString(R.string.calleeBusy));
                }
                if(ah != null){
                    ah.stopSound(this);
                }
                break;
            case CallStatus.calleeOffline:
                Logger.log("CallActivity", "CallStatus.calleeOffline");
                if(ah != null){
                    ah.stopSound(this);
                }
                if (callUIHelper != null) {
                    callUIHelper.setLayoutWhileCallFinished(getResources().getString(R.string.calleeOffline));
                }
                break;
            case CallStatus.calleeReject:
                Logger.log("CallActivity", "CallStatus.calleeReject");
                String status = isCallOut ? getResources().getString(R.string.callRejected) : getResources().getString(R.string.rejectedCall);
                if (callUIHelper != null) {
                    callUIHelper.setLayoutWhileCallFinished(status);
                }
                if(ah != null){
                    ah.stopSound(this);
                }
                break;
            case CallStatus.callHanging:
                // Only clears the status line; the layout is left as it was.
                Logger.log("CallActivity", "CallStatus.callHanging");

                callStatusTextView.setText("");
                break;
            case CallStatus.connectionFail:
                Logger.log("CallActivity", "CallStatus.connectionFail");
                if (callUIHelper != null) {
                    callUIHelper.setLayoutWhileCallFinished(getResources().getString(R.string.connectionFail));
                }
                if(ah != null){
                    ah.stopSound(this);
                }
                break;

            case CallStatus.needAudioPermission:
                if (callUIHelper != null) {
                    callUIHelper.setLayoutWhileCallFinished(getResources().getString(R.string.needAudio));
                }
                if(ah != null){
                    ah.stopSound(this);
                }
                break;

            case CallStatus.needCameraPermission:
                if (callUIHelper != null) {
                    callUIHelper.setLayoutWhileCallFinished(getResources().getString(R.string.needCamera));
                }
                if(ah != null){
                    ah.stopSound(this);
                }
                break;

            case CallStatus.needAudioAndCameraPermission:
                if (callUIHelper != null) {
                    callUIHelper.setLayoutWhileCallFinished(getResources().getString(R.string.needAudioCamera));
                }
                if(ah != null){
                    ah.stopSound(this);
                }
                break;

            // Besides the message, a bound service is unbound here, which also runs hangupProcess.
            case CallStatus.needTimeSync:
                if (callUIHelper != null) {
                    callUIHelper.setLayoutWhileCallFinished(getResources().getString(R.string.needTimeSync));
                }
                if(ah != null){
                    ah.stopSound(this);
                }

               if(mConnection!=null) {
                   if (mBound) {
                       unbindServiceProcess(false);
                   }
               }
                break;

            case CallStatus.notOk: // error code
                // Shows the recorded finishReasonType as the error code, for example the reason
                // checkEverythingIsOk stored when a start check failed.
                if (callUIHelper != null) {
                    callUIHelper.setLayoutWhileCallFinished("錯誤代碼:"+finishReasonType);
                }
                if(ah != null){
                    ah.stopSound(this);
                }
                break;

            case CallStatus.noChange:
                Logger.log("CallActivity", "NoChange");
                // do nothing
                break;

            default:
                break;

        }
        // The update button's visibility is worked out again on every refresh, whatever the
        // status.
        if(getSharePool().checkAppInfo(this)){
            updateButton.setVisibility(View.VISIBLE);
        }
        else{
            updateButton.setVisibility(View.INVISIBLE);
        }
    }

    public  void setVideoView(boolean state){
        // Audio-only calls only remove video views. For "vc" calls and secret calls on either
        // side, true builds the views once (a null localView means not yet built), sizes them and
        // applies the trial or talking layout, and false removes them.
        Logger.log("CallActivity","setVideoView:"+state);
        RelativeLayout layout = findViewById(R.id.activity_call);

        if (!checkIsVideoCall() && !checkIsPerformingSecretCallOutCall(true)) {
            if(callUIHelper != null){
                callUIHelper.removeVideoViews();
            }

        }
        else{
            Logger.log("CallActivity","else 1");
            if(state){
                if (localView == null) {
                    Logger.log("CallActivity","[this.localView == null]");


                    if(callUIHelper != null){
                        callUIHelper.initVideoViews();
                    }
                    setCamViewSize();
                }

                setLayoutProcess(null);

            }
            else{
                Logger.log("CallActivity","[setVideoView:false]");
                if(callUIHelper != null){
                    callUIHelper.removeVideoViews();
                }

            }
        }
    }

    /**
     * Only "vc" counts here; checkCallTypeIsVideo also accepts "voc" and outgoing "s".
     */
    public boolean checkIsVideoCall(){
        return getCallEventItem() != null && getCallEventItem().getCallType().equals("vc");
    }
    /***********************************************************************************************
     ****
     ****     click
     ****
     ***********************************************************************************************/

    public void onClickSwitchCamButton(View view){
        // showfaceMode 1 blocks camera switching with a toast. Otherwise the subclass's
        // switchCameraProcess does the switch.
        Logger.log("CallActivity", "onClickSwitchCamButton");
        if(callEventItem.getShowfaceMode() == 1){
            Toast.makeText(this, "純聊模式無法切換鏡頭", Toast.LENGTH_SHORT).show();
            return;
        }
        switchCameraProcess();
    }

    /**
     * Opens the gift screen with the call item, the caller uid and the direction. The result comes
     * back under IntentRequestCode.giftIntent.
     */
    public void onClickGiftButton(View view) {
        Logger.log("CallActivity", "onClickGiftButton");
        Intent giftIntent = new Intent(this, GiftActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("callEventItem", getCallEventItem());
        args.putString("userUid",getCallEventItem().getCallerUserUid());
        args.putBoolean("isCallOut",isCallOut);
        giftIntent.putExtras(args);
        startActivityForResult(giftIntent, IntentRequestCode.giftIntent);
    }

    /**
     * True for a perform-type "s" call. With ignoreCallout true either side matches; with false
     * only the calling side does.
     */
    public boolean checkIsPerformingSecretCallOutCall(boolean ignoreCallout){
        if(getCallEventItem() != null
                && getCallEventItem().getCallEventType().equals(CallEventType.perform)
                && getCallEventItem().getCallType().equals("s")){
            if(ignoreCallout){
                return true;
            }
            if(isCallOut){
                return true;
            }
        }
        return false;
    }
    /**
     * Each tap on the remote view toggles isShowButtons and passes the new value, with the video
     * mode, to the layout helper.
     */
    public void onClickRemoteViewProcess(){
        Logger.log("CallActivity","onClickRemoteViewProcess");
        isShowButtons = !isShowButtons;
        if(callUIHelper != null){
            callUIHelper.setVideoTalkingButtonsShow(isShowButtons, callEventItem.getVideoMode());
        }
    }

    /**
     * The first tap enlarges the local view through setCamViewSize. Later taps toggle the buttons
     * instead, since isLocalBig is never reset here.
     */
    public void onClickLocalViewProcess(){
        Logger.log("CallActivity","onClickLocalViewProcess");

        if(!isLocalBig){
            isLocalBig = true;
            setCamViewSize();
        }
        else{
            isShowButtons = !isShowButtons;
            if(callUIHelper != null){
                callUIHelper.setVideoTalkingButtonsShow(isShowButtons, callEventItem.getVideoMode());
            }
        }


    }

    /**
     * True while the real counter is at or below the trial period. ConfigHelper is passed true for
     * the receiving side. With a 10-second period, seconds 0 to 10 are trial and second 11 is not.
     * checkIsDuringTrialTime uses a strict bound, so at exactly 10 this returns true and that one
     * returns false.
     */
    public boolean checkIsInTrialTime() {

        int trialTimerPeriod = ConfigHelper.getTrialTimerPeriod(this, !isCallOut);
        return getRealCallTimerCounter() <= trialTimerPeriod;

    }

    /**
     * Dims the button while it works. With no item the screen ends with both passes; otherwise
     * answerProcess connects the call. The alpha is then restored.
     */
    public void onClickAnswerButton(View view) {
        Logger.log("CallActivity", "onClickAnswerButton");
        setButtonDisable(view);
        if(getCallEventItem() == null) {
            finishReasonType = FinishReasonType.becauseCeiIsNull_2;
            finishActivityProcess(false,true,"1-1");
            finishActivityProcess(true,true,"1");
        }
        else {
            answerProcess();
        }
        setButtonEnable(view);
    }

    /**
     * Only changes alpha to 0.5; the view still receives clicks.
     */
    protected void setButtonDisable(View view) {
        if(view != null) {
            view.setAlpha(0.5f);
        }
    }

    protected void setButtonEnable(View view) {
        if(view != null) {
            view.setAlpha(1.0f);
        }
    }


    /**
     * Sends finishCallEvent, which unbinds first, and then runs only the final pass. The first
     * pass, which removes the call client and releases receivers, is not run on this path.
     */
    public void onClickCloseButton(View view) {

        Logger.log("CallActivity", "onClickCloseButton");
        Logger.log("CallActivity", "finishActivityProcess 3");
        if(view != null) {
            setButtonDisable(view);
        }


        finishCallEventProcess(0);
        finishReasonType = FinishReasonType.becauseClickCloseButton;
        finishActivityProcess(true,true,"3");
    }
    /**
     * Hangs up with this side's own reason and uploads a hang-up record that names which side
     * ended the call. The button stays dimmed.
     */
    public void onClickHangButton(View view) {
        Logger.log("CallActivity", "onClickHangButton");
        setButtonDisable(view);
        hangupByClickingButton();
        if(isCallOut){
            uploadHangupRecordProcess(HangupRecordReason.hangupByCaller);
        }
        else{
            uploadHangupRecordProcess(HangupRecordReason.hangupByCallee);
        }
    }

    /**
     * The speaker cannot be switched while the audio helper reports a connected Bluetooth headset;
     * a toast says so instead.
     */
    public void onClickSpeakerButton(View view) {
        Logger.log("CallActivity", "onClickSpeakerButton");
        if(ah != null && ah.isBluetoothHeadsetConnected()) {
            Toast.makeText(this, "使用藍芽時無法擴音", Toast.LENGTH_SHORT).show();
        }
        else {
            switchSpeakerAuto();
        }
    }

    /**
     * Mute is toggled through the audio helper. The button image is redrawn in turnOnMute, the
     * listener callback below.
     */
    public void onClickMuteButton(View view) {
        Logger.log("CallActivity", "onClickMuteButton");
        ah.switchMuteAuto(this);
    }

    /**
     * Passes whether face detection is on, so the info view can describe the current state.
     */
    public void onClickShowFaceButtonInfo(View view){
        Log.v("CallActivity","onClickShowFaceButtonInfo");
        callUIHelper.onClickShowFaceButtonInfo(view,videoFrameHandler.isTurnOnDetectFace());
    }

    /**
     * Sizes and places both video views and their overlays. The small view is 85x114 dp in pixels,
     * rounded, then divided by 1.2, except on the receiving side of a secret call, where it is 5x5
     * pixels. At density 2.0 this gives 170x228, then 141x190. The local view and its overlay are
     * shifted 10 px in from the top-right corner.
     */
    protected void setCamViewSize() {
        float scale = this.getResources().getDisplayMetrics().density;
        int miniHeight = (int) (114 * scale + 0.5f);
        int miniWidth = (int) (85 * scale + 0.5f);
        if(checkIsPerformingSecretCallInCall()){
            miniWidth = 5;
            miniHeight = 5;
        } else {
            miniWidth = (int) (miniWidth  / 1.2);
            miniHeight = (int) (miniHeight / 1.2);
        }

        int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        Log.v("CallActivity", "screenWidth:" + screenWidth);
        Log.v("CallActivity", "screenHeight:" + screenHeight);

        RelativeLayout layout = findViewById(R.id.activity_call);
        layout.setGravity(Gravity.NO_GRAVITY);
        RelativeLayout.LayoutParams lpBig = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        RelativeLayout.LayoutParams lpSmall = new RelativeLayout.LayoutParams( miniWidth, miniHeight );
        lpSmall.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpSmall.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        // Translation puts the local view's left edge miniWidth plus 10 px in from the right edge,
        // for example 1080 - 141 - 10 = 929 px.
        this.localView.setTranslationX(screenWidth-miniWidth-10);
        this.localView.setTranslationY(10);


        this.localCoveredView.setTranslationX(screenWidth-miniWidth-10);
        this.localCoveredView.setTranslationY(10);


        // Looks up the views by the tags "remote" and "local". When both are found, they are
        // already in the layout and are resized instead of added.
        View remoteView_ = layout.findViewWithTag("remote" );
        View localView_  =  layout.findViewWithTag("local" );

        Logger.log("CallActivity", "remoteView:" + remoteView_);
        Logger.log("CallActivity", "localView:" + localView_);

        // Views already attached: resize them instead of adding them again.
        if (remoteView_ != null && localView_ != null) {
            Log.v("CallActivity", "localView.getLayoutParams():" + localView_.getLayoutParams());
            RelativeLayout.LayoutParams localViewParam           = (RelativeLayout.LayoutParams) localView_.getLayoutParams();
            RelativeLayout.LayoutParams remoteViewParam          = (RelativeLayout.LayoutParams) remoteView_.getLayoutParams();
            RelativeLayout.LayoutParams localCoveredViewParam    = (RelativeLayout.LayoutParams) this.localCoveredView.getLayoutParams();
            RelativeLayout.LayoutParams remoteCoveredViewParams  = (RelativeLayout.LayoutParams) this.remoteCoveredView.getLayoutParams();

            // Old alignment rules are removed on every resize, so the rules added below do not
            // pile up on the same params.
            localViewParam.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            localViewParam.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            localCoveredViewParam.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            localCoveredViewParam.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            remoteViewParam.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            remoteViewParam.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            remoteCoveredViewParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            remoteCoveredViewParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // Only the local-big case changes sizes here. When the remote view is the big one, the
            // attached views keep their current params.
            if(isLocalBig){
                remoteViewParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                remoteViewParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                remoteViewParam.height      = miniHeight;
                remoteViewParam.width       = miniWidth;

                localViewParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                localViewParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // The big view takes the decor view's size, which is 0 until the window has been
                // laid out.
                localViewParam.height      = this.getWindow().getDecorView().getHeight();
                localViewParam.width       = this.getWindow().getDecorView().getWidth();

                localView_.setLayoutParams(localViewParam);
                remoteView_.setLayoutParams(remoteViewParam);

                remoteCoveredViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                remoteCoveredViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                remoteCoveredViewParams.height      = miniHeight;
                remoteCoveredViewParams.width       = miniWidth;

                localCoveredViewParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                localCoveredViewParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                localCoveredViewParam.height      = this.getWindow().getDecorView().getHeight();
                localCoveredViewParam.width       = this.getWindow().getDecorView().getWidth();

                localCoveredView.setLayoutParams(localCoveredViewParam);
                remoteCoveredView.setLayoutParams(remoteCoveredViewParams);

            }

        }
        else if(isLocalBig)
        {

            // First placement: the big views are added before the small ones, so the small view
            // draws on top. Secret receiving calls add no remote view at all.
            Log.v("CallActivity", "[[ isLocalBig == true ]]");
            Log.v("CallActivity", "test 6: localBig==true");
            layout.addView(this.localView, lpBig);
            layout.addView(this.localCoveredView, lpBig);

            if(!checkIsPerformingSecretCallInCall()) {
                layout.addView(this.remoteView, lpSmall);
                layout.addView(this.remoteCoveredView, lpSmall);
            }
        }
        else
        {
            Log.v("CallActivity", "[[ isLocalBig == false ]]");
            Log.v("CallActivity", "test 6: localBig==false");
            Log.v("TAG","測試2-5 " );
            layout.addView(this.localView, lpSmall);
            layout.addView(this.localCoveredView, lpSmall);

            if(!checkIsPerformingSecretCallInCall()) {
                Log.v("CallActivity", "CheckPoint 18: add remoteView");
                layout.addView(this.remoteView, lpBig);
                layout.addView(this.remoteCoveredView, lpBig);
            }
        }

        // Secret receiving calls get their special view set-up after the placement is done.
        if(checkIsPerformingSecretCallInCall()){
            this.callUIHelper.setCallInSecretViews();
        }
    }
	/**
	 * True once the real counter reaches delaySec + 5; with delaySec 30 that is second 35.
	 */
	protected boolean checkIsShowFaceButtonClickable(long delaySec){
		if(getRealCallTimerCounter() >= delaySec + 5){
			return true;
		} else {
			return false;
		}
	}
	public void onClickShowFaceButton(View view){
        // showfaceMode 1 always refuses. Only the calling side may switch, and only after the
        // trial and then after 35 real seconds. It signals the other side through signalHelper and
        // posts pushFaceDetectControl with "0". The button stays dimmed until
        // didReceiveFaceDetectControlResponse re-enables it.
        Logger.log("CallActivity","onClickShowFaceButton");

        if(callEventItem.getShowfaceMode() == 1){
            Toast.makeText(this, "純聊模式無法關閉秀秀臉", Toast.LENGTH_SHORT).show();
            return;
        }

		if(isCallOut){

			if(checkIsInTrialTime()){
				Toast.makeText(this, "開始通話後才能切換", Toast.LENGTH_SHORT).show();
				return;
			}

			if(!checkIsShowFaceButtonClickable(30)){
				Toast.makeText(this, "通話30秒後才能切換", Toast.LENGTH_SHORT).show();
				return;
			}

			setButtonDisable(view);



            Response.Listener<String> responseListener = new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Logger.log("CallActivity", "response:" + response);

                    try {

                        if (JsonHelper.checkResponseItem(response)) {
                            final JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("responseStatus").equals("nullData")) {
                                Logger.log("CallActivity", "Fail to pushFaceDetectControl");
                            }
                        }


                    } catch (JSONException e) {
                        logException(e);
                    } catch (Exception e) {
                        logException(e);
                    }
                }
            };

            // Without a frame handler the click does nothing more, and the button stays dimmed.
            if(this.videoFrameHandler == null){
                return;
            }


            if(isCallOut){

                // When detection is already off, a toast says it cannot be reopened, and the
                // signal and request are still sent.
                if(  !this.videoFrameHandler.isTurnOnDetectFace() ) {
                    Toast.makeText(this, "關閉後無法再開啟", Toast.LENGTH_SHORT).show();
                }


                // Both branches send the same signal; the second one also checks that the client
                // is non-null.
                if(callEventItem.isAgora()){
                        if(getSharePool() != null) {
                            this.signalHelper.willSendSwitchShowFaceToPerformer(getSharePool().getAgoraClient());
                        }
                }
                else {
                        if (getSharePool() != null && getSharePool().getAgoraClient() != null) {
                            this.signalHelper.willSendSwitchShowFaceToPerformer(getSharePool().getAgoraClient());
                        }
                }
                ApiHelper.pushFaceDetectControl(this.callEventItem.getCalleeUserUid(), this.callEventItem.getCallerUserUid(), this.callEventItem.getCallEventUid(), System.currentTimeMillis() , "0", this, responseListener);

            }else{
                this.callUIHelper.setShowFaceUI(  this.videoFrameHandler.isTurnOnDetectFace() , false, "onClickShowFaceButton");
            }

        }
		else{
            Toast.makeText(this, "僅對方能關閉此功能", Toast.LENGTH_SHORT).show();
        }



	}


    protected void onCallProgressingProcessOfConCall(Call call){
        Logger.log("CallActivity", "onCallProgressingProcessOfConCall");
    }
    protected void onCallEstablishedProcessOfConCall(Call call){
        // The calling side reports the established call to the server and ignores the reply's
        // content. The receiving side reports the answer and runs onCallEstablishedProcess only
        // when the reply is not nullData.
        Logger.log("CallActivity", "onCallEstablishedProcessOfConCall");
        dealMuteMicrophone();

        if (isCallOut) {

            if (isCallOut) {

                Response.Listener<String> responseListener = new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Logger.log("CallActivity", "response:" + response);

                        try {

                            if (JsonHelper.checkResponseItem(response)) {
                                final JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.getString("responseStatus").equals("nullData")) {
                                    Logger.log("CallActivity", "Fail to callOutConCall");
                                }
                            }


                        } catch (JSONException e) {
                            logException(e);
                        } catch (Exception e) {
                            logException(e);
                        }
                    }
                };

                ApiHelper.callOutConCall(getCallEventItem().getCallEventUid(), getCallEventItem().getCallerUserUid(), getCallEventItem().getCalleeUserUid(), getCallEventItem().getCallerDisplayName(), getCallEventItem().getCalleeDisplayName(), this, responseListener);

            }

        } else {

            Response.Listener<String> responseListener = new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Logger.log("CallActivity", "response:" + response);

                    try {

                        if (JsonHelper.checkResponseItem(response)) {
                            final JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("responseStatus").equals("nullData")) {
                                Logger.log("CallActivity", "Fail to answeredConCall");
                            } else {
                                onCallEstablishedProcess();
                            }
                        }


                    } catch (JSONException e) {
                        logException(e);
                    } catch (Exception e) {
                        logException(e);
                    }
                }
            };

            ApiHelper.answeredConCall(getCallEventItem().getCallerUserUid(), getCallEventItem().getCalleeUserUid(), getCallEventItem().getCallEventUid(), this, responseListener);

        }
    }

    protected void getCallEvent(String callEventUid){

        // Fetches the event while connecting. Any non-nullData reply runs onCallEstablishedProcess
        // before the result is read. A finishedSuccess result then hangs up with the no-answer
        // reason, and isHangUp keeps that from repeating.
        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Logger.log("CallActivity", "response:" + response);

                try {

                    if (JsonHelper.checkResponseItem(response)) {
                        final JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("responseStatus").equals("nullData")) {
                            Logger.log("CallActivity", "Fail to answeredConCall");
                        } else {
                            onCallEstablishedProcess();
                            CallEventItem ceItem = new CallEventItem(jsonObject.getString("item"));

                            if(ceItem.getCallEventResult().equalsIgnoreCase(CallEventResult.finishedSuccess)){
                                hangupSubProcess( HangupReasonType.hangupBecauseNoAnswer );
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

        ApiHelper.getCallEvent(callEventUid, this,responseListener , "connecting");
    }




    protected void onCallEstablishedProcess(){
        // Shared start of a live call. It checks whether the connection type changed, asks the
        // server to start the event (a successful reply starts the timer and talking status),
        // binds the service and builds a signal helper for this call. Several paths reach it: the
        // answered callbacks, getCallEvent and the receiving side's established-call reply.
        Logger.log("CallActivity", "onCallEstablishedProcess");
        if (ih != null){
            ih.isChangeConnectionType(this);
        }

        startCallEventProcess();
        bindServiceProcess();
        this.signalHelper = new SignalHelper( getCallEventItem().isAgora() );
    }
    protected void onCallEndedProcessOfConCall(Call call){Logger.log("CallActivity", "onCallEndedProcessOfConCall:" + call);}
    protected void callEndedUI(int callEndStatus){
        // Maps an end cause to a status and refreshes, except when the mapping gives noChange or
        // notOk. For example, canceled maps to callCanceled, whose refresh shows the finished
        // layout. Mapping hungUp also sends finishCallEvent and stops the timer.
        int newCallStatus = onCallEndStatusProcess(callEndStatus);
        if(newCallStatus != CallStatus.noChange && newCallStatus != CallStatus.notOk){
            setCallStatus(newCallStatus, "callEndedUI");
            refreshWidgets();
        }
    }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are consumed so the call cannot be left by those keys. Volume keys go to
        // the audio helper's stream handling, which on Android N and later also needs
        // notification-policy access. When they are not handled, false is returned and the system
        // processes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
            NotificationManager mNotificationManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 如果裝置版本是 Android 7.0 (API level 24)以上
                if ( mNotificationManager.isNotificationPolicyAccessGranted()) {
                    if (this.ah != null) {
                        ah.onClickVolumnDown(this, ConfigHelper.audioStream);
                        return true;
                    }
                }
            } else {
                // 如果裝置版本是 Android 7.0 (API level 24)以下
                if (this.ah != null) {
                    ah.onClickVolumnDown(this, ConfigHelper.audioStream);
                    return true;
                }
            }


            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
            NotificationManager mNotificationManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 如果裝置版本是 Android 7.0 (API level 24)以上
                if ( mNotificationManager.isNotificationPolicyAccessGranted()) {
                    if (this.ah != null) {
                        ah.onClickVolumnUp(this, ConfigHelper.audioStream);
                        return true;
                    }
                }
            } else {
                // 如果裝置版本是 Android 7.0 (API level 24)以下
                if (this.ah != null) {
                    ah.onClickVolumnUp(this, ConfigHelper.audioStream);
                    return true;
                }
            }
            return false;
        }


        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permission, final int[] grantResults) {
        // Only the first permission's result is read. Granted runs the full checkPermissions with
        // UI refresh; denied ends the screen with both passes. Empty arrays, which Android
        // delivers when the request is cancelled, do nothing.
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
        Logger.log("CallActivity", "onRequestPermissionsResult");
        Logger.log("CallActivity", "requestCode:" + requestCode);

        if(permission.length != 0 && grantResults.length != 0){
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Logger.log("CallActivity","RECORD_AUDIO accepted");
                checkPermissions(true);
            }
            else {
                Logger.log("CallActivity","RECORD_AUDIO denied");
                Logger.log("CallActivity","finishActivityProcess 4");
                finishReasonType = FinishReasonType.becausePermissionNotPassed;
                finishActivityProcess(false, true, "4-1");
                finishActivityProcess(true, true, "4");
            }
        }
    }
    public boolean checkAudioSettingsPermission() {
        // Decides whether an audio helper is built at all. A denial is logged with the binder
        // caller's pid and uid.
        if (checkCallingOrSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            Log.w("CallActivity", "Audio Settings Permission Denial: from pid="
                    + Binder.getCallingPid()
                    + ", uid=" + Binder.getCallingUid());
            return false;
        }
    }

    public void switchSpeakerTo(boolean enabled){
        // Both speaker methods do nothing without an audio helper.
        if(this.ah != null) {
            this.ah.switchSpeakerTo(this, enabled);
        }
    }
    public void switchSpeakerAuto(){
        if(this.ah != null) {
            this.ah.switchSpeakerAuto(this);
        }
    }

    protected void setSpeakerButton(boolean enabled){
        // Swaps only the drawable, not the audio route. The turnOnSpeaker callback calls it with
        // the helper's state.
        if(enabled){
            Log.v("CallActivity", "setSpeakerButton: ENABLED");
            this.speakerButton.setBackground(ContextCompat.getDrawable(this ,R.drawable.round_speaker));
        }
        else{
            Log.v("CallActivity", "setSpeakerButton: DISABLED");
            this.speakerButton.setBackground(ContextCompat.getDrawable(this ,R.drawable.round_speaker_disabled));
        }
    }
    protected void setMuteButton(boolean enabled){
        if(enabled) {
            this.muteButton.setBackground(ContextCompat.getDrawable(this ,R.drawable.round_mute));
        }
        else{
            this.muteButton.setBackground(ContextCompat.getDrawable(this ,R.drawable.round_mute_disabled));
        }
    }

    protected  SharePoolListener getSharePoolListener(){

        // Built once. When the pool reports how the app was opened, start-up continues: scheme-url
        // opens load the item from the scheme object, and icon opens load it from the payload. One
        // payload type has an empty branch here. Emulator and fake-user signals show a toast and
        // reveal the close button, which is then the way out.
        if(sharePoolListener == null){
            sharePoolListener = new SharePoolListener() {
                @Override
                public void finishProChooseOpenMethod(int appOpenMethod) {
                    Logger.log("CallActivity", "finishProChooseOpenMethod:" + appOpenMethod);
                    if(appOpenMethod == AppOpenMethod.bySchemeUrlForInstantCall){
                        //透過 Scheme Url 打開
                        initUIProcessByInstantCall();
                    }
                    else if(appOpenMethod == AppOpenMethod.byClickIcon){
                        if (getSharePool().getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.phoneCall)) {
                            Logger.log("CallActivity", "appOpenMethod == AppOpenMethod.phoneCall @ CallActivity.finishProChooseOpenMethod()");
                            initUIProcessByClick();
                        } else if (getSharePool().getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.singleConCall)) {
                            Logger.log("CallActivity", "appOpenMethod == AppOpenMethod.answerSingleConCall @ CallActivity.finishProChooseOpenMethod()");
                            initUIProcessByClick();
                        }
                        else if (getSharePool().getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.openTokCall)) {
                            // nothing to do for openTok calls
                        }else if(getSharePool().getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.agoraCall)) {
                            Logger.log("CallActivity", "agoraCall appOpenMethod == AppOpenMethod.agoraCall @ CallActivity.finishProChooseOpenMethod()");
                            initUIProcessByClick();
                        }else {
                            initUIProcessByClick();
                        }
                    }
                }

                @Override
                public void updateStatus(String tagName, String from) {
                    Logger.log("CallActivity", "updateStatus:" + tagName + " src:" + from);
                    if(tagName.equals(MainUIStatus.needUpdate)){
                        getSharePool().showUpdateAlertDialog(CallActivity.getInstance());
                    }

                }

                @Override
                public void fakeUserFound() {
                    Logger.log("CallActivity", "fakeUserFound");
                    Toast.makeText(CallActivity.getInstance(), "此帳號無法使用", Toast.LENGTH_LONG).show();
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.setEnabled(true);
                }

                @Override
                public void usingEmulator() {
                    Logger.log("CallActivity", "usingEmulator");
                    Toast.makeText(CallActivity.getInstance(), "無法在模擬器執行", Toast.LENGTH_LONG).show();
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.setEnabled(true);
                }

                @Override
                public void checkAnswerConditions(long serverTimeMs) {

                }

            };
        }
        return this.sharePoolListener;
    }

    public boolean checkEverythingIsOk() {
        // Checks in order and stops at the first failure, recording its reason: no item, server
        // time 0 on a perform event, no pool, no user, or a real counter above 30 seconds. Only a
        // full pass returns true, and it leaves finishReasonType as it was.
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

    public boolean checkTimeSync() {
        // Normal events pass whatever the clocks say. Other events pass when device and server
        // time differ by less than ConfigHelper.timeSyncGap milliseconds. With a gap of 60000, a
        // device time of 1000030000 against a server time of 1000000000 differs by 30000 and
        // passes.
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
        return false;
    }

    protected void setTextToTextView(TextView tv, String text, boolean isReDesign) {
        // Sets text only when the view and text are non-null and the text differs from the current
        // one by equals. This avoids needless redraws on per-second updates. isReDesign then
        // brings the view to the front.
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

    private boolean checkCallEventUid(String callEventUid) {
        // Matches an event's call id against the current item. It returns false when no item is
        // loaded.
        return getCallEventItem() != null && callEventUid.equals(getCallEventItem().getCallEventUid());
    }

    protected void checkStartDetectShowFace() {
        // Called by the timer handler every second. Once the trial has ended, it asks the frame
        // handler to count seconds without a face.
        if(!checkIsDuringTrialTime()) {
            if (videoFrameHandler != null) {
                videoFrameHandler.startCountNoFaceSeconds();
            }
        }
    }

    public void checkVolume() {
        // Runs each second. The info line shows the mute notice when muted. Otherwise, while
        // online, it is cleared or asks for more volume depending on checkCurrentVolumn. Offline
        // it is left alone, so the unstable-network text stays.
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

    protected SilentActionListener getSilentActionListener() {
        // Returns a new listener on each call. Every callback first matches the call id with the
        // current item, so events for other calls are ignored. Hang-up callbacks record the cause
        // and end the call unless the status is already callFinished. Answered callbacks start the
        // established-call steps.
        Log.v("CallActivity", "CheckPoint 9: 設定getSilentActionListener");
        return new SilentActionListener() {

            @Override
            public void didReceiveSingleConCallHangUp(int commonEndCause, String callEventUid) {
                Logger.log("CallActivity", "didReceiveSingleConCallHangUp");

                // Here callEndedUI runs first with the received cause, then the common finish. The
                // call client is then hung up with hungUp and no request is sent. This all runs on
                // the delivering thread.
                if(getCallEventItem() != null &&
                        callEventUid.equals(getCallEventItem().getCallEventUid())) {
                    CallActivity.this.commonEndCause = commonEndCause;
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
                if(checkCallEventUid(callEventUid)) {
                    CallActivity.this.commonEndCause = commonEndCause;
                    isHangUp = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing more happens once the status is callFinished, so a second
                            // hang-up message after the call has ended does nothing.
                            if(checkIsCallExist() &&
                                    callStatus != CallStatus.callFinished) {
                                hangupCallClient(CallActivity.this.commonEndCause, false);
                            }
                            if(callStatus != CallStatus.callFinished) {
                                // The reason names the other side: on the calling side, the callee
                                // hung up.
                                if(isCallOut) {
                                    hangupReasonType = HangupReasonType.hangupByCallee;
                                }
                                else{
                                    hangupReasonType = HangupReasonType.hangupByCaller;
                                }
                                finishCallCommonProcess(true, false);

                                // Mapping hungUp inside onCallEndStatusProcess also sends
                                // finishCallEvent and stops the timer.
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

                // Posts the established-call steps to the UI thread when the id matches.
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
                // Same steps as the earlier hang-up callback, for the other call-client kind:
                // record the cause, set isHangUp, end the client and finish, skipping all of it
                // once the status is callFinished.
                Logger.log("CallActivity", "didReceiveAgoraCallHangUp:" + commonEndCause + " callEventUid:" + callEventUid);
                Logger.log("CallActivity", "測試點數用盡didReceiveAgoraCallHangUp");
                if(checkCallEventUid(callEventUid)) {
                    CallActivity.this.commonEndCause = commonEndCause;
                    isHangUp = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(checkIsCallExist() &&
                                    callStatus != CallStatus.callFinished) {
                                hangupCallClient(CallActivity.this.commonEndCause, false);
                            }
                            if(callStatus != CallStatus.callFinished) {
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
                // Same as the other answered callback: the established-call steps run on the UI
                // thread when the id matches.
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

                // Time-sync messages for this call go to the subclass's didReceiveTimeSyncProcess.
                if(checkCallEventUid(callEventUid)) {
                    didReceiveTimeSyncProcess(callEventUid);
                }
            }

            @Override
            public void didReceiveFaceDetectInfo(final FaceDetectItem fdi) {
                Logger.log("CallActivity", "didReceiveFaceDetectInfo");
                // checkIsCorrectFdi also requires show-face mode, so face messages are dropped on
                // other calls.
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
                // A remote on/off command is passed to the frame handler with its publish time, on
                // the UI thread.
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
                // Besides handing the result to the frame handler, this re-enables the show-face
                // button that onClickShowFaceButton dimmed.
                if(checkIsCorrectFdi(fdi.getCallEventUid())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (videoFrameHandler != null) {
                                videoFrameHandler.didReceiveFaceDetectControlResponseProcess(isTurnOnDetectFace, fdi.getPublishTimestamp(), fdi);
                            }
                            setButtonEnable(showFaceButton);
                        }
                    });
                }
            }

            @Override
            public void didReceiveFaceDetectSyncRequest(final FaceDetectItem fdi) {
                Log.v("CallActivity", "didReceiveFaceDetectSyncRequest");
                // The other side is hanging up in show-face mode. The calling side first stores
                // the sender's face item. Each side replies with its own uid first and then hangs
                // up with its stored reason. Without a frame handler nothing happens.
                if(checkCallEventUid(fdi.getCallEventUid())) {
                    if (isCallOut) {
                        if (videoFrameHandler != null) {
                            videoFrameHandler.setLatestFaceDetectItem(fdi);
                            videoFrameHandler.sendFaceDetectSyncResponse(callEventItem.getCallerUserUid(), callEventItem.getCalleeUserUid());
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
                // Reply to this side's sync request. The calling side keeps the face item, and
                // then both sides hang up now instead of waiting out forceHangupThread's five
                // seconds.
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
    }

    public void initProcess() {
        // Copies the call id, then sets direction and decides whether to fetch pool data.
        // Scheme-url opens are outgoing and always fetch, after storing the new id as
        // latestCallEventUid. Icon opens of the four call payload types are incoming. They go to
        // the main screen when the stored latestPhoneCallEventUid matches the payload's id;
        // otherwise they fetch. Other icon opens go straight to checkPermissions.
        Logger.log("CallActivity", "initProcess");
        if(getCallEventItem() != null) {
            callEventUid = getCallEventItem().getCallEventUid();
        }

        if(getSharePool().getOpenStatusObject().getAppOpenMethod() == AppOpenMethod.bySchemeUrlForInstantCall){
            isCallOut = true;
            LocalDataHelper ldh = new LocalDataHelper(this);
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
        getSharePool().fetchBatchProcess(this);
    }

    public void setCallEventItem_PreLog_1_fromDataHolder(CallEventItem callEventItem) {
        // Stage one of start-up. A non-null item is stored and initProcess runs. A null item takes
        // the dead-end chain, whose hooks in this class all reach initProcess too, just without an
        // item.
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
        // Same body as the data-holder variant; only the caller differs.
        Logger.log("CallActivity", "[setCallEventItem_PreLog_1]");
        if(callEventItem != null) {
            setCallEventItem(callEventItem);
            setCallEventItem_Succ_1();
        }
        else{
            setCallEventItem_Dead_1();
        }
    }

    public void setCallEventItem_Dead_1() {
        // Chooses a hook by how the app was opened. The hooks are protected so they can be
        // overridden, and in this class each one falls through to setCallEventItem_Succ_1.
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

    /**
     * Reached when the intent bundle carries no item; it continues like a success.
     */
    public void setCallEventItem_NoCei_1() {
        setCallEventItem_Succ_1();
    }

    public void setCallEventItem_NoBundle_1() {
        setCallEventItem_Succ_1();
    }

    public void setCallEventItem_Succ_1() {
        // Continues stage one. initProcess sets callEventUid from the item when one exists.
        Logger.log("CallActivity", "setCallEventItem_Succ_1");
        initProcess();//賦予callEventUid

    }

    public void setCallEventItem_PreLog_2_fromInstantCall(CallEventItem callEventItem) {
        // Stage two, reached after the pool reports how the app was opened. It stores the item and
        // runs checkPermissions with UI refresh. Both initUIProcessByInstantCall and
        // initUIProcessByClick use it.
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
        // With a null item, every hook here ends in setCallEventItem_Succ_2. checkPermissions
        // still runs, and when permissions are granted its null-item branch ends the screen.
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

    protected void setCallEventItem_Click_2() {
        setCallEventItem_Succ_2();
    }

    public void setCallEventItem_Succ_2() {
        // Stage two always continues with the full permission and start checks, refreshing the UI
        // for any blocked status.
        checkPermissions(true);
        Logger.log("CallActivity", "$$$");
    }

    public void initUIProcess_PreLog() {
        // Routes by direction and open method to one of six hooks; in this class each hook calls
        // initUIProcess.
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


    public void getBundle() {
        // First stage of loading the item, chosen by how the app was opened. Scheme urls give an
        // outgoing item from the scheme object. Icon opens give incoming items from the payload
        // for the phone and single calls, and set calling first for one call type. The remaining
        // types, apart from one with an empty branch, go to the data-holder and intent loader. Any
        // exception ends the screen with both passes and flags a custom log upload.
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

                        // Calling is set before the item exists, so setCallStatus stores it only
                        // while callEventUid is still null.
                        setCallStatus(CallStatus.calling, "2020-11-26新增");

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
            finishActivityProcess(false, true, "7-1");
            finishActivityProcess(true, true, "7");
        }
    }



    protected void sinchCallBundleProcess() {
        // Looks for the item in the data holder first, then in the intent extras under
        // "callEventItem" and "isCallOut". Direction is first read from the holder, even when the
        // holder has no item, and then overwritten from the extras. The holder is destroyed
        // afterwards on every path that returns normally, so a second call finds nothing there.
        CallEventItem cei = CallDataHolder.getHolder().getCallEventItem();
        isCallOut = CallDataHolder.getHolder().getIsCallOut();
        if (cei == null) {
            Intent intent = this.getIntent();
            if (intent != null) {
                Logger.log("CallActivity", "intent is not null");
                Bundle bundle = intent.getExtras();
                cei = (CallEventItem) bundle.getSerializable("callEventItem");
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
        CallDataHolder.destroy();
    }



    public void onVideoTrackAddedProcess() {
        // Runs when video arrives: it shows the video views and sets the capture position. Calls
        // that are neither "vc" nor outgoing secret calls also start the audio helper's audio-call
        // handling.
        Logger.log("CallActivity", "onVideoTrackAddedProcess");
        setVideoView(true);
        setCaptureDevicePosition(true);


        if (!checkIsVideoCall() && !checkIsPerformingSecretCallOutCall(false)) {
            ah.onAudioCallStarted(this, isCallOut);
        }
    }


    public void checkPermissions(boolean isRefreshUI) {
        // Full start gate. Audio and camera must both be granted, or a permission alert lists what
        // is missing. Then an item must exist, and checkEverythingIsOk and checkTimeSync must
        // pass. The call type then decides whether initUIProcess_PreLog runs. For blocked cases,
        // isRefreshUI true shows a permission status, and false asks the pool to request
        // permissions. Bluetooth counts as granted below Android S.
        Logger.log("CallActivity", "checkPermissions");
        boolean isCamera = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        boolean isAudio = (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        Logger.log("CallActivity", "isAudio:" + isAudio);
        Logger.log("CallActivity", "isCamera:" + isCamera);
        boolean isBluetooth = (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);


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
                                            setCallStatus(CallStatus.needCameraPermission, "CallStatus.needCameraPermission");
                                        } else {
                                            setCallStatus(CallStatus.needCameraBluetoothPermission, "CallStatus.needCameraBluetoothPermission");
                                        }
                                        refreshWidgets();
                                    } else {
                                        getSharePool().askForPermissions(this, false, true);
                                    }
                                } else if (!isAudio && isCamera) {
                                    if (isRefreshUI) {
                                        if (isBluetooth) {
                                            setCallStatus(CallStatus.needAudioPermission, "CallStatus.needAudioPermission");
                                        } else {
                                            setCallStatus(CallStatus.needAudioBluetoothPermission, "CallStatus.needAudioBluetoothPermission");
                                        }
                                        refreshWidgets();
                                    } else {
                                        getSharePool().askForPermissions(this, true, false);
                                    }
                                } else if (!isAudio && !isCamera) {
                                    if (isRefreshUI) {
                                        if (isBluetooth) {
                                            setCallStatus(CallStatus.needAudioAndCameraPermission, "CallStatus.needAudioAndCameraPermission");
                                        } else {
                                            setCallStatus(CallStatus.needAudioAndCameraBluetoothPermission, "CallStatus.needAudioAndCameraBluetoothPermission");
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
                                        setCallStatus(CallStatus.needAudioPermission, "CallStatus.needAudioPermission");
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
                                    setCallStatus(CallStatus.needAudioPermission, "CallStatus.needAudioPermission 1");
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
                                    setCallStatus(CallStatus.needAudioPermission, "CallStatus.needAudioPermission 2");
                                    refreshWidgets();
                                } else {
                                    getSharePool().askForPermissions(this, true, false);
                                }
                            } else {
                                initUIProcess_PreLog();
                            }
                        }
                    } else {
                        // The device clock is too far from the server's, so the screen shows
                        // needTimeSync, uploads the custom log and refreshes.
                        setCallStatus(CallStatus.needTimeSync, "CallStatus.needTimeSync");
                        Logger.log("CallActivity", "checkTimeSync == false");
                        Logger.uploadCusLog("checkTimeSync");
                        refreshWidgets();
                    }
                } else {
                    Logger.log("CallActivity", "isEverythingIsOk == false");
                    // A failed start check shows notOk with the recorded reason and hangs up with
                    // the reason "not OK".
                    setCallStatus(CallStatus.notOk, "CallStatus.notOk");
                    Logger.uploadCusLog("checkIsEverythingOk(2)");
                    hangupProcess("not OK");
                    refreshWidgets();
                }
            } else {
                // With permissions granted but no item, the screen ends with both passes.
                Logger.log("CallActivity", "deadend");
                finishReasonType = FinishReasonType.becauseCeiIsNull_3;
                finishActivityProcess(false, true, "5-1");
                finishActivityProcess(true, true, "5");
            }
        } else {
            // A fresh pool object is used only to show the alert listing the missing permissions.
            SharePool sp = new SharePool();
            sp.showPermissionAlert(this, isAudio, isCamera, isBluetooth, true);
        }
    }


    public void checkPermissionsPure() {
        // Stores the three flags for onDestroy. When all three are granted, onCreateSub runs.
        // Otherwise the pool is asked to request audio and camera, and the screen stays without a
        // layout until a result arrives.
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

    public boolean checkIsVideoFrameHandlerCreated() {
        return videoFrameHandler != null;
    }

    /**
     * Usable only in show-face mode with a frame handler already created.
     */
    public boolean checkVideoFrameHandlerUsable() {
        return checkIsShowFaceOnMode() && checkIsVideoFrameHandlerCreated();
    }

    public void initUIProcess() {
        // Attaches call listeners, then sets the starting status. On the calling side, a callee
        // status of "busy" gives calleeBusy (except "lsc" and "lmc", which dial anyway), "offline"
        // gives calleeOffline, and empty or "available" dials and sets calling; any other status
        // sets nothing. Receiving "pc" needs a valid payload and then follows the same rules.
        // Other receiving calls keep their status. One refresh follows.
        Logger.log("CallActivity", "initUIProcess");
        Log.v("CallActivity", "CheckPoint 9-2: initUIProcess");
        addCallListenerProcess();
        if (isCallOut) {
            if (getCallEventItem().getCallEventCalleeStatus() != null && !getCallEventItem().getCallEventCalleeStatus().equals("") && !getCallEventItem().getCallEventCalleeStatus().equalsIgnoreCase("available")) {
                if (getCallEventItem().getCallEventCalleeStatus().equalsIgnoreCase("busy")) {
                    if (!getCallEventItem().getCallType().equals("lsc") && !getCallEventItem().getCallType().equals("lmc")) {
                        setCallStatus(CallStatus.calleeBusy, "CallStatus.calleeBusy");
                    } else {
                        callOutProcess(getCallEventItem());
                        setCallStatus(CallStatus.calling, "initUIProcess 2");
                    }
                } else if (getCallEventItem().getCallEventCalleeStatus().equalsIgnoreCase("offline")) {
                    setCallStatus(CallStatus.calleeOffline, "CallStatus.calleeOffline");
                }
            } else {
                callOutProcess(getCallEventItem());
                setCallStatus(CallStatus.calling, "initUIProcess 1");
            }
        } else if (getCallEventItem().getCallType().equals("pc")) {
            Logger.log("CallActivity", "this.getCallEventItem():" + getCallEventItem());
            Logger.log("CallActivity", "SharePool.getOpenStatusObject():" + getSharePool().getOpenStatusObject());
            if (getSharePool().getOpenStatusObject().getPayloadObject().isValid(this)) {
                setCallStatus(CallStatus.calling, "initUIProcess 3");
                if (getCallEventItem().getCallType().equals("pc")) {
                    if (getCallEventItem().getCallEventCalleeStatus() != null && !getCallEventItem().getCallEventCalleeStatus().equals("") && !getCallEventItem().getCallEventCalleeStatus().equalsIgnoreCase("available")) {
                        if (getCallEventItem().getCallEventCalleeStatus().equalsIgnoreCase("busy")) {
                            Logger.log("CallActivity", "calleeBusy 1");
                            setCallStatus(CallStatus.calleeBusy, "CallStatus.calleeBusy");
                        } else if (getCallEventItem().getCallEventCalleeStatus().equalsIgnoreCase("offline")) {
                            Logger.log("CallActivity", "calleeOffline 1");
                            setCallStatus(CallStatus.calleeOffline, "CallStatus.calleeOffline");
                        }
                    } else {
                        callOutProcess(getCallEventItem());
                        setCallStatus(CallStatus.calling, "initUIProcess 4");
                        Logger.log("CallActivity", "calling 1");
                    }
                }
            } else {
                Logger.log("CallActivity", "calleeOffline 2");
                setCallStatus(CallStatus.calleeOffline, "CallStatus.calleeOffline 2");
            }
        }
        refreshWidgets();
    }

    protected void startCallEventProcess() {
        // The start gate is checked twice: before sending, and again against the server's item in
        // the reply. A non-nullData reply copies the three max-second limits into the current
        // item, starts the audio helper's established-call handling, starts the timer and sets
        // talking. If the item is gone by then, the screen ends with both passes.
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.log("CallActivity", "startCallEventProcess response");
                Logger.log("CallActivity", "response:" + response);
                try {
                    if (JsonHelper.checkResponseItem(response)) {
                        JSONObject object = new JSONObject(response);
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
                                if (getCallEventItem() != null) {
                                    getCallEventItem().setCallMaxSeconds(cei.getCallMaxSeconds());
                                    getCallEventItem().setCallVideoMaxSeconds(cei.getCallVideoMaxSeconds());
                                    getCallEventItem().setCallPhoneMaxSeconds(cei.getCallPhoneMaxSeconds());
                                    if (isCallOut) {
                                        startForegroundService(getCallEventItem().getCalleeDisplayName());
                                    } else {
                                        startForegroundService(getCallEventItem().getCallerDisplayName());
                                    }
                                    startTimer();
                                    setCallStatus(CallStatus.talking, "CallStatus.talking");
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
            dealMuteMicrophone();
            if (getCallEventItem() != null) {
                Log.v("CallActivity", "^^^TEST 1");
                ApiHelper.startCallEvent(getCallEventItem().getCallEventUid(), getCallEventItem().getCallType(), this, listener);
                // Time sync runs right after the request is sent, without waiting for the reply.
                didReceiveTimeSyncProcess(getCallEventItem().getCallEventUid());
            }
        }
    }

    protected void startDetectFace() {
        // Reads the field once into a local, so a teardown that sets it to null between the check
        // and the call cannot affect it.
        VideoFrameHandler handler = this.videoFrameHandler;
        if (handler != null) {
            handler.startDetectFace();
        }
    }

    // A call may start only while not hung up and while its event has not already finished
    protected boolean checkDoesAllowStartCall(CallEventItem cei) {
        // A null item never allows a start.
        if (cei == null) {
            return false;
        }
        if (!isHangUp && !cei.getCallEventResult().equals(CallEventResult.finishedSuccess) && !cei.getCallEventResult().equals(CallEventResult.finishedCheck)) {
            return true;
        }
        Log.v("CallActivity", "this.isHangUp:" + isHangUp);
        Log.v("CallActivity", "cei.getCallEventResult():" + cei.getCallEventResult());
        return false;
    }

    //==============

    public int onCallEndStatusProcess(int callEndStatus) {
        // Maps a CommonEndCause to a CallStatus, with side effects. timeout and noAnsewr give
        // calleeNoAnswer and report a missed exam event from the calling side of perform events.
        // denied gives calleeReject and reports a rejection from the receiving side. failure gives
        // calleeNoAnswer. hungUp gives callFinished and sends finishCallEvent, then stops the
        // timer. canceled gives callCanceled, none gives callFinished, and any other value gives
        // noChange.
        Logger.log("CallActivity", "onCallEndStatusProcess:" + callEndStatus);
        int callStatus = CallStatus.callFinished;
        if(callEndStatus == CommonEndCause.none){
            return CallStatus.callFinished;
        } else if (callEndStatus == CommonEndCause.timeout) {
            callStatus = CallStatus.calleeNoAnswer;
            if (isCallOut && getCallEventItem() != null && getCallEventItem().getCallEventType().equalsIgnoreCase(CallEventType.perform)) {
                ApiHelper.addExamEventItemMissed(getCallEventItem().getCalleeUserUid(), getCallEventItem().getCallEventUid(), callEndStatus, this, commonSuccessCallback);
            }

        } else if (callEndStatus == CommonEndCause.denied) {
            callStatus = CallStatus.calleeReject;
            if (getCallEventItem() != null && getCallEventItem().getCallEventType().equalsIgnoreCase(CallEventType.perform) && !isCallOut) {
                Logger.log("CallActivity", "[addExamEventItemReject] to Callee");
                ApiHelper.addExamEventItemReject(getCallEventItem().getCalleeUserUid(), getCallEventItem().getCallEventUid(), this, commonSuccessCallback);
            }
        } else if (callEndStatus == CommonEndCause.noAnsewr) {
            callStatus = CallStatus.calleeNoAnswer;
            if (isCallOut && getCallEventItem() != null && getCallEventItem().getCallEventType().equalsIgnoreCase(CallEventType.perform)) {
                ApiHelper.addExamEventItemMissed(getCallEventItem().getCalleeUserUid(), getCallEventItem().getCallEventUid(), callEndStatus, this, commonSuccessCallback);
            }
        } else if (callEndStatus == CommonEndCause.failure) {
            Logger.log("CallActivity", "CallEndCause.FAILURE");
            callStatus = CallStatus.calleeNoAnswer;
        } else if (callEndStatus == CommonEndCause.noAnsewr) {
            Logger.log("CallActivity", "CallEndCause.NoANSWER");
            callStatus = CallStatus.calleeNoAnswer;
        } else if (callEndStatus == CommonEndCause.hungUp) {
            Logger.log("CallActivity", "CallEndCause.HUNG_UP");
            callStatus = CallStatus.callFinished;
            try {
                finishCallEventProcess(0);
                finishTimer();
            } catch (Exception e) {
                logException(e);
            }
        } else if (callEndStatus == CommonEndCause.canceled) {
            callStatus = CallStatus.callCanceled;
        } else {
            callStatus = CallStatus.noChange;
        }
        return callStatus;
    }

    public boolean checkIsCorrectFdi(String callEventUid_) {
        // True only for this call's id while the item is in show-face mode.
        Log.v("CallActivity", "checkIsCorrectFdi:" + callEventUid_);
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
        // Attaches call state to the crash report before recording: status, direction, lifecycle
        // counts, counter and both reasons. The user id is the pool user's uid, or else the
        // caller's uid on the calling side and the callee's on the receiving side. Null flags
        // record which of pool, user, uid and item were missing.
        e.printStackTrace();
        FirebaseCrashlytics.getInstance().setCustomKey("callStatus", this.callStatus);
        FirebaseCrashlytics.getInstance().setCustomKey("isCallout", this.isCallOut);
        FirebaseCrashlytics.getInstance().setCustomKey("createTimes", createTimes);
        FirebaseCrashlytics.getInstance().setCustomKey("destroyTimes", destroyTimes);
        FirebaseCrashlytics.getInstance().setCustomKey("realCallTimerCounter", this.getRealCallTimerCounter());
        FirebaseCrashlytics.getInstance().setCustomKey("finishReasonType", this.finishReasonType);
        FirebaseCrashlytics.getInstance().setCustomKey("hangupReasonType", this.hangupReasonType);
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
        // False when no item is loaded, so callers need no separate null check.
        if(getCallEventItem()!=null &&getCallEventItem().getVideoMode().equals(VideoMode.showFace)){
            return true;
        }else{
            return false;
        }
    }

    protected String getReadableTimer(int callTime) {
        // Formats seconds as mm:ss with two-digit padding, and minutes are not capped at 59: 65
        // gives "01:05" and 3725 gives "62:05". Negative input gives an empty string, which
        // setReadableCounter does not display.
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
        // The counter and display are reset only when no task exists yet, so calling startTimer
        // again mid-call keeps the count. The handler turns each message with what == 1 into a
        // display update, a volume check and a face-count start, and stops doing so once isHangUp
        // is set. scheduleTimer then starts a 1000 ms fixed-rate timer with no delay, unless one
        // is already running.
        Logger.log("CallActivity", "startTimer");
        Log.v("CallActivity", "startTimer");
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
                    if (msg.what == 1 && !isHangUp) {
                        CallActivity.this.setReadableCounter();
                        checkVolume();
                        checkStartDetectShowFace();
                    }
                }
            };
        }
        this.scheduleTimer(1000, 0, true);
    }

    protected boolean checkIsRemoteStatusAlive(){
        // Pre-increments the counter: values 1 to 5 allow a check, and 6 or more skip it.
        if (++numberOfCheckingRemoteState < 6) {
            return true;
        } else {
            return false;
        }
    }

    public void finishTimer() {
        // Cancels the task and both timers and sets the real counter to 0.
        // previousDisplayCallTimerCounter keeps the last shown second for the finish report.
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
        this.realCallTimerCounter = 0;
    }

    public void hangupByNoResponse(String hangupReasonType_){
        // Used for automatic hang-ups such as no points, failed remote checks or a refused start.
        // On perform events it records that the callee did not hang up.
        Logger.log("CallActivity", "hangupByNoResponse:" + hangupReasonType_);
        if(getCallEventItem()!=null && getCallEventItem().getCallEventType().equalsIgnoreCase(CallEventType.perform)){
            isHungupByCallee = false;
        }
        hangupProcess(hangupReasonType_);
    }

    protected void scheduleTimer(long intervalMills, long startDelayMills, boolean isAddRealTimer){
        // Creates a timer and a fresh task only when no timer exists, so repeated calls never
        // stack timers. Ticks run on the Timer's own thread; with interval 1000 and delay 0 they
        // run at 0 s, 1 s, 2 s and so on.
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
        // Clears both this screen's copy and the pool's listener, so pool events stop reaching
        // this screen.
        Logger.log("CallActivity", "resetSharePoolListener");
        this.sharePoolListener = null;
        getSharePool().setSharePoolListener(null);
    }

    public void hangupByClickingButton(){
        // The reason names the side that pressed the button. Only a receiving-side tap on a
        // perform event sets isHungupByCallee.
        Logger.log("CallActivity", "hangupByClickingButton");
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
        // Runs on the timer thread each second. It adds a real second unless show-face mode has
        // already sent its sync request. Then it checks limits and remote status, shows the random
        // stamp, posts message 1 to the handler, and re-applies unmute unless the helper reports
        // mute. Nothing runs once teardown has set callHandler to null.
        Logger.log("CallActivity", "callTimerAdder:" + getRealCallTimerCounter());
        Handler callHandler = this.callHandler;
        if(callHandler!=null) {
            synchronized (callHandler){
                if(isAddRealTimer){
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
        // Checks point limits every second while holding the item's lock. Any limit below 0 other
        // than -1 hangs up at once, and -1 means no limit. "voc" and "vc" compare the video limit
        // with the show-face or display counter, "pc" uses the phone limit, and "a", "sc" and "s"
        // use the general limit. With a video limit of 120, display 119 continues and 120 hangs
        // up, and each such hang-up is also uploaded as a no-points record.
        if(getCallEventItem()!=null) {
            synchronized (getCallEventItem()) {
                if ((getCallEventItem().getCallMaxSeconds() != null && getCallEventItem().getCallMaxSeconds() != -1 && getCallEventItem().getCallMaxSeconds() < 0) || (getCallEventItem().getCallVideoMaxSeconds() != null && getCallEventItem().getCallVideoMaxSeconds() != -1 && getCallEventItem().getCallVideoMaxSeconds() < 0) || (getCallEventItem().getCallPhoneMaxSeconds() != null && getCallEventItem().getCallPhoneMaxSeconds() != -1 && getCallEventItem().getCallPhoneMaxSeconds() < 0)) {
                    hangupByNoResponse(HangupReasonType.hangupBecauseNoPoints);
                    uploadHangupRecordProcess(HangupRecordReason.noPoints);
                } else {
                    if (getCallEventItem().getCallType() != null && !getCallEventItem().getCallType().equals("a") && !getCallEventItem().getCallType().equals("sc") && !getCallEventItem().getCallType().equals("s")) {
                        if (getCallEventItem().getCallType().equals("voc") || getCallEventItem().getCallType().equals("vc")) {
                            if (checkIsShowFaceOnMode()) {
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
                            if (getCallEventItem().getCallPhoneMaxSeconds() != -1 && getDisplayCallTimerCounter() >= getCallEventItem().getCallPhoneMaxSeconds()) {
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
                    skewedRealCallTimerCounter = getRealCallTimerCounter() + (ConfigHelper.getCallTouchExamSeconds(this) / 2);
                }
                // The remote status is checked at real seconds 1 and 6, and whenever the skewed
                // count is a non-zero multiple of the touch-exam interval. With a 20-second
                // interval, the caller checks at 20, 40 and so on, and the callee at real 10, 30
                // and so on, since 10 + 10 = 20.
                if (skewedRealCallTimerCounter != 0 && skewedRealCallTimerCounter % ConfigHelper.getCallTouchExamSeconds(this) == 0 || this.getRealCallTimerCounter() == 1 || this.getRealCallTimerCounter() == 6) {
                    checkRemoteStatus();
                }
                Log.v("CallActivity", "checkTime:" + skewedRealCallTimerCounter);
                // Every third skewed second, the touch signal is sent for one client kind, and a
                // failed touch exam is only logged.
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

    protected void finishCallEventProcess(int retryCount){
        // Reports the end of the call to the server. Each call first unbinds, which also runs
        // hangupProcess. Unless a finish already succeeded, it uploads the hang-up reason log and
        // calls finishCallEvent with the item's id, or with the stored callEventUid when the item
        // is gone, along with no-face seconds and the last displayed second.
        finishCallEventTotalCounter = finishCallEventTotalCounter + 1;
        if(finishCallEventTotalCounter<=4){
            unbindServiceProcess(false);
            String hangupReason = this.hangupReasonType;
            // With no item, no-face seconds are reported as 0.
            int noFaceSeconds = getCallEventItem()!=null? getCallEventItem().getNoFaceSeconds():0;
            if(!isFinishCallEventSuccess && retryCount<= 1) {
                try {
                    if(!hangupReason.equals("") && getCallEventItem()!=null && getSharePool()!=null && getSharePool().getMyUserItem()!=null) {
                        Logger.uploadHangupReason(getCallEventItem().getCallEventUid(), getSharePool().getMyUserItem().getUserUid(), hangupReason);
                    }
                    if(retryCount<=1) {
                        if (getCallEventItem() != null) {
                            ApiHelper.finishCallEvent(getCallEventItem().getCallEventUid(), isHungupByCallee, hangupReason, noFaceSeconds, previousDisplayCallTimerCounter, connectionId, CallActivity.this, finishCallEventSuccessCallback);
                        } else if (callEventUid != null) {
                            ApiHelper.finishCallEvent(callEventUid, isHungupByCallee, hangupReason, noFaceSeconds, previousDisplayCallTimerCounter, connectionId, CallActivity.this, finishCallEventSuccessCallback);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    logException(e);
                    // A failed attempt at retryCount 0 retries once with retryCount 1. At
                    // retryCount 2 only the unbind runs.
                    finishCallEventProcess(retryCount + 1);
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
        // Answer path: the status goes to connecting first. Call type "sc" answers by placing an
        // outgoing call and attaching the audio listener. Other types answer the existing client,
        // or end the screen with both passes when there is none. The open-status object is then
        // reset.
        Logger.log("CallActivity", "answerProcess");
        onCallConnectingCommonProcess();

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
                finishReasonType = FinishReasonType.becauseSinchCallIsNull;
                finishActivityProcess(false, true, "9-1");

                finishActivityProcess(true, true, "9");
            }
        }

        getSharePool().getOpenStatusObject().reset("6");
    }

    protected void hangupProcess(String hangupReasonType) {
        // The reason is recorded first, so a later hangupSubProcess with the face-detect-request
        // reason can fall back to it.
        Logger.log("CallActivity", "hangupProcess:" + hangupReasonType);
        this.hangupReasonType = hangupReasonType;
        // In show-face mode an established video call first syncs face detection with the other side, then hangs up by force
        if (this.checkIsPerformingVideoCall() && this.callEventItem.getVideoMode().equals(VideoMode.showFace) && callStatus == CallStatus.talking) {
            // Each side sends the request with its own uid first and the other side's uid second.
            // forceHangupThread then hangs up after five seconds if the sync reply has not already
            // done so.
            Log.v("CallActivity", "showFaceMode is 1");
            hasSentFaceDetectSyncRequest = true;
            if (this.isCallOut) {
                Log.v("CallActivity", "客人端發送sendFaceDetectSyncRequest");
                String currentUserUid = this.callEventItem.getCallerUserUid();
                String targetUserUid = this.callEventItem.getCalleeUserUid();
                if(videoFrameHandler!=null) {
                    videoFrameHandler.sendFaceDetectSyncRequest(currentUserUid, targetUserUid);
                }
            } else {
                Log.v("CallActivity", "主播端發送sendFaceDetectSyncRequest");
                String currentUserUid = this.callEventItem.getCalleeUserUid();
                String targetUserUid = this.callEventItem.getCallerUserUid();
                if(videoFrameHandler!=null) {
                    videoFrameHandler.sendFaceDetectSyncRequest(currentUserUid, targetUserUid);
                }
            }
            this.forceHangupThread((isCallOut) ? HangupReasonType.forceThreadHangupByCaller : HangupReasonType.forceThreadHangupByCallee);
        } else {
            this.hangupSubProcess(hangupReasonType);
        }
    }

    public void failOfCheckRemoteStatus() {
        // A nullData reply only logs, and the call keeps running.
        Logger.log("CallActivity", "failOfCheckRemoteStatus");
    }

    public void successOfCheckRemoteStatus(boolean result, int callMaxSeconds, int callVideoMaxSeconds, int callPhoneMaxSeconds) {
        // Copies the server's limits into the item on every check, so a points change shows up in
        // the next callTimerExam. A false result ends perform-type calls whose type is not "pc".
        Logger.log("CallActivity", "successOfCheckRemoteStatus:" + result);
        if (getCallEventItem() != null) {
            getCallEventItem().setCallMaxSeconds((double) callMaxSeconds);
            getCallEventItem().setCallVideoMaxSeconds((double) callVideoMaxSeconds);
            getCallEventItem().setCallPhoneMaxSeconds((double) callPhoneMaxSeconds);
            if (result == false && (!getCallEventItem().getCallType().equals("pc")) && getCallEventItem().getCallEventType().equals(CallEventType.perform)) {
                //反查對方狀態，如果沒有通過，認為通話取消...
                hangupByNoResponse(HangupReasonType.hangupBecauseRemoteCheckNotPassed);
            }
        } else {
            FirebaseCrashlytics.getInstance().setCustomKey("callStatus", callStatus);
            FirebaseCrashlytics.getInstance().setCustomKey("isCallOut", isCallOut);
            FirebaseCrashlytics.getInstance().log("successOfCheckRemoteStatus: callEventItem is null");
        }
    }

    public void finishTimerProcess() {
        // finishTimer does not clear startCallTimerTask, so this also sets it to null along with
        // the other timer fields.
        Logger.log("CallActivity", "finishTimerProcess");
        finishTimer();
        callTimer = null;
        callTimerTask = null;
        startCallTimer = null;
        startCallTimerTask = null;
    }

    public void initUIProcessByInstantCall() {
        // Stage two with the item from the scheme-url object.
        Logger.log("CallActivity", "initUIProcessByInstantCall");
        setCallEventItem_PreLog_2_fromInstantCall(getSharePool().getOpenStatusObject().getSchemeUrlObject().getCallEventItem());
    }

    public void initUIProcessByClick() {
        // Stage two with the item from the push payload.
        Logger.log("CallActivity", "initUIProcessByClick");
        setCallEventItem_PreLog_2_fromInstantCall(getSharePool().getOpenStatusObject().getPayloadObject().getCallEventItem());
    }

    public void redirectToMainActivity() {
        // Opens the main screen, then tears this one down in both passes with notifyCallEnd false,
        // so the open-status object is not reset.
        Logger.log("CallActivity", "redirectToMainActivity");
        Intent mainIntent = new Intent(this, MainActivity.class);

        startActivity(mainIntent);

        Logger.log("CallActivity", "finishActivityProcess 5");
        finishReasonType = FinishReasonType.becauseRedirectToMainActivity;
        finishActivityProcess(false, false, "10-1");
        finishActivityProcess(true, false, "10");
    }

    public void startForegroundService(String remoteDisplayName) {
        // Only tells the audio helper that the call is established, with the video and direction
        // flags.
        this.ah.onCallEstablished(this, checkIsVideoCall(), isCallOut);
    }

    public InternetHelperCallback getInternetHelperCallback() {
        // Losing the connection shows the unstable-network text. On reconnection, the text is
        // cleared and limits are re-checked when the connection type is unchanged; a changed type
        // keeps the unstable text.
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
        // Asks ih whether the network type changed since its last check. Without ih the answer is
        // false.
        Logger.log("CallActivity", "checkIsChangeConnectionType");
        if (ih != null) {
            boolean isChangeConnectionType = ih.isChangeConnectionType(this);
            Logger.log("CallActivity", "isChangeConnectionType:" + isChangeConnectionType);
            return isChangeConnectionType;
        } else {
            return false;
        }
    }

    /**
     * AudioHelperListener callbacks that keep the button images in step with the helper's speaker
     * and mute state.
     */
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
     * Backup for the show-face sync. A plain thread waits five seconds and, if isHangUp is still
     * false, hangs up on the UI thread with the given reason. An interrupt cuts the wait short and
     * runs the same check at once.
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
        // Delegates to CallActivityHelper's rule for which statuses count as talking.
        return CallActivityHelper.checkIsTalkingCallStatus(callStatus);
    }

    protected boolean checkCallTypeIsVideo() {
        // "voc", "vc", and "s" on the calling side count as video.
        return !(getCallEventItem().getCallType().equals("a")) && (getCallEventItem().getCallType().equals("voc") || getCallEventItem().getCallType().equals("vc") || (getCallEventItem().getCallType().equals("s") && isCallOut));
    }

    protected void hangupSubProcess(String hangupReasonType) {
        // Does the hang-up once per call, guarded by isHangUp. commonEndCause, which drives
        // callEndedUI, is noAnsewr for the no-answer reason and hungUp otherwise. The client gets
        // its own cause: while calling, a hang-up by either side is denied and no-answer is
        // noAnsewr; otherwise hungUp. Later calls only repeat callEndedUI with the stored cause.
        Log.v("CallActivity", "hangupSubProcess:" + hangupReasonType);
        // The face-detect-request reason stands in for whatever reason hangupProcess stored. An
        // empty stored reason becomes unrecognizableReason.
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

            int endCause;
            Log.v("CallActivity", "hangupReasonType:" + hangupReasonType);
            //對方拒接
            if (this.callStatus == CallStatus.calling) {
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
            // Passes true for shouldSendRequest, unlike the silent-action paths, which pass false.
            if (checkIsCallExist()) {
                hangupCallClient(endCause, true);
            }

            // "sc" calls also ask the server to hang up, and the status update is posted to the UI
            // thread. Other calls run callEndedUI directly.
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
        // Records the crash and flags a custom log upload. It neither rethrows nor passes the
        // error to another handler.
        Logger.log("MyApplication", "uncaughtException 3:" + MyApplication.getFullStackString(e));
        Logger.setNeedUploadCusLog(true);
        FirebaseCrashlytics.getInstance().recordException(e);
        Logger.uploadCusLog("unhandleException");
    }

    public void checkRemoteStatus() {
        // Sends the call id, whether this is the receiving side, the no-face seconds and the last
        // displayed second. It reads back a result and three limits. Each reply, nullData
        // included, lowers the in-flight count before parsing.
        Logger.log("CallActivity", "checkRemoteStatus");
        if (checkIsRemoteStatusAlive()) {
            Logger.log("CallActivity", "checkRemoteStatus is alive");

            try {
                Response.Listener listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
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
        // Runs on each handler tick and updates only when the display count has not gone back.
        // While talking, if the new-timer flag is "1", the layout gets a fixed label at 0 and the
        // talking label after that. Otherwise the uncovered talking layout is applied only within
        // the trial window. The mm:ss text then goes to the counter, and the count is stored as
        // the previous value.
        if (previousDisplayCallTimerCounter <= getDisplayCallTimerCounter()) {
            String text = getReadableTimer(getDisplayCallTimerCounter());

            if (callStatus == CallStatus.talking) {
                if (getSharePool().getAppInfoItem().getIsTurnOnNewTimer() != null && getSharePool().getAppInfoItem().getIsTurnOnNewTimer().equals("1")) {
                    //新計時器模式
                    String timerName;
                    if (getDisplayCallTimerCounter() <= 0) {
                        timerName = "即將開始";
                    } else {
                        timerName = getResources().getString(R.string.talking);
                    }
                    setLayoutProcess(timerName);
                } else {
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

            if (text != null && text.equals("") == false) {
                setTextToTextView(counterTextViewForVideo, text, true);
            }
        }
        previousDisplayCallTimerCounter = getDisplayCallTimerCounter();
    }


    protected boolean checkIsDuringTrialTime() {
        // Strict bound: at exactly the trial period this is already false.
        return getRealCallTimerCounter() < ConfigHelper.getTrialTimerPeriod(this, isCallOut == false);
    }

    protected void setLayoutProcess(String text) {
        // While the counter is at most the trial period, both views are covered with animation and
        // the trial layout shows. After that they are uncovered and the talking layout shows.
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

    protected int getDisplayCallTimerCounter() {
        // Unless the new-timer flag is "1", the display equals the real counter. With the flag, it
        // is 0 during the trial, then the show-face counter in show-face mode, or else real minus
        // the trial period: with a 10 s trial, real 25 shows 15. On the receiving side, a drop
        // below the last shown value is held at that value unless either one is 0.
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

    protected int getShowFaceTimerCounter() {
        // Show-face seconds after the trial, minus seconds without a face. While counting with
        // detection on, an item that has a face gives real minus trial minus that item's no-face
        // seconds. With no item yet, real minus trial is used when it is not positive, and the
        // last shown value otherwise. An item with no face gives the last shown value. Otherwise
        // the item formula applies, or 0 without an item, and each case tags the id line with a
        // letter. Real 100, trial 10 and no-face 20 give 70.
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
        // Both the item and the frame handler must exist before the show-face counter is used.
        if (this.callEventItem != null && this.videoFrameHandler != null) {
            return true;
        }
        return false;
    }

    protected boolean checkHasSentFaceDetectSyncRequest() {
        return this.hasSentFaceDetectSyncRequest;
    }

    protected synchronized void hideConsumerVideoView(boolean isHide, boolean needAnimation) {
        // Acts only on "vc" calls and outgoing secret calls. Both video modes call
        // switchCoveredView with the same arguments.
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

    protected void testProcess(){

    }

    protected void switchCoveredView(boolean isCovered, boolean isSwitchSuccess) {

        // In show-face mode, apart from secret calls, every case applies the trial test, which
        // forces a cover during the trial; a successful switch ignores both views. Outside
        // show-face mode on non-secret calls, only isCovered with a successful switch covers one
        // view: the local one on the calling side and the remote one on the receiving side. Every
        // other case uncovers both. Secret receiving calls make the remote view and its overlay
        // fully transparent.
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

    public void setLocalViewCovered(int localCovered, int localBlurred, boolean isNeedTestInTrialTime) {
        // With the trial test on, trial time forces a cover on the calling side, and after the
        // trial the cover input is ignored. Cover then wins over blur. Otherwise a "no" in either
        // input hides the overlay, and ignore in both leaves it as it is. For example, the calling
        // side at trial second 3 with (no, ignore) ends up covered.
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

    public void setRemoteViewCovered(int remoteCovered, int remoteBlurred, boolean isNeedTestInTrialTime) {
        // Mirror of setLocalViewCovered: during the trial the cover is forced on the receiving
        // side instead.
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

    protected void setCallEventItem(CallEventItem cei) {
        // Ignores null, so a loaded item is never cleared here. A new item also clears isHangUp so
        // that call can hang up, and its ids, names and type become crash-report keys.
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

    public SharePool getSharePool() {
        // Lazy: after teardown sets the field to null, the next call fetches the pool again
        // through AppHelper.
        if (sharePool == null) {
            sharePool = new AppHelper().getSharePool(this);
        }
        return sharePool;
    }

    public abstract void unmuteAudio();

    public abstract void muteAudio();

    public abstract void setCaptureDevicePosition(boolean value);

    public abstract boolean checkIsCallExist();

    /**
     * Called from callTimerAdder once per tick, unless the show-face sync has already stopped
     * counting.
     */
    public abstract int realCallTimerCounterAdder();

    @Override
    public void onCallConnectingCommonProcess() {
        // Only with an audio helper does this switch to connecting, start the helper's connecting
        // handling and refresh. Without one the status stays as it was.
        Logger.log("CallActivity", "onCallConnectingCommonProcess");
        if (ah != null) {
            setCallStatus(CallStatus.connecting, "CallStatus.connecting");
            ah.onCallConnecting(this, checkIsVideoCall(), isCallOut);
            refreshWidgets();
        }
    }

    @Override // 只有CALLOUT使用
    public void onCallProgressingCommonProcess() {
        // Sets calling and refreshes. The calling side also starts the subclass's calling timer.
        Logger.log("CallActivity", "onCallProgressing, 只有CALLOUT使用:" + isCallOut);
        setCallStatus(CallStatus.calling, "onCallProgressingCommonProcess");
        refreshWidgets();

        if (isCallOut) {  // 只有CALLOUT使用
            startCallingTimer();
        }
    }

    private void setCallStatus(int cs, String memo) {
        // With an item, any status is accepted except calling after callFinished, so a late
        // progress event cannot reopen an ended call. With no item, callFinished closes the
        // leftover screen with finish(). Other statuses are stored only while callEventUid is
        // null, under the same calling rule. For example, with no item but a stored id, every
        // status except callFinished is dropped.
        Log.v("CallActivity", "CheckPoint 7: callStatus:" + cs + " setCallStatus:" + memo);
        Log.v("CallActivity", "CheckPoint 7-1 this.callEventUid:" + this.callEventUid);

        if (getCallEventItem() != null) {
            if (this.callStatus == CallStatus.callFinished && cs == CallStatus.calling) {
                Log.v("CallActivity", " 不動作 2");
            } else {
                Log.v("CallActivity", "CheckPoint 8 cei.uid:" + getCallEventItem().getCallEventUid());
                this.callStatus = cs;
                Log.v("CallActivity", "CheckPoint 8-1 設定callStatus成功!");
            }
        } else {
            if (cs == CallStatus.callFinished) {
                Log.v("CallActivity", "CheckPoint 8-4 殘留ACTIVITY,應該結束");
                finish();
            } else {
                if (this.callEventUid == null) {
                    if (this.callStatus == CallStatus.callFinished && cs == CallStatus.calling) {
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
        // Vibrates, then starts the established-call steps.
        Log.v("CallActivity", "onAudioCallEstablishedCommonProcess");
        if (ah != null) {
            ah.vibrate(this, false, "onAudioCallEstablishedCommonProcess");
        }
        onCallEstablishedProcess();
    }

    @Override
    public void onShouldSendAudioPushNotificationCommonProcess() {

    }

    @Override
    public void onAudioCallEndedCommonProcess() {
        // Vibrates at most once per screen, then unbinds, which runs hangupProcess. After that it
        // clears isHangUp, stops face detection and counting, and tells the audio helper the call
        // is over.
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

    public abstract void sendHangUpNotification(Integer commonEndCause);

    public abstract void setSpeakerTo(boolean isSpeaker);

    public abstract void removeCallClient();

    public abstract void startCallingTimer();

    public abstract void hangupCallClient(int commonEndCause, boolean shouldSendRequest);

    public abstract void answerCallClient();

    public abstract void shouldPlaySound(Activity activity, boolean isCallOut, boolean shouldPlaySound);

    public abstract void callOutProcess(CallEventItem cei);

    public abstract void setCallClient(Object callClient);

    public abstract void switchCameraProcess();

    public abstract void finishCallProcess(boolean isForce);

    public abstract int getRealCallTimerCounter();

    public abstract boolean isHangUpWhileInternetChanged();

    public abstract void didReceiveTimeSyncProcess(String callEventUid);

    protected void dealSpeakerProcess() {

    }

    @Override
    public void finishCallCommonProcess(boolean removeCallClient, boolean isForce) {
        // With a call client, sends finishCallEvent when the status is talking, connecting,
        // calling, cancelled or finished, then removes the client. It always detaches the
        // silent-action listener, so later pool events no longer reach this screen.
        // removeCallClient true also resets the open-status object.
        Logger.log("CallActivity", "finishCallCommonProcess");

        if (checkIsCallExist()) {
            if (this.callStatus == CallStatus.talking || this.callStatus == CallStatus.connecting ||
                    this.callStatus == CallStatus.calling || this.callStatus == CallStatus.callCanceled || this.callStatus == CallStatus.callFinished) {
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

    public void disconnectBTProcess() {
        Log.v("CallActivity", "disconnectBTProcess");
        // Needs BLUETOOTH_CONNECT, a headset proxy and a device. When the headset has any
        // connected device and an audio helper exists, it fetches the audio controller, clears the
        // connecting flag and closes the headset proxy. The remaining calls only log state.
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
                        boolean isAudioConnected = bh.isAudioConnected(bd);
                        int connectionState = bh.getConnectionState(bd);

                        Log.v("CallActivity", "isAudioConnected:" + isAudioConnected);
                        Log.v("CallActivity", "connectionState:" + connectionState);

                        Log.v("CallActivity", "isAudioConnected 22:" + bh.isAudioConnected(bd));
                    }
                } else {
                    isBluetoothConnecting = false;
                }
            } else {
                Log.v("CallActivity", "無法開啟 mBluetoothHeadset == null");
            }
        }
    }

    public void connectBTProcess() {
        // Needs the proxy, the device, BLUETOOTH_CONNECT, a connected headset device and an audio
        // helper. It then turns the speakerphone off, marks connecting and starts bonding through
        // connect. Otherwise the connecting flag is cleared.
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

                    ah.getAudioController(this).getAudioManager(this).setSpeakerphoneOn(false);
                    isBluetoothConnecting = true;
                    connect(bd);

                    Logger.log("CallActivity", "bd 11:" + bd.getName());
                    Logger.log("CallActivity", "bd.bongState 11:" + bd.getBondState());

                    boolean isAudioConnected = bh.isAudioConnected(bd);
                    int connectionState = bh.getConnectionState(bd);

                    Log.v("CallActivity", "isAudioConnected:" + isAudioConnected);
                    Log.v("CallActivity", "connectionState:" + connectionState);

                    Log.v("CallActivity", "isAudioConnected 22:" + bh.isAudioConnected(bd));
                } else {
                    Log.v("CallActivity", "bluetooth test 5-2");
                    isBluetoothConnecting = false;
                }
            }
        } else {
            Log.v("CallActivity", "無法開啟 mBluetoothHeadset == null");
        }
    }

    public void pairDevice(BluetoothDevice device) {
        // Calls BluetoothDevice.createBond through reflection; any failure is only logged with its
        // message.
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

    public void unpairDevice(BluetoothDevice device) {
        // Calls removeBond through reflection in the same way; failures are only logged.
        try {
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("CallActivity", e.getMessage());
        }
    }

    public void disconnect() {
        // Closes the headset profile proxy on the default adapter and counts one more disconnect.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothHeadset bh = mBluetoothHeadset;
        if (bh != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bh);
            isBluetoothConnecting = false;
            bluetoothDisconnectTimes = bluetoothDisconnectTimes + 1;
        }
    }

    public void connect(BluetoothDevice device) {
        // Starting a connection here means starting to bond with the device.
        pairDevice(device);
    }

    private void uploadHangupRecordProcess(String hangupReason) {

        // Sends the record with the item's call id, both user uids and the direction code; the
        // reply is only logged.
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
