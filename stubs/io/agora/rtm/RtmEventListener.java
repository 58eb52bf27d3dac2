// Stand-in for Agora RTM's event listener (not the vendor's library): the callbacks the app
// overrides, each a no-op by default. The RtmClient stand-in calls onMessageEvent only.
package io.agora.rtm;

public interface RtmEventListener {
    default void onMessageEvent(MessageEvent event) {}

    default void onPresenceEvent(PresenceEvent event) {}

    default void onTopicEvent(TopicEvent event) {}
}
