package tw.com.gallerix.atone.activity.call;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.commoninterface.CommonVoipCallInterface;
import tw.com.gallerix.atone.helper.ConfigHelper;
import tw.com.gallerix.atone.helper.IntentRequestCode;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.type.CallEventType;
import tw.com.gallerix.atone.helper.type.HangupRecordReason;
import tw.com.gallerix.atone.item.CallEventItem;
import tw.com.gallerix.atone.item.FinishReasonType;
import tw.com.gallerix.atone.item.HangupReasonType;

/**
 * Abstract base for the call screen. Subclasses supply the call, audio and service steps, while
 * this class maps callStatus to the layout, the sound and the button handlers.
 */
public abstract class CallActivity extends AppCompatActivity implements FaceDetectInterface, AudioHelperListener, Thread.UncaughtExceptionHandler, CommonVoipCallInterface{

    public boolean isShowButtons = true;

    public boolean isCallOut;

    protected String finishReasonType = "";

    protected boolean isLocalBig = false;

    protected AudioHelper ah;
    public int callStatus;

    public Button updateButton;
    public TextView callStatusTextView;

    public CallUIHelper callUIHelper;


    public SurfaceView localView;
    public VideoFrameHandler videoFrameHandler;

    public CallEventItem callEventItem;

    public ServiceConnection mConnection;

    boolean mBound = false;

    /**
     * Shows the current callStatus. The remote name and the event uid text are refreshed before
     * the switch, whatever the status is. After the switch, updateButton visibility is set for
     * every status, including 11 and unknown values, so updateButton must already be bound.
     */
    protected void refreshWidgetsProcess(){

        Log.v("CallActivity","CheckPoint 6:"+callStatus);
        setRemoteUserNameTextViewProcess();
        setCallEventUidTextViewProcess(null);

        // callStatus is a plain int. Each case notes its meaning, and any value not listed falls
        // to default, which changes nothing.
        switch(callStatus){
            case 1: // connecting
                Logger.log("CallActivity", "CallStatus.connecting");
                if(ah != null){
                    ah.stopSound(this);
                }
                if(callUIHelper != null){
                    callUIHelper.setLayoutWhileConnecting(getResources().getString(R.string.connecting));
                }
                // Connecting fetches the call event again by its uid, so getCallEventItem() must
                // not be null at this point.
                getCallEvent(getCallEventItem().getCallEventUid());
                break;
            case 2: // talking

                Logger.log("CallActivity", "CallStatus.talking");

                if(ah != null){
                    ah.stopSound(this);
                }
                break;
            case 0: // calling
                Logger.log("CallActivity", "CallStatus.calling");

                // Calling is the only status that starts the ringing sound through ah. Most other
                // statuses stop it.
                if(ah != null){
                    ah.onCallinging(this, checkIsVideoCall(),isCallOut );
                }

                // The text depends on direction. Outgoing uses setLayoutWhileCallingOut and
                // incoming uses setLayoutWhileCallingIn.
                if(isCallOut) {
                    Logger.log("CallActivity", "CallStatus.calling 1:"+getCallEventItem().getCallType());
                    String callingStatusString;
                    //當call type = a or sc 時走 else
                    if(!getCallEventItem().getCallType().equals("a")
                            && !getCallEventItem().getCallType().equals("sc")) {
                        // Types "a" and "sc" never reach here. They take the generic calling text
                        // below.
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
                            if (checkIsShowFaceOnMode()) { // 顯影
                                Logger.log("CallActivity", "CallStatus.calling 1-4-1");
                                // In show-face mode, showfaceMode 1 is checked before maskMode. If
                                // both are 1, the first text wins.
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
                    Logger.log("CallActivity", "CallStatus.calling 2");
                    String callingStatusString;
                    // Incoming groups "s" with "a" and "sc", unlike the outgoing branch, where "s"
                    // has its own text.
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
            case 3: // callFinished
                Logger.log("CallActivity", "CallStatus.callFinished");

                // Leaves callCanceled's sound stop and reason to its own case. This case only
                // changes the finished UI.
                setCallStatusFinishedUI();

                break;

            case 10: // callCanceled
                Logger.log("CallActivity", "callCanceled");
                if(ah != null){
                    ah.stopSound(this);
                }

                Logger.log("CallActivity", "finishActivityProcess 2");
                // The reason is set before setCallStatusFinishedUI runs, so it is already in place
                // when the finished layout is built.
                finishReasonType = FinishReasonType.becauseCallCanceled;
                setCallStatusFinishedUI();
                break;

            case 5: // calleeNoAnswer
                //判斷call notification存不存在
                Logger.log("CallActivity", "CallStatus.calleeNoAnswer");
                // No-answer changes the UI only while checkIsCallExist() is true. Otherwise this
                // status does nothing.
                if(checkIsCallExist()) {
                    if (callUIHelper != null) {
                        callUIHelper.setLayoutWhileCallFinished(getResources().getString(R.string.noResponse));
                    }
                    if (ah != null) {
                        ah.stopSound(this);
                    }


                    // Only "pc" calls also hang up here, with their own no-answer reason.
                    if (getCallEventItem().getCallType().equals("pc")) {
                        hangupProcess(HangupReasonType.hangupBecauseCalleeNoAnswerWhilePhoneCall);
                    }

                }

                break;
            case 7: // calleeBusy
                Logger.log("CallActivity", "CallStatus.calleeBusy");
                if (callUIHelper != null) {
                    callUIHelper.setLayoutWhileCallFinished(getResources().getString(R.string.calleeBusy));
                }
                if(ah != null){
                    ah.stopSound(this);
                }
                break;
            case 8: // calleeOffline
                Logger.log("CallActivity", "CallStatus.calleeOffline");
                if(ah != null){
                    ah.stopSound(this);
                }
                if (callUIHelper != null) {
                    callUIHelper.setLayoutWhileCallFinished(getResources().getString(R.string.calleeOffline));
                }
                break;
            case 6: // calleeReject
                Logger.log("CallActivity", "CallStatus.calleeReject");
                // The same reject status reads differently by side: callRejected for the caller,
                // rejectedCall for the callee.
                String status = isCallOut ? getResources().getString(R.string.callRejected) : getResources().getString(R.string.rejectedCall);
                if (callUIHelper != null) {
                    callUIHelper.setLayoutWhileCallFinished(status);
                }
                if(ah != null){
                    ah.stopSound(this);
                }
                break;
            case 4: // callHanging
                Logger.log("CallActivity", "CallStatus.callHanging");

                // Clears the text directly, so callStatusTextView must be set before status 4 is
                // shown.
                callStatusTextView.setText("");
                break;
            case 9: // connectionFail
                Logger.log("CallActivity", "CallStatus.connectionFail");
                if (callUIHelper != null) {
                    callUIHelper.setLayoutWhileCallFinished(getResources().getString(R.string.connectionFail));
                }
                if(ah != null){
                    ah.stopSound(this);
                }
                break;

            case 12: // needs audio permission
                if (callUIHelper != null) {
                    callUIHelper.setLayoutWhileCallFinished(getResources().getString(R.string.needAudio));
                }
                if(ah != null){
                    ah.stopSound(this);
                }
                break;

            case 13: // needs camera permission
                if (callUIHelper != null) {
                    callUIHelper.setLayoutWhileCallFinished(getResources().getString(R.string.needCamera));
                }
                if(ah != null){
                    ah.stopSound(this);
                }
                break;

            case 14: // needs audio and camera permission
                if (callUIHelper != null) {
                    callUIHelper.setLayoutWhileCallFinished(getResources().getString(R.string.needAudioCamera));
                }
                if(ah != null){
                    ah.stopSound(this);
                }
                break;

            case 15: // needs time sync
                if (callUIHelper != null) {
                    callUIHelper.setLayoutWhileCallFinished(getResources().getString(R.string.needTimeSync));
                }
                if(ah != null){
                    ah.stopSound(this);
                }

               // Unbinds only when a connection exists and is still bound, so repeating status 15
               // does not unbind twice.
               if(mConnection!=null) {
                   if (mBound) {
                       unbindServiceProcess(false);
                   }
               }
                break;

            case 16: // error code
                if (callUIHelper != null) {
                    // Shows finishReasonType as the error code. It has to be set before status 16
                    // is refreshed.
                    callUIHelper.setLayoutWhileCallFinished("錯誤代碼:"+finishReasonType);
                }
                if(ah != null){
                    ah.stopSound(this);
                }
                break;

            case 11: // noChange
                Logger.log("CallActivity", "NoChange");
                // do nothing
                break;

            default:
                break;

        }
        if(getSharePool().checkAppInfo(this)){
            updateButton.setVisibility(View.VISIBLE);
        }
        else{
            updateButton.setVisibility(View.INVISIBLE);
        }
    }

    public  void setVideoView(boolean state){
        Logger.log("CallActivity","setVideoView:"+state);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_call);

        // Video views are kept only for "vc" calls or a perform-type "s" event, on either side.
        // Every other call has them removed.
        if (!checkIsVideoCall() && !checkIsPerformingSecretCallOutCall(true)) {
            if(callUIHelper != null){
                callUIHelper.removeVideoViews();
            }

        }
        else{
            Logger.log("CallActivity","else 1");
            if(state){
                // Views are created and sized only once, while localView is still null. The layout
                // is reapplied on every true call.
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
     * Returns false when there is no call event, so callers need no null check of their own.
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
        Logger.log("CallActivity", "onClickSwitchCamButton");
        // showfaceMode 1 blocks the camera switch and shows a toast instead.
        if(callEventItem.getShowfaceMode() == 1){
            Toast.makeText(this, "純聊模式無法切換鏡頭", Toast.LENGTH_SHORT).show();
            return;
        }
        switchCameraProcess();
    }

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
     * With ignoreCallout true, a perform-type "s" event counts for both sides. With false, it
     * counts only for the caller.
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
    public void onClickRemoteViewProcess(){
        Logger.log("CallActivity","onClickRemoteViewProcess");
        // Each tap flips the talking buttons between shown and hidden, and the current video mode
        // is passed along.
        isShowButtons = !isShowButtons;
        if(callUIHelper != null){
            callUIHelper.setVideoTalkingButtonsShow(isShowButtons, callEventItem.getVideoMode());
        }
    }

    public void onClickLocalViewProcess(){
        Logger.log("CallActivity","onClickLocalViewProcess");

        // The first tap enlarges the local view. isLocalBig is never cleared in this class, so
        // later taps only toggle the buttons.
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

    public boolean checkIsInTrialTime() {

        // The trial period is looked up by direction, since the argument is true for incoming
        // calls. The check is inclusive: with a period of 30 and a counter of 30, the call is
        // still in trial.
        int trialTimerPeriod = ConfigHelper.getTrialTimerPeriod(this, !isCallOut);
        return getRealCallTimerCounter() <= trialTimerPeriod;

    }

    public void onClickAnswerButton(View view) {
        Logger.log("CallActivity", "onClickAnswerButton");
        // The button is dimmed while the answer runs and restored afterwards, on the same thread.
        setButtonDisable(view);
        // With no call event, the activity finishes with reason becauseCeiIsNull_2 instead of
        // answering.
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


    public void onClickCloseButton(View view) {

        Logger.log("CallActivity", "onClickCloseButton");
        Logger.log("CallActivity", "finishActivityProcess 3");
        if(view != null) {
            setButtonDisable(view);
        }


        // The call event is finished first, then the reason is recorded, then the activity closes.
        finishCallEventProcess(0);
        finishReasonType = FinishReasonType.becauseClickCloseButton;
        finishActivityProcess(true,true,"3");
    }
    public void onClickHangButton(View view) {
        Logger.log("CallActivity", "onClickHangButton");
        // Dims the button. It is not restored here.
        setButtonDisable(view);
        hangupByClickingButton();
        // The hangup record names the side that pressed the button: caller when isCallOut,
        // otherwise callee.
        if(isCallOut){
            uploadHangupRecordProcess(HangupRecordReason.hangupByCaller);
        }
        else{
            uploadHangupRecordProcess(HangupRecordReason.hangupByCallee);
        }
    }

    public void onClickSpeakerButton(View view) {
        Logger.log("CallActivity", "onClickSpeakerButton");
        // The speaker cannot be toggled while a Bluetooth headset is connected. If ah is null, the
        // switch still runs.
        if(ah != null && ah.isBluetoothHeadsetConnected()) {
            Toast.makeText(this, "使用藍芽時無法擴音", Toast.LENGTH_SHORT).show();
        }
        else {
            switchSpeakerAuto();
        }
    }

    public void onClickMuteButton(View view) {
        Logger.log("CallActivity", "onClickMuteButton");
        // Needs ah to be set.
        ah.switchMuteAuto(this);
    }

    public void onClickShowFaceButtonInfo(View view){
        Log.v("CallActivity","onClickShowFaceButtonInfo");
        // Needs callUIHelper and videoFrameHandler to be set. The info view gets the current
        // face-detect state.
        callUIHelper.onClickShowFaceButtonInfo(view,videoFrameHandler.isTurnOnDetectFace());
    }

}
