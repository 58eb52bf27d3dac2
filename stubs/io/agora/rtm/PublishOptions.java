// Stand-in for Agora RTM's PublishOptions (not the vendor's library).
package io.agora.rtm;

public class PublishOptions {

    String customType;

    public PublishOptions() {}

    public void setCustomType(String customType) {
        this.customType = customType;
    }
}
