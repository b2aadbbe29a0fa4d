/*
 * Profile plus the fields getProfile reads from a motpprofile entry.
 */
package com.miterio.cgpushsdk;

public class MOTPProfile extends Profile {
    public String pushUrl;
    public String ikName;
    public String serialNumber;
    public String account;
}
