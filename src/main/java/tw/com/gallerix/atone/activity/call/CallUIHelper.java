/*
 * Forwards call-screen updates to a CallUIController, posting each change onto the CallActivity's
 * UI thread so callers may run on any thread. Most methods check the activity instance and the
 * controller before posting. The posted Runnable checks the controller again, because close can
 * null it between posting and running. initVideoViews and removeVideoViews instead call the
 * controller directly on the caller's thread. Arguments are captured by the Runnables and used
 * when they run.
 */
package tw.com.gallerix.atone.activity.call;

import android.util.Log;
import android.view.View;

public class CallUIHelper {
    private static String TAG="CallUIHelper";
    private CallUIController callUIController;

    /**
     * Builds the controller from the given activity. Later methods post through
     * CallActivity.getInstance(), not through this ca.
     */
    public CallUIHelper(CallActivity ca){
        if(callUIController==null){
            callUIController=new CallUIController(ca);
        }
    }

    /**
     * Closes and drops the controller. Any Runnables already queued then find it null and return
     * without touching the UI.
     */
    public void close(){
        if(this.callUIController!=null){
            this.callUIController.close();
            callUIController=null;
        }
    }

    /**
     * The setLayoutWhile methods share this shape: connectState, and videoMode where present, pass
     * unchanged to the controller method of the same name.
     */
    public void setLayoutWhileCallFinished(String connectState){
        if(CallActivity.getInstance()==null || callUIController==null){
            return;
        }
        CallActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(callUIController==null) return;
                callUIController.setLayoutWhileCallFinished(connectState);
            }
        });
    }
    public void setLayoutWhileTalking(String connectState,String videoMode){
        if(CallActivity.getInstance()==null || callUIController==null){
            return;
        }

        CallActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(callUIController==null) return;
                callUIController.setLayoutWhileTalking(connectState,videoMode);
            }
        });
    }
    public void setLayoutWhileConnecting(String connectState){
        if(CallActivity.getInstance()==null || callUIController==null){
            return;
        }

        CallActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(callUIController==null) return;
                callUIController.setLayoutWhileConnecting(connectState);
            }
        });
    }
    public void setLayoutWhileTrial(String connectState,String videoMode){
        if(CallActivity.getInstance()==null || callUIController==null){
            return;
        }

        CallActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(callUIController==null) return;
                callUIController.setLayoutWhileTrial(connectState,videoMode);
            }
        });

    }
    /**
     * The log line runs before the null checks, so it appears even when nothing is posted.
     */
    public void setLayoutWhileCallingOut(String connectState){
        Log.v(TAG,"CheckPoint 4: setLayoutWhileCallingOut:"+connectState);

        if(CallActivity.getInstance()==null || callUIController==null){
            return;
        }

        CallActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(callUIController==null) return;
                callUIController.setLayoutWhileCallingOut(connectState);
            }
        });
    }
    public void setLayoutWhileCallingIn(String connectState){
        Log.v(TAG,"CheckPoint 3: setLayoutWhileCallingIn:"+connectState);

        if(CallActivity.getInstance()==null || callUIController==null){
            return;
        }


        CallActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(callUIController==null) return;
                callUIController.setLayoutWhileCallingIn(connectState);
            }
        });
    }



    public void setHangButtonEnabled(boolean isEnabled){
        {
            if(CallActivity.getInstance()==null || callUIController==null){
                return;
            }

            CallActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                if(callUIController==null) return;
                    callUIController.setHangButtonEnabled(isEnabled);
                }
            });

        }
    }
    /**
     * The Runnable checks the activity again because it reads isBluetoothConnecting and
     * bluetoothDisconnectTimes when it runs. AudioHelper's Bluetooth listener updates both values.
     * The same isShowButtons flag also toggles the video info.
     */
    public void setVideoTalkingButtonsShow(boolean isShowButtons, String position){
        if(CallActivity.getInstance()==null || callUIController==null){
            return;
        }

        CallActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(callUIController==null || CallActivity.getInstance()==null) return;
                callUIController.setVideoTalkingButtonsShow(isShowButtons,position,CallActivity.getInstance().isBluetoothConnecting,CallActivity.getInstance().bluetoothDisconnectTimes);
                callUIController.setVideoInfoShow(isShowButtons);
            }
        });

    }
    /**
     * Does not switch threads and does not check the activity; it only requires the controller to
     * be present.
     */
    public void initVideoViews(){
        Log.v(TAG,"Agora Video Step 2: initVideoViews");
        if(callUIController!=null){
            callUIController.initVideoView();
        }
    }
    public void removeVideoViews(){
        if(callUIController!=null){
            callUIController.removeVideoViews();
        }
    }
    /**
     * Posts the with-face path directly. didReceiveFaceDetectInfo below chooses between the two
     * paths from the item itself.
     */
    public void withFaceUIProcess(FaceDetectItem fdi){
        if(CallActivity.getInstance()==null || callUIController==null){
            return;
        }

        CallActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(callUIController==null) return;
                callUIController.withFaceUIProcess(fdi);
            }
        });
    }
    public void withoutFaceUIProcess(FaceDetectItem fdi){
        if(CallActivity.getInstance()==null || callUIController==null){
            return;
        }

        CallActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(callUIController==null) return;
                callUIController.withoutFaceUIProcess(fdi);
            }
        });
    }
    /**
     * Chooses the with-face or without-face path from fdi.isHasFace() when the Runnable runs. A
     * null fdi is ignored.
     */
    public void didReceiveFaceDetectInfo(FaceDetectItem fdi){
        if(CallActivity.getInstance()==null || callUIController==null){
            return;
        }

        CallActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(callUIController==null) return;
                if(fdi!=null){
                    if(fdi.isHasFace()){
                        callUIController.withFaceUIProcess(fdi);
                    }
                    else{
                        callUIController.withoutFaceUIProcess(fdi);
                    }
                }
            }
        });

    }
    /**
     * Forwards to the controller's setShowFaceUI, tagged with this method's name as the source.
     */
    public void didReceiveFaceDetectControl(boolean isTurnOn,boolean isCallOut){
        if(CallActivity.getInstance()==null || callUIController==null){
            return;
        }

        CallActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(callUIController==null) return;
                callUIController.setShowFaceUI(isTurnOn,isCallOut,"didReceiveFaceDetectControl");
            }
        });
    }
    /**
     * source passes unchanged to the controller along with the two flags.
     */
    public void setShowFaceUI(boolean isShow,boolean isCallOut,String source){
        if(CallActivity.getInstance()==null || callUIController==null){
            return;
        }

        CallActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(callUIController==null) return;
                callUIController.setShowFaceUI(isShow,isCallOut,source);
            }
        });
    }
    /**
     * The clicked View is captured and handed to the controller on the UI thread.
     */
    public void onClickShowFaceButtonInfo(View v, boolean isOpen){
        if(CallActivity.getInstance()==null || callUIController==null){
            return;
        }

        CallActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(callUIController==null) return;
                callUIController.onClickShowFaceButtonInfo(v,isOpen);
            }
        });
    }
    public void setCallInSecretViews(){
        if(CallActivity.getInstance()==null || callUIController==null){
            return;
        }

        CallActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(callUIController==null) return;
                callUIController.setCallInSecretViews();
            }
        });
    }

    public void showRandomStamp(boolean isStartPrompt){
    }
}
