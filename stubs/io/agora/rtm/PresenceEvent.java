// Stand-in for Agora RTM's PresenceEvent (not the vendor's library): the type only; the
// RtmClient stand-in sends no presence events.
package io.agora.rtm;

public class PresenceEvent {
}
