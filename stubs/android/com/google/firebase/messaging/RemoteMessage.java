// Stand-in for Firebase's RemoteMessage (firebase-messaging is served only as an Android archive
// whose dependencies Maven can't put on a class path): a push message's data pairs.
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
