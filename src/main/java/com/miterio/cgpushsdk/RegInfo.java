/*
 * Plain holder of a registration's result, as the SDK's register call returns it.
 */
package com.miterio.cgpushsdk;

public class RegInfo {
    public String regUrl;
    public String account;
    public String pushId;
    public String psAccountId;
    public String token;
    public String serialNumber;
    public String clientId;
}
