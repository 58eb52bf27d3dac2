// Stand-in for Agora RTM's TopicEvent (not the vendor's library): the type only; the RtmClient
// stand-in sends no topic events.
package io.agora.rtm;

public class TopicEvent {
}
