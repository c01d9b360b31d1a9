package com.nordalix.sydroid.meeting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One conference as the dispatch server lists it. con_id is its uuid and hostseatname the host's
 * number. list_CGMember holds the members keyed by phone number; the WebSocket thread fills it
 * while screens read it.
 */
public class ConferenceInfo {
    private String con_id;
    private String groupname;
    private String hostseatname;
    private String password;
    private String createtime;
    private String size;
    private final Map<String, ConferenceMember> list_CGMember = new ConcurrentHashMap<>();

    public String getCon_id() {
        return con_id;
    }

    public void setCon_id(String con_id) {
        this.con_id = con_id;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public String getHostseatname() {
        return hostseatname;
    }

    public void setHostseatname(String hostseatname) {
        this.hostseatname = hostseatname;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public Map<String, ConferenceMember> getList_CGMember() {
        return list_CGMember;
    }
}
