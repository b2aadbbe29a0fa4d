/*
 * Fields getProfile copies from a stored entry's ClientID, Type and PushID.
 */
package com.miterio.cgpushsdk;

public class Profile {
    public String clientId;
    public String type;
    public String pushId;
}
