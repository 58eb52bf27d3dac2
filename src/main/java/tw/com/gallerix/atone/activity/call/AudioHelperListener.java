/*
 * Callback through which AudioHelper reports speaker and mute changes.
 */
package tw.com.gallerix.atone.activity.call;

public interface AudioHelperListener {
    void turnOnSpeaker(boolean isTurnSpeakerOn);
    void turnOnMute(boolean isMuteOn);
}
