package tw.com.gallerix.atone.activity.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

import tw.com.gallerix.atone.OtherPartyTest;
import tw.com.gallerix.atone.activity.call.agora.AgoraCallActivity;
import tw.com.gallerix.atone.item.CallEventItem;

/** Job 17: a Bluetooth headset connects and disconnects during a call. */
public class HeadsetTest extends OtherPartyTest {

    private void headsetState(BluetoothDevice device, int state) {
        Intent intent = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intent.putExtra(BluetoothHeadset.EXTRA_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theHeadsetTakesTheAudioWhileConnected() throws Exception {
        // A phone with a paired headset, its headset profile service up.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES));
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        startMainAs("u-caller-b", "k-caller-b", "token-b");
        otherPhone("u-performer-a", "token-a");
        server.givePoints("u-caller-b", 100);
        CallEventItem cei = createCall("1", "u-caller-b", "u-performer-a", "a");
        AgoraCallActivity call = openAsCaller(cei);
        new Party(cei, false).join();
        waitUntil("talking", () -> call.callStatus == 2);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setSpeakerphoneOn(true);

        shadowOf(headset).addConnectedDevice(device);
        headsetState(device, BluetoothHeadset.STATE_CONNECTED);
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(call.isBluetoothConnecting);

        shadowOf(headset).removeDevice(device);
        headsetState(device, BluetoothHeadset.STATE_DISCONNECTED);
        assertFalse(call.isBluetoothConnecting);
        assertEquals(1, call.bluetoothDisconnectTimes);
    }
}
