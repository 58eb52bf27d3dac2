/*
 * Manages call audio for CallActivity: picks the output route (wired headset, Bluetooth, earpiece
 * or speaker), toggles speaker and mute, plays and stops the ring sound with vibration, and
 * registers for the Bluetooth headset profile. The constructor must run while
 * CallActivity.getInstance() is set, because setBluetooth writes into it. It ties one
 * AudioController to the activity and casts the activity to the listener for speaker and mute
 * changes. The call-phase methods delegate to the audio or video start paths, which share
 * selectRoute and switchSpeakerTo. The speaker and mute flags are held here and reported to the
 * listener by switchSpeakerTo and switchMuteAuto.
 */
package tw.com.gallerix.atone.activity.call;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import tw.com.gallerix.atone.data.SharePool;
import tw.com.gallerix.atone.helper.Logger;
import tw.com.gallerix.atone.helper.type.AppHelper;

public class AudioHelper {
    private AudioController ac;
    private static String TAG="AudioHelper";
    private Activity act;
    private AudioHelperListener ahListener;

    /**
     * Speaker state as last set here. switchSpeakerAuto flips it, and only switchSpeakerTo also
     * applies it to the controller and the listener.
     */
    private boolean isTurnOnSpeaker=false;
    /**
     * Mute state, changed only by switchMuteAuto and read through isMute. It starts false, so the
     * first toggle mutes.
     */
    private boolean isTurnOnMute=false;

    /**
     * Order matters: setBluetooth runs first and dereferences CallActivity.getInstance(), so the
     * CallActivity must already be registered. The last line also requires act to be a
     * CallActivity, or the cast throws ClassCastException.
     */
    public AudioHelper(Activity act){
        this.act=act;
        setBluetooth(act);
        this.ac=new AudioController(act);
        this.ac.setAudioStreamToCurrent(act);
        this.ahListener=(CallActivity) act;
    }
    /**
     * Builds a controller from the given activity when none is held, for example after close. Most
     * other methods read ac directly and do not get this fallback.
     */
    public AudioController getAudioController(Activity act){
        if(this.ac==null){
            this.ac=new AudioController(act);
        }
        return this.ac;
    }

    /**
     * Reads the volume of the stream the controller currently uses. A volume of 0 returns false,
     * while 1 or 3 returns true.
     */
    public boolean checkCurrentVolumn(Activity act){
        AudioManager aManager=this.getAudioController(act).getAudioManager(act);
        int volume=aManager.getStreamVolume(this.ac.getCurrentVolumnStream());
        return volume>=1;
    }

    /**
     * Does nothing when no CallActivity instance exists. Otherwise it routes audio for the call
     * type, then calls shouldPlaySound three times with the flag pairs (false,true), (false,false)
     * and (true,false), in that order.
     */
    public void onCalling(Activity act,boolean isVideoCall,boolean isCallOut){
        Log.v(TAG,"onCalling isVideoCall:"+isVideoCall);

        if(CallActivity.getInstance()==null){
            return;
        }

        if(isVideoCall){
            onVideoCallStarted(act,isCallOut);
        }
        else{
            onAudioCallStarted(act,isCallOut);
        }
        Log.v(TAG,"Finish onCalling");

        CallActivity.getInstance().shouldPlaySound(act,false,true);
        CallActivity.getInstance().shouldPlaySound(act,false,false);
        CallActivity.getInstance().shouldPlaySound(act,true,false);

    }
    public void onCallConnecting(Activity act,boolean isVideoCall,boolean isCallOut){
        Log.v(TAG,"onCallConnecting");

        if(isVideoCall==false){
            Log.v(TAG,"isVideoCall == false");
        }
        else{
            Log.v(TAG,"isVideoCall == true");
        }
    }

    /**
     * Video calls repeat the whole video start: focus, stream and route. Audio calls only force
     * the speaker off.
     */
    public void onCallEstablished(Activity act,boolean isVideoCall,boolean isCallOut){
        Log.v(TAG,"onCallEstablished");
        if(isVideoCall){
            this.onVideoCallStarted(act,isCallOut);
        }
        else{
            this.switchSpeakerTo(act,false);
        }
    }
    /**
     * Only releases audio focus; the audio mode is reset to normal in close.
     */
    public void onCallFinished(Activity act){
        ac.abandonFocus(act);
    }

    /**
     * strMsg is only written to the log.
     */
    public void vibrate(Activity act,boolean isLong,String strMsg){
        Log.v(TAG, "震動:"+strMsg+" isLong:"+isLong);
        Vibrator vibrator = (Vibrator)act.getSystemService(Context.VIBRATOR_SERVICE);
        if(isLong){
            // With repeat index 0 the pattern loops from its start until stopVibrate cancels it.
            // It alternates off and on times, beginning with a pause: wait 100 ms, buzz 1000,
            // pause 100, buzz 100, pause 100, buzz 100, pause 1000. One cycle is 2500 ms.
            int []ms=new int[]{100, 1000,100,100,100,100,1000};
            long []longArray=new long[ms.length];
            for (int i=0;i<ms.length;i++){
                longArray[i]= ms[i];
            }
            vibrator.vibrate(longArray,0);
        }
        else {
            // Short feedback: a single 100 ms buzz that does not repeat.
            vibrator.vibrate(100);
        }
    }
    public void stopVibrate(Activity act){
        Vibrator vibrator = (Vibrator)act.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    /**
     * A player that is already playing is left alone, so repeated ring requests do not restart it.
     * shouldPlayDirectlty skips the ringer check. Otherwise silent and vibrate modes only vibrate,
     * normal mode vibrates and plays, and any other ringer value does nothing. Exceptions are
     * recorded to Crashlytics and not rethrown.
     */
    public void playSound(Activity act, String file,boolean shouldPlayDirectlty){
        try {
            Log.v(TAG,"playSound:"+file);

            if(ac.getMediaPlayer(act).isPlaying()){
                return;
            }

            if(shouldPlayDirectlty){
                ac.getMediaPlayer(act).start();
            }
            else{
                AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
                switch (am.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        Log.i("MyApp","Silent mode");
                        vibrate(act,true,"Silent mode");
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        Log.i("MyApp","Vibrate mode");
                        vibrate(act,true,"Vibrate mode");
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        Log.i("MyApp","Normal mode");
                        vibrate(act,true,"Normal mode");
                        ac.getMediaPlayer(act).start();
                        break;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    public void resetSound(Activity act){
        Log.v(TAG,"resetSound");
    }
    /**
     * Tears the player down in stop, reset, release order and then calls removeMediaPlayer on the
     * controller. Vibration is cancelled as well, even when there was no player.
     */
    public void stopSound(Activity act){
        Logger.log(TAG,"stopSound");
        try {
            if(ac.getMediaPlayer(act)!=null){
                ac.getMediaPlayer(act).stop();
                ac.getMediaPlayer(act).reset();
                ac.getMediaPlayer(act).release();
                ac.removeMediaPlayer();
            }

            stopVibrate(act);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    public void onAudioCallStarted(Activity act,boolean isCallOut){
        Logger.log(TAG,"onAudioCallStarted");
        try{
            ac.setAudioStreamToCurrent(act); //路徑切到播放通話的聲音

            // selectRoute returns false when no headset or Bluetooth route applies. In that case
            // outgoing calls fall back to the earpiece (speaker off) and incoming calls to the
            // speaker.
            if(!selectRoute(act,true)){
                if(isCallOut){
                    this.switchSpeakerTo(act,false);
                }
                else{
                    this.switchSpeakerTo(act,true);
                }
            }

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    /**
     * Unlike the audio path, it requests audio focus before setting the stream. When no route is
     * found, it turns the speaker on for both call directions.
     */
    public void onVideoCallStarted(Activity act,boolean isCallOut){
        Log.v(TAG,"onVideoCallStarted");
        try{

            ac.requestFocus(act); //搶奪focus
            ac.setAudioStreamToCurrent(act); //路徑切到播放通話的聲音

            if(!selectRoute(act,true)){ //其他
                Log.v(TAG,"onVideoCallStarted:setModeToRingtone");
                this.switchSpeakerTo(act,true);
            }

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter.getDefaultAdapter();
        return false;
    }
    /**
     * Checks routes in priority order: wired headset, then Bluetooth SCO, then Bluetooth A2DP. The
     * two Bluetooth routes are taken only when isBluetoothHeadsetConnected reports true. Failing
     * these, CallActivity's isBluetoothConnecting flag still counts as a route. Returns true when
     * any of these applies, turning the speaker off if shouldSwitchSpeaker is set. A false result
     * leaves the speaker untouched so the caller picks the fallback.
     */
    public boolean selectRoute(Activity act,boolean shouldSwitchSpeaker){
        Log.v(TAG,"selectRoute:"+act);
        Log.v(TAG,"this.ac:"+this.ac);
        // With no activity, or after close has nulled the controller, no route is chosen.
        if(act==null || this.ac==null){
            return false;
        }
        boolean isBluetoothHeadsetConnected = this.isBluetoothHeadsetConnected();

        // switchToBluetooth is called before any check, whichever branch follows.
        this.ac.switchToBluetooth(act);
        if(this.ac.getAudioManager(act).isWiredHeadsetOn()){ //耳機
            Log.v(TAG,"isWiredHeadsetOn:true");

            this.ac.switchToHeadphones(act);
            if(shouldSwitchSpeaker){
                switchSpeakerTo(act,false);
            }
            return true;
        }
        else if(this.ac.getAudioManager(act).isBluetoothScoOn()&&isBluetoothHeadsetConnected){ //藍牙「通訊」
            Log.v(TAG,"isBluetoothScoOn:true");

            if(shouldSwitchSpeaker){
                switchSpeakerTo(act,false);
            }
            this.ac.switchToBluetooth(act);
            return true;
        }
        else if(this.ac.getAudioManager(act).isBluetoothA2dpOn()&&isBluetoothHeadsetConnected){ //藍牙「多媒體」
            Logger.log(TAG,"switchToBluetoothA2dp");
            if(shouldSwitchSpeaker){
                switchSpeakerTo(act,false);
            }
            this.ac.switchToBluetoothA2dp(act);
            return true;
        }
        else{
            // The flag is cleared by onServiceDisconnected below. While it is set, the route
            // counts as found and the speaker is turned off.
            if(CallActivity.getInstance().isBluetoothConnecting){
                if(shouldSwitchSpeaker){
                    switchSpeakerTo(act,false);
                }
                return true;
            }

            Log.v(TAG,"selectRoute: Else");

            return  false;
        }

    }
    /**
     * Flips the mute flag, applies it through CallActivity, then reports it to the listener. close
     * sets the listener to null, so this must not run after close.
     */
    public void switchMuteAuto(Activity act){
        Log.v(TAG,"switchMuteAuto");


        if(this.isTurnOnMute){
            this.isTurnOnMute=false;
        }
        else{
            this.isTurnOnMute=true;
        }

        if(this.isTurnOnMute){
            CallActivity.getInstance().muteAudio();
        }
        else{
            CallActivity.getInstance().unmuteAudio();
        }

        ahListener.turnOnMute(isTurnOnMute);
    }
    /**
     * Stores the flag before applying it, so isTurnOnSpeaker matches what the controller was told,
     * then notifies the listener.
     */
    public void switchSpeakerTo(Activity act,boolean isTurnOnSpeaker){
        Log.v(TAG,"switchSpeakerTo:"+isTurnOnSpeaker);

        this.isTurnOnSpeaker=isTurnOnSpeaker;

        if(this.isTurnOnSpeaker){
            ac.turnOnSpeaker(act);
        }
        else{
            ac.turnOffSpeaker(act);
        }

        ahListener.turnOnSpeaker(this.isTurnOnSpeaker);
    }
    /**
     * Turning on goes straight to the speaker. Turning off checks the connected devices again. If
     * selectRoute finds a route, it has already turned the speaker off; otherwise the speaker is
     * switched off here. Either way the speaker ends off.
     */
    public void switchSpeakerAuto(Activity act){
        Log.v(TAG,"switchSpeakerAuto");


        if(this.isTurnOnSpeaker){
            this.isTurnOnSpeaker=false;
        }
        else{
            this.isTurnOnSpeaker=true;
        }

        if(this.isTurnOnSpeaker){
            this.switchSpeakerTo(act,true);
        }
        else{
            Log.v(TAG,"一:關閉擴音時，需考量目前連結的裝置");

            if(!selectRoute(act,true)){
                Log.v(TAG,"有一沒有二");
                this.switchSpeakerTo(act,false);
            }
            else{
                Log.v(TAG,"無執行");
            }
        }
    }

    /**
     * Resets the audio mode to normal while the activity and controller are still held, then drops
     * all three references. After this, methods that use ac or ahListener directly expect them to
     * be set again.
     */
    public void close(){
        if(this.act!=null && this.ac!=null){
            this.ac.setModeToNormal(act);
        }

        this.act=null;
        this.ahListener=null;
        this.ac=null;
    }

    /**
     * Stores the default Bluetooth adapter on CallActivity. When the instance, the adapter and act
     * all exist, it asks for the headset profile proxy. The result arrives later through the
     * listener, not during this call.
     */
    private void setBluetooth(Activity act){
        CallActivity.getInstance().mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(CallActivity.getInstance().mBluetoothAdapter != null){
            CallActivity.getInstance().mBluetoothAdapter.isEnabled();
        }

        BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                Logger.log(TAG,"onServiceConnected:"+profile);
                if (profile == BluetoothProfile.HEADSET) {

                    if(CallActivity.getInstance()==null){
                        return;
                    }
                    CallActivity.getInstance().mBluetoothProxy =proxy;
                    Log.v(TAG,"proxy:"+proxy);

                    if (proxy instanceof BluetoothHeadset) {
                        Logger.log(TAG,"onServiceConnected 一");

                        Log.v(TAG,"blue devices size:"+proxy.getConnectedDevices().size());

                        CallActivity.getInstance().setmBluetoothHeadset((BluetoothHeadset)proxy,"onServiceConnected");

                        List<BluetoothDevice> devices = proxy.getConnectedDevices();

                        if(devices.size()>0){
                            for(BluetoothDevice device:devices){
                                CallActivity.getInstance().setmBluetoothDevice(device,"onServiceConnected1");
                            }
                        }
                        else{
                            CallActivity.getInstance().getmBluetoothDevice();
                        }
                        CallActivity.getInstance().connectBTProcess();
                    }
                }
            }
            @Override
            public void onServiceDisconnected(int profile) {
                Logger.log(TAG,"onServiceDisconnected:"+profile);

                if (profile == BluetoothHeadset.HEADSET) {

                    if(CallActivity.getInstance()!=null){
                        CallActivity.getInstance().isBluetoothConnecting =false;
                        CallActivity.getInstance().bluetoothDisconnectTimes=CallActivity.getInstance().bluetoothDisconnectTimes+1;
                    }
                    Logger.log(TAG,"onServiceDisconnected");
                }
            }
        };

        if(!(CallActivity.getInstance()!=null && CallActivity.getInstance().mBluetoothAdapter != null && act!=null)){
            return;
        }
        CallActivity.getInstance().mBluetoothAdapter.getProfileProxy(act, listener, BluetoothProfile.HEADSET);
    }

    public boolean isMute(){
        return this.isTurnOnMute;
    }

    /**
     * Builds a new AppHelper on each call to look up the pool.
     */
    public SharePool getSharePool(Activity act){
        AppHelper appHelper=new AppHelper();
        return appHelper.getSharePool(act);
    }

    public boolean isTurnOnSpeaker() {
        return isTurnOnSpeaker;
    }

    /**
     * Sets the flag only. Unlike switchSpeakerTo, it neither changes the route nor notifies the
     * listener.
     */
    public void setTurnOnSpeaker(boolean turnOnSpeaker) {
        isTurnOnSpeaker = turnOnSpeaker;
    }

    public AudioManager getAudioManager(Activity act){
        return this.ac.getAudioManager(act);
    }

    //volumnStream: the stream whose volume is stepped
    public void onClickVolumnDown(Activity act,int volumnStream){
        this.ac.volumnDown(act,volumnStream);
    }
    public void onClickVolumnUp(Activity act, int volumnStream){
        this.ac.volumnUp(act,volumnStream);
    }
}
