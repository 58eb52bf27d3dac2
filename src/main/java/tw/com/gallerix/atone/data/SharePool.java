/*
 * Runs the app's start-up and account switching as a chain of asynchronous server calls, and holds
 * the signed-in user, the app info and the shared AgoraClient for the rest of the app. The chain
 * goes: app info, then the open-method check (which may fetch a call event and sign a different
 * user in or out), then the user lookup, then client start-up, which registers the push token,
 * reports the user as registered and tells the listener which open method finished. Every step
 * reads and writes the same fields and the authUserUid/authUserKey pair in LocalDataHelper, so
 * each step only behaves as expected after the earlier ones have set them. Progress reaches the UI
 * only through SharePoolListener; with no listener set the chain still runs, but nothing is
 * reported.
 */
package tw.com.gallerix.atone.data;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Response;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.video.IVideoEncodedFrameObserver;
import io.agora.rtc2.video.IVideoFrameObserver;
import io.agora.rtm.RtmEventListener;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.call.CallActivity;
import tw.com.gallerix.atone.activity.call.FaceDetectItem;
import tw.com.gallerix.atone.activity.call.agora.AgoraClient;
import tw.com.gallerix.atone.activity.main.MainActivity;
import tw.com.gallerix.atone.activity.main.MainUIStatus;
import tw.com.gallerix.atone.commoninterface.CommonVoipClientInterface;
import tw.com.gallerix.atone.helper.ApiHelper;
import tw.com.gallerix.atone.helper.ConfigHelper;
import tw.com.gallerix.atone.helper.ExceptionHelper;
import tw.com.gallerix.atone.helper.FakeCheckerHelper;
import tw.com.gallerix.atone.helper.InternetHelper;
import tw.com.gallerix.atone.helper.LocalDataHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.type.CallEventResult;
import tw.com.gallerix.atone.helper.type.SnsType;
import tw.com.gallerix.atone.item.AppInfoItem;
import tw.com.gallerix.atone.item.CallEventItem;
import tw.com.gallerix.atone.item.UserItem;

public class SharePool implements CommonVoipClientInterface {

    private static String TAG="SharePool";
    private AppInfoItem appInfoItem;
    private UserItem myUserItem;
    private AgoraClient agoraClient;
    /**
     * Has three states, and checkStarted treats each one differently: null means nothing has been
     * decided yet or reset() has cleared the account. Every comparison with == true or == false is
     * guarded by a null check first, because unboxing a null Boolean would throw.
     */
    private Boolean doesAccountRegistered; // true: Express to register oe registered; false: Not register.

    private IRtcEngineEventHandler agoraListener;
    private AgoraClientListener agoraClientListener;
    private SilentActionListener silentActionListener;

    private SharePoolListener sharePoolListener;
    private OpenTokClientListener openTokClientListener;
    /**
     * Request codes handed to requestPermissions. The Activity receives the same code in its
     * permission-result callback, so it can tell which combination was asked for;
     * askForPermissions uses the combined audio/camera/bluetooth codes.
     */
    public final int REQUEST_RECORD_AUDIO_PERMISSIONS = 123;
    public final int REQUEST_RECORD_CAMERA_PERMISSIONS = 124;
    public final int REQUEST_BLUETOOTH_CONNECT_PERMISSIONS = 125;
    public final int REQUEST_RECORD_AUDIO_BLUETOOTH_PERMISSIONS = 126;
    public final int REQUEST_RECORD_CAMERA_BLUETOOTH_PERMISSIONS = 127;
    public final int REQUEST_RECORD_AUDIO_CAMERA_BLUETOOTH_PERMISSIONS = 128;
    /**
     * Records how the app was opened (icon tap or one of the scheme URL kinds) together with the
     * payload or scheme data. preChooseOpenMethod and proChooseOpenMethod branch on it, and the
     * call-event callbacks store the fetched CallEventItem back into it. The field is public, so
     * getOpenStatusObject recreates it if something has set it to null.
     */
    public OpenStatusObject openStatusObject=new OpenStatusObject();
    public boolean isWhiteList=false;
    public boolean isSaveMode=false;

    /**
     * proChooseOpenMethod calls checkRelayClient on this object. getPushObject recreates it if it
     * was set to null.
     */
    private PushObject pushObject=new PushObject();
    private InternetHelper internetHelper=new InternetHelper();

    //---------- Functions ----------//

    public void setSharePoolListener(SharePoolListener sharePoolListener) {
        Log.v(TAG,"setSharePoolListener:"+sharePoolListener);
        this.sharePoolListener = sharePoolListener;
    }

    /**
     * Entry point of the whole start-up chain. It passes the application context on, so the
     * network callbacks started later hold the application rather than an Activity that may
     * already be finished.
     */
    public void fetchBatchProcess(Context context){
        fetchAppInfoItemProcess(context.getApplicationContext());
    }

    /**
     * Second stage of the chain, reached once app info does not demand a forced update.
     */
    public void fetchBatchUserItemProcess(Context context){
        preChooseOpenMethod(context);
    }

    /**
     * Last stage of the chain: it starts the clients for the loaded user, or tears them down when
     * there is none.
     */
    public void fetchBatchSinchClientProcess(Context context){
        dealSinchClient(context);
    }

    /**
     * App info is fetched at most once per SharePool while the field is null. Later calls reuse
     * the cached item and only re-run the force-update check. In both branches a non-forced result
     * continues to preChooseOpenMethod, and a forced one stops the chain by reporting needUpdate.
     */
    public void fetchAppInfoItemProcess(Context context){
        if (appInfoItem==null) {
            Logger.setContext(context);
            Logger.log(TAG,"     !!!!! fetchAppInfoItemProcess 1");

            Response.Listener<String> successCallBack = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.log(TAG,"response:" + response);
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        AppInfoItem appInfoItem =new AppInfoItem(jsonObj.getString("item"));

                        // Only the first parsed response is kept. If the field was filled in
                        // meanwhile, the cached item stays, and the checkAppInfo call below reads
                        // the cached field, not necessarily this response's item.
                        if (SharePool.this.appInfoItem==null){
                            SharePool.this.appInfoItem=appInfoItem;
                            // Tags crash reports with the numeric app version from the server
                            // item.
                            FirebaseCrashlytics.getInstance().setCustomKey("appVer",appInfoItem.getAppVersion().intValue());
                        }
                        Logger.log(TAG,"appVersion:"+appInfoItem.getAppVersion());
                        Logger.log(TAG,"getIsForceUpdate:"+appInfoItem.getIsForceUpdate());
                        Boolean isUpdate=checkAppInfo(context.getApplicationContext());
                        if (isUpdate==false){
                            Logger.log(TAG,"Don't force update");
                            fetchBatchUserItemProcess(context);
                        } else if (isUpdate==true){
                            Logger.log(TAG,"Force update");
                            if (sharePoolListener !=null){
                                sharePoolListener.updateStatus(MainUIStatus.needUpdate,"fetchAppInfoItemProcess, isUpdate == true");
                            }
                        }
                    } catch (JSONException e) {
                        // A parse failure is recorded in Crashlytics and ends the chain here, with
                        // no listener call, so the start-up sequence does not continue.
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch(Exception e){
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            };
            // The request is asynchronous: everything after this point happens in successCallBack,
            // on Volley's response delivery.
            ApiHelper.getAppInfo(context,successCallBack);
        } else {
            Logger.log(TAG,"     !!!!! fetchAppInfoItemProcess 2");
            Boolean isUpdate=checkAppInfo(context.getApplicationContext());
            if (isUpdate==false) {
                fetchBatchUserItemProcess(context);
            } else {
                if (sharePoolListener !=null){
                    sharePoolListener.updateStatus(MainUIStatus.needUpdate,"fetchAppInfoItemProcess, AppInfoItem != null");
                }
            }
        }
    }

    /**
     * Returns true only when an item is cached and its isForceUpdate is exactly the string "1".
     * For example "1" gives true, while "0", "true" or a missing item all give false, so start-up
     * is never blocked before app info arrives.
     */
    public boolean checkAppInfo(Context context){
        Logger.log(TAG,"checkAppInfo");
        if (getAppInfoItem()!=null){
            if (getAppInfoItem().getIsForceUpdate().equals("1")){
                return true;
            } else {
                Logger.log(TAG,"Doesn't force update.");
                return false;
            }
        }
        return false;
    }

    /**
     * Shows a dialog that sends the user to this app's store listing. ctx must be able to host an
     * AlertDialog, such as an Activity.
     */
    public void showUpdateAlertDialog(final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(R.string.updateMessage)
                .setTitle(R.string.updateTitle);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Logger.log(TAG,"OK");

                // The package id is taken from the running app, so the listing opened always
                // matches the installed package.
                String packageName = ctx.getPackageName();
                // Tries the store app's market: scheme first.
                try {
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    // Reached when no installed app handles the market: scheme; it opens the
                    // store's web page for the same package id instead.
                    ctx.startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Called with the user parsed from the server. It stores the user and marks the account
     * registered, then moves on to client start-up.
     */
    public void fetchUserItemSuccess(UserItem userItem, Context context) {
        Logger.log(TAG,"fetchUserItemSuccess:"+userItem.getUserUid());
        if (userItem!=null){
            FirebaseCrashlytics.getInstance().setCustomKey("setMyUserItem1",true);
        }
        Logger.log(TAG,"set myUserItem 1:"+userItem);
        setMyUserItem(userItem);
        // Setting true here lets a later fetchUserItemProcess skip the server lookup and go
        // straight to client start-up.
        doesAccountRegistered=true;
        fetchBatchSinchClientProcess(context);
    }

    /**
     * Loads the signed-in user from the server. If the account is already registered, the lookup
     * is skipped. Otherwise the stored authUserUid decides the path: an empty uid clears the
     * sign-in, and a uid that passes the emulator check is looked up. The server reply can clear
     * the sign-in, flag a fake user or continue to fetchUserItemSuccess.
     */
    public void fetchUserItemProcess(Context context){
        Logger.log(TAG,"fetchUserItemProcess");
        if (getDoesAccountRegistered()!=null && getDoesAccountRegistered()==true){
            Logger.log(TAG,"[Already Registered, do nothing.]");
            fetchBatchSinchClientProcess(context);
        } else {
            // authUserUid is written by loginProcess, set to "" by removeUserItemProcess and set
            // to null by reset.
            String authUserUid = new LocalDataHelper(context).getString("authUserUid");
            Logger.log(TAG,"authUserUid:"+authUserUid);
            if (authUserUid != null && !authUserUid.equals("")) {
                Response.Listener<String> successCallBack = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Logger.log(TAG,"response from getUserItemByUserUid:" + response);
                        try {
                            JSONObject jsonObj = new JSONObject(response);

                            // "nullData" means the server has no such user: the local sign-in is
                            // cleared, and checkStarted then reports unregistered, provided app
                            // info is loaded.
                            if (jsonObj.getString("responseStatus").equals("nullData")) {
                                removeUserItemProcess(context);
                                checkStarted(context);
                            } else if (jsonObj.getString("responseStatus").equals("fail")) {
                                Logger.log(TAG,"Fake user found!");
                                removeUserItemProcess(context);
                                if (sharePoolListener != null){
                                    sharePoolListener.fakeUserFound();
                                }
                            } else {
                                // Any other status is treated as success, and "item" must hold the
                                // user JSON; a parse error here is handled by ExceptionHelper and
                                // stops the chain.
                                UserItem userItem = new UserItem(jsonObj.getString("item"));
                                Log.v(TAG,"9 mainAct:"+this);
                                fetchUserItemSuccess(userItem, context);
                            }
                        } catch (JSONException e) {
                            ExceptionHelper.handleJSONException(e);
                        } catch(Exception e){
                            ExceptionHelper.handleJSONException(e);
                        }
                    }
                };

                // The lookup is sent only after the emulator check passes, and it carries the
                // device's Android id along with the uid. On failure the listener hears
                // usingEmulator and the chain stops.
                FakeCheckerHelper fakeCheckerHelper = new FakeCheckerHelper();
                if (fakeCheckerHelper.isPassEmulatorCheck()) {

                    ApiHelper.getUserItemByUserUid(authUserUid, fakeCheckerHelper.getAndroidId(context), context.getApplicationContext(), successCallBack);
                } else {
                    if (sharePoolListener == null){
                        /* Doing nothing */
                    } else {
                        sharePoolListener.usingEmulator();
                    }
                }
            } else {
                // No stored uid, whether null or empty, is handled the same way as a "nullData"
                // reply.
                removeUserItemProcess(context);
                checkStarted(context);
            }
        }
    }

    /**
     * Clears the sign-in to empty strings and sets the flag to false, not null as reset() does.
     * Only this false state, together with loaded app info and no user, makes checkStarted report
     * unregistered.
     */
    private void removeUserItemProcess(Context context){
        Logger.log(TAG,"removeUserItemProcess");
        LocalDataHelper localDataHelper=new LocalDataHelper(context);
        localDataHelper.setValue("authUserKey","");
        localDataHelper.setValue("authUserUid","");
        Logger.log(TAG,"set myUserItem 2:null");
        myUserItem=null;
        doesAccountRegistered=false;
    }

    /**
     * With a user loaded, initSinchClient runs first and, through onClientStartedCommonProcess,
     * finishes the whole start-up, including the listener's finishProChooseOpenMethod, before
     * initAgoraClient runs. Code reached from that listener should therefore use getAgoraClient,
     * which creates the client on demand.
     */
    private void dealSinchClient(Context context) {
        Logger.log(TAG,"dealSinchClient");
        if (myUserItem==null) {
            Logger.log(TAG,"dealSinchClient: myUserItem == null");
            terminateSinchClient(context);
        } else {
            Logger.log(TAG,"dealSinchClient: myUserItem != null");
            initSinchClient(myUserItem.getUserUid(), context);
            initAgoraClient("SharePool");
        }
    }

    /**
     * Creates at most one AgoraClient per SharePool; later calls do nothing, and from is only
     * logged. The stored listener is attached only at creation, so listener changes made
     * afterwards must go through setAgoraClientListener.
     */
    public void initAgoraClient(String from){
        Log.v(TAG,"initAgoraClient:"+from);
        if (agoraClient==null) {
            Log.v(TAG,"CheckPoint 1");
            agoraClient = new AgoraClient();
            if (agoraClientListener!=null) {
                Log.v(TAG,"CheckPoint 2");
                agoraClient.setAgoraClientListener(agoraClientListener);
            }
        }
    }

    /**
     * Makes sure the client exists, then overwrites all five callbacks on it for the coming call.
     * Unlike setAgoraClientListener, it passes agoraClientListener straight to the client even
     * when it is null, and it leaves this class's stored field unchanged.
     */
    public void initAgoraCall(IRtcEngineEventHandler iRtcEngineEventHandler,
                                AgoraClientListener agoraClientListener,
                                IVideoFrameObserver iVideoFrameObserver,
                                IVideoEncodedFrameObserver iVideoEncodedFrameObserver,
                                RtmEventListener rtmEventListener){
        initAgoraClient("initAgoraCall");
        agoraClient.setAgoraClientListener(agoraClientListener);
        agoraClient.setAgoraListener(iRtcEngineEventHandler);
        agoraClient.setiVideoFrameObserver(iVideoFrameObserver);
        agoraClient.setiVideoEncodedFrameObserver(iVideoEncodedFrameObserver);
        agoraClient.setAgoraRtmEventListener(rtmEventListener);
    }

    /**
     * Continues directly into onClientStartedCommonProcess with the caller's context, which
     * registers the push token, reports the registered status and runs proChooseOpenMethod.
     */
    private void initSinchClient(String userId, Context context){
        Logger.log(TAG,"initSinchClient");
        boolean isTurnOnPush = ConfigHelper.isTurnOnPush;
        Log.v(TAG,"可能出錯點");

        Log.v(TAG,"6 mainAct:"+context);
        onClientStartedCommonProcess(context);
    }

    public OpenTokClientListener getOpenTokClientListener() {
        return openTokClientListener;
    }

    /**
     * A null argument is ignored, so the existing listener cannot be cleared through this method.
     * A non-null one is kept for a client created later and also forwarded to the current client,
     * if one exists.
     */
    public void setAgoraClientListener(AgoraClientListener agoraClientListener) {
        if (agoraClientListener==null){
            return;
        }
        this.agoraClientListener = agoraClientListener;
        if (agoraClient!=null) {
            agoraClient.setAgoraClientListener(this.agoraClientListener);
        }
    }

    public AgoraClientListener getAgoraClientListener() {
        return agoraClientListener;
    }

    /**
     * Sends nothing while signed out: a token is registered only when a non-empty authUserUid is
     * stored.
     */
    public void setEndpointProcess(Context context){
        Log.v(TAG,"setEndpointProcess");
        String userUid = new LocalDataHelper(context).getString("authUserUid");
        Log.v(TAG,"userUid:"+userUid);
        if (userUid != null && !userUid.equals("")) {
            registerTokenProcess(userUid, context);
        }
    }

    /**
     * The per-user key "deviceToken" plus the uid is only a fallback; the shared "deviceToken"
     * value from getCurrentToken wins whenever it is non-empty. Example: for uid "u1", a stored
     * "deviceToken" of "abc" sends "abc". If that value is empty, the value under "deviceTokenu1"
     * is sent, and if that one is null, sendTokenToServer sends nothing.
     */
    private void registerTokenProcess(String userUid, Context context){
        Log.v(TAG,"registerTokenProcess:"+userUid);
        String deviceToken = new LocalDataHelper(context).getString("deviceToken"+userUid);
        String getCurrentTokenReturn=getCurrentToken(context);
        if (getCurrentTokenReturn!=null && !getCurrentTokenReturn.equals("")) {
            deviceToken = getCurrentTokenReturn;
        }
        Logger.log(TAG,"setEndpointProcess deviceToken:" + deviceToken);
        sendTokenToServer(deviceToken, userUid, context);
    }

    /**
     * A null token sends nothing, while an empty but non-null token is still sent. The server
     * reply is only logged.
     */
    private void sendTokenToServer(String deviceToken, String userUid, Context context){
        if(deviceToken != null) {
            ApiHelper apiHelper = new ApiHelper();
            Response.Listener successCallBack = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.log(TAG,"successCallback:" + response);
                }
            };
            Log.v(TAG,"setEndpointProcess!!!:"+userUid+" deviceToken:"+deviceToken);
            apiHelper.setEndpoint(userUid, deviceToken, context.getApplicationContext(), successCallBack);
        }
    }



    private void terminateSinchClient(Context context){
        Logger.log(TAG,"!!! terminateSinchClient !!!");
    }

    /**
     * Reads the shared "deviceToken" key, not the per-user one.
     * setUserItemRegisteredFromAppByUserUidProcess reads the same key.
     */
    public String getCurrentToken(Context context) {
        Logger.log(TAG,"getCurrentToken()");
        return new LocalDataHelper(context).getString("deviceToken");
    }

    /**
     * Acts only when ConfigHelper.isTurnOnPush is set.
     */
    public void unregisterDeviceFromSinch(Context context) {
        Logger.log(TAG,"!!! unregisterDeviceFromSinch !!!");
        if (ConfigHelper.isTurnOnPush){
            terminateSinchClient(context);
        }
    }

    /**
     * Reports unregistered only in one exact state: app info loaded, no user, and the flag
     * explicitly false. That is the state removeUserItemProcess leaves behind. After reset() the
     * flag is null, so this method only logs, and a registered account or any mixed state, such as
     * false with app info still missing, changes nothing.
     */
    public void checkStarted(Context context){
        if (doesAccountRegistered==null){
            Logger.log(TAG, "checkStarted: Unregistered (SharePool.doesAccountRegistered == null)");
        } else if (appInfoItem!=null && myUserItem!=null && doesAccountRegistered==true) {
            Logger.log(TAG, "checkStarted: Registered");
        } else if (appInfoItem!=null && myUserItem==null && doesAccountRegistered==false) {
            Logger.log(TAG, "checkStarted: Unregistered");
            if (sharePoolListener !=null) {
                sharePoolListener.updateStatus(MainUIStatus.unregister, "checkStarted");
            }
        }  else {
            Logger.log(TAG, "checkStarted: noChange (else)");
        }
    }

    /**
     * Checks the phone-call event named in the push payload, sending it to the server with tag
     * "1". The event passes only if the server has it and its result is still initial. On a pass,
     * the event is stored and sign-in continues as the callee. On a fail, the open status is reset
     * with code "1" and the ordinary user lookup runs instead.
     */
    private void preChooseMethodOfPhoneCall(Context context){

        Logger.log(TAG,"preChooseOpenMethod [Phone Call]");
        Response.Listener<String> successCallBack = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.log(TAG,"response:" + response);
                try {
                    boolean isPassed=true;
                    JSONObject jsonObj = new JSONObject(response);
                    CallEventItem callEventItem=null;
                    if (jsonObj.getString("responseStatus").equals("nullData")) {
                        isPassed=false;
                    } else {
                        callEventItem =new CallEventItem(jsonObj.getString("item"));
                        if (!callEventItem.getCallEventResult().equals(CallEventResult.initial)) {
                            isPassed=false;
                        }
                    }
                    if (isPassed==true) {
                        getOpenStatusObject().getPayloadObject().setCallEventItem(callEventItem);
                        Logger.log(TAG,"$$ cei.getCallerDisplayName:"+getOpenStatusObject().getPayloadObject().getCallEventItem().getCallerDisplayName());
                        // The callee uid becomes the account to sign in, so opening from a call
                        // notification switches the device to the account the call was addressed
                        // to.
                        doneGetCallEventItemProcess(getOpenStatusObject().getPayloadObject().getCallEventItem().getCalleeUserUid(), context);
                    } else {
                        getOpenStatusObject().reset("1");
                        // Falls back to the normal start-up path so that a stale notification
                        // still leads to a usable app.
                        fetchUserItemProcess(context);
                    }

                } catch (JSONException e) {
                    ExceptionHelper.handleJSONException(e);
                } catch(Exception e){
                    ExceptionHelper.handleJSONException(e);
                }
            }
        };
        Logger.log(TAG,"getInstantCallEventUid:"+getOpenStatusObject().getPayloadObject().getPhoneCallEventUid());
        ApiHelper.getCallEvent(getOpenStatusObject().getPayloadObject().getPhoneCallEventUid(),
                context.getApplicationContext(), successCallBack,"1");
    }

    private void preChooseMethodOfOpenTokCall(Context context){

        Logger.log(TAG,"preChooseMethodOfOpenTokCall [preChooseMethodOfOpenTokCall ]");
        Response.Listener<String> successCallBack = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.log(TAG,"response:" + response);
                try {
                    boolean isPassed=true;
                    JSONObject jsonObj = new JSONObject(response);
                    CallEventItem callEventItem=null;
                    if (jsonObj.getString("responseStatus").equals("nullData")) {
                        Log.v(TAG,"server not exist 1");
                        isPassed=false;
                    } else {
                        callEventItem =new CallEventItem(jsonObj.getString("item"));
                        if (!callEventItem.getCallEventResult().equals(CallEventResult.initial)) {
                            isPassed=false;
                            Log.v(TAG,"server not exist 2");
                        } else {
                            Log.v(TAG,"###### cei.getCallType:"+callEventItem.getCallType());
                        }
                    }
                    if (isPassed==true) {
                        Log.v(TAG,"isPassed == true");
                        getOpenStatusObject().getPayloadObject().setCallEventItem(callEventItem);
                        Logger.log(TAG,"$$ cei.getCallerDisplayName:"+getOpenStatusObject().getPayloadObject().getCallEventItem().getCallerDisplayName());
                        doneGetCallEventItemProcess(getOpenStatusObject().getPayloadObject().getCallEventItem().getCalleeUserUid(), context);
                    } else {
                        Log.v(TAG,"isPassed == false");
                        getOpenStatusObject().reset("2");
                        fetchUserItemProcess(context);
                    }

                } catch (JSONException e) {
                    ExceptionHelper.handleJSONException(e);
                } catch(Exception e){
                    ExceptionHelper.handleJSONException(e);
                }
            }
        };
        Logger.log(TAG,"getOpenTokCallEventUid:"+getOpenStatusObject().getPayloadObject().getOpenTokCallEventUid());
        ApiHelper.getCallEvent(getOpenStatusObject().getPayloadObject().getOpenTokCallEventUid(),
                context.getApplicationContext(), successCallBack,"3");
    }

    /**
     * Same check as the phone-call branch, for the Agora event uid in the payload: it uses tag
     * "agora", and a failure resets with code "2" and falls back to the user lookup.
     */
    private void preChooseMethodOfAgoraCall(Context context){

        Logger.log(TAG,"preChooseMethodOfAgoraCall [preChooseMethodOfAgoraCall ]");
        Response.Listener<String> successCallBack = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.log(TAG,"response:" + response);
                try {
                    boolean isPassed=true;
                    JSONObject jsonObj = new JSONObject(response);
                    CallEventItem callEventItem=null;
                    if (jsonObj.getString("responseStatus").equals("nullData")) {
                        Log.v(TAG,"server not exist 1");
                        isPassed=false;
                    } else {
                        callEventItem =new CallEventItem(jsonObj.getString("item"));
                        if (!callEventItem.getCallEventResult().equals(CallEventResult.initial)) {
                            isPassed=false;
                            Log.v(TAG,"server not exist 2");
                        } else {
                            Log.v(TAG,"###### cei.getCallType:"+callEventItem.getCallType());
                        }
                    }
                    if (isPassed==true) {
                        Log.v(TAG,"isPassed == true");
                        getOpenStatusObject().getPayloadObject().setCallEventItem(callEventItem);
                        Logger.log(TAG,"$$ cei.getCallerDisplayName:"+getOpenStatusObject().getPayloadObject().getCallEventItem().getCallerDisplayName());
                        doneGetCallEventItemProcess(getOpenStatusObject().getPayloadObject().getCallEventItem().getCalleeUserUid(), context);
                    } else {
                        Log.v(TAG,"isPassed == false");
                        getOpenStatusObject().reset("2");
                        fetchUserItemProcess(context);
                    }

                } catch (JSONException e) {
                    ExceptionHelper.handleJSONException(e);
                } catch(Exception e){
                    ExceptionHelper.handleJSONException(e);
                }
            }
        };
        ApiHelper.getCallEvent(getOpenStatusObject().getPayloadObject().getAgoraCallEventUid(),
                context.getApplicationContext(), successCallBack,"agora");
    }

    /**
     * Same check as the phone-call branch, for the payload's generic callEventUid: it uses tag
     * "2", and a failure resets with code "2" and falls back to the user lookup.
     */
    private void preChooseMethodOfSinchCall(Context context){

        Logger.log(TAG,"preChooseOpenMethod [Sinch Call]");
        Response.Listener<String> successCallBack = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.log(TAG,"response:" + response);
                try {
                    boolean isPassed=true;
                    JSONObject jsonObj = new JSONObject(response);
                    CallEventItem callEventItem=null;
                    if (jsonObj.getString("responseStatus").equals("nullData")) {
                        isPassed=false;
                    } else {
                        callEventItem =new CallEventItem(jsonObj.getString("item"));
                        if (!callEventItem.getCallEventResult().equals(CallEventResult.initial)) {
                            isPassed=false;
                        } else {
                            Log.v(TAG,"###### cei.getCallType:"+callEventItem.getCallType());
                        }
                    }
                    if (isPassed==true) {
                        getOpenStatusObject().getPayloadObject().setCallEventItem(callEventItem);
                        Logger.log(TAG,"$$ cei.getCallerDisplayName:"+getOpenStatusObject().getPayloadObject().getCallEventItem().getCallerDisplayName());
                        doneGetCallEventItemProcess(getOpenStatusObject().getPayloadObject().getCallEventItem().getCalleeUserUid(), context);
                    } else {
                        getOpenStatusObject().reset("2");
                        fetchUserItemProcess(context);
                    }

                } catch (JSONException e) {
                    ExceptionHelper.handleJSONException(e);
                } catch(Exception e){
                    ExceptionHelper.handleJSONException(e);
                }
            }
        };
        Logger.log(TAG,"getCallEventUid:"+getOpenStatusObject().getPayloadObject().getCallEventUid());
        ApiHelper.getCallEvent(getOpenStatusObject().getPayloadObject().getCallEventUid(),
                context.getApplicationContext(), successCallBack,"2");
    }

    /**
     * Same check as the phone-call branch, for the single-con event uid: it uses tag "3", and a
     * failure resets with code "3" and falls back to the user lookup.
     */
    private void preChooseOpenMethodOfSingleConCall(Context context){
        Logger.log(TAG,"preChooseOpenMethod [answerSingleConCall Call]");
        Response.Listener<String> successCallBack = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.log(TAG,"response:" + response);
                try {
                    boolean isPassed=true;
                    JSONObject jsonObj = new JSONObject(response);
                    CallEventItem callEventItem=null;
                    if (jsonObj.getString("responseStatus").equals("nullData")) {
                        isPassed=false;
                    } else {
                        callEventItem =new CallEventItem(jsonObj.getString("item"));
                        if (!callEventItem.getCallEventResult().equals(CallEventResult.initial)) {
                            isPassed=false;
                        }
                    }
                    if (isPassed==true) {
                        getOpenStatusObject().getPayloadObject().setCallEventItem(callEventItem);
                        Logger.log(TAG,"$$ cei.getCallerDisplayName:"+getOpenStatusObject().getPayloadObject().getCallEventItem().getCallerDisplayName());
                        doneGetCallEventItemProcess(getOpenStatusObject().getPayloadObject().getCallEventItem().getCalleeUserUid(), context);
                    } else {
                        getOpenStatusObject().reset("3");
                        fetchUserItemProcess(context);
                    }

                } catch (JSONException e) {
                    ExceptionHelper.handleJSONException(e);
                } catch(Exception e){
                    ExceptionHelper.handleJSONException(e);
                }
            }
        };
        Logger.log(TAG,"getInstantCallEventUid:"+getOpenStatusObject().getPayloadObject().getSingleConCallEventUid());
        ApiHelper.getCallEvent(getOpenStatusObject().getPayloadObject().getSingleConCallEventUid(),
                context.getApplicationContext(), successCallBack,"3");
    }

    /**
     * Picks the next start-up step from how the app was opened. An icon open with a call payload
     * first checks that call event; an icon open without one goes straight to the user lookup. A
     * scheme URL for an instant call checks that event and signs in as its caller. A scheme URL
     * for instant register signs out and then in with the given uid and key.
     */
    public void preChooseOpenMethod(Context context){
        Logger.log(TAG,"preChooseOpenMethod");
        Log.v(TAG,"10 mainAct:"+context);
        if (getOpenStatusObject().getAppOpenMethod()== AppOpenMethod.byClickIcon) {
            Logger.log(TAG,"SharePool.getOpenStatusObject():"+getOpenStatusObject());
            Logger.log(TAG,"SharePool.getOpenStatusObject().getPayloadObject():"+getOpenStatusObject().getPayloadObject());
            Logger.log(TAG,"SharePool.getOpenStatusObject().getPayloadObject().getSnsType():"+getOpenStatusObject().getPayloadObject().getSnsType());
            // The payload types are tested in this order, and any type not listed here, including
            // an ordinary icon tap, goes straight to the user lookup.
            if (getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.phoneCall)) {
                preChooseMethodOfPhoneCall(context);
            } else if (getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.singleConCall)) {
                preChooseOpenMethodOfSingleConCall(context);
            } else if (getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.sinchCall)) {
                preChooseMethodOfSinchCall(context);
            } else if (getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.agoraCall)){
                preChooseMethodOfAgoraCall(context);
            } else {
                fetchUserItemProcess(context);
            }
        } else if (getOpenStatusObject().getAppOpenMethod()==AppOpenMethod.bySchemeUrlForInstantCall) {
            Response.Listener<String> successCallBack = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.log(TAG,"response:" + response);
                    try {
                        boolean isPassed=true;
                        JSONObject jsonObj = new JSONObject(response);
                        CallEventItem callEventItem=null;
                        if (jsonObj.getString("responseStatus").equals("nullData")) {
                            isPassed=false;
                        } else {
                            callEventItem =new CallEventItem(jsonObj.getString("item"));
                            // Calls of type "lmc" or "lsc" pass only while their main call is
                            // talking, and every other call type must still be initial. Example:
                            // an "lsc" event whose main result is talking passes even when its own
                            // result is no longer initial.
                            if (callEventItem.getCallType().equals("lmc") || callEventItem.getCallType().equals("lsc")) {
                                if (!callEventItem.getMainCallEventResult().equals(CallEventResult.talking)) {
                                    isPassed=false;
                                }
                            } else {
                                if (!callEventItem.getCallEventResult().equals(CallEventResult.initial)) {
                                    isPassed=false;
                                }
                            }
                        }
                        if (isPassed==true) {
                            getOpenStatusObject().getSchemeUrlObject().setCallEventItem(callEventItem);
                            Logger.log(TAG,"$$ cei.getCallerDisplayName:"+getOpenStatusObject().getSchemeUrlObject().getCallEventItem().getCallerDisplayName());
                            // Here the caller uid is the one signed in, not the callee as in the
                            // payload branches; otherwise the switch rule is the same as in
                            // doneGetCallEventItemProcess.
                            if (getDoesAccountRegistered()!=null && getDoesAccountRegistered()==true) {
                                LocalDataHelper localDataHelper = new LocalDataHelper(context);
                                if (localDataHelper.getString("authUserUid").equalsIgnoreCase(callEventItem.getCallerUserUid())==false) {
                                    logoutProcess(callEventItem.getCallerUserUid(), "", context);
                                } else {
                                    loginProcess(callEventItem.getCallerUserUid(), "", context);
                                }
                            } else {
                                loginProcess(callEventItem.getCallerUserUid(), "", context);
                            }
                        } else {
                            // On failure the scheme data is reset with code "4", and an open
                            // CallActivity is sent back to the main screen. Unlike the payload
                            // branches, no user lookup starts here.
                            getOpenStatusObject().reset("4");
                            if (CallActivity.getInstance()!=null){
                                CallActivity.getInstance().redirectToMainActivity();
                            }
                        }
                    } catch (JSONException e) {
                        ExceptionHelper.handleJSONException(e);
                    } catch(Exception e){
                        ExceptionHelper.handleJSONException(e);
                    }
                }
            };
            Logger.log(TAG,"getInstantCallEventUid 2:"+getOpenStatusObject().getSchemeUrlObject().getInstantCallEventUid());
            ApiHelper.getCallEvent(getOpenStatusObject().getSchemeUrlObject().getInstantCallEventUid(),
                    context.getApplicationContext(), successCallBack,"4");
        } else if (getOpenStatusObject().getAppOpenMethod()==AppOpenMethod.bySchemeUrlForInstantRegister) {
            Logger.log(TAG,"preChooseMethod: instantRegister");
            // Instant register always goes through logoutProcess with the scheme's uid and key, so
            // any current user is logged out on the server and cleared locally before the new pair
            // is stored by loginProcess.
            logoutProcess(getOpenStatusObject().getSchemeUrlObject().getInstantRegisterUserUid(), getOpenStatusObject().getSchemeUrlObject().getInstantRegisterUserKey(), context);

            if (getDoesAccountRegistered()!=null && getDoesAccountRegistered()==true) {
            }
        }
    }

    /**
     * Decides whether the target uid needs an account switch. If registered and the stored uid
     * differs, ignoring case, it logs out and then in. If it matches, or nothing is registered, it
     * signs in directly. Example: signed in as "A" with an event for "B": logoutProcess("B", "")
     * logs A out on the server, reset() clears everything, loginProcess stores "B", and the user
     * lookup then runs for B.
     */
    public void doneGetCallEventItemProcess(String myUserUid, Context context){
        if (getDoesAccountRegistered()!=null && getDoesAccountRegistered()==true) {
            LocalDataHelper localDataHelper = new LocalDataHelper(context);
            if (localDataHelper.getString("authUserUid").equalsIgnoreCase(myUserUid)==false) {
                logoutProcess(myUserUid, "", context);
            } else {
                loginProcess(myUserUid, "", context);
            }
        } else {
            loginProcess(myUserUid, "", context);
        }
    }

    /**
     * Writes the uid/key pair and restarts the user lookup, tagging crash reports with the uid. It
     * leaves doesAccountRegistered untouched, so it is reached either after reset() has set it to
     * null or when the stored uid already matches. With true and a different uid, the lookup would
     * be skipped.
     */
    private void loginProcess(String myUserUid, String myUserKey, Context context){
        LocalDataHelper localDataHelper=new LocalDataHelper(context);
        localDataHelper.setValue("authUserUid",myUserUid);
        localDataHelper.setValue("authUserKey",myUserKey);
        FirebaseCrashlytics.getInstance().setUserId(myUserUid);
        fetchUserItemProcess(context);
    }

    /**
     * Final start-up step, run after the user is registered. An icon open reports the user as
     * registered from the app with status "0" and checks the relay client. An instant-register
     * open marks the performer online with status "1". The listener is told
     * finishProChooseOpenMethod for every open method, even those with no work here.
     */
    private void proChooseOpenMethod(Context context) {
        Logger.log(TAG,"CheckPoint16: initOpenTokClient: "+getOpenStatusObject().getAppOpenMethod());
        if(getOpenStatusObject().getAppOpenMethod()==AppOpenMethod.byClickIcon) {
            if (getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.phoneCall)) {
                Logger.log(TAG,"proChooseOpenMethod [PhoneCall]");
                Logger.log(TAG,"1:"+getOpenStatusObject().getPayloadObject().getPhoneCallEventUid());
                Logger.log(TAG,"2:"+getOpenStatusObject().getPayloadObject().getPhoneCallNumber());
                Logger.log(TAG,"3:"+getOpenStatusObject().getPayloadObject().getSendServerTimestamp());
            } else if (getOpenStatusObject().getPayloadObject().getSnsType().equals(SnsType.singleConCall)) {
                Logger.log(TAG,"proChooseOpenMethod [answerSingleConCall]");
                Logger.log(TAG,"1:"+getOpenStatusObject().getPayloadObject().getSingleConCallEventUid());
                Logger.log(TAG,"2:"+getOpenStatusObject().getPayloadObject().getSingleConCallMessage());
                Logger.log(TAG,"3:"+getOpenStatusObject().getPayloadObject().getSendServerTimestamp());
            }
            // Status "0" means this request is sent only if the user is not yet marked as
            // registered from the app.
            setUserItemRegisteredFromAppByUserUidProcess(context, myUserItem,"0");
            if (context != null && context.getApplicationContext() != null){
                // The push object receives the application context, so it does not keep the
                // caller's Activity.
                getPushObject().checkRelayClient(context.getApplicationContext());
            }
        } else if (getOpenStatusObject().getAppOpenMethod()==AppOpenMethod.bySchemeUrlForInstantCall) {
            // call method by scheme url for instant open(fast login)

        } else if (getOpenStatusObject().getAppOpenMethod()==AppOpenMethod.bySchemeUrlForInstantRegister) {
            setPerformerItemOnlineFromAppByUserUidProcess(context,"1");
        }
        if (sharePoolListener!=null) {
            Log.v(TAG,"CheckPoint 17: this.getOpenStatusObject().getAppOpenMethod():"+getOpenStatusObject().getAppOpenMethod());
            Log.v(TAG,"CheckPoint 18: sharePoolListener:"+sharePoolListener);
            sharePoolListener.finishProChooseOpenMethod(getOpenStatusObject().getAppOpenMethod());
        }
    }

    /**
     * Nothing is sent without a loaded user. The callback reports registeredWithPerformer before
     * parsing anything, so that status is shown even if the reply lacks "timestamp". In that case
     * the JSONException is only printed and checkAnswerConditions is not called.
     */
    public void setPerformerItemOnlineFromAppByUserUidProcess(Context context, String status) {
        Logger.log(TAG,"setPerformerItemOnlineFromAppByUserUidProcess");
        Response.Listener<String> successCallback = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.log(TAG,"response:" + response);
                if (sharePoolListener != null) {
                    sharePoolListener.updateStatus(MainUIStatus.registeredWithPerformer, "setPerformerItemOnlineFromAppByUserUidProcess");
                }
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // The server's timestamp is passed on so the listener can judge answer
                    // conditions against server time rather than the device clock.
                    long timestamp = jsonObject.getLong("timestamp");

                    if (sharePoolListener != null){
                        sharePoolListener.checkAnswerConditions(timestamp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        if (myUserItem != null) {
            ApiHelper apiHelper = new ApiHelper();
            apiHelper.setPerformerItemOnlineFromAppByUserUid(myUserItem.getUserUid(), status, context.getApplicationContext(), successCallback, null);
        }
    }

        /**
         * Tells the server the user registered from the app, using the shared device token. It
         * sends when the user is not yet marked as registered from the app, and with status "1" it
         * also reports a user who already is. Example: status "0" for a user already marked sends
         * nothing, while status "1" resends with the current token.
         */
        public void setUserItemRegisteredFromAppByUserUidProcess(Context context, UserItem userItem, String status) {
            if(userItem!=null && userItem.isRegisteredFromApp()==false) {
                String getPushToken=new LocalDataHelper(context).getString("deviceToken");
                Log.v(TAG,"register deviceToken:"+getPushToken);
                ApiHelper.setUserItemRegisteredFromAppByUserUid(userItem.getUserUid(), "1", status, getPushToken,"","",context.getApplicationContext());
            } else if (status.equalsIgnoreCase("1")) {
                String getPushToken=new LocalDataHelper(context).getString("deviceToken");
                Log.v(TAG,"register deviceToken 2:"+getPushToken);
                ApiHelper.setUserItemRegisteredFromAppByUserUid(userItem.getUserUid(), "1", status, getPushToken,"","",context.getApplicationContext());

            }
        }

    /**
     * Full local sign-out: the pair is set to null rather than "", and the flag goes back to null.
     * Afterwards checkStarted only logs, and the next fetchUserItemProcess performs a real lookup
     * instead of short-circuiting.
     */
    public void reset(Context context){
        Logger.log(TAG,"reset");
        terminateSinchClient(context);
        LocalDataHelper localDataHelper=new LocalDataHelper(context);
        localDataHelper.setValue("authUserUid",null);
        localDataHelper.setValue("authUserKey",null);
        Logger.log(TAG,"set myUserItem 3:null");
        setMyUserItem(null);
        doesAccountRegistered=null;
    }

    /**
     * Logs the current device out on the server only when a user is loaded, then continues in the
     * response callback. With no user, it goes straight to the local sign-out and optional
     * sign-in.
     */
    public void logoutProcess(final String willLoginUserUid, final String willLoginUserKey, final Context context) {
        Logger.log(TAG,"logoutProcess 2");
        Response.Listener<String> successCallback = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.log(TAG,"response:" + response);
                loginProcessAtCallback(willLoginUserUid, willLoginUserKey, context);
            }
        };

        if (myUserItem != null) {
            ApiHelper apiHelper = new ApiHelper();
            apiHelper.logoutDevice(myUserItem.getUserUid(), context.getApplicationContext(), successCallback);
        } else {
            loginProcessAtCallback(willLoginUserUid, willLoginUserKey, context);
        }
    }

    /**
     * The order matters: the client is torn down and local state reset before unregistered is
     * reported, and only then is a new sign-in attempted. Both arguments must be non-null for the
     * sign-in; an empty key "" counts, so the call-event paths sign in, while the one-argument
     * logoutProcess passes nulls and stays signed out.
     */
    public void loginProcessAtCallback(String willLoginUserUid, String willLoginUserKey, Context context){
        Log.v(TAG,"追20");
        unregisterDeviceFromSinch(context);
        reset(context);
        if (sharePoolListener!=null) {
            Log.v(TAG,"追21");
            sharePoolListener.updateStatus(MainUIStatus.unregister,"loginProcessAtCallback");
        }
        if (willLoginUserUid!=null && willLoginUserKey!=null) {
            loginProcess(willLoginUserUid, willLoginUserKey, context);
        }
    }

    /**
     * Plain logout with no follow-up sign-in, because the null uid and key skip loginProcess.
     */
    public void logoutProcess(Context context) {
        Logger.log(TAG,"logoutProcess 1");
        logoutProcess(null, null, context);
    }

    public AppInfoItem getAppInfoItem() {
        return appInfoItem;
    }

    public void setAppInfoItem(AppInfoItem appInfoItem) {
        this.appInfoItem = appInfoItem;
    }

    public UserItem getMyUserItem() {
        return myUserItem;
    }

    /**
     * Only a non-null user sets the Crashlytics flag; passing null clears the user and leaves the
     * flag as it was.
     */
    public void setMyUserItem(UserItem myUserItem) {
        Logger.log(TAG,"$$$ $$$ [setMyUserItem]:"+myUserItem);
        if (myUserItem!=null){
            FirebaseCrashlytics.getInstance().setCustomKey("setMyUserItem2",true);
        }

        this.myUserItem = myUserItem;
    }

    /**
     * May return null; callers compare with == true only after a null check.
     */
    public Boolean getDoesAccountRegistered() {
        return doesAccountRegistered;
    }

    public void setDoesAccountRegistered(Boolean doesAccountRegistered) {
        this.doesAccountRegistered = doesAccountRegistered;
    }

    /**
     * Creates the client on demand, so callers that run before dealSinchClient has called
     * initAgoraClient still get an instance.
     */
    public AgoraClient getAgoraClient() {
        if (agoraClient==null){
            initAgoraClient("getAgoraClient");
        }
        return agoraClient;
    }

    public PushObject getPushObject() {
        if (pushObject==null){
            pushObject=new PushObject();
        }
        return pushObject;
    }

    public void setPushObject(PushObject pushObject) {
        this.pushObject = pushObject;
    }

    public OpenStatusObject getOpenStatusObject() {
        if (openStatusObject==null){
            openStatusObject=new OpenStatusObject();
        }
        return openStatusObject;
    }

    public void setOpenStatusObject(OpenStatusObject openStatusObject) {
        this.openStatusObject = openStatusObject;
    }

    public InternetHelper getInternetHelper() {
        return internetHelper;
    }

    public void setInternetHelper(InternetHelper internetHelper) {
        this.internetHelper = internetHelper;
    }

    /**
     * Builds one request from the two flags, and every request also includes bluetooth connect and
     * notification permission. Example: audio and camera needed asks for four permissions under
     * code 128; audio only asks for three under 126; camera only asks for three under 127. When
     * neither is needed, no request is made at all.
     */
    public void askForPermissions(Activity act, boolean isAudioPermissionNeeded, boolean isCameraPermissionNeeded) {

        if (isAudioPermissionNeeded && isCameraPermissionNeeded) {
            Log.v("","2022-06-23 requestPermissions");
            act.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA,Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_RECORD_AUDIO_CAMERA_BLUETOOTH_PERMISSIONS);
        } else if (isAudioPermissionNeeded) {
            act.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_RECORD_AUDIO_BLUETOOTH_PERMISSIONS);

        } else if (isCameraPermissionNeeded) {
            act.requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_RECORD_CAMERA_BLUETOOTH_PERMISSIONS);
        } // Otherwise neither permission is needed, so nothing is requested
        Log.v("","2022-06-20 BLUETOOTH_CONNECT");
    }

    /**
     * When no listener has been set, a default is returned that is not stored, so every call
     * builds a new one. It handles a single-con hang-up by resetting the open status with code
     * "9", and the other call events are only logged.
     */
    public SilentActionListener getSilentActionListener() {
        if (silentActionListener==null){
            return new SilentActionListener() {
                @Override
                public void didReceiveSingleConCallHangUp(int reason, String callEventUid) {
                    Logger.log("FchHelper","didReceiveSingleConCallHangUp 0");
                    getOpenStatusObject().reset("9");
                }

                @Override
                public void didReceiveSingleConCallAnswered(String callEventUid) {
                    Logger.log("FchHelper","didReceiveSingleConCallAnswered 0");
                }

                @Override
                public void didReceiveOpenTokCallHangUp(int reason, String callEventUid) {
                    Logger.log(TAG,"didReceiveOpenTokCallHangUp 0:"+callEventUid);
                }

                @Override
                public void didReceiveOpenTokCallAnswered(String callEventUid) {
                    Logger.log(TAG,"didReceiveOpenTokCallAnswered 0");
                }

                @Override
                public void didReceiveAgoraCallHangUp(int reason, String callEventUid) {
                    Logger.log(TAG,"didReceiveAgoraCallHangUp 0");
                }

                @Override
                public void didReceiveAgoraCallAnswered(String callEventUid) {
                    Logger.log(TAG,"didReceiveAgoraCallAnswered 0");
                }

                @Override
                public void didReceiveTimeSync(String callEventUid) {
                    Logger.log(TAG,"didReceiveTimeSync");
                }

                @Override
                public void didReceiveFaceDetectSyncRequest(FaceDetectItem faceDetectItem) {

                }

                @Override
                public void didReceiveFaceDetectSyncResponse(FaceDetectItem faceDetectItem) {

                }

                @Override
                public void didReceiveFaceDetectInfo(FaceDetectItem faceDetectItem) {

                }

                @Override
                public void didReceiveFaceDetectControlResponse(boolean isEnabled, FaceDetectItem faceDetectItem) {

                }

                @Override
                public void didReceiveFaceDetectControl(String callEventUid, boolean isToStartProcess, long publishTimestamp) {

                }


            };
        }
        return silentActionListener;
    }

    /**
     * Setting null brings back the default listener built by the getter.
     */
    public void setSilentActionListener(SilentActionListener silentActionListener) {
        Logger.log("FcmHelper","setSilentActionListener:"+silentActionListener);
        this.silentActionListener = silentActionListener;
    }

    /**
     * Runs after the clients start: it first registers the push token, then reports registered,
     * then runs proChooseOpenMethod, which ends by telling the listener the open method has
     * finished.
     */
    @Override
    public void onClientStartedCommonProcess(Context context) {
        Logger.log(TAG,"onClientStartedProcess");
        Log.v(TAG,"確認點2-1");
        setEndpointProcess(context);
        if (sharePoolListener !=null){
            Log.v(TAG,"11 mainAct:"+context);
            Log.v(TAG,"11-1 mainAct:"+MainActivity.getInstance());
            sharePoolListener.updateStatus(MainUIStatus.registered,"onClientStartedCommonProcess");
        }
        proChooseOpenMethod(context);
    }

    /**
     * Lists a label for each permission that was not granted. Example: audio and bluetooth denied
     * with camera granted gives a message holding the microphone and nearby-devices labels only.
     * Either button finishes the Activity when isFinishAct is set.
     */
    public void showPermissionAlert(Activity act, boolean isAudioPermissionGranted, boolean isCameraPermissionGranted, boolean isBluetoothPermissionGranted, boolean isFinishAct) {
        AlertDialog.Builder builder= new AlertDialog.Builder(act);
        // The dialog is cancelable and has no cancel listener, so dismissing it with back or an
        // outside tap never finishes the Activity, even when isFinishAct is true.
        builder.setCancelable(true);
        String permissionContent="";
        if (isAudioPermissionGranted==false) {
            permissionContent=permissionContent+" 麥克風 ";
        }
        if (isCameraPermissionGranted==false) {
            permissionContent=permissionContent+" 相機 ";
        }
        if (isBluetoothPermissionGranted==false) {
            permissionContent=permissionContent+" 鄰近裝置(藍芽) ";
        }
        builder.setTitle("需同意下列權限");
        builder.setMessage(permissionContent);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Finishing on cancel lets a caller close a screen that cannot work without the
                // permissions.
                if (isFinishAct) {
                    act.finish();
                }
            }
        });
        builder.setPositiveButton("前往設定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Opens this app's own system settings page, where the user can grant the
                // permissions by hand.
                act.startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:"+act.getPackageName())));
                if (isFinishAct) {
                    act.finish();
                }
            }
        });
        builder.create().show();
    }

    /**
     * A failed client start re-runs the chain from the open-method check, which repeats any
     * call-event check and the user lookup.
     */
    @Override
    public void onClientFailedCommonProcess(Context context) {
        preChooseOpenMethod(context);
    }

    @Override
    public void onClientStoppedCommonProcess() {

    }
}
