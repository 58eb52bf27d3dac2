/*
 * Drives the call screen's views for each phase of a call (connecting, calling out, calling in,
 * talking, trial, finished), and for the face-detection state shown during video calls. It holds
 * no views of its own: every method reads and changes fields of the CallActivity passed in, mostly
 * through the small helpers setViewShow, bringViewToFront and setTextToTextView. The public
 * setLayoutWhile* methods combine the private info and button helpers, choosing a video or audio
 * layout from the activity's call-type checks. initVideoView must run before the video views are
 * shown, because it creates the video and covered views that the show methods read;
 * removeVideoViews reverses it. close drops the activity reference, so it must come after every
 * other call.
 */
package tw.com.gallerix.atone.activity.call;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.helper.type.IsBlur;
import tw.com.gallerix.atone.helper.type.IsCover;
import tw.com.gallerix.atone.item.LocalCoveredView;
import tw.com.gallerix.atone.item.RemoteCoveredView;
import tw.com.gallerix.atone.item.VideoMode;

public class CallUIController {

    /**
     * Log tag shared by every Log.v call in this controller.
     */
    private String TAG = "callUIController";
    private CallActivity callActivity;
    /**
     * Last isTurnOn value passed to setShowFaceUI, so the phone vibrates only when the show-face
     * state changes, not on every refresh.
     */
    private boolean prevIsTurnOn = false;

    /**
     * Set once the user dismisses the show-face info bubble while the feature is on, or (next
     * field) while it is off. setShowFaceUI stops showing the bubble for that state afterwards,
     * and nothing shown here clears either flag.
     */
    boolean hasClickedShowFaceButtonInfoWhileTurnOn = false;
    boolean hasClickedShowFaceButtonInfoWhileTurnOff = false;

    /**
     * Stores the activity that owns every view this controller touches; a new instance's field
     * always starts null, so the argument is always kept.
     */
    public CallUIController(CallActivity callActivity) {
        if (this.callActivity == null) {
            this.callActivity = callActivity;
        }
    }

    /**
     * Releases the activity reference. Every other method reads this.callActivity without a null
     * check, so any call after this throws.
     */
    public void close(){
        this.callActivity = null;
    }

    /**
     * Final layout: shows the end reason, hides both video views and the random stamp, and leaves
     * the info texts plus the close button as the only visible controls.
     */
    public void setLayoutWhileCallFinished(String reason) {
        Log.v(TAG,"CheckPoint 10: setLayoutWhileCallFinished");
        setTextToTextView(this.callActivity.callStatusTextView, reason);
        setRemoteViewShow(false);
        setLocalViewShow(false);
        setAllInfoShow(true);
        setCallFinishedButtonsShow(true);
        setViewShow(this.callActivity.randomStampTextView,false);
    }

    /**
     * The hang button is centred before the calling-out buttons appear. Video calls and outgoing
     * secret calls get the video connecting info; incoming secret calls first hide the video
     * surfaces and make the remote cover transparent.
     */
    public void setLayoutWhileConnecting(String reason) {
        setTextToTextView(callActivity.callStatusTextView, reason);
        if (callActivity.checkIsVideoCall() || callActivity.checkIsPerformingSecretCallOutCall(false)) {
            setVideoConnectingInfoShow(true);
        }else {
            if (callActivity.checkIsPerformingSecretCallInCall()) {
                setCallInSecretViews();
            }
            setAudioConnectingInfoShow(true);
        }
        setCallOutButtonLayout();
        setCallingOutButtonsShow(true);
    }

    /**
     * Outgoing ring phase: status text, call id and a single hang button. setCallingOutButtonsShow
     * also hides the close button.
     */
    public void setLayoutWhileCallingOut(String reason) {
        setTextToTextView(callActivity.callStatusTextView, reason);
        setCallingInfoShow(true);
        setCallingOutButtonsShow(true);
    }

    /**
     * Incoming ring phase: the same info as calling out, but with hang and answer buttons, and the
     * hang button moved to the right edge.
     */
    public void setLayoutWhileCallingIn(String reason) {
        setTextToTextView(callActivity.callStatusTextView, reason);
        setCallingInfoShow(true);
        setCallingInButtonsShow(true);
    }

    /**
     * Hides the video surfaces and video info for an incoming secret call. The remote cover is
     * made fully transparent with alpha 0 rather than hidden, so its visibility state is left
     * unchanged.
     */
    public void setCallInSecretViews() {
        setRemoteViewShow(false);
        setLocalViewShow(false);
        setVideoInfoShow(false);
        if (callActivity.remoteCoveredView != null) {
            callActivity.remoteCoveredView.setAlpha(0);
        }
    }

    /**
     * The video branch only shows video views and buttons when isShowButtons is set, so a refresh
     * while the buttons are hidden does not bring them back. It always refreshes the random stamp
     * with the upper-cased short call id. The audio branch shows all info and the audio buttons.
     * Both branches hide the close button.
     */
    public void setLayoutWhileTalking(String reason, String videoMode) {
        Log.v(TAG,"setLayoutWhileTalking:"+reason);
        setTextToTextView(callActivity.callStatusTextView, reason);
        if (callActivity.checkIsVideoCall() || callActivity.checkIsPerformingSecretCallOutCall(false)) {
            Log.v(TAG,"VideoTalking");
            if (callActivity.isShowButtons) {
                // Show View & Buttons
                setRemoteViewShow(true);
                setLocalViewShow(true);
                setVideoInfoShow(true);
                setVideoTalkingButtonsShow(true, videoMode, callActivity.isBluetoothConnecting, callActivity.bluetoothDisconnectTimes);
            }
            setTextToTextView(callActivity.randomStampTextView, callActivity.shortCallEventUid.toUpperCase());
            callActivity.callUIHelper.showRandomStamp(true);
        }
        else {
            Log.v(TAG,"AudioTalking");
            if (callActivity.checkIsPerformingSecretCallInCall()) {
                setCallInSecretViews();
            }
            // Info
            setAllInfoShow(true);
            // Buttons
            setAudioTalkingButtonsShow(true, callActivity.isBluetoothConnecting, callActivity.bluetoothDisconnectTimes);
        }
        setViewShow(this.callActivity.closeButton,false);
    }

    /**
     * Skips the setText call when the view already holds the same text, and does nothing when
     * either argument is null, so callers can pass views or texts that are not yet set.
     */
    private void setTextToTextView(TextView textView, String text) {
        Log.v(TAG,"setTextToTextView:"+text);
        if (textView != null && text !=null && !textView.getText().equals(text)) {
            textView.setText(text);
        }
    }

    /**
     * Z-order helper: in a series of calls, the view brought forward last ends up on top.
     */
    private void bringViewToFront(View view) {
        if (view != null) {
            view.bringToFront();
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so hidden views keep their place in the RelativeLayout.
     * isShown also checks the ancestors, so a VISIBLE view inside a hidden parent counts as not
     * shown and is set VISIBLE again.
     */
    private void setViewShow(View view, boolean isShow) {
        if (view != null) {
            if (isShow) {
                if (!view.isShown()) {
                    view.setVisibility(View.VISIBLE);
                }
            }else {
                if (view.isShown()) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Passes false to setViewShow for the gift button.
     */
    private void setGiftButtonShow(boolean isShow) {
        this.setViewShow(this.callActivity.giftButton, false);
    }

    /**
     * Turning off also hides the info bubble and the status text tied to the show-face button, so
     * nothing is left floating next to a hidden button.
     */
    private void setShowFaceButtonShow(boolean isShow) {
        if (isShow) {
            if (callActivity.checkIsPerformingVideoCall() || (callActivity.checkIsPerformingSecretCallOutCall(false) && callActivity.isCallOut)) {
                this.setViewShow(this.callActivity.showFaceButton,true);
            }else{
                this.setViewShow(this.callActivity.showFaceButton,true);
            }
        }else{
            this.setViewShow(this.callActivity.showFaceButton,false);
            this.setViewShow(this.callActivity.showFaceButtonInfo,false);
            this.setViewShow(this.callActivity.showFaceStatusTextView,false);
        }
    }

    /**
     * The mini info text is only brought forward when its text is non-empty. It is never made
     * visible or invisible here, only reordered.
     */
    public void setVideoInfoShow(boolean isShow) {
        Log.v(TAG,"setVideoInfoShow:"+isShow);
        if (isShow) {
            this.bringViewToFront(this.callActivity.callEventUidTextView);
            this.bringViewToFront(this.callActivity.counterTextViewForVideo);
            if (!this.callActivity.miniInfoTextView.getText().equals("")) {
                this.bringViewToFront(this.callActivity.miniInfoTextView);
            }
        }
        this.setViewShow(this.callActivity.callEventUidTextView,isShow);
        this.setViewShow(this.callActivity.counterTextViewForVideo,isShow);
    }

    /**
     * Brings the call id and status text forward before making them visible, so they sit above any
     * video views already in the layout.
     */
    private void setCallingInfoShow(boolean isShow) {
        if (isShow) {
            this.bringViewToFront(this.callActivity.callEventUidTextView);
            this.bringViewToFront(this.callActivity.callStatusTextView);
        }
        this.setViewShow(this.callActivity.callEventUidTextView,isShow);
        this.setViewShow(this.callActivity.callStatusTextView,isShow);
    }

    private void setAudioConnectingInfoShow(boolean isShow) {
        if (isShow) {
            this.bringViewToFront(this.callActivity.callEventUidTextView);
            this.bringViewToFront(this.callActivity.callStatusTextView);
        }
        this.setViewShow(this.callActivity.callEventUidTextView,isShow);
        this.setViewShow(this.callActivity.callStatusTextView,isShow);
    }

    /**
     * Used for video calls and outgoing secret calls while connecting; the same views as the audio
     * version are handled the same way.
     */
    private void setVideoConnectingInfoShow(boolean isShow) {
        if (isShow) {
            this.bringViewToFront(this.callActivity.callEventUidTextView);
            this.bringViewToFront(this.callActivity.callStatusTextView);
        }
        this.setViewShow(this.callActivity.callEventUidTextView,isShow);
        this.setViewShow(this.callActivity.callStatusTextView,isShow);
    }

    /**
     * When show-face detection is running, the status text and icon are brought forward, icon last
     * so it is on top. Otherwise only the icon is, leaving the status text under the other views.
     * The status views are reordered only, never made visible here.
     */
    private void setAllInfoShow(boolean isShow) {
        if (isShow) {
            this.bringViewToFront(this.callActivity.callEventUidTextView);
            this.bringViewToFront(this.callActivity.counterTextViewForVideo);
            this.bringViewToFront(this.callActivity.callStatusTextView);
            if (!this.callActivity.miniInfoTextView.getText().equals("")) {
                this.bringViewToFront(this.callActivity.miniInfoTextView);
            }
            if (callActivity.checkVideoFrameHandlerUsable() && callActivity.videoFrameHandler.isTurnOnDetectFace()) {
                this.bringViewToFront(this.callActivity.showFaceStatusTextView);
                this.bringViewToFront(this.callActivity.showFaceStatusImg);
            }else {
                this.bringViewToFront(this.callActivity.showFaceStatusImg);
            }
        }
        this.setViewShow(this.callActivity.callEventUidTextView,isShow);
        this.setViewShow(this.callActivity.counterTextViewForVideo,isShow);
        this.setViewShow(this.callActivity.callStatusTextView,isShow);
    }

    /**
     * Hides every in-call control, including the gift and show-face buttons through their helpers,
     * and leaves only the close button visible. The isShow argument only decides whether the close
     * button is brought forward first.
     */
    public void setCallFinishedButtonsShow(boolean isShow) {
        if (isShow) {
            this.bringViewToFront(this.callActivity.closeButton);
        }
        this.setViewShow(this.callActivity.switchCamButton,false);
        this.setViewShow(this.callActivity.hangButton,false);
        this.setViewShow(this.callActivity.answerButton,false);
        this.setViewShow(this.callActivity.muteButton,false);
        this.setViewShow(this.callActivity.speakerButton,false);
        this.setGiftButtonShow(false);
        this.setShowFaceButtonShow(false);
        this.setViewShow(this.callActivity.closeButton,true);
    }
    /**
     * Like the talking layout, but the video branch shows all info instead of the video-only info
     * and skips the random stamp. Neither branch hides the close button.
     */
    public void setLayoutWhileTrial(String reason, String videoMode) {
        Log.v(TAG,"setLayoutWhileTrial");
        setTextToTextView(callActivity.callStatusTextView, reason);
        if (callActivity.checkIsVideoCall() || callActivity.checkIsPerformingSecretCallOutCall(false)) {
            if (callActivity.isShowButtons) {
                // Show View & Buttons
                setRemoteViewShow(true);
                setLocalViewShow(true);
                setAllInfoShow(true);
                setVideoTalkingButtonsShow(true, videoMode, callActivity.isBluetoothConnecting, callActivity.bluetoothDisconnectTimes);
            }
        }
        else {
            if(callActivity.checkIsPerformingSecretCallInCall()) {
                setCallInSecretViews();
            }
            // Show Info & Buttons
            setAllInfoShow(true);
            setAudioTalkingButtonsShow(true, callActivity.isBluetoothConnecting, callActivity.bluetoothDisconnectTimes);
        }
    }

    /**
     * Brings controls forward in a fixed order, so later ones (status views, then the show-face
     * button) sit above earlier ones. In show-face video mode, a call item with show-face mode 1
     * dims the switch-camera and show-face buttons to 0.4 alpha; any other mode resets only the
     * switch-camera button to full alpha. Visibility is applied after the reordering, for both
     * isShow values.
     */
    public void setVideoTalkingButtonsShow(boolean isShow, String videoMode, boolean isBTConnecting, int BTDisconnectTimes) {
        if (isShow) {
            this.bringViewToFront(callActivity.giftButton);
            this.bringViewToFront(callActivity.switchCamButton);
            this.bringViewToFront(callActivity.hangButton);
            this.bringViewToFront(callActivity.muteButton);
            this.bringViewToFront(callActivity.speakerButton);
            if (isBTConnecting) {
                if (BTDisconnectTimes < 1) {
                    this.callActivity.speakerButton.setEnabled(true);
                } else {
                    this.callActivity.speakerButton.setEnabled(true);
                }
            } else {
                this.callActivity.speakerButton.setEnabled(true);
            }

            // The face status views are reordered here but not made visible; withFaceUIProcess and
            // withoutFaceUIProcess control their visibility.
            if (callActivity.checkVideoFrameHandlerUsable() && callActivity.videoFrameHandler.isTurnOnDetectFace()) {
                this.bringViewToFront(callActivity.showFaceStatusTextView);
                this.bringViewToFront(callActivity.showFaceStatusImg);
            }else {
                this.bringViewToFront(callActivity.showFaceStatusImg);
            }
            if (videoMode.equals(VideoMode.showFace)) {
                this.bringViewToFront(callActivity.showFaceButton);
                if (callActivity.showFaceButtonInfo.isShown()) {
                    this.bringViewToFront(callActivity.showFaceButtonInfo);
                }
                // Reads callEventItem without a null check, so this branch needs the call item
                // loaded before the talking layout is drawn.
                if (callActivity.callEventItem.getShowfaceMode() == 1) {
                    this.callActivity.switchCamButton.setAlpha(0.4f);
                    this.callActivity.showFaceButton.setAlpha(0.4f);
                }else {
                    this.callActivity.switchCamButton.setAlpha(1f);
                }
            }
        }
        this.setViewShow(this.callActivity.switchCamButton,isShow);
        this.setViewShow(this.callActivity.hangButton,isShow);
        this.setViewShow(this.callActivity.muteButton,isShow);
        this.setViewShow(this.callActivity.speakerButton,isShow);
        setGiftButtonShow(isShow);
        setShowFaceButtonShow(isShow);
    }

    /**
     * Outgoing layout: centres the hang button. The layout params are changed in place and set
     * again so the layout is redone with the new rule.
     */
    private void setCallOutButtonLayout() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.callActivity.hangButton.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.callActivity.hangButton.setLayoutParams(params);
    }

    /**
     * Incoming layout: moves the hang button to the right edge, clearing the centre rule first so
     * the two rules never apply at once.
     */
    private void setCallInButtonLayout() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.callActivity.hangButton.getLayoutParams();
        params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.callActivity.hangButton.setLayoutParams(params);
    }

    /**
     * The hang button is the only calling-out control; the answer button is hidden in both
     * branches, and the close button always ends hidden.
     */
    private void setCallingOutButtonsShow(boolean isShow) {
        if (isShow) {
            this.setCallOutButtonLayout();
            this.bringViewToFront(this.callActivity.hangButton);
            this.setViewShow(this.callActivity.hangButton,true);
            this.setViewShow(this.callActivity.answerButton,false);
        }else {
            this.setViewShow(this.callActivity.hangButton,false);
            this.setViewShow(this.callActivity.answerButton,false);
        }
        this.setViewShow(this.callActivity.closeButton,false);
    }

    /**
     * Besides enabling or disabling, dims the hang button to 0.4 alpha when disabled and restores
     * full alpha when enabled, so the state is visible.
     */
    public void setHangButtonEnabled(boolean state) {
        Log.v(TAG,"CheckPoint 15: setHangButtonEnabled:"+state);
        callActivity.hangButton.setEnabled(state);
        if (state) {
            callActivity.hangButton.setAlpha(1f);
        }else {
            callActivity.hangButton.setAlpha(0.4f);
        }
    }

    /**
     * Incoming ring: answer is brought forward after hang, so it is drawn above hang if the two
     * overlap.
     */
    private void setCallingInButtonsShow(boolean isShow) {
        if (isShow) {
            this.setCallInButtonLayout();
            this.bringViewToFront(this.callActivity.hangButton);
            this.bringViewToFront(this.callActivity.answerButton);
            this.setViewShow(this.callActivity.hangButton,true);
            this.setViewShow(this.callActivity.answerButton,true);
        }else {
            this.setViewShow(this.callActivity.hangButton,false);
            this.setViewShow(this.callActivity.answerButton,false);
        }
        this.setViewShow(this.callActivity.closeButton,false);
    }

    /**
     * Gets the render views from the activity and tags them "remote" and "local". Only the remote
     * view gets a click handler, which forwards to onClickRemoteViewProcess; the local view is
     * only made clickable. It also creates fresh cover views for both.
     */
    public void initVideoView() {
        Log.v(TAG,"initVideoView");
        this.callActivity.remoteView = callActivity.getRemoteView();
        this.callActivity.remoteView.setTag("remote");
        this.callActivity.remoteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callActivity.onClickRemoteViewProcess();
            }
        });
        this.callActivity.localView = callActivity.getLocalView();
        this.callActivity.localView.setClickable(true);
        this.callActivity.localView.setTag("local");

        this.callActivity.remoteCoveredView = genRemoteCoveredView();
        this.callActivity.localCoveredView = genLocalCoveredView();
    }

    /**
     * Runs only when both video views exist, then removes the four views from the activity_call
     * layout and clears the activity's references. A second call is therefore a no-op.
     */
    public void removeVideoViews(){
        if (this.callActivity.remoteView != null && this.callActivity.localView != null) {
            RelativeLayout relativeLayout = this.callActivity.findViewById(R.id.activity_call);
            relativeLayout.removeView(this.callActivity.remoteView);
            relativeLayout.removeView(this.callActivity.localView);
            relativeLayout.removeView(this.callActivity.remoteCoveredView);
            relativeLayout.removeView(this.callActivity.localCoveredView);
            if (this.callActivity.remoteView != null) {
                this.callActivity.remoteView.destroyDrawingCache();
                this.callActivity.remoteView = null;
            }
            if (this.callActivity.localView != null) {
                this.callActivity.localView.destroyDrawingCache();
                this.callActivity.localView = null;
            }
            this.callActivity.remoteCoveredView = null;
            this.callActivity.localCoveredView = null;
        }
    }

    /**
     * The cover is brought forward after the video view so it stays above it. Only the video
     * view's visibility changes; the cover's does not.
     */
    private void setRemoteViewShow(boolean isShow) {
        Log.v(TAG,"setRemoteViewShow:"+isShow);
        if (isShow) {
            this.bringViewToFront(this.callActivity.remoteView);
            this.bringViewToFront(this.callActivity.remoteCoveredView);
        }
        this.setViewShow(this.callActivity.remoteView,isShow);
    }

    private void setLocalViewShow(boolean isShow) {
        Log.v(TAG,"setLocalViewShow:"+isShow);
        if (isShow) {
            this.bringViewToFront(this.callActivity.localView);
            this.bringViewToFront(this.callActivity.localCoveredView);
        }
        this.setViewShow(this.callActivity.localView,isShow);
    }

    /**
     * Cover views are created with the activity as context and tagged so they can be told apart
     * from the video views they sit over.
     */
    private LocalCoveredView genLocalCoveredView() {
        LocalCoveredView coveredView = new LocalCoveredView(callActivity);
        coveredView.setTag("localCovered");
        return coveredView;
    }
    private RemoteCoveredView genRemoteCoveredView() {
        RemoteCoveredView coveredView = new RemoteCoveredView(callActivity);
        coveredView.setTag("remoteCovered");
        return coveredView;
    }

    /**
     * Face-found handler. When detection is running, it writes the no-face seconds into the status
     * text, tints the status icon and show-face button green, hides both status views and clears
     * blur on both video views. When it is not running, it tints gray and shows the status text.
     * No-op on a null item or a missing status view.
     */
    public void withFaceUIProcess(FaceDetectItem faceDetectItem) {
        if(faceDetectItem != null ) {
            if (this.callActivity.showFaceStatusTextView != null ) {
                if (callActivity.checkVideoFrameHandlerUsable() && callActivity.videoFrameHandler.isTurnOnDetectFace()) {
                    setTextToTextView(this.callActivity.showFaceStatusTextView,"O: " +faceDetectItem.getNoFaceSeconds());
                    int colorGreen = this.callActivity.getResources().getColor(R.color.colorAtoneGreen);
                    this.callActivity.showFaceStatusTextView.setVisibility(View.INVISIBLE);
                    this.callActivity.showFaceStatusImg.setColorFilter(colorGreen);
                    this.callActivity.showFaceStatusImg.setVisibility(View.INVISIBLE);
                    this.callActivity.showFaceButton.setColorFilter(colorGreen);
                    this.callActivity.setRemoteViewCovered(IsCover.ignore,IsBlur.no,true);
                    this.callActivity.setLocalViewCovered(IsCover.ignore,IsBlur.no,true);
                }else {
                    int colorGray = this.callActivity.getResources().getColor(R.color.colorGray);
                    this.callActivity.showFaceStatusTextView.setTextColor(colorGray);
                    this.callActivity.showFaceStatusTextView.setVisibility(View.VISIBLE);
                    this.callActivity.showFaceStatusImg.setColorFilter(colorGray);
                    this.callActivity.showFaceStatusImg.setVisibility(View.INVISIBLE);
                    this.callActivity.showFaceButton.setColorFilter(colorGray);
                    this.callActivity.setRemoteViewCovered(IsCover.ignore,IsBlur.no,true);
                    this.callActivity.setLocalViewCovered(IsCover.ignore,IsBlur.no,true);
                }
            }
        }
    }

    /**
     * Face-missing handler. The warning text depends on call direction. When detection is running,
     * it tints everything red, shows the status text and blurs one side: a caller (isCallOut true)
     * gets the remote view blurred and the local view clear, a callee the reverse. When detection
     * is off, it only tints gray and hides both status views.
     */
    public void withoutFaceUIProcess(FaceDetectItem faceDetectItem) {
        Log.v(TAG,"withoutFaceUIProcess");
        if(faceDetectItem != null ) {
            if (this.callActivity.showFaceStatusTextView != null ) {
                Log.v(TAG,"對方沒有露臉:"+faceDetectItem.getNoFaceSeconds());
                String text = "";
                if (this.callActivity.isCallOut) {
                    text = "對方目前沒有秀臉\n系統將結束通話";
                }else {
                    text = "無法偵測到您的臉\n系統將結束通話";
                }

                if (callActivity.checkVideoFrameHandlerUsable() && callActivity.videoFrameHandler.isTurnOnDetectFace()) {
                    setTextToTextView(this.callActivity.showFaceStatusTextView,text);
                    int colorRed = this.callActivity.getResources().getColor(R.color.colorAtoneRed);
                    this.callActivity.showFaceStatusTextView.setTextColor(colorRed);
                    this.callActivity.showFaceStatusImg.setColorFilter(colorRed);
                    this.callActivity.showFaceStatusImg.setVisibility(View.INVISIBLE);
                    this.callActivity.showFaceStatusTextView.setVisibility(View.VISIBLE);
                    this.callActivity.showFaceButton.setColorFilter(colorRed);
                    if (this.callActivity.isCallOut) {
                        this.callActivity.setRemoteViewCovered(IsCover.ignore,IsBlur.yes,true);
                        this.callActivity.setLocalViewCovered(IsCover.ignore,IsBlur.no,true);
                    }else {
                        this.callActivity.setRemoteViewCovered(IsCover.ignore,IsBlur.no,true);
                        this.callActivity.setLocalViewCovered(IsCover.ignore,IsBlur.yes,true);
                    }
                }else {
                    int colorGray = this.callActivity.getResources().getColor(R.color.colorGray);
                    this.callActivity.showFaceStatusTextView.setTextColor(colorGray);
                    this.callActivity.showFaceStatusImg.setColorFilter(colorGray);
                    this.callActivity.showFaceStatusImg.setVisibility(View.INVISIBLE);
                    this.callActivity.showFaceStatusTextView.setVisibility(View.INVISIBLE);
                    this.callActivity.showFaceButton.setColorFilter(colorGray);
                }
            }
        }
    }

    /**
     * Records which state the user dismissed the info bubble in, so setShowFaceUI stops showing it
     * for that state, then hides the bubble.
     */
    public void onClickShowFaceButtonInfo(View showFaceButtonInfo, boolean isVideoFrameHandlerTurnOn) {
        if(isVideoFrameHandlerTurnOn) {
            hasClickedShowFaceButtonInfoWhileTurnOn = true;
        }else {
            hasClickedShowFaceButtonInfoWhileTurnOff = true;
        }

        showFaceButtonInfo.setVisibility(View.INVISIBLE);
    }

    /**
     * Audio layout: the answer, switch-camera, gift and show-face controls are always hidden; only
     * hang, mute and speaker follow isShow.
     */
    private void setAudioTalkingButtonsShow(boolean isShow, boolean isBTConnecting, int BTDisconnectTimes) {
        if (isShow) {
            this.bringViewToFront(this.callActivity.hangButton);
            this.bringViewToFront(this.callActivity.muteButton);
            this.bringViewToFront(this.callActivity.speakerButton);
            if (isBTConnecting) {
                if (BTDisconnectTimes < 1) {
                    this.callActivity.speakerButton.setEnabled(true);
                }else {
                    this.callActivity.speakerButton.setEnabled(true);
                }
            }else {
                this.callActivity.speakerButton.setEnabled(true);
            }
        }
        this.setViewShow(this.callActivity.answerButton,false);
        this.setViewShow(this.callActivity.switchCamButton,false);
        this.setViewShow(this.callActivity.hangButton,isShow);
        this.setViewShow(this.callActivity.muteButton,isShow);
        this.setViewShow(this.callActivity.speakerButton,isShow);
        setGiftButtonShow(false);
        setShowFaceButtonShow(false);
    }

    /**
     * Chooses the show-face button alpha and the info text from three inputs: on or off, remote or
     * local, and the call item's show-face mode. For example, isTurnOn true, isRemote true and
     * mode 1 gives alpha 0.4 with the mode-1 remote message. Turning off also clears blur on the
     * affected side and tints the button gray. The bubble is shown unless dismissed for this
     * state, and the phone vibrates only when isTurnOn differs from the previous call.
     */
    public void setShowFaceUI(boolean isTurnOn, boolean isRemote, String from) {
        Log.v(TAG,"setShowFaceUI : "+from);
        String showFaceButtonInfoText = "";
        if (isTurnOn) {
            Log.v(TAG,"打開秀秀臉");
            if (isRemote) {
                if (this.callActivity.callEventItem != null && this.callActivity.callEventItem.getShowfaceMode() == 1) {
                    this.callActivity.showFaceButton.setAlpha(0.4f);
                    showFaceButtonInfoText = "秀秀臉功能開啟中\n對方需秀臉才會繼續通話\n純聊模式無法關閉此功能";
                }else {
                    this.callActivity.showFaceButton.setAlpha(1f);
                    showFaceButtonInfoText = "秀秀臉功能開啟中\n對方需秀臉才會繼續通話\n可點擊左方按鍵關閉此功能\n如持續未秀臉將自動結束通話";
                }
            }else{
                if (this.callActivity.callEventItem != null && this.callActivity.callEventItem.getShowfaceMode() == 1) {
                    this.callActivity.showFaceButton.setAlpha(0.4f);
                    showFaceButtonInfoText = "秀秀臉功能開啟中\n請您於明亮環境下面對鏡頭通話\n純聊模式無法關閉此功能\n如持續未秀臉將自動結束通話";
                }else {
                    this.callActivity.showFaceButton.setAlpha(0.4f);
                    showFaceButtonInfoText = "秀秀臉功能開啟中\n請您於明亮環境下面對鏡頭通話\n通話中僅對方能關閉此功能\n如持續未秀臉將自動結束通話";
                }
            }
        }else {
            Log.v(TAG,"關閉秀秀臉");
            if (isRemote) {
                this.callActivity.showFaceButton.setAlpha(1f);
                this.callActivity.setRemoteViewCovered(IsCover.ignore,IsBlur.no,true);
                showFaceButtonInfoText = "秀秀臉功能已關閉";
            }else{
                this.callActivity.showFaceButton.setAlpha(0.4f);
                this.callActivity.setLocalViewCovered(IsCover.ignore,IsBlur.no,true);
                showFaceButtonInfoText = "對方已關閉秀秀臉功能";
            }
            int colorGray = this.callActivity.getResources().getColor(R.color.colorGray);
            this.callActivity.showFaceButton.setColorFilter(colorGray);
        }
        // The dismissal flag checked is the one matching the current state, so dismissing while on
        // does not suppress the bubble after a switch to off.
        if ((isTurnOn && !hasClickedShowFaceButtonInfoWhileTurnOn) || (!isTurnOn && !hasClickedShowFaceButtonInfoWhileTurnOff)) {
            this.callActivity.showFaceButtonInfo.setVisibility(View.VISIBLE);
            this.callActivity.showFaceButtonInfo.bringToFront();
            setTextToTextView(this.callActivity.showFaceButtonInfo,showFaceButtonInfoText);
        }else {
            this.callActivity.showFaceButtonInfo.setVisibility(View.INVISIBLE);
        }

        // prevIsTurnOn starts false: a first call with false does not vibrate, a call with true
        // does and stores true, and repeated true calls stay silent.
        if (this.prevIsTurnOn != isTurnOn) {
            this.callActivity.ah.vibrate(callActivity, false, "setShowFaceUI");
            this.prevIsTurnOn = isTurnOn;
        }
    }

    /**
     * random(1, 10) yields 1 to 10, so the stamp appears on about one call in ten. It is placed by
     * padding: left 1 to 1000 and top 1 to 1800 pixels, taken from the view's own origin.
     */
    public void showRandomTextView() {
        int v = random(1, 10);
        Log.v(TAG,"v:"+v);
        if (v == 3) {
            Log.v(TAG,"v==3:"+v);
            if (this.callActivity.randomStampTextView != null ) {
                this.callActivity.randomStampTextView.setPadding(random(1,1000), random(1,1800), 0, 0);
                this.setViewShow(this.callActivity.randomStampTextView,true);
                this.callActivity.randomStampTextView.bringToFront();
            }
        }
    }

    /**
     * Hides the random stamp; the padding set by showRandomTextView is kept until the next time it
     * appears.
     */
    public void hideRandomTextView() {
        this.setViewShow(this.callActivity.randomStampTextView,false);
    }

    // Random int from start (inclusive) up to start + range (exclusive)
    public int random(int start, int range) {
        // Math.random() is in [0, 1), so for random(1, 10) the value lies in [1, 11) and the int
        // cast truncates it to 1 through 10.
        return (int)(Math.random()*(range)+start);
    }
}
