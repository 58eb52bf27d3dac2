/*
 * Runs the app's main screen, which shows registration state, a dial button, a register button, an
 * online switch and a message switch, and reacts to connectivity changes, permission results and
 * incoming calls. Most work goes through the SharePool returned by getSharePool. onStart runs
 * fetchBatchProcess and installs a SharePoolListener: its updateStatus stores uiStatus and calls
 * refreshWidgets, and its finishProChooseOpenMethod handles the way the app was opened. Widgets
 * are looked up in initWidgets during onCreate, but the status is first drawn from
 * onCreateOptionsMenu, once logoutButton is assigned. The static instance field gives other code
 * the current activity; onCreate, onStart and onCreateOptionsMenu set it and onDestroy clears it.
 * While a CallActivity call is talking, onCreate finishes without a layout and onStart skips its
 * setup.
 */
package tw.com.gallerix.atone.activity.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.ConnectionActivity;
import tw.com.gallerix.atone.activity.MyApplication;
import tw.com.gallerix.atone.activity.call.CallActivity;
import tw.com.gallerix.atone.activity.call.CallDataHolder;
import tw.com.gallerix.atone.activity.call.agora.AgoraCallActivity;
import tw.com.gallerix.atone.activity.dial.DialActivity;
import tw.com.gallerix.atone.activity.register.RegisterActivity;
import tw.com.gallerix.atone.commoninterface.CommonVoipCallClientInterface;
import tw.com.gallerix.atone.data.AgoraClientListener;
import tw.com.gallerix.atone.data.AppOpenMethod;
import tw.com.gallerix.atone.data.OpenTokClientListener;
import tw.com.gallerix.atone.data.SharePool;
import tw.com.gallerix.atone.data.SharePoolListener;
import tw.com.gallerix.atone.helper.ApiHelper;
import tw.com.gallerix.atone.helper.ConfigHelper;
import tw.com.gallerix.atone.helper.ExceptionHelper;
import tw.com.gallerix.atone.helper.FakeCheckerHelper;
import tw.com.gallerix.atone.helper.IntentRequestCode;
import tw.com.gallerix.atone.helper.InternetHelper;
import tw.com.gallerix.atone.helper.LocalDataHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.type.AppHelper;
import tw.com.gallerix.atone.helper.type.InternetHelperCallback;
import tw.com.gallerix.atone.helper.type.SnsType;
import tw.com.gallerix.atone.item.CallEventItem;
import tw.com.gallerix.atone.item.PerformerStatus;
import tw.com.gallerix.atone.item.UserItem;
import tw.com.gallerix.atone.service.MessageService;

/**
 * Implements CommonVoipCallClientInterface through onIncomingCallCommonProcess, which both
 * incoming-call listeners in this class also call before they open a call screen.
 */
public class MainActivity extends AppCompatActivity implements CommonVoipCallClientInterface {
    private static final String TAG = "MainActivity";
    private TextView statusTextView, msgSwitchText, msgSwitchSideText, onlineSwitchText;
    private Button registerButton, updateButton;
    private ImageButton dialButton;

    /**
     * Blocking dialog used only when the app was opened by a scheme URL for instant register.
     * makeProcessingProgress creates at most one, and cancelProgress dismisses it and clears the
     * field.
     */
    public ProgressDialog progress;

    /**
     * uiStatus holds the MainUIStatus string that refreshWidgets draws, and it is written to the
     * saved state under the key uiStatus. In onCreate the restored value is replaced right after
     * by initWidgets, which derives it from the registration flag.
     */
    private String uiStatus, previousUiStatus = MainUIStatus.noChange;
    private TextView connectionBackground;
    private Switch onlineSwitch, msgSwitch;
    private AlertDialog.Builder alertBuilder;

    /**
     * Assigned in onCreateOptionsMenu, so it is null until the menu exists; refreshWidgets and
     * setConnectionBackgroundVisible check for null before touching it.
     */
    private MenuItem logoutButton;

    /**
     * Connectivity watcher created by registerInternetHelper, then unregistered and set to null by
     * unregisterInternetHelper during onDestroy.
     */
    private InternetHelper ih;

    private static MainActivity instance;

    /**
     * Returns null before onCreate or after onDestroy has called clearInstance, and several
     * callbacks here pass the result straight on as a Context.
     */
    public static MainActivity getInstance() {
        Log.v(TAG,"getInstance");
        return instance;
    }

    /**
     * mMessageService is filled only by onServiceConnected and cleared by
     * unbindMessageServiceProcess. mMessageServiceBound turns true when bindService is requested,
     * not when the connection completes.
     */
    public MessageService mMessageService;
    public ServiceConnection mMessageServiceConnection;
    private boolean mMessageServiceBound = false;

    /**
     * Holds the name of the last lifecycle callback among onCreate, onResume, onPause and
     * onDestroy, since only those four write it. It is static, so it is shared across instances.
     */
    public static String activityState;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Gives Logger its context before any Logger.log call made in this method.
        Logger.setContext(MainActivity.this);

        // Set before the talking-call check, so getInstance returns this activity even when
        // onCreate finishes it at once.
        MainActivity.instance = this;

        Log.v (TAG, "onCreate @ MainActivity");

        Log.v(TAG, "1 mainAct:"+this);

        activityState = "onCreate";

        // During a talking call the activity finishes without a layout and its widgets stay null.
        // This is why unbindMessageServiceProcess checks msgSwitch for null, and why onDestroy
        // skips unbindServiceProcess in that case.
        if (this.checkIsTalkingInCallActivity()){
            this.redirectToEmpty();
        }else {
            setContentView(R.layout.activity_main);

            Logger.checkNeedUpload();

            // 取得權限
            this.getSharePool().askForPermissions(this, true, true);

            // Writes any value stored under the local key "log" to the Logger when this activity
            // starts.
            LocalDataHelper ldh = new LocalDataHelper(this);
            String logValue = ldh.getString("log");
            if (logValue != null){
                Logger.log(TAG,"~~~ LOG:"+logValue);
            }

            // The restored value is overwritten by initWidgets a few lines below, which sets
            // uiStatus from getDoesAccountRegistered.
            if (savedInstanceState != null){
                Logger.log(TAG,"Recover savedInstanceState");
                uiStatus = savedInstanceState.getString("uiStatus");
            }else {
                Logger.log(TAG,"Don't need to recover savedInstanceState");
            }


            initWidgets();

            // Reads the launching intent, with the tag "C". onNewIntent repeats this and
            // makeProcessingProgress, with the tag "D", for each later intent.
            this.getSharePool().getOpenStatusObject().checkInstantObject(getIntent(),this,"C");

            makeProcessingProgress("onCreate");

            if (ConfigHelper.isTesting == true){
                Bundle data = new Bundle();
                if (this.getSharePool().getMyUserItem() != null){
                    data.putString ("userUid", this.getSharePool().getMyUserItem().getUserUid());

                }
            }

            // From here on, loss of network shows the connection banner and disables the buttons,
            // and regaining it hides the banner and calls onStart again.
            this.registerInternetHelper();
        }

    }

    public void setmMessageServiceBound(boolean bound){
        Log.v(TAG,"setmMessageServiceBound:"+bound);
        this.mMessageServiceBound = bound;
    }

    /**
     * Binds MessageService only for a user whose getIsFemalePassedPerformer is "1". In every case,
     * including a caught exception, it ends by re-enabling msgSwitch, which onClickMsgSwitch
     * disables before it calls refreshMsgSwitch.
     */
    public void bindMessageServiceProcess(String callSourceForDebug){
        Log.v(TAG,"bindMessageServiceProcess:"+callSourceForDebug);
        Log.v(TAG,"this.getSharePool().getMyUserItem():"+this.getSharePool().getMyUserItem());
        if (this.getSharePool().getMyUserItem() != null){
            Log.v(TAG,"this.getSharePool().getMyUserItem().getIsFemalePassedPerformer():"+this.getSharePool().getMyUserItem().getIsFemalePassedPerformer());
        }

        if (this.getSharePool().getMyUserItem () != null && this.getSharePool().getMyUserItem ().getIsFemalePassedPerformer() != null && this.getSharePool().getMyUserItem().getIsFemalePassedPerformer().equals("1")) {

            try {
                Log.v(TAG, "確認是否重複: bindService");


                // initMessageServiceConnection builds a connection only when the field is null.
                // After unbindMessageServiceProcess has cleared the field, this call creates a new
                // one; otherwise the existing one is reused.
                this.initMessageServiceConnection (); // 即使已經有initMessageServiceConnection也要再做一次

                // A bind is started only when no service is held or the held one reports isRunning
                // false, and no bind is already pending. For example, right after an unbind the
                // flag is false and the service is null, so a bind follows.
                if (this.mMessageService == null || this.mMessageService != null && this.mMessageService.isRunning() == false) {
                    if (this.mMessageServiceBound == false){
                        Log.v(TAG,"initMessageServiceConnection 2:"+this);
                        Log.v(TAG,"initMessageServiceConnection 3:"+MainActivity.instance);
                        Log.v(TAG,"mMessageServiceBound:"+this.mMessageServiceBound);

                        // The flag is raised before bindService, so a second call that arrives
                        // before onServiceConnected does not bind again. It is also the flag
                        // unbindMessageServiceProcess tests before it unbinds.
                        this.setmMessageServiceBound(true);

                        Intent intent = new Intent(this, MessageService.class);
                        //Bind to the service
                        MyApplication.getAppContext ().bindService (intent, this.mMessageServiceConnection, BIND_AUTO_CREATE);
                    }
                }

            } catch ( IllegalArgumentException e){
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        this.msgSwitch.setEnabled(true);
    }

    /**
     * Synchronized on the activity, so concurrent unbind calls run one at a time. It is called
     * from onDestroy and from refreshMsgSwitch whenever the stored switch value is off.
     */
    public synchronized void unbindMessageServiceProcess(){
        Log.v(TAG,"unbindMessageServiceProcess:"+this.mMessageServiceConnection);
        try {
            Log.v(TAG,"確認是否有執行: unbindService");

            // Unbinding happens whenever the bound flag is set, also before the connection has
            // completed. Otherwise this method only re-enables the switch.
            if (this.mMessageServiceBound == true) {

                if (this.mMessageServiceConnection != null) {
                    Log.v (TAG, "start unbindService");

                    Log.v (TAG, "mMessageServiceConnection unbind" + this.mMessageServiceConnection);
                    // Uses the same application context as the bind. Android throws
                    // IllegalArgumentException for a connection that is not registered; in that
                    // case it is caught below and the three fields keep their values.
                    MyApplication.getAppContext ().unbindService (this.mMessageServiceConnection);

                    // All three are cleared together, so the next bindMessageServiceProcess sees
                    // no service and no pending bind, and gets a freshly built connection.
                    this.setmMessageServiceBound(false);
                    this.mMessageService = null;
                    this.mMessageServiceConnection = null;
                }

            }


        }catch ( IllegalArgumentException e){
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.v(TAG,"unbindMessageServiceProcess finished");

        // The switch is missing when onCreate finished early during a call.
        if (this.msgSwitch != null) {
            // Re-enables the switch that onClickMsgSwitch disabled before it asked for this
            // unbind.
            this.msgSwitch.setEnabled(true);
        }
    }



    /**
     * Creates the ServiceConnection only once per bind cycle. onServiceConnected casts the binder
     * to MessageService.MessageBinder and keeps its service, and onServiceDisconnected only logs,
     * leaving mMessageService and the bound flag unchanged.
     */
    protected void initMessageServiceConnection() {
        Log.v (TAG, "initMessageServiceConnection");
        if (this.mMessageServiceConnection == null) {
            this.mMessageServiceConnection = new ServiceConnection () {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Logger.log (TAG, "onServiceConnected");

                    MessageService.MessageBinder binder = (MessageService.MessageBinder) service;

                    mMessageService = binder.getService();

                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    // called when the connection with the service is disconnected.

                    Logger.log (TAG, "onServiceDisconnected");
                    Log.v (TAG, "onServiceDisconnected");

                }


            };
        }

        Log.v (TAG, "mMessageServiceConnection created"+this.mMessageServiceConnection);

    }



    /**
     * True only when a CallActivity instance exists and its checkIsTalkingStatus reports true. A
     * CallActivity that is ringing but not talking gives false.
     */
    private boolean checkIsTalkingInCallActivity(){
        boolean result;
        if (CallActivity.getInstance() != null && CallActivity.getInstance().checkIsTalkingStatus() == true){
            result = true;
        }else {
            result = false;
        }
        return result;
    }

    /**
     * Public, so it checks the talking state again itself instead of relying on the caller, and
     * finishes only when that state holds.
     */
    public void redirectToEmpty(){
        Logger.log(TAG,"redirectToEmpty");

        if (CallActivity.getInstance() != null && CallActivity.getInstance().checkIsTalkingStatus() == true){
            Logger.log(TAG,"redirectToEmpty");
            Logger.log(TAG,"finishMainActivity 1");
            Log.v(TAG,"finish 7");

            finish();
        }

    }

    // 自行封裝
    public SharePool getSharePool(){
        return new AppHelper().getSharePool(this);
    }


    /**
     * Reads isPowerSaveMode and isIgnoringBatteryOptimizations from PowerManager by reflection and
     * stores both in the SharePool. Any failure, such as a missing method, goes to Crashlytics and
     * leaves the stored flags unchanged.
     */
    private void checkWhiteList(boolean becauseInstantRegister) {
        Logger.log(TAG,"checkWhiteList");
        try {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            Class classPm = pm.getClass();
            Method methodIsPowerSave = classPm.getMethod("isPowerSaveMode");
            Method methodIsWhiteList = classPm.getMethod("isIgnoringBatteryOptimizations", String.class);

            boolean isSaveMode = (boolean) methodIsPowerSave.invoke(pm);
            boolean isWhiteList = (boolean) methodIsWhiteList.invoke(pm, this.getPackageName());

            this.getSharePool().isSaveMode = isSaveMode;
            this.getSharePool().isWhiteList = isWhiteList;

            Log.i(TAG, "isSavedMode : " + isSaveMode + ", isWhileList :" + isWhiteList);

            // The system request screen opens only when the app is not exempt from battery
            // optimization and the open method is instant register. onResume calls this every
            // time, so the screen comes back on each resume until the exemption is granted.
            if(!isWhiteList && becauseInstantRegister == true) {
                try {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + this.getPackageName()));
                    // Added so the settings screen starts in a new task, as
                    // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS is launched here straight from
                    // the activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Shows the dialog only for the bySchemeUrlForInstantRegister open method. The null check
     * keeps onCreate and onNewIntent from stacking two dialogs for the same launch.
     */
    private void makeProcessingProgress(String callSourceForDebug){
        Logger.log(TAG,"顯示Progress:"+callSourceForDebug);
            if (this.getSharePool().getOpenStatusObject().getAppOpenMethod() == AppOpenMethod.bySchemeUrlForInstantRegister){
                Logger.log(TAG,"顯示Progress 1");
                Logger.log(TAG,"InstantRegister...");
                if (progress == null){
                    Logger.log(TAG,"顯示Progress 2");
                    progress = new ProgressDialog(this);
                    progress.setTitle(getResources().getString(R.string.processing));
                    progress.setMessage(getResources().getString(R.string.pleaseWait));
                    // Because it cannot be cancelled, the dialog stays up until cancelProgress
                    // runs: from finishProChooseOpenMethod, from refreshWidgets for
                    // registeredWithPerformer or needUpdate, or from onDestroy.
                    progress.setCancelable(false); // 不可被取消
                    progress.show();
                }
            }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v (TAG, "onDestroy");
        activityState = "onDestroy";


        // Removes both listeners from the pool before teardown, so this activity no longer
        // receives pool callbacks.
        this.getSharePool().setSharePoolListener(null);
        this.getSharePool().setSilentActionListener(null);


        // During an active call the call keeps its service, as this may be the activity that
        // finished in onCreate.
        if (!this.checkIsTalkingInCallActivity()) {
            this.unbindServiceProcess(true);
        }
        // The message service is unbound in every case, even during a talking call. The method
        // tolerates the null widgets that an early finish in onCreate leaves behind.
        this.unbindMessageServiceProcess();


        this.cancelProgress("onDestroy");

        this.unregisterInternetHelper();



        Log.v(TAG,"set instance to null");

        // Clears the static field without checking which instance it holds. A newer MainActivity
        // that set instance before this one is destroyed loses it until its own onStart or
        // onCreateOptionsMenu runs again.
        this.clearInstance();

    }

    public static void clearInstance(){
        Log.v(TAG,"clearInstance");
        MainActivity.instance = null;
    }

    /**
     * Unbinds CallActivity's mConnection on CallActivity's own context, then hands force to
     * CallActivity.unbindServiceProcess. If the first unbind throws, for example because the
     * connection is not bound, the handoff is skipped and the exception is only printed.
     */
    public void unbindServiceProcess(boolean force){
        Log.v(TAG,"unbindServiceProcess");
        try {
            Log.v(TAG,"確認是否有執行: unbindService");


            Log.v(TAG,""+CallActivity.getInstance());
            if (CallActivity.getInstance() != null && CallActivity.getInstance().mConnection != null) {

                CallActivity.getInstance().unbindService(CallActivity.getInstance().mConnection);

            }

            Logger.log(TAG,"unbindService");



            if (CallActivity.getInstance() != null){
                CallActivity.getInstance().unbindServiceProcess(force);
            }


        }catch ( IllegalArgumentException e){
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        Logger.log(TAG,"onResume");
        super.onResume();
        // Paired with MyApplication.activityPaused in onPause, so the application can track
        // whether this screen is in front.
        MyApplication.activityResumed();


        activityState = "onResume";

        if (this.getSharePool().getOpenStatusObject().getAppOpenMethod() == AppOpenMethod.bySchemeUrlForInstantRegister){
            this.checkWhiteList(true);
        }else {
            this.checkWhiteList(false);
        }

        // Re-registers this activity with the pool as its endpoint on every resume, then refreshes
        // the user from the server.
        this.getSharePool().setEndpointProcess(this);

        this.getOnlineInfo();

    }


    /**
     * Asks the server for the stored user's item, sending the user uid and the Android ID from
     * FakeCheckerHelper, and does nothing when no user is loaded. On the reply, "nullData" is
     * ignored and "fail" is only logged. Any other status parses "item" into a UserItem, passes it
     * to fetchUserItemSuccess and refreshes the online switch.
     */
    private void getOnlineInfo(){
        Log.v(TAG,"getOnlineInfo");
        Response.Listener listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                Logger.log(TAG,"response from getUserItemByUserUid:"+result);

                // 結果可能有三種:
                // nullData, 假帳號, 正常結果

                try {
                    JSONObject jObject = new JSONObject(result);

                    if (!jObject.getString("responseStatus").equals("nullData")) {

                        if (jObject.getString("responseStatus").equals("fail")) {
                            // 假帳號
                            Logger.log(TAG,"Fake user found!");



                        }else{
                            // 正常結果
                            UserItem userItemFromServer = new UserItem(jObject.getString("item") );

                            Log.v(TAG,"9 mainAct:"+this);

                            MainActivity.this.getSharePool().fetchUserItemSuccess( userItemFromServer, MainActivity.getInstance());

                            refreshOnlineSwitch();

                        }

                    }
                } catch (JSONException e) {
                    // Parse errors, including a missing responseStatus or item key, go to
                    // ExceptionHelper and leave the stored user and the switches unchanged.
                    ExceptionHelper.handleJSONException (e);

                }catch (Exception e){
                    ExceptionHelper.handleJSONException (e);
                }
            }
        };

        // Call Api API
        FakeCheckerHelper fch = new FakeCheckerHelper();
        if (this.getSharePool() != null && this.getSharePool().getMyUserItem() != null){
            ApiHelper.getUserItemByUserUid (this.getSharePool ().getMyUserItem ().getUserUid (), fch.getAndroidId(this), this, listener);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();


        activityState = "onPause";
    }

    // 註冊INTERNET_HELPER
    public void registerInternetHelper(){
        Logger.log(TAG,"registerInternetHelper");
        // Creates a new InternetHelper each time it is called; unregisterInternetHelper only
        // releases the one held in ih.
        this.ih = new InternetHelper();
        this.ih.registerConnectivityReceiver(this,this.getInternetHelperCallback());
    }

    // 取消註冊INTERNET_HELPER
    public void unregisterInternetHelper(){
        Logger.log(TAG,"unregisterInternetHelper");
        if (this.ih != null){
            this.ih.unregisterConnectivityReceiver(this);
            this.ih = null;
        }
    }

    // 設定連結背景的顯示狀態
    private void setConnectionBackgroundVisible (boolean visible){
        if (visible == true){
            // The same view also shows the warnings from checkAnswerConditionsProcess, so a
            // connectivity change can show or hide that warning text.
            this.connectionBackground.setVisibility(View.VISIBLE);
        }else {
            this.connectionBackground.setVisibility(View.INVISIBLE);
        }

        if ( this.registerButton != null){
            this.registerButton.setEnabled(!visible);

            if (this.logoutButton != null){
                this.logoutButton.setEnabled(!visible);
            }


            this.dialButton.setEnabled(!visible);
            this.updateButton.setEnabled(!visible);
        }


    }

    public InternetHelperCallback getInternetHelperCallback(){
        return new InternetHelperCallback() {
            @Override
            public void connectionWithoutInternet() {
                Logger.log(TAG,"connectionWithoutInternet");
                setConnectionBackgroundVisible(true);
            }

            @Override
            public void connectionWithInternet() {
                Logger.log(TAG,"connectionWithInternet");
                setConnectionBackgroundVisible(false);
                // Calling onStart reruns initProcess and reinstalls the pool listeners, unless a
                // call is talking, so a reconnect fetches fresh data.
                onStart();
            }
        };
    }

    public static void intentToAnswerOpenTokCall(CallEventItem cei){ // 來自OpenTok的電話
    }

    /**
     * Starts AgoraCallActivity from the application context, which is why FLAG_ACTIVITY_NEW_TASK
     * is set. The call event and the incoming direction go both into the intent extras and into
     * the CallDataHolder singleton.
     */
    public static void intentToAnswerAgoraCall(CallEventItem cei){ // 來自Agora的電話
        Logger.log(TAG,"intentToAnswerAgoraCall:"+cei.getCallType());

        Log.v(TAG,"cei.isAgora():"+cei.isAgora());
        Intent intent = new Intent(MyApplication.getAppContext(), AgoraCallActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("callEventItem", cei);
        bundle.putBoolean("isCallOut", false);
        intent.putExtras(bundle);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        CallDataHolder.getHolder().setCallEventItem(cei);
        CallDataHolder.getHolder().setIsCallOut(false);


        MyApplication.getAppContext().startActivity(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        Logger.log(TAG,"onNewIntent");

        // Replacing the stored intent makes later getIntent calls return this one instead of the
        // intent that first created the activity.
        setIntent(intent);

        this.getSharePool().getOpenStatusObject().checkInstantObject(intent,this,"D");

        makeProcessingProgress("onNewIntent");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        Logger.log(TAG,"onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Saves the status under the same key that onCreate reads back.
        outState.putString("uiStatus", uiStatus);
    }

    /**
     * A null statusTextView means the views have not been looked up yet, so the lookup runs once
     * per instance. The registration flag then gives the status: null gives initializing, true
     * gives registered and false gives unregister.
     */
    private void initWidgets(){
        if (this.statusTextView == null){
            Logger.log(TAG,"initWidgets");
            this.statusTextView = findViewById(R.id.statusTextView);
            this.dialButton = findViewById(R.id.dialButton);
            this.registerButton = findViewById(R.id.registerButton);
            this.updateButton = findViewById(R.id.updateButton);
            this.connectionBackground = findViewById(R.id.connectionBackground);
            this.onlineSwitch = findViewById(R.id.onlineSwitch);
            this.onlineSwitchText = findViewById(R.id.onlineSwitchText);
            this.msgSwitch = findViewById(R.id.msgSwitch);
            this.msgSwitchText = findViewById(R.id.msgSwitchText);
            this.msgSwitchSideText = findViewById(R.id.msgSwitchSideText);
        }else {
            Logger.log(TAG,"Don't need to initWidgets");
        }

        if (this.getSharePool().getDoesAccountRegistered() == null){
            Logger.log(TAG,"INIT UI");
            uiStatus = MainUIStatus.initializing;
        }else if (this.getSharePool().getDoesAccountRegistered() == true){
            Logger.log(TAG,"[Registered 3]");
            uiStatus = MainUIStatus.registered;
        }else if (this.getSharePool().getDoesAccountRegistered() == false){
            uiStatus = MainUIStatus.unregister;
        }
    }

    /**
     * Draws one of five statuses: initializing, unregister, registered, registeredWithPerformer
     * and needUpdate. Any other string changes no widget but is still stored in previousUiStatus.
     * The input must be non-null, which initWidgets ensures before onCreateOptionsMenu makes the
     * first call.
     */
    private void refreshWidgets(String inputUiStatus, String callSourceForDebug){
        Log.v(TAG,"refreshWidgets:"+callSourceForDebug);
        Log.v(TAG,"5 mainAct:"+this);
        Logger.log(TAG,"uiStatus:"+inputUiStatus);

        // Initializing shows only the status text and leaves the register and update buttons as
        // they were.
        if (inputUiStatus.equals(MainUIStatus.initializing)){
            Logger.log(TAG,"initializing");
            Logger.log(TAG,"registerButton:"+this.registerButton);
            this.statusTextView.setText(R.string.initializing);
            this.statusTextView.setVisibility(View.VISIBLE);
            this.dialButton.setVisibility(View.INVISIBLE);
            this.onlineSwitch.setVisibility(View.INVISIBLE);
            this.onlineSwitchText.setVisibility(View.INVISIBLE);
            this.msgSwitch.setVisibility(View.INVISIBLE);
            this.msgSwitchText.setVisibility(View.INVISIBLE);
            this.msgSwitchSideText.setVisibility(View.INVISIBLE);
        }else if (inputUiStatus.equals(MainUIStatus.unregister)){
            Logger.log(TAG,"unregister");
            Logger.log(TAG,"registerButton2:"+this.registerButton);
            this.registerButton.setText(R.string.register);
            this.registerButton.setEnabled(true);
            this.registerButton.setAlpha(1.0f);
            this.statusTextView.setVisibility(View.INVISIBLE);
            this.dialButton.setVisibility(View.VISIBLE);
            this.onlineSwitch.setVisibility(View.INVISIBLE);
            this.onlineSwitchText.setVisibility(View.INVISIBLE);
            this.msgSwitch.setVisibility(View.INVISIBLE);
            this.msgSwitchText.setVisibility(View.INVISIBLE);
            this.msgSwitchSideText.setVisibility(View.INVISIBLE);
            if (this.logoutButton != null){
                this.logoutButton.setVisible(false);
            }
        }else if (inputUiStatus.equals(MainUIStatus.registered)){
            // The widget changes need a loaded user item, but the two switch refreshes below
            // always run. With the stored switch value on, they can also bind the message service.
            Logger.log(TAG,"[registered 1]");
            if (this.getSharePool().getMyUserItem() != null){
                Logger.log(TAG,"[registered 2]");
                this.statusTextView.setText(this.getSharePool().getMyUserItem().getUserPhoneNumber());
                this.registerButton.setText(R.string.registered);
                this.registerButton.setAlpha(0.4f);
                this.registerButton.setEnabled(false);
                this.statusTextView.setVisibility(View.VISIBLE);
                this.dialButton.setVisibility(View.VISIBLE);
                this.onlineSwitch.setVisibility(View.INVISIBLE);
                this.onlineSwitchText.setVisibility(View.INVISIBLE);
                this.msgSwitch.setVisibility(View.INVISIBLE);
                this.msgSwitchText.setVisibility(View.INVISIBLE);
                this.msgSwitchSideText.setVisibility(View.INVISIBLE);
                if (this.logoutButton != null){
                    this.logoutButton.setVisible(true);
                }
            }

            this.refreshOnlineSwitch();
            this.refreshMsgSwitch();
        }else if (inputUiStatus.equals(MainUIStatus.registeredWithPerformer)){
            Logger.log(TAG,"[registered 1]:registeredWithPerformer");
            if (this.getSharePool().getMyUserItem() != null){
                Logger.log(TAG,"[registered 2]");
                this.cancelProgress("refreshWidgets [registeredWithPerformer]");
                this.statusTextView.setText(this.getSharePool().getMyUserItem().getUserPhoneNumber());
                this.registerButton.setText(R.string.registered);
                this.registerButton.setAlpha(0.4f);
                this.registerButton.setEnabled(false);
                this.statusTextView.setVisibility(View.VISIBLE);
                this.dialButton.setVisibility(View.VISIBLE);
                this.onlineSwitch.setVisibility(View.VISIBLE);
                this.onlineSwitchText.setVisibility(View.VISIBLE);

                // SDK 34以上不顯示msgSwitch
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                    Log.v(TAG,"小於34:"+Build.VERSION.SDK_INT);
                    this.msgSwitch.setVisibility(View.VISIBLE);
                    this.msgSwitchText.setVisibility(View.VISIBLE);
                    this.msgSwitchSideText.setVisibility(View.VISIBLE);
                }else {
                    Log.v(TAG,"大於34:"+Build.VERSION.SDK_INT);
                    this.msgSwitch.setVisibility(View.INVISIBLE);
                    this.msgSwitchText.setVisibility(View.INVISIBLE);
                    this.msgSwitchSideText.setVisibility(View.INVISIBLE);
                }

                if (this.logoutButton != null){
                    this.logoutButton.setVisible(true);
                }

                Toast.makeText(this, R.string.setOnlineSuccess, Toast.LENGTH_LONG).show();
            }else {
                Logger.log(TAG,"this.getSharePool().getMyUserItem() == null");
            }
        }else if (inputUiStatus.equals(MainUIStatus.needUpdate)){
            // needUpdate hides and disables the register button, setting alpha to 0 as well, hides
            // the dial and logout controls, and leaves only the update button and the pool's
            // update dialog.
            Logger.log(TAG,"[needUpdate]");
            this.cancelProgress("refreshWidgets [needUpdate]");
            this.statusTextView.setVisibility(View.INVISIBLE);
            this.registerButton.setVisibility(View.INVISIBLE);
            this.registerButton.setAlpha(0.0f);
            this.registerButton.setEnabled(false);
            this.registerButton.refreshDrawableState();
            this.dialButton.setVisibility(View.INVISIBLE);
            if (this.logoutButton != null){
                this.logoutButton.setVisible(false);
            }
            this.updateButton.setVisibility(View.VISIBLE);

            Logger.log(TAG,"Force Update.");
            this.getSharePool().showUpdateAlertDialog(this);
        }

        this.previousUiStatus = inputUiStatus;
    }

    /**
     * Shows the message switch only to a user whose getIsFemalePassedPerformer is "1" and only
     * below Android 14. When no user or flag is known, visibility is left as it was. The stored
     * msgSwitchValue then decides the service: null, "" or "0" unchecks it and unbinds, "1" checks
     * it and binds, and any other value changes neither.
     */
    private void refreshMsgSwitch(){
        Log.v(TAG,"4 mainAct:"+this);
        if (this.getSharePool() != null && this.getSharePool().getMyUserItem() != null && this.getSharePool().getMyUserItem().getIsFemalePassedPerformer() != null){
            if (this.getSharePool().getMyUserItem().getIsFemalePassedPerformer().equals("1")){
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                    Log.v(TAG,"小於34:"+Build.VERSION.SDK_INT);
                    this.msgSwitch.setVisibility(View.VISIBLE);
                    this.msgSwitchText.setVisibility(View.VISIBLE);
                    this.msgSwitchSideText.setVisibility(View.VISIBLE);
                }else {
                    Log.v(TAG,"大於34:"+Build.VERSION.SDK_INT);
                    this.msgSwitch.setVisibility(View.INVISIBLE);
                    this.msgSwitchText.setVisibility(View.INVISIBLE);
                    this.msgSwitchSideText.setVisibility(View.INVISIBLE);
                }
            }else {
                this.msgSwitch.setVisibility(View.INVISIBLE);
                this.msgSwitchText.setVisibility(View.INVISIBLE);
                this.msgSwitchSideText.setVisibility(View.INVISIBLE);
            }
        }

        LocalDataHelper ldh = new LocalDataHelper(this);
        String msgSwitchValue = ldh.getString("msgSwitchValue");
        Log.v(TAG,"msgSwitchValue1:"+msgSwitchValue);

        if (msgSwitchValue == null || msgSwitchValue.equals("") || msgSwitchValue.equals("0")){
            Log.v(TAG,"msgSwitchValue2:"+msgSwitchValue);
            this.msgSwitch.setChecked(false);
            this.unbindMessageServiceProcess();
        }else if (msgSwitchValue.equals("1")){
            Log.v(TAG,"msgSwitchValue2:"+msgSwitchValue);
            this.msgSwitch.setChecked(true);
            this.bindMessageServiceProcess("refreshMsgSwitch");
        }
    }

    /**
     * Shows the online switch only to a user whose getIsFemalePassedPerformer is "1", and sets it
     * from getPerformerStatus. PerformerStatus.on checks it, off unchecks it, and any other value
     * leaves the checked state as it was.
     */
    private void refreshOnlineSwitch(){
        if (this.getSharePool() != null && this.getSharePool().getMyUserItem() != null && this.getSharePool().getMyUserItem().getIsFemalePassedPerformer() != null){
            if (this.getSharePool().getMyUserItem().getIsFemalePassedPerformer().equals("1")){
                this.onlineSwitch.setVisibility(View.VISIBLE);
                this.onlineSwitchText.setVisibility(View.VISIBLE);
            }else {
                this.onlineSwitch.setVisibility(View.INVISIBLE);
                this.onlineSwitchText.setVisibility(View.INVISIBLE);
            }
        }

        if (this.getSharePool() != null && this.getSharePool().getMyUserItem() != null && this.getSharePool().getMyUserItem().getPerformerStatus() != null){
            if (this.getSharePool().getMyUserItem().getPerformerStatus().equals(PerformerStatus.on)){
                Log.v(TAG,"onlineSwitch設為true");
                this.onlineSwitch.setChecked(true);
            }else if (this.getSharePool().getMyUserItem().getPerformerStatus().equals(PerformerStatus.off)){
                Log.v(TAG,"onlineSwitch設為false");
                this.onlineSwitch.setChecked(false);
            }
        }
    }

    /**
     * Opens the URL with ACTION_VIEW. startActivity throws ActivityNotFoundException when no app
     * on the device handles it.
     */
    private void goToUrl(String url){
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    public void onClickDialButton(View view){
        Logger.log(TAG,"onClickDialButton");
        // The registered flag must be exactly true; null, while the account is still being
        // fetched, is handled like false and shows the toast.
        if (this.getSharePool().getDoesAccountRegistered() != null && this.getSharePool().getDoesAccountRegistered() == true){
            this.intentToDial();
        }else {
            Toast.makeText(this, R.string.registerFromSource, Toast.LENGTH_LONG).show();
        }
    }

    public void onClickRegisterButton(View view){
        Logger.log(TAG,"onClickRegisterButton");
        // Opens registration when the flag is null or false and does nothing once the account is
        // registered.
        if (this.getSharePool().getDoesAccountRegistered() == null || this.getSharePool().getDoesAccountRegistered() == false){
            this.intentToRegister();
        }
    }

    public void onClickMsgSwitch(View view){
        Logger.log(TAG,"onClickMsgSwitch");
        LocalDataHelper ldh = new LocalDataHelper(this);

        // Stays disabled until refreshMsgSwitch reaches bindMessageServiceProcess or
        // unbindMessageServiceProcess, which both re-enable it at the end.
        this.msgSwitch.setEnabled(false);

        String msgSwitchValue = ldh.getString("msgSwitchValue");
        String newMsgSwitchValue = "0";

        // A missing value counts as off. For example, null becomes "0", "1" is written, and
        // refreshMsgSwitch then checks the switch and binds the service.
        if (msgSwitchValue == null || msgSwitchValue.equals("")){
            msgSwitchValue = "0";
        }

        // 切換開關狀態
        if (msgSwitchValue.equals("0")){
            Toast.makeText(this, "通知接收器已開啟", Toast.LENGTH_SHORT).show();
            newMsgSwitchValue = "1";
        }else if (msgSwitchValue.equals("1")){
            Toast.makeText(this, "通知接收器已關閉", Toast.LENGTH_SHORT).show();
        }else {
            newMsgSwitchValue = msgSwitchValue;
        }

        ldh.setValue("msgSwitchValue", newMsgSwitchValue);

        this.refreshMsgSwitch();
    }

    public void onClickOnlineSwitch(View view){
        Logger.log(TAG,"onClickOnlineSwitch");

        // The click has already flipped the switch. After any reply, refreshOnlineSwitch resets it
        // to the status the server returned. For example, from on, "0" is sent, the reply's
        // performerStatus is copied into the local user item, and the switch shows that value.
        Response.Listener listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                Logger.log(TAG,"response:"+result);

                try {
                    JSONObject jObject = new JSONObject(result);
                    if (jObject.getString("responseStatus").equals("nullData")) {
                        Log.v(TAG,"dealUserItemByPhoneNumber fail");
                    }else {
                        Log.v(TAG,"dealUserItemByPhoneNumber success");

                        JSONObject itemObject = jObject.getJSONObject("item");
                        if (itemObject != null){
                            // The server's value replaces the local status only while a user item
                            // is loaded. Any value other than PerformerStatus.on shows the offline
                            // toast.
                            String isOnline = itemObject.getString("performerStatus");
                            Log.v(TAG,"isOnline:"+isOnline);

                            if (MainActivity.this.getSharePool() != null && MainActivity.this.getSharePool().getMyUserItem() != null){
                                MainActivity.this.getSharePool().getMyUserItem().setPerformerStatus(isOnline);

                                if (isOnline.equals(PerformerStatus.on)){
                                    Toast.makeText(MyApplication.getAppContext(), "上線成功", Toast.LENGTH_SHORT).show();
                                }else {
                                    Toast.makeText(MyApplication.getAppContext(), "離線成功", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    ExceptionHelper.handleJSONException (e);

                }catch (Exception e){
                    ExceptionHelper.handleJSONException (e);
                }
                refreshOnlineSwitch();
                onlineSwitch.setEnabled(true);
            }
        };
        Response.ErrorListener failListener = error -> {
            refreshOnlineSwitch();
            onlineSwitch.setEnabled(true);
        };

        // The switch stays disabled while a request is out. Any answer or a failed request shows
        // the stored status again and re-enables it.
        if (this.getSharePool() != null && this.getSharePool().getMyUserItem() != null && this.getSharePool().getMyUserItem().getPerformerStatus() != null){
            // The request asks for the opposite of the current status: on sends "0" and off sends
            // "1". With no status known, no request is sent and the switch stays enabled.
            if (this.getSharePool().getMyUserItem().getPerformerStatus().equals(PerformerStatus.on)){
                Log.v(TAG,"設定為離線");
                this.onlineSwitch.setEnabled(false);
                new ApiHelper().setPerformerItemOnlineFromAppByUserUid(this.getSharePool().getMyUserItem().getUserUid(), "0", MyApplication.getAppContext(), listener, failListener);
            }else if (this.getSharePool().getMyUserItem().getPerformerStatus().equals(PerformerStatus.off)){
                Log.v(TAG,"設定為上線");
                this.onlineSwitch.setEnabled(false);
                new ApiHelper().setPerformerItemOnlineFromAppByUserUid(this.getSharePool().getMyUserItem().getUserUid(), "1", MyApplication.getAppContext(), listener, failListener);
            }
        }
    }

    /**
     * Opens ConnectionActivity only when no instance of it is registered, so repeated calls do not
     * stack copies.
     */
    private void intentToConnection(){
        Logger.log(TAG,"intentToConnection");
        if (ConnectionActivity.getInstance() == null){
            Intent intent = new Intent(this, ConnectionActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Cancels the dialog only if it is showing, but clears the field in both cases, so the next
     * makeProcessingProgress can create a new dialog.
     */
    private void cancelProgress(String callSourceForDebug){
        Logger.log(TAG,"取消Progress:"+callSourceForDebug);
        Logger.log(TAG,"this.progress :"+this.progress);

        if (this.progress != null){
            Logger.log(TAG,"this.progress.isShowing :"+this.progress.isShowing());
        }else {
            Logger.log(TAG,"取消Progress 1: 為null");
        }

        if (this.progress != null && this.progress.isShowing()){
            Logger.log(TAG,"取消Progress 1: Cancel");
            this.progress.cancel();
            this.progress = null;
        }else {
            Logger.log(TAG,"取消Progress 2: 設為null");
            this.progress = null;
        }
    }

    private void intentToDial(){
        Logger.log(TAG,"intentToDial");
        Intent intent = new Intent(this, DialActivity.class);
        // The request code lets onActivityResult tell which screen is returning; only the register
        // result is read there.
        startActivityForResult(intent, IntentRequestCode.dialIntent);
    }

    private void intentToRegister(){
        Logger.log(TAG,"intentToRegister");
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivityForResult(intent, IntentRequestCode.registerIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set again on every start, so getInstance points back to this activity after another
        // MainActivity has called clearInstance.
        MainActivity.instance = this;

        Logger.log (TAG, "onStart @ MainActivity");

        Log.v(TAG,"3 mainAct:"+MainActivity.this);
        Log.v(TAG,"3-1 mainAct:"+MainActivity.this.getInstance());


        // During a talking call neither the batch fetch nor the listeners are set up. The next
        // onStart, or a reconnect through the connectivity callback, does it.
        if (this.checkIsTalkingInCallActivity()){

        }else {


            this.initProcess (); // 每次onStart都要再重新做一次



            // Installed after initProcess on every start. onDestroy removes the pool listener
            // again but leaves the Agora listener in place.
            this.getSharePool ().setSharePoolListener (this.getSharePoolListener ());
            this.getSharePool ().setAgoraClientListener (this.getAgoraClientListener ());

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log(TAG,"onActivityResult");

        // Only a successful registration result is read, and its result and phone-number extras
        // are only logged; data must be non-null for this branch.
        if (requestCode == IntentRequestCode.registerIntent && resultCode == RESULT_OK){
            Logger.log(TAG,"resultText:"+data.getStringExtra("result"));
            Logger.log(TAG,"userPhoneNumber:"+data.getStringExtra("userPhoneNumber"));

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        instance = this;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);


        // Get the logout button
        logoutButton = menu.findItem(R.id.action_logout);
        // Hidden by default; refreshWidgets right below shows it again for the registered
        // statuses.
        logoutButton.setVisible(false);
        Logger.log(TAG,"** init logoutButton");


        // Calling refreshWidgets here is what first draws uiStatus, as set by initWidgets in
        // onCreate, because logoutButton only exists from this point on.
        this.refreshWidgets(uiStatus, "onCreateOptionsMenu");

        Log.v(TAG,"2 mainAct:"+MainActivity.this);


        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_logout) {
            Logger.log(TAG,"[] Logout main start");

            AppHelper ah = new AppHelper();
            // Logout runs entirely in the pool's logoutProcess; the item is then reported as
            // handled.
            this.getSharePool().logoutProcess(this);
            ah.getMyApplication(this).getSharePool();



            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Before acting on an incoming call, onIncomingCallCommonProcess closes any ringing call
     * screen and any dial screen. Only when both close is the event stored in the open-status
     * payload and handed to intentToAnswerOpenTokCall.
     */
    public OpenTokClientListener getOpenTokClientListener(){
        return new OpenTokClientListener() {
            @Override
            public void onIncomingOpenTokCall(CallEventItem cei) {
                Logger.log(TAG,"可能出錯點 2020-11-23");
                String callSourceForDebug = "popCallIntent";
                Logger.log(TAG,callSourceForDebug);
                boolean result = MainActivity.this.onIncomingCallCommonProcess();
                Logger.log(TAG,"result:"+result);
                if (result == true){
                    if (cei != null){
                        Logger.log(TAG,"Pop OpenTokCallIntent");


                        MainActivity.this.getSharePool().getOpenStatusObject().getPayloadObject().setCallEventItem(cei);

                        MainActivity.intentToAnswerOpenTokCall(cei);

                    }
                }

            }

        };
    }

    /**
     * Same flow as the OpenTok listener: the other screens are closed first, then the event is
     * stored in the payload and AgoraCallActivity is started through intentToAnswerAgoraCall.
     */
    public AgoraClientListener getAgoraClientListener(){
        return new AgoraClientListener() {
            @Override
            public void onIncomingAgoraCall(CallEventItem agoraCei) {
                Logger.log(TAG,"Agora onIncomingCall:"+agoraCei.getCallEventUid());

                boolean result = MainActivity.this.onIncomingCallCommonProcess();
                Logger.log(TAG,"result:"+result);
                if (result == true){
                    if (agoraCei != null){
                        Logger.log(TAG,"Pop AgoraCallIntent:"+agoraCei.isAgora());




                        MainActivity.this.getSharePool().getOpenStatusObject().getPayloadObject().setCallEventItem(agoraCei);

                        MainActivity.this.intentToAnswerAgoraCall(agoraCei);



                    }
                }

            }
        };
    }


    private SharePoolListener getSharePoolListener(){

        return new SharePoolListener() {
            // When checkAppInfo passes, the progress dialog is only closed. Otherwise, for a
            // byClickIcon open, the payload's sns type must be non-null. phoneCall marks the call
            // type "pc" and singleConCall marks it "sc". agoraCall starts the Agora client and
            // relays the stored event. openTokCall and sinchCall are left alone, and any other
            // type resets the open status with "7". Open methods other than byClickIcon reset it
            // with "8".
            @Override
            public void finishProChooseOpenMethod(int appOpenMethod) { // 所有OpenMethod選擇完畢，準備執行

                Logger.log (TAG, "finishProChooseOpenMethod 1:"+appOpenMethod);



                // 已完成啟動檢查，準備進行
                if (MainActivity.this.getSharePool().checkAppInfo(MainActivity.this)){
                    MainActivity.this.cancelProgress("finishProChooseOpenMethod");
                }else {

                    if (appOpenMethod == AppOpenMethod.byClickIcon){

                        // 確認openStatus
                        if (MainActivity.this.getSharePool().getOpenStatusObject().getPayloadObject().getSnsType ().equals(SnsType.phoneCall)){
                            Logger.log(TAG,"appOpenMethod == AppOpenMethod.phoneCall @ MainActivity");

                            MainActivity.this.getSharePool().getOpenStatusObject().getPayloadObject().getCallEventItem().setCallType("pc");


                        }else if (MainActivity.this.getSharePool().getOpenStatusObject().getPayloadObject().getSnsType ().equals(SnsType.singleConCall)){
                            Logger.log(TAG,"appOpenMethod == AppOpenMethod.singleConCall @ MainActivity");

                            MainActivity.this.getSharePool().getOpenStatusObject().getPayloadObject().getCallEventItem().setCallType("sc");

                        }else if (MainActivity.this.getSharePool().getOpenStatusObject().getPayloadObject().getSnsType ().equals(SnsType.openTokCall)){
                            // OpenTok 不做處理

                        }else if (MainActivity.this.getSharePool().getOpenStatusObject().getPayloadObject().getSnsType ().equals(SnsType.agoraCall)){
                            Logger.log(TAG,"appOpenMethod == AppOpenMethod.agoraCall @ MainActivity");

                            Log.v(TAG,"relayIncomingCall時機: APP已經執行時收到來電");
                            Log.v(TAG,"getCallEvent: 應在此行之前已成功取得");
                            // initAgoraCall runs first and receives the same listener onStart
                            // installs. The stored call event is then relayed to the client it
                            // provides.
                            MainActivity.this.getSharePool().initAgoraCall(null,MainActivity.this.getAgoraClientListener(),null,null, null);
                            MainActivity.this.getSharePool().getAgoraClient().relayIncomingCall(MainActivity.this.getSharePool().getOpenStatusObject().getPayloadObject().getCallEventItem());
                        }else if( MainActivity.this.getSharePool().getOpenStatusObject().getPayloadObject().getSnsType ().equals(SnsType.sinchCall)){
                            // sinch 不做處理

                        }else {
                            MainActivity.this.getSharePool().getOpenStatusObject().reset("7");
                        }

                    }else {
                        MainActivity.this.getSharePool().getOpenStatusObject().reset("8");
                    }

                }

            }

            @Override
            public void updateStatus(String inputUiStatus, String callSourceForDebug) {
                Logger.log(TAG,"updateStatus @ MainActivity:"+inputUiStatus+" src:"+callSourceForDebug);


                // noChange keeps the current uiStatus, but the screen is redrawn either way. For
                // example, with registered stored, a noChange update draws registered again.
                if (inputUiStatus.equals(MainUIStatus.noChange)){
                    // 沒有變動，帶上次的進來
                    Logger.log(TAG,"uiStatus:"+"noChange");
                }else {
                    Logger.log(TAG,"uiStatus:"+inputUiStatus);
                    uiStatus = inputUiStatus;
                }

                refreshWidgets(uiStatus,"updateStatus");

            }

            @Override
            public void fakeUserFound() {
                Logger.log(TAG,"fakeUserFound");
                // Uses getInstance as the toast context, so the activity must still be alive when
                // the pool reports a fake user or an emulator.
                Toast.makeText(MainActivity.getInstance(),"此帳號無法使用",Toast.LENGTH_LONG).show();
            }

            @Override
            public void usingEmulator() {
                Logger.log(TAG,"usingEmulator");
                Toast.makeText(MainActivity.getInstance(),"無法在模擬器執行",Toast.LENGTH_LONG).show();
            }

            @Override
            public void checkAnswerConditions(long serverTimeMs) {


                checkAnswerConditionsProcess(serverTimeMs);


            }
        };
    }

    /**
     * Public entry point that onStart calls on every start; it just runs the pool's batch fetch
     * for this activity.
     */
    public void initProcess(){

        this.initSharePoolProcess();

    }

    private void initSharePoolProcess(){

        this.getSharePool().fetchBatchProcess(this);

    }

    /**
     * Looks up a user by phone number. A "nullData" reply clears the stored user and marks the
     * account unregistered. Any other reply parses "item" and registers it through
     * successOfDealUserItemByPhoneNumber.
     */
    public void dealUserItemByPhoneNumber(String userPhoneNumber) {
        Logger.log(TAG,"dealUserItemByPhoneNumber:"+userPhoneNumber);

        Response.Listener listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {

                Logger.log(TAG,"response:"+result);

                try {
                    JSONObject jObject = new JSONObject(result);
                    if (jObject.getString("responseStatus").equals("nullData")) {


                        Log.v(TAG,"dealUserItemByPhoneNumber fail");

                        failOfDealUserItemByPhoneNumber();

                    }else {

                        Log.v(TAG,"dealUserItemByPhoneNumber success");

                        UserItem userItemFromServer = new UserItem(jObject.getString("item") );


                        successOfDealUserItemByPhoneNumber(userItemFromServer);

                    }
                } catch (JSONException e) {
                    ExceptionHelper.handleJSONException (e);

                }catch (Exception e){
                    ExceptionHelper.handleJSONException (e);
                }

            }

        };

        ApiHelper.dealUserItemByPhoneNumber(userPhoneNumber,this,listener);

    }

    /**
     * Stores the user in the pool, sets the registered flag, keeps the uid and key under
     * authUserUid and authUserKey in local data, and then runs the pool's fetch-success handling
     * with this activity.
     */
    private void successOfDealUserItemByPhoneNumber(UserItem ui){
        Logger.log(TAG,"successOfDealUserItemByPhoneNumber");
        Logger.log(TAG,"ui.getUserUid:"+ui.getUserUid());
        Logger.log(TAG,"ui.getUserPhoneNumber:"+ui.getUserPhoneNumber());

        // Register for myUserItem
        Logger.log(TAG,"set myUserItem 5:"+ui);
        this.getSharePool().setMyUserItem(ui);
        this.getSharePool().setDoesAccountRegistered(true);

        // Save local data
        LocalDataHelper ldh = new LocalDataHelper(this);
        ldh.setValue("authUserUid",ui.getUserUid ());
        ldh.setValue("authUserKey",ui.getUserKey ());

        Log.v(TAG, "7 mainAct:" + MainActivity.this);
        MainActivity.this.getSharePool().fetchUserItemSuccess(ui, this);

    }

    private void failOfDealUserItemByPhoneNumber(){
        Logger.log(TAG,"failOfDealUserItemByPhoneNumber");

        Logger.log(TAG,"set myUserItem 4:null");
        this.getSharePool().setMyUserItem(null);
        this.getSharePool().setDoesAccountRegistered(false);
    }

    /**
     * Builds one warning text from the clock check and the notification check and shows it on
     * connectionBackground. With both failing, both lines appear. With only notifications off,
     * only the second appears. With both passing, the banner is hidden and its text set to empty.
     */
    private void checkAnswerConditionsProcess(long serverTimeMs){
        Log.v(TAG,"checkAnswerConditionsProcess");

        // 檢查時間同步與通知權限

        boolean timeResult = false;
        boolean notiResult = false;


        String workMsgValue = "";

        timeResult = this.checkTimeSync(serverTimeMs);

        notiResult = this.checkNotificationSetup();

        Log.v(TAG,"timeResult:"+timeResult);
        Log.v(TAG,"notiResult:"+notiResult);



        if (timeResult == false){
            workMsgValue += "裝置時間未同步，請至設定開啟時間「自動同步」\n";
        }

        if (notiResult == false){
            workMsgValue += "通知權限未開啟，請至設定「通知與狀態列」開啟通知權限";
        }

        if (!workMsgValue.equals("")) {
            // 要啟動提示
            this.connectionBackground.setVisibility(View.VISIBLE);
        } else {
            // 不提示
            this.connectionBackground.setVisibility(View.INVISIBLE);
        }


        this.connectionBackground.setText(workMsgValue);

    }

    private boolean checkTimeSync(long serverTimeMs){
        boolean timeResult = false;

        Logger.log(TAG,"serverTime:"+serverTimeMs);

        long deviceTimeMs = System.currentTimeMillis();

        Logger.log(TAG,"deviceTime:"+deviceTimeMs);

        // Uses the absolute difference in milliseconds, so a device clock running ahead or behind
        // is judged the same way. For example, device 1000500 against server 1000000 gives a gap
        // of 500, which passes only if timeSyncGap is above 500; a gap equal to timeSyncGap fails.
        long gapMs = Math.abs(deviceTimeMs - serverTimeMs);

        Logger.log(TAG,"gap:"+gapMs );

        if ( gapMs < ConfigHelper.timeSyncGap){
            // 時間同步
            Logger.log(TAG,"checkTimeSync == true");
            timeResult = true;
        }else {
            // 時間不同步
            Logger.log(TAG,"checkTimeSync == false");
            timeResult = false;
        }

        return timeResult;
    }

    private boolean checkNotificationSetup(){
        // Reads the app-level notification setting from NotificationManagerCompat, so a user who
        // turned notifications off in the system settings gets the warning.
        boolean isEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        Log.v(TAG,"isEnabled:"+isEnabled);
        return isEnabled;
    }



    @Override
    public boolean onIncomingCallCommonProcess() {
        boolean result = true;
        boolean callResult = true;
        boolean dialResult = true;

        // A CallActivity that is not talking is finished so the new call can take its place. A
        // talking one is left open and counts as success, as does having no CallActivity at all.
        if (CallActivity.getInstance () != null && CallActivity.getInstance().checkIsTalkingStatus() == false) {
            Logger.log (TAG, "CallActivity is in front of window, don't pop new CallIntent");
            callResult = CallActivity.getInstance().finishActivityProcess(true,false,"11");
        }else {
            Logger.log(TAG,"CallActivity is not in front of window.");
        }

        Logger.log(TAG,"callResult:"+callResult);

        if (DialActivity.getInstance() != null) {
                Logger.log(TAG, "Finish DialActivity.");
                dialResult = DialActivity.getInstance().finishActivityProcess();
        }

        // Returns true only when both finishes succeeded. A screen that did not exist counts as
        // success, so with no open screens the result is true.
        if (callResult == true && dialResult == true){
            result = true;
        }else {
            result = false;
        }

        return result;
    }


    @Override public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // The back key is consumed without calling super, so pressing back never closes this
        // screen; every other key gets default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Logger.log(TAG,"onRequestPermissionsResult");
        Logger.log(TAG,"requestCode:"+requestCode);



        // Empty arrays, as when the permission request is cancelled, skip all handling and show no
        // alert.
        if(permissions.length != 0 && grantResults.length != 0){

            boolean isAudio = false;
            boolean isCamera = false;
            boolean isBluetooth = false;

            // Only grants for RECORD_AUDIO, CAMERA and BLUETOOTH_CONNECT are recorded; any other
            // permission in the result is only logged.
            for(int i=0; i<grantResults.length; i++){
                if(grantResults[i] == PackageManager.PERMISSION_GRANTED){

                    Logger.log(TAG,"accepted:"+grantResults[i]+" permission:"+permissions[i]);

                    if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)){
                        isAudio = true;
                    }else if (permissions[i].equals(Manifest.permission.CAMERA)){
                        isCamera = true;
                    }else if (permissions[i].equals("android.permission.BLUETOOTH_CONNECT")){
                        isBluetooth = true;
                    }

                }else{
                    Logger.log(TAG,"denied:"+grantResults[i]+" permission:"+permissions[i]);

                }


            }

            Logger.log(TAG,"權限 isAudio:"+isAudio+" isCamera:"+isCamera+" isBluetooth:"+isBluetooth);

            // From Android S on, Bluetooth keeps the granted state found in the loop. Earlier
            // releases count it as granted.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            }else {
                // S 以前不需要藍牙權限
                isBluetooth = true;
            }

            // The alert appears only when audio or camera is missing. isBluetooth is passed on to
            // the alert but never triggers it alone. For example, audio granted and camera denied
            // gives an alert with isAudio true and isCamera false.
            if (isAudio == false || isCamera == false){

                new SharePool().showPermissionAlert(MainActivity.getInstance(),isAudio,isCamera, isBluetooth, false);
            }

        }
    }


}
