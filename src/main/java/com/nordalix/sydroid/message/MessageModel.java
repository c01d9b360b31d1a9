package com.nordalix.sydroid.message;

/**
 * One conversation row: the peer number of an account ("local") with its last message and time.
 * isChecked is the list's selection mark (2 unchecked, 1 checked, 0 hidden) and is not stored.
 */
public class MessageModel {
    private String number;
    private String name;
    private String msg;
    private long actionTime;
    private String local;
    private int isChecked;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getActionTime() {
        return actionTime;
    }

    public void setActionTime(long actionTime) {
        this.actionTime = actionTime;
    }

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public int getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(int isChecked) {
        this.isChecked = isChecked;
    }
}
