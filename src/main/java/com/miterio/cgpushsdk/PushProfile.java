/*
 * Holds a push profile's server, user, key, signature, session and token values, with status
 * defaulting to 1.
 */
package com.miterio.cgpushsdk;

public final class PushProfile {
    public String serverUrl;
    public String userName;
    public String publicKey;
    public byte[] signature;
    public String sessionId;
    public String deviceToken;
    public byte status = 1;
    public String profileName;

    public PushProfile(String profileName) {
        this.profileName = profileName;
    }
}
