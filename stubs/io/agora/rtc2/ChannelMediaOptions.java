// Stand-in for Agora RTC's ChannelMediaOptions (not the vendor's library): the options the app
// sets when joining a channel.
package io.agora.rtc2;

public class ChannelMediaOptions {
    public Integer clientRoleType;
    public Integer channelProfile;
    public Boolean publishMicrophoneTrack;
    public Boolean publishCameraTrack;
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;

    public ChannelMediaOptions() {}
}
