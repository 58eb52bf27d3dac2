/*
 * Integer codes for call states, compared with == as in CallActivityHelper. 0 to 4 are call phases
 * and 5 to 8 are callee outcomes. 9 to 11 mean failure, cancel and no change. 12 to 14 and 17 to
 * 19 flag missing audio, camera or Bluetooth permissions, and 15 and 16 cover time sync and not
 * ok.
 */
package tw.com.gallerix.atone.activity.call;

public class CallStatus {
    public static final int calling=0;
    public static final int connecting=1;
    public static final int talking=2;
    public static final int callFinished=3;

    public static final int callHanging =4;
    public static final int calleeNoAnswer =5;
    public static final int calleeReject =6;
    public static final int calleeBusy =7;
    public static final int calleeOffline =8;

    public static final int connectionFail =9;
    public static final int callCanceled =10;
    public static final int noChange =11;
    public static final int needAudioPermission=12;
    public static final int needCameraPermission=13;
    public static final int needAudioAndCameraPermission=14;

    public static final int needTimeSync=15;
    public static final int notOk=16;

    public static final int needAudioBluetoothPermission=17;
    public static final int needCameraBluetoothPermission=18;
    public static final int needAudioAndCameraBluetoothPermission=19;
}
