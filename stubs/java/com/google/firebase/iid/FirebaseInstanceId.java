// Stand-in for Firebase's FirebaseInstanceId, written from FCMInstanceIDListenerService: getToken() gives
// a token this stand-in makes once per process and keeps.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final String token = "standin-" + UUID.randomUUID();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public String getToken() {
        return token;
    }
}
