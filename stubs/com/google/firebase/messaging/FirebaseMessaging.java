/* Stand-in for Firebase Cloud Messaging: hands on the installation's token service. */
package com.google.firebase.messaging;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessaging {
    public final FirebaseInstanceId b;

    public FirebaseMessaging(FirebaseInstanceId instanceId) {
        b = instanceId;
    }

    public static FirebaseMessaging getInstance(FirebaseApp app) {
        return new FirebaseMessaging(FirebaseInstanceId.getInstance(app));
    }
}
