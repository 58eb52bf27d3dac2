// Stand-in for Agora RTM's SubscribeOptions (not the vendor's library). withMessage decides
// whether the subscriber is handed the channel's messages.
package io.agora.rtm;

public class SubscribeOptions {

    boolean withMessage = true;

    public SubscribeOptions() {}

    public void setWithMessage(boolean withMessage) {
        this.withMessage = withMessage;
    }
}
