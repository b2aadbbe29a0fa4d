/*
 * Stand-in for Firebase's push token service: one random token per installation, kept in the
 * app's private storage, and only where Google Play services are on the device.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.security.SecureRandom;

import i2.g_2;

public class FirebaseInstanceId {
    public final FirebaseApp app;

    public FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        // New object per call; Firebase hands back one instance per app.
        return new FirebaseInstanceId(app);
    }

    public String getToken(String senderId, String scope) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return token();
    }

    public g_2<String> e() {
        try {
            return new g_2<>(token(), null);
        } catch (IOException e) {
            return new g_2<>(null, e);
        }
    }

    private String token() throws IOException {
        Context context = app.context;
        if (l1.e_2.d.b(context, l1.f_2.a) != 0) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        SharedPreferences prefs = context.getSharedPreferences("FirebaseInstanceId", Context.MODE_PRIVATE);
        synchronized (FirebaseInstanceId.class) {
            String token = prefs.getString("token", null);
            if (token == null) {
                // The token is made locally from 32 random bytes; Firebase gets its token from its
                // servers.
                byte[] random = new byte[32];
                new SecureRandom().nextBytes(random);
                token = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                prefs.edit().putString("token", token).commit();
            }
            return token;
        }
    }
}
