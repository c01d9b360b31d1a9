package com.nordalix.sydroid.message;

/**
 * One chat message of an account ("local") with the peer "number". self is true for a message this
 * account sent. type is one of ChatType (TYPE_TEXT unless set); path is the media of non-text
 * types.
 */
public class ChatModel {
    private Long id;
    private String number;
    private String name;
    private String text;
    private int type = ChatType.TYPE_TEXT;
    private String path;
    private boolean self;
    private long actionTime;
    private String local;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelf() {
        return self;
    }

    public void setSelf(boolean self) {
        this.self = self;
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
}
