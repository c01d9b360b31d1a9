package com.nordalix.sydroid.setting;

/**
 * One profile row: the field label (tag) and its value (msg).
 */
public class PersonInfoItemModel {
    private String tag;
    private String msg;

    public PersonInfoItemModel(String tag, String msg) {
        this.tag = tag;
        this.msg = msg;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
