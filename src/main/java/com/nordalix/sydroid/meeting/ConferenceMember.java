package com.nordalix.sydroid.meeting;

/**
 * One member of a conference. uuid is the member's channel id on the dispatch server. floor holds
 * two flags: 1 may speak, 2 may listen (3 both). An empty member is the "add" tile of the grids.
 */
public class ConferenceMember {
    private String phone;
    private String name;
    private String uuid;
    private int floor;
    private int status;
    private boolean host;
    private boolean talking;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean getHost() {
        return host;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    public boolean isTalking() {
        return talking;
    }

    public void setTalking(boolean talking) {
        this.talking = talking;
    }
}
