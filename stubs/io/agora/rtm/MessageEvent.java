// Stand-in for Agora RTM's MessageEvent (not the vendor's library): one published message, as
// the RtmClient stand-in delivers it to the other subscribers of the channel.
package io.agora.rtm;

/**
 * Holds only message and custom type; the SDK's event also names the publisher and channel.
 */
public class MessageEvent {

    private final String message;
    private final String customType;

    MessageEvent(String message, String customType) {
        this.message = message;
        this.customType = customType;
    }

    public String getMessage() {
        return message;
    }

    public String getCustomType() {
        return customType;
    }
}
