/*
 * Contract of the push and OTP SDK: obtain or set a push id, register profiles from a profile
 * string, list, read, refresh or remove them by client id, and read OTPs, tokens and an error
 * code.
 */
package com.miterio.cgpushsdk;

import java.util.ArrayList;

public interface CGPushSdk {
    void fetchPushId(String senderId, PushIDCallback callback);

    int setPushId(String pushId);

    int getErrorCode();

    String getVersion();

    ArrayList listClientIds();

    String getOtp(String clientId);

    Profile getProfile(String clientId);

    int refreshPushId(String clientId);

    int removeProfile(String clientId);

    RegInfo register(String strProfile);

    UpdateInfo[] getUpdates();

    String createToken();

    String parseMessage(String message);
}
