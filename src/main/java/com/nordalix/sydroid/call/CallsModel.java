package com.nordalix.sydroid.call;

/**
 * One call history row of an account ("local"). type: 0 voice in, 1 voice out, 2 video in,
 * 3 video out. connected is 1 when the call was answered, 0 when not. isChecked is the list's
 * selection mark (2 unchecked, 1 checked, 0 hidden) and is not stored.
 */
public class CallsModel {
    private Long id;
    private String number;
    private String name;
    private int type;
    private int connected;
    private long startTime;
    private long duration;
    private String local;
    private int isChecked;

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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getConnected() {
        return connected;
    }

    public void setConnected(int connected) {
        this.connected = connected;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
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
