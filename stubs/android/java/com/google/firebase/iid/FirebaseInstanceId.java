// Stand-in for Firebase Instance ID: FirebaseInstanceId. There are no Firebase servers here; the
// push token is made once, on first use, and kept for the life of the app process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null in this stub, unlike Firebase, whose getToken can give null until a token has
     * been generated.
     */
    public synchronized String getToken() {
        if (token == null) {
            token = "stand-in-push-token-" + UUID.randomUUID();
        }
        return token;
    }
}
