/*
 * Watches broadcasts about Bluetooth headsets, the adapter and wired headsets. It turns a headset
 * connect or disconnect into calls to the bluetoothConnected and bluetoothDisconnected hooks,
 * which are empty, so a subclass supplies what those events do. On a headset connection change it
 * scans the bonded devices for the one named in the broadcast and acts only when that device is
 * headphones or a hands-free unit. On connect it also hands the device to the current
 * CallActivity, and other actions are only logged.
 */
package tw.com.gallerix.atone.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import java.util.Set;

import tw.com.gallerix.atone.activity.call.CallActivity;
import tw.com.gallerix.atone.helper.Logger;

/**
 * Holds no state between broadcasts; each onReceive works only from the intent and the default
 * adapter.
 */
public abstract class HeadsetReceiver extends BroadcastReceiver {

    private static String TAG = "HeadsetReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(TAG,"onReceive:"+intent);

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)){
            // The Integer.MIN_VALUE default matches no case, so a broadcast without the extra
            // falls through with msg left null.
            int connectionState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, Integer.MIN_VALUE);
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.v(TAG,"connectionState:" + connectionState);
            String msg = null;
            switch (connectionState) {
                case BluetoothHeadset.STATE_CONNECTED:
                    msg = "connected";
                    // Scans the bonded devices for the one whose state changed, so
                    // bluetoothConnected runs once, for that device alone.
                    Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bd: devices){
                        Logger.log(TAG,"bd.getName:"+bd.getName());
                        Logger.log(TAG,"bd.getBluetoothClass():"+bd.getBluetoothClass());
                        Logger.log(TAG,"bd.getBluetoothClass.getDeviceClass():"+bd.getBluetoothClass().getDeviceClass());

                        // A bonded device passes only if it is the broadcast's device and its
                        // class is headphones or hands-free; a car kit reporting
                        // AUDIO_VIDEO_HANDSFREE passes, while a device of any other class gets no
                        // hook call.
                        if (
                                bd.equals(device) && (bd.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES
                                        || bd.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)
                        )
                        {
                            Log.v(TAG,"有音訊藍芽連線!");
                            // CallActivity may not be open when a headset connects, so the device
                            // is handed over only when an instance exists; the hook runs either
                            // way.
                            if (CallActivity.getInstance() != null) {
                                CallActivity.getInstance().setmBluetoothDevice(bd ,"HeadsetReceiver");
                            }
                            bluetoothConnected();

                        }
                    }
                    break;
                // Transitional and audio-link states only set a log message; none of them calls a
                // hook.
                case BluetoothHeadset.STATE_CONNECTING:
                    break;
                case BluetoothHeadset.STATE_DISCONNECTED:
                    msg = "disconnected";
                    Set<BluetoothDevice> devices2 = mBluetoothAdapter.getBondedDevices();
                    // Same scan on disconnect: only the device whose state changed triggers
                    // bluetoothDisconnected.
                    for (BluetoothDevice bd: devices2){
                        Logger.log(TAG,"bd.getName:"+bd.getName());
                        Logger.log(TAG,"bd.getBluetoothClass():"+bd.getBluetoothClass());
                        Logger.log(TAG,"bd.getBluetoothClass.getDeviceClass():"+bd.getBluetoothClass().getDeviceClass());

                        if (
                                bd.equals(device) && (bd.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES
                                        || bd.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)
                        )
                        {
                            Log.v(TAG,"有音訊藍芽斷線!");
                            bluetoothDisconnected();
                        }

                    }
                    break;
                case BluetoothHeadset.STATE_DISCONNECTING:
                    break;
                case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                    msg = "STATE_AUDIO_DISCONNECTED";
                    break;
                case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                    msg = "STATE_AUDIO_CONNECTED";
                    break;
            }
            Logger.log(TAG,"msg:"+msg);
        }
        // Runs for every broadcast, including headset ones already handled above; actions not
        // listed here do nothing.
        String action = intent.getAction();
        switch(action){
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                Logger.log(TAG,"ACTION_STATE_CHANGED");//android.bluetooth.adapter.action.STATE_CHANGED
                Logger.log(TAG,"BluetoothAdapter.EXTRA_STATE:"+BluetoothAdapter.EXTRA_STATE);//android.bluetooth.adapter.extra.STATE
                break;
            case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                Logger.log(TAG,"ACTION_CONNECTION_STATE_CHANGED");
                break;
            case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                Logger.log(TAG,"ACTION_AUDIO_BECOMING_NOISY");
                break;
            case Intent.ACTION_HEADSET_PLUG:
                // For a wired headset plug the "state" extra is 1 when plugged and 0 when
                // unplugged; 0 is also the default when it is missing.
                int state = intent.getIntExtra("state", 0);
                Logger.log(TAG,"ACTION_HEADSET_PLUG:"+state);
                break;
        }
    }

    /**
     * Empty hook for subclasses, called once per matching bonded device when a headset connects.
     */
    public void bluetoothConnected(){

    }

    /**
     * Empty hook for subclasses, called the same way on disconnect.
     */
    public void bluetoothDisconnected(){

    }

    /**
     * Returns null here; a subclass can override it.
     */
    public BluetoothHeadset getBluetoothHeaset(){
        return null;
    }
}
