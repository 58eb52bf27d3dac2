// Stand-in for Firebase Messaging's RemoteMessage (not the vendor's library): a data message,
// built by the host (a test) from its key/value pairs.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
