package tw.com.gallerix.atone.activity.call;
import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.telecom.Call;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.activity.main.MainUIStatus;
import tw.com.gallerix.atone.commoninterface.CommonVoipCallInterface;
import tw.com.gallerix.atone.data.AppOpenMethod;
import tw.com.gallerix.atone.data.SharePoolListener;
import tw.com.gallerix.atone.helper.ApiHelper;
import tw.com.gallerix.atone.helper.ConfigHelper;
import tw.com.gallerix.atone.helper.InternetHelper;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.SignalHelper;
import tw.com.gallerix.atone.helper.type.CallEventResult;
import tw.com.gallerix.atone.helper.type.JsonHelper;
import tw.com.gallerix.atone.helper.type.SnsType;
import tw.com.gallerix.atone.helper.type.UiHelper;
import tw.com.gallerix.atone.item.CallEventItem;
import tw.com.gallerix.atone.item.FinishReasonType;
import tw.com.gallerix.atone.item.HangupReasonType;
import tw.com.gallerix.atone.item.LocalCoveredView;
import tw.com.gallerix.atone.item.RemoteCoveredView;

/**
 * Abstract base for the call screens: lays out the local and remote video views, gates the
 * show-face switch and reports call progress to the server through ApiHelper.
 */
public abstract class CallActivity extends AppCompatActivity implements
        FaceDetectInterface, AudioHelperListener, Thread.UncaughtExceptionHandler, CommonVoipCallInterface {
    public ImageButton closeButton;
    public RemoteCoveredView remoteCoveredView;
    public VideoFrameHandler videoFrameHandler;
    public SurfaceView localView;
    public SurfaceView remoteView;

    public LocalCoveredView localCoveredView;
    public SignalHelper signalHelper;
    protected AudioHelper ah;
    protected InternetHelper ih;
    /**
     * Empty until a finish path sets a reason; the permission-denied path sets it before
     * finishing.
     */
    protected String finishReasonType = "";

    public CallEventItem callEventItem;
    protected SharePoolListener sharePoolListener;
    public boolean isCallOut;

    /**
     * False means the remote video fills the screen and the local preview is the small view in the
     * top-right corner; true swaps them.
     */
    protected boolean isLocalBig = false;
    public ImageButton speakerButton;
    public ImageButton muteButton;
    public CallUIHelper callUIHelper;

    /**
     * Builds or resizes the big and small video layout. Views found by tag are resized; otherwise
     * they are added to the layout here.
     */
    protected void setCamViewSize() {
        float scale = this.getResources().getDisplayMetrics().density;
        // Dips to pixels, rounded to the nearest pixel: at density 3.0 the small view is 342 by
        // 255 before the 1.2 shrink below.
        int miniHeight = (int) (114 * scale + 0.5f);
        int miniWidth = (int) (85 * scale + 0.5f);
        // During a call where checkIsPerformingSecretCallInCall() holds, the small view shrinks to
        // 5 by 5 pixels and the remote views are never added below.
        if(checkIsPerformingSecretCallInCall()){
            miniWidth = 5;
            miniHeight = 5;
        } else {
            // Integer truncation after the shrink: 342 / 1.2 gives 285, and 255 / 1.2 gives 212.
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

        // Keeps the local preview 10 pixels in from the right and top edges; with a 1080 pixel
        // width and a 212 pixel small view the X offset is 858.
        this.localView.setTranslationX(screenWidth-miniWidth-10);
        this.localView.setTranslationY(10);


        this.localCoveredView.setTranslationX(screenWidth-miniWidth-10);
        this.localCoveredView.setTranslationY(10);


        // Both tagged views must be found to take the resize path; if either is missing, the views
        // are added fresh instead.
        View remoteView_ = layout.findViewWithTag("remote" );
        View localView_  =  layout.findViewWithTag("local" );

        Logger.log("CallActivity", "remoteView:" + remoteView_);
        Logger.log("CallActivity", "localView:" + localView_);

        // Views already attached: resize them instead of adding them again.
        if (remoteView_ != null && localView_ != null) {
            Log.v("CallActivity", "localView.getLayoutParams():" + localView_.getLayoutParams());
            // Children of a RelativeLayout carry RelativeLayout.LayoutParams, which is what makes
            // these casts hold.
            RelativeLayout.LayoutParams localViewParam           = (RelativeLayout.LayoutParams) localView_.getLayoutParams();
            RelativeLayout.LayoutParams remoteViewParam          = (RelativeLayout.LayoutParams) remoteView_.getLayoutParams();
            RelativeLayout.LayoutParams localCoveredViewParam    = (RelativeLayout.LayoutParams) this.localCoveredView.getLayoutParams();
            RelativeLayout.LayoutParams remoteCoveredViewParams  = (RelativeLayout.LayoutParams) this.remoteCoveredView.getLayoutParams();

            // Old alignment rules are cleared first so a rule from the previous layout cannot
            // linger after the swap.
            localViewParam.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            localViewParam.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            localCoveredViewParam.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            localCoveredViewParam.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            remoteViewParam.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            remoteViewParam.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            remoteCoveredViewParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            remoteCoveredViewParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            if(isLocalBig){
                remoteViewParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                remoteViewParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                remoteViewParam.height      = miniHeight;
                remoteViewParam.width       = miniWidth;

                localViewParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                localViewParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // The decor view reports 0 until the window has been laid out, so this size is
                // only meaningful after the first layout pass.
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

                localCoveredView.setLayoutParams(localViewParam);
                remoteCoveredView.setLayoutParams(remoteViewParam);

            }

        }
        else if(isLocalBig)
        {

            Log.v("CallActivity", "[[ isLocalBig == true ]]");
            Log.v("CallActivity", "test 6: localBig==true");
            // Each covered view is added right after its surface view with the same params, so it
            // sits over that video at the same size.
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

        if(checkIsPerformingSecretCallInCall()){
            this.callUIHelper.setCallInSecretViews();
        }
    }
	/**
	 * With delaySec 30 the button becomes clickable once the timer counter reaches 35.
	 */
	protected boolean checkIsShowFaceButtonClickable(long delaySec){
		long nowTimerCount =  getRealCallTimerCounter();
		if(nowTimerCount >= delaySec + 5){
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Toggling is refused in show-face mode 1, on the callee side, during trial time and before
	 * the timer threshold. Each refusal shows a toast and returns before the button is disabled.
	 */
	public void onClickShowFaceButton(View view){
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

			// Disabled before the request goes out, so a second tap cannot send another switch.
			setButtonDisable(view);



            // A nullData reply or a parse failure is only logged; no UI state is rolled back.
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

            if(this.videoFrameHandler == null){
                return;
            }


            if(isCallOut){

                // The warning appears when face detection is already off; the switch signal and
                // the push below are still sent.
                if(  !this.videoFrameHandler.isTurnOnDetectFace() ) {
                    Toast.makeText(this, "關閉後無法再開啟", Toast.LENGTH_SHORT).show();
                }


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
                // The control push is stamped with the current wall-clock time in milliseconds.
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
    /**
     * The caller reports the outgoing call to the server. The callee reports the answer and runs
     * onCallEstablishedProcess only after the server accepts it.
     */
    protected void onCallEstablishedProcessOfConCall(Call call){
        Logger.log("CallActivity", "onCallEstablishedProcessOfConCall");
        // Runs before either server report, so the microphone state is applied as soon as the call
        // connects.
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
                                // The callee starts the call-event process only on a reply that
                                // passed checkResponseItem and is not nullData.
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

    /**
     * Fetches the event in the "connecting" state; on a valid reply it starts the established
     * process first, then checks the result.
     */
    protected void getCallEvent(String callEventUid){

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

                            // An event already reported as finishedSuccess is hung up with
                            // hangupBecauseNoAnswer as the reason.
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




    /**
     * The connection check, call-event start and service binding run in this order. signalHelper
     * is assigned last, so it does not exist before this point.
     */
    protected void onCallEstablishedProcess(){
        Logger.log("CallActivity", "onCallEstablishedProcess");
        if (ih != null){
            ih.isChangeConnectionType(this);
        }

        startCallEventProcess();
        bindServiceProcess();
        // Replaces any earlier instance; its transport follows isAgora() of the current call event
        // item.
        this.signalHelper = new SignalHelper( getCallEventItem().isAgora() );
    }
    protected void onCallEndedProcessOfConCall(Call call){Logger.log("CallActivity", "onCallEndedProcessOfConCall:" + call);}
    protected void callEndedUI(int callStatus){
        int newCallStatus = onCallEndStatusProcess(callStatus);
        // When onCallEndStatusProcess returns 11 or 16, the status and widgets are left unchanged.
        if(newCallStatus != 11 && newCallStatus != 16){
            setCallStatus(newCallStatus, "callEndedUI");
            refreshWidgets();
        }
    }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are consumed so the call screen cannot be left by key press; the close
        // button is the exit path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
            NotificationManager mNotificationManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

            // On API 24 and above, volume is changed through the audio helper only with
            // notification policy access granted. Without it, or without an audio helper, the key
            // is left unconsumed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 如果裝置版本是 Android 7.0 (API level 24)以上
                if ( mNotificationManager.isNotificationPolicyAccessGranted()) {
                    if (this.ah != null) {
                        // ConfigHelper.audioStream picks which stream the step applies to.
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
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
        Logger.log("CallActivity", "onRequestPermissionsResult");
        Logger.log("CallActivity", "requestCode:" + requestCode);

        // Empty arrays, as after a cancelled request, do nothing. Only the first result is
        // checked, whatever the request code.
        if(permission.length != 0 && grantResults.length != 0){
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Logger.log("CallActivity","RECORD_AUDIO accepted");
                checkPermissions(true);
            }
            else {
                Logger.log("CallActivity","RECORD_AUDIO denied");
                Logger.log("CallActivity","finishActivityProcess 4");
                // The reason must be set before finishActivityProcess runs so the finish carries
                // it.
                finishReasonType = FinishReasonType.becausePermissionNotPassed;
                finishActivityProcess(false, true, "4-1");
                finishActivityProcess(true, true, "4");
            }
        }
    }
    public boolean checkAudioSettingsPermission() {
        // checkCallingOrSelfPermission also grants when this app itself holds the permission, not
        // only a binder caller.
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

    /**
     * Created lazily on first use and then reused, so every caller shares one listener instance.
     */
    protected  SharePoolListener getSharePoolListener(){

        if(sharePoolListener == null){
            sharePoolListener = new SharePoolListener() {
                @Override
                public void finishProChooseOpenMethod(int appOpenMethod) {
                    Logger.log("CallActivity", "finishProChooseOpenMethod:" + appOpenMethod);
                    // A scheme URL opens the instant-call UI. An icon click opens the click UI for
                    // every SNS type except openTokCall, which does nothing here.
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
                    // Only the needUpdate tag reacts here; other tags are only logged.
                    if(tagName.equals(MainUIStatus.needUpdate)){
                        UiHelper uiHelper = new UiHelper();
                        uiHelper.showUpdateDialog(CallActivity.getInstance());
                    }

                }

                @Override
                public void fakeUserFound() {
                    Logger.log("CallActivity", "fakeUserFound");
                    Toast.makeText(CallActivity.getInstance(), "此帳號無法使用", Toast.LENGTH_LONG).show();
                    // Back is consumed by onKeyDown, so the close button is made visible and
                    // enabled to give the user a way out.
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.setEnabled(true);
                }

                @Override
                public void usingEmulator() {
                    Logger.log("CallActivity", "usingEmulator");
                    Toast.makeText(CallActivity.getInstance(), "無法在模擬器執行", Toast.LENGTH_LONG).show();
                    // Same exit path as for a blocked account.
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.setEnabled(true);
                }

                @Override
                public void checkAnswerConditions(long answerWaitingTime) {

                }

            };
        }
        return this.sharePoolListener;
    }
}
