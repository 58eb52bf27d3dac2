/*
 * Sets up Robolectric's Bluetooth adapter with a headset profile proxy and paired headphones, then
 * places an audio call as the caller and waits until it is talking. Headset connection broadcasts
 * for one device are then sent. A connect turns the speakerphone off and marks the activity as
 * connected. A disconnect clears the mark and adds one to its disconnect count. With two paired
 * devices, only the one named in the broadcast is handled.
 */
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
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.LinkedHashSet;

import tw.com.gallerix.atone.OtherPartyTest;
import tw.com.gallerix.atone.activity.call.agora.AgoraCallActivity;
import tw.com.gallerix.atone.item.CallEventItem;

/** Job 17: a Bluetooth headset connects and disconnects during a call. */
public class HeadsetTest extends OtherPartyTest {

    /**
     * Sends the state change with the device as an extra, then idles the main looper so the
     * activity's receiver has run before the test reads its fields.
     */
    private void headsetState(BluetoothDevice device, int state) {
        Intent intent = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intent.putExtra(BluetoothHeadset.EXTRA_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The headphones class marks the device as audio; the address only tells devices apart.
     */
    private static BluetoothDevice headphones(String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES));
        return device;
    }

    /** A call in talk on a phone with these devices paired, its headset profile service up. */
    private AgoraCallActivity talkingWith(BluetoothHeadset headset, BluetoothDevice... bonded) throws Exception {
        // Enabled state, headset proxy and bonded devices are all set before the call opens, so
        // they are in place whenever the call screen reads them.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(bonded)));

        startMainAs("u-caller-b", "k-caller-b", "token-b");
        otherPhone("u-performer-a", "token-a");
        server.givePoints("u-caller-b", 100);
        CallEventItem cei = createCall("1", "u-caller-b", "u-performer-a", "a");
        AgoraCallActivity call = openAsCaller(cei);
        new Party(cei, false).join();
        waitUntil("talking", () -> call.callStatus == 2);
        return call;
    }

    @Test
    public void theHeadsetTakesTheAudioWhileConnected() throws Exception {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        BluetoothDevice device = headphones("00:11:22:33:44:55");
        AgoraCallActivity call = talkingWith(headset, device);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The speakerphone is on before the connect, so turning it off is visible as a change.
        audio.setSpeakerphoneOn(true);

        // The shadow profile lists the device as connected before the broadcast is sent.
        shadowOf(headset).addConnectedDevice(device);
        headsetState(device, BluetoothHeadset.STATE_CONNECTED);
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(call.isBluetoothConnecting);

        shadowOf(headset).removeDevice(device);
        headsetState(device, BluetoothHeadset.STATE_DISCONNECTED);
        assertFalse(call.isBluetoothConnecting);
        // One disconnect broadcast raises the counter from 0 to 1.
        assertEquals(1, call.bluetoothDisconnectTimes);
    }

    @Test
    public void onlyTheDeviceNamedInTheIntentIsHandled() throws Exception {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        BluetoothDevice device = headphones("00:11:22:33:44:55");
        // A second pair of headphones is paired but never connected, so the connected device can
        // only come from the broadcast.
        AgoraCallActivity call = talkingWith(headset, device, headphones("66:77:88:99:AA:BB"));

        shadowOf(headset).addConnectedDevice(device);
        headsetState(device, BluetoothHeadset.STATE_CONNECTED);
        assertEquals(device, call.getmBluetoothDevice());
        // bluetoothConnected is logged exactly once under the CallActivity tag, showing the second
        // paired device was not handled as well.
        assertEquals(1, ShadowLog.getLogsForTag("CallActivity").stream().filter(l -> l.msg.equals("bluetoothConnected")).count());

        shadowOf(headset).removeDevice(device);
        headsetState(device, BluetoothHeadset.STATE_DISCONNECTED);
        assertEquals(1, call.bluetoothDisconnectTimes);
    }
}
