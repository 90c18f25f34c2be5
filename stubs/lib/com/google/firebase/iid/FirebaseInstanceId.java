/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid). No registry serves the
 * 2019, AndroidX-free Firebase, and the real one gets its token only from Google's servers. This
 * plain stand-in has the two members the app calls: it issues a random push token once and keeps
 * it in memory for the life of the process (the app stores it under "fcm_id").
 */
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId();
        return instance;
    }

    public synchronized String getToken() {
        // The token is never null here, unlike the real getToken, which returns null until a token
        // exists.
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes)
                hex.append(String.format("%02x", b));
            token = hex.toString();
        }
        return token;
    }
}
