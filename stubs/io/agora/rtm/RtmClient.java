// Stand-in for Agora RTM's RtmClient (not the vendor's library). There is no signaling server:
// the clients of one channel meet inside this process (a static map of channel to subscribed
// clients), so a second party (another client, e.g. a test's) can publish and receive.
// publish() hands a MessageEvent to the listener of every other client subscribed to the channel
// with messages. Callbacks are called synchronously on the calling thread, to keep runs
// deterministic under Robolectric; every callback argument may be null.
package io.agora.rtm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RtmClient {

    /** Subscribed clients (with their options) by channel name. Guarded by itself. */
    private static final Map<String, Map<RtmClient, SubscribeOptions>> CHANNELS = new HashMap<>();

    final RtmConfig config;

    private RtmClient(RtmConfig config) {
        this.config = config;
    }

    public static RtmClient create(RtmConfig config) throws Exception {
        return new RtmClient(config);
    }

    /**
     * The token is ignored and login always succeeds here, unlike the SDK, which checks it with
     * the Agora service and can report onFailure.
     */
    public void login(String token, ResultCallback<Void> callback) {
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * No prior login is required in this stub, unlike the SDK, which fails a subscribe made before
     * login.
     */
    public void subscribe(String channelName, SubscribeOptions options, ResultCallback<Void> callback) {
        synchronized (CHANNELS) {
            Map<RtmClient, SubscribeOptions> members = CHANNELS.get(channelName);
            if (members == null) {
                members = new LinkedHashMap<>();
                CHANNELS.put(channelName, members);
            }
            members.put(this, options != null ? options : new SubscribeOptions());
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public void unsubscribe(String channelName, ResultCallback<Void> callback) {
        synchronized (CHANNELS) {
            Map<RtmClient, SubscribeOptions> members = CHANNELS.get(channelName);
            if (members != null) {
                members.remove(this);
                if (members.isEmpty()) {
                    CHANNELS.remove(channelName);
                }
            }
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /** The SDK's client is released here; the stand-in holds nothing native. */
    public static int release() {
        // The client stays usable and keeps its channel entries after this, unlike the SDK, whose
        // release destroys the client.
        return 0;
    }

    public void publish(String channelName, String message, PublishOptions options, ResultCallback<Void> callback) {
        String customType = options != null ? options.customType : null;
        List<RtmClient> receivers = new ArrayList<>();
        synchronized (CHANNELS) {
            Map<RtmClient, SubscribeOptions> members = CHANNELS.get(channelName);
            if (members != null) {
                for (Map.Entry<RtmClient, SubscribeOptions> member : members.entrySet()) {
                    if (member.getKey() != this && member.getValue().withMessage) {
                        receivers.add(member.getKey());
                    }
                }
            }
        }
        for (RtmClient receiver : receivers) {
            if (receiver.config.eventListener != null) {
                receiver.config.eventListener.onMessageEvent(new MessageEvent(message, customType));
            }
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public void logout(ResultCallback<Void> callback) {
        synchronized (CHANNELS) {
            for (Map<RtmClient, SubscribeOptions> members : CHANNELS.values()) {
                members.remove(this);
            }
            CHANNELS.values().removeIf(Map::isEmpty);
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }
}
