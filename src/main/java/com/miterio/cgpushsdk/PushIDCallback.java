/*
 * Receives the token, possibly null, that FetchPushIdTask fetched.
 */
package com.miterio.cgpushsdk;

public interface PushIDCallback {
    void onPushId(String pushId);
}
