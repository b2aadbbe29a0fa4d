/*
 * One getUpdates result: a motp profile's identifiers and its encrypted token.
 */
package com.miterio.cgpushsdk;

public class UpdateInfo {
    public String serialNumber;
    public String token;
    public String pushUrl;
    public String clientId;
    public String account;
}
