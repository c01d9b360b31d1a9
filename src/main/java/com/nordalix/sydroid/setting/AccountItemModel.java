/*
 * Holds one account row for a list: an avatar drawable id, the account name and its SIP identity,
 * all given to the constructor and each replaceable through its setter.
 */
package com.nordalix.sydroid.setting;

/**
 * One account row: avatar drawable id, account name and its SIP identity.
 */
public class AccountItemModel {
    /**
     * A drawable resource id, not a bitmap.
     */
    private int srcID;
    private String name;
    private String num;

    public AccountItemModel(int srcID, String name, String num) {
        this.srcID = srcID;
        this.name = name;
        this.num = num;
    }

    public int getSrcID() {
        return srcID;
    }

    public void setSrcID(int srcID) {
        this.srcID = srcID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }
}
