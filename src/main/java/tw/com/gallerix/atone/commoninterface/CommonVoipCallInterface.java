/*
 * Call-side steps shared by call implementations, from push notification through progressing,
 * connecting and established to ended, plus a finish step with two flags.
 */
package tw.com.gallerix.atone.commoninterface;

public interface CommonVoipCallInterface {

    // 共通的Call端在Call結束的時候同樣會做一些事情
    public void finishCallCommonProcess(boolean reportToServer, boolean finishAtOnce);

    // 共通的Call端第一個Event
    public void onShouldSendAudioPushNotificationCommonProcess();

    // 共通的Call端其中一個Event
    public void onCallProgressingCommonProcess();

    // 共通的Call端其中一個Event
    public void onCallConnectingCommonProcess();

    // 共通的Call端通話中Event，通話計時初始化
    public void onAudioCallEstablishedCommonProcess();

    // 共通的Call端掛斷通話
    public void onAudioCallEndedCommonProcess();


}
