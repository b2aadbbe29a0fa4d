/*
 * Runs the push ID lookup off the main thread for CGPushSdkImpl.fetchPushId. doInBackground checks
 * a status code and, only when it is 0, asks FirebaseInstanceId for an FCM token for the sender
 * ID, then records the outcome in the owner's errorCode. onPostExecute hands the token, possibly
 * null, to the owner's callback.
 */
package com.miterio.cgpushsdk;

import android.os.AsyncTask;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

final class FetchPushIdTask extends AsyncTask<String, Void, String> {

    public final CGPushSdkImpl owner;

    public FetchPushIdTask(CGPushSdkImpl owner) {
        this.owner = owner;
    }

    @Override
    public final String doInBackground(String... params) {
        String token = null;

        SentinelHolder err = new SentinelHolder();
        String senderId = params[0];

        l1.e_2 availability = l1.e_2.d;
        int statusCode = availability.b(owner.activity, l1.f_2.a);
        err.value = statusCode;
        boolean available;
        if (statusCode != 0) {
            availability.d(statusCode);
            available = false;
        } else {
            available = true;
        }

        if (available) {
            try {
                FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance(FirebaseApp.getInstance());
                token = instanceID.getToken(senderId, "FCM");
            } catch (IOException e) {
                e.printStackTrace();
                err.value = 25402;
            }
        } else {
            err.value = 25401;
        }

        // err then holds 25401 after a nonzero status, 25402 after an IOException, or 0 if
        // getToken simply returned null.
        if (token == null) {
            owner.errorCode = err.value;
        } else {
            owner.errorCode = 0;
        }
        return token;
    }

    @Override
    public final void onPostExecute(String pushId) {
        super.onPostExecute(pushId);
        if (owner.callback != null) {
            owner.callback.onPushId(pushId);
        }
    }
}
