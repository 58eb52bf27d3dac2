// Stand-in for Agora RTC's Constants (not the vendor's library): the values the app uses.
package io.agora.rtc2;

public class Constants {
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;

    private Constants() {}
}
