/*
 * Immutable holder for one contact number. Each field is set once in the constructor and read back
 * through its getter.
 */
package com.jalvoria.contacts;

/**
 * One phone-book number; no field is ever null.
 */
public class KaguPhones {
    private final String displayName;
    private final String phoneNum;
    private final String pinYin;
    private final String nickName;

    /**
     * Argument order is name, number, pinYin, nickName; YaloeApplication passes display name,
     * number, sort key and "".
     */
    public KaguPhones(String displayName, String phoneNum, String pinYin, String nickName) {
        this.displayName = displayName == null ? "" : displayName;
        this.phoneNum = phoneNum == null ? "" : phoneNum;
        this.pinYin = pinYin == null ? "" : pinYin;
        this.nickName = nickName == null ? "" : nickName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getPinYin() {
        return pinYin;
    }
}
