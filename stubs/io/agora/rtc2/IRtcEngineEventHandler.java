// Stand-in for Agora RTC's event handler (not the vendor's library): the callbacks the app
// overrides, each a no-op here. The RtcEngine stand-in calls them.
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {

    public IRtcEngineEventHandler() {}

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onUserJoined(int uid, int elapsed) {}

    public void onUserOffline(int uid, int reason) {}

    public void onTokenPrivilegeWillExpire(String token) {}

    public void onFacePositionChanged(int imageWidth, int imageHeight, AgoraFacePositionInfo[] faces) {}

    public static class AgoraFacePositionInfo {
    }
}
