/*
 * Wraps the platform AudioManager for a call screen: it switches the audio mode, picks which
 * stream the hardware volume keys control and steps stream volume up or down. It also requests and
 * releases audio focus, plays a looping ringback sound and routes output to the speaker, a wired
 * headset or Bluetooth. The AudioManager, the focus listener and the MediaPlayer are each created
 * lazily and cached in fields, so the first call that needs the manager also puts it in in-call
 * mode. Volume and volume-key changes are applied only below Android N or when notification policy
 * access has been granted.
 */
package tw.com.gallerix.atone.activity.call;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

import tw.com.gallerix.atone.R;
import tw.com.gallerix.atone.helper.ConfigHelper;
import tw.com.gallerix.atone.helper.Logger;

public class AudioController {
    private static String TAG = "AudioController";

    private AudioManager.OnAudioFocusChangeListener mFocusChangeListener;
    private AudioManager audioManager;
    private MediaPlayer mediaPlayer = null;

    /**
     * Last stream chosen by a volume method; 0 until one of them runs.
     */
    private int currentVolumnStream;


    public AudioController(Activity activity) {

    }

    public void setModeToNormal(Activity activity) {
        Log.v(TAG, "setModeToNormal");
        AudioManager audioManager= getAudioManager(activity);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Sets the same in-call mode as setModeToCall.
     */
    public void setModeToCurrent(Activity activity) {
        Log.v(TAG, "setModeToCurrent");
        AudioManager audioManager= getAudioManager(activity);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
    }

    public void setModeToRingtone(Activity activity) {
        Log.v(TAG, "setModeToRingtone");
        AudioManager audioManager= getAudioManager(activity);
        audioManager.setMode(AudioManager.MODE_RINGTONE);
    }

    public void setModeToCall(Activity activity) {
        Log.v(TAG, "setModeToCall");
        AudioManager audioManager= getAudioManager(activity);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
    }

    public void setAudioStreamToMedia(Activity activity) {
        Log.v(TAG, "setAudioStreamToMedia");
        int audioStream = AudioManager.STREAM_MUSIC;
        setCurrentValumnAndStream(activity, audioStream);
        setVolumeControlStreamProcess(activity, audioStream);
    }

    /**
     * Uses the call stream configured in ConfigHelper; the volume-key binding comes from
     * setCurrentValumnAndStream alone.
     */
    public void setAudioStreamToCurrent(Activity activity) {
        Log.v(TAG, "setAudioStreamToCall");
        setCurrentValumnAndStream(activity, ConfigHelper.audioStream);
    }

    public void setAudioStreamToDTMF(Activity activity) {
        Log.v(TAG, "setAudioStreamToDTMF");
        setCurrentValumnAndStream(activity, AudioManager.STREAM_DTMF);
    }

    public void setAudioStreamToRing(Activity activity) {
        Log.v(TAG, "setAudioStreamToRing");
        int audioStream = AudioManager.STREAM_RING;
        setCurrentValumnAndStream(activity, audioStream);
        setVolumeControlStreamProcess(activity, audioStream);
    }

    /**
     * Records the stream, binds the volume keys to it, then writes the stream's present level back
     * to it. The level stays the same but the system volume panel is shown: a level of 5 out of 7
     * is written back as 5. The before, after and maximum levels are logged for diagnosis.
     */
    public void setCurrentValumnAndStream(Activity activity, int volumnStream) {
        setCurrentVolumnStreamValue(volumnStream);
        setVolumeControlStreamProcess(activity, volumnStream);
        AudioManager audioManager = getAudioManager(activity);
        int currentVolumn = audioManager.getStreamVolume(volumnStream);
        int maxVolumn = audioManager.getStreamMaxVolume(volumnStream);
        setStreamVolumeProcess(activity, volumnStream, currentVolumn, AudioManager.FLAG_VIBRATE);
        int newVolumn = audioManager.getStreamVolume(volumnStream);
        Log.v(TAG, "currentVolumn:"+currentVolumn);
        Log.v(TAG, "newVolumn:"+newVolumn);
        Log.v(TAG, "maxVolumn:"+maxVolumn);
        setVolumeControlStreamProcess(activity, volumnStream);
    }

    // On Android N and later, volume is only changed when notification policy access is granted
    private void setStreamVolumeProcess(Activity activity, int streamType, int index, int flags) {
        NotificationManager notificationManager = (NotificationManager) activity.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                AudioManager audioManager = getAudioManager(activity);
                // Writes with FLAG_SHOW_UI, so each change pops up the system volume panel.
                audioManager.setStreamVolume(streamType, index, AudioManager.FLAG_SHOW_UI);
            }
        } else {
            AudioManager audioManager = getAudioManager(activity);
            audioManager.setStreamVolume(streamType, index, AudioManager.FLAG_SHOW_UI);
        }
    }

    private void setVolumeControlStreamProcess(Activity activity, int streamType) {
        NotificationManager notificationManager = (NotificationManager) activity.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without policy access on Android N and later, the volume keys stay bound to whatever
        // stream they had before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                activity.setVolumeControlStream(streamType);
            }
        } else {
            activity.setVolumeControlStream(streamType);
        }
    }

    /**
     * Lowers the chosen stream by one step and never below 0: a level of 3 becomes 2, and 0 stays
     * 0. Like the other volume methods, it first records the stream and binds the volume keys to
     * it.
     */
    public void volumnDown(Activity activity, int volumnStream) {
        Log.v(TAG, "volumnDown");
        setCurrentVolumnStreamValue(volumnStream);
        setVolumeControlStreamProcess(activity, volumnStream);
        AudioManager audioManager = getAudioManager(activity);
        int currentVolumn = audioManager.getStreamVolume(volumnStream);
        audioManager.getStreamMaxVolume(volumnStream);
        if (currentVolumn > 0) {
            currentVolumn--;
        } else {
            currentVolumn = 0;
        }

        Log.v(TAG, "final currentVolumn:"+ currentVolumn);
        setStreamVolumeProcess(activity, volumnStream, currentVolumn, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Raises the stream by one step, capped at its maximum: with a maximum of 7, level 6 becomes 7
     * and 7 stays 7. The write still passes the policy-access check, so on Android N and later
     * without access nothing changes.
     */
    public void volumnUp(Activity activity, int volumnStream) {
        Log.v(TAG, "volumnUp");
        setCurrentVolumnStreamValue(volumnStream);
        setVolumeControlStreamProcess(activity, volumnStream);
        AudioManager audioManager = getAudioManager(activity);
        int currentVolumn = audioManager.getStreamVolume(volumnStream);
        int maxVolumn = audioManager.getStreamMaxVolume(volumnStream);
        if (currentVolumn < maxVolumn) {
            currentVolumn++;
        } else {
            currentVolumn = maxVolumn;
        }

        setStreamVolumeProcess(activity, volumnStream, currentVolumn, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Builds the listener once and returns the same object afterwards, so requestFocus and
     * abandonFocus refer to one listener. The listener only logs each focus change and does not
     * pause or resume anything.
     */
    public AudioManager.OnAudioFocusChangeListener getFocusChangeListener(Activity activity) {
        if (mFocusChangeListener == null) {
            mFocusChangeListener  = new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        Logger.log(TAG, "focusChange:暫停通話");
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        Logger.log(TAG, "focusChange:繼續通話");
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        Logger.log(TAG, "focusChange:結束通話");
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
                        Logger.log(TAG, "focusChange:AUDIOFOCUS_GAIN_TRANSIENT");
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) {
                        Logger.log(TAG, "focusChange:AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE");
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
                        Logger.log(TAG, "focusChange:AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        Logger.log(TAG, "focusChange:AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    }
                }
            };
        }

        return mFocusChangeListener;
    }

    /**
     * Asks for lasting focus on the ConfigHelper call stream and returns true only when the
     * request is granted; any other result gives false.
     */
    public boolean requestFocus(Activity activity) {
        Log.v(TAG, "requestFocus");
        AudioManager audioManager = getAudioManager(activity);
        return audioManager.requestAudioFocus(getFocusChangeListener(activity), ConfigHelper.audioStream, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }


    /**
     * Does nothing if no listener exists. Otherwise it releases focus when a manager is available
     * and always drops the listener, so the next requestFocus builds a fresh one.
     */
    public void abandonFocus(Context context) {
        Log.v(TAG, "abandonFocus");
        if (mFocusChangeListener != null) {
            if (context != null) {
                AudioManager audioManager = getAudioManager(context);
                if (audioManager != null) {
                    audioManager.abandonAudioFocus(mFocusChangeListener);
                }
            }
            mFocusChangeListener = null;
        }
    }


    /**
     * On the first call it creates a player for the ringback raw resource, sets it to loop,
     * prepares it and caches it. If preparation throws an IOException, the trace is printed and
     * the unprepared player is still cached and returned.
     */
    public MediaPlayer getMediaPlayer(Activity activity) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(activity, Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.ringbacks + "/"));
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return mediaPlayer;
    }

    /**
     * Drops only the cached reference, so the next getMediaPlayer builds and prepares a new
     * player.
     */
    public void removeMediaPlayer() {
        mediaPlayer = null;
    }

    /**
     * The manager is fetched once, from the first non-null context; a null context before then
     * returns null. On Android Q and later, other apps are not allowed to capture this app's
     * audio. The mode is then set to in-call, so the first setModeToNormal, for example, passes
     * through in-call before ending in normal.
     */
    public AudioManager getAudioManager(Context context) {
        if (audioManager == null && context != null) {

            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                audioManager.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE);
            }

            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }

        return audioManager;
    }


    /**
     * Routing goes through the CallActivity instance, so a CallActivity must exist when this runs.
     */
    public void turnOnSpeaker(Context context) {
        Log.v(TAG, "turnOnSpeaker");
        CallActivity.getInstance().setSpeakerTo(true);
    }
    public void turnOffSpeaker(Context context) {
        Log.v(TAG, "turnOffSpeaker");
        CallActivity.getInstance().setSpeakerTo(false);
    }

    public void switchToHeadphones(Context context) {
        Log.v(TAG, "switchToHeadphones");
        if (context != null) {
            try {
                AudioManager audioManager = getAudioManager(context);
                if (audioManager != null) {
                    audioManager.setWiredHeadsetOn(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Turns SCO routing on and then starts the SCO connection. A null context does nothing, and
     * any exception is printed and recorded to Crashlytics instead of propagating.
     */
    public void switchToBluetooth(Context context) {
        Log.v(TAG, "switchToBluetooth");
        if (context != null) {
            try {
                AudioManager audioManager = getAudioManager(context);
                if (audioManager != null) {
                    audioManager.setBluetoothScoOn(true);

                    audioManager.startBluetoothSco();
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Makes the same SCO calls as switchToBluetooth.
     */
    public void switchToBluetoothA2dp(Context context) {
        Log.v(TAG, "switchToBluetoothA2dp");
        if (context != null) {
            try {
                AudioManager audioManager = getAudioManager(context);
                if (audioManager != null) {
                            audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Reaches the receiver by turning the speaker off through CallActivity.
     */
    public void switchToReceiver(Activity activity) {
        Log.v(TAG, "switchToReceiver");
        turnOffSpeaker(activity);
    }


    /**
     * Only logs; no audio state changes at the start or end of an interruption.
     */
    public void interruptionBegin(Context context) {
        Log.v(TAG, "interruptionBegin");
    }

    public void interruptionEnd() {
        Log.v(TAG, "interruptionEnd");
    }

    public int getCurrentVolumnStream() {
        return currentVolumnStream;
    }

    public void setCurrentVolumnStreamValue(int currentVolumnStream) {
        this.currentVolumnStream = currentVolumnStream;
    }
}
