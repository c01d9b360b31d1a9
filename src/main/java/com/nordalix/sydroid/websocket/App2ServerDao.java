/*
 * Builds the JSON text of each request the app sends to the dispatch server over WebSocket. Every
 * public method goes through build, which takes the common fields from newRequest (method
 * "request", the action, the stored IDENTITY_TOKEN, a uuid and the current time in milliseconds)
 * and then appends the caller's fields, given as alternating name and value arguments. Conference
 * requests pass the conference's own uuid, and the others get a fresh random UUID from newId. The
 * methods only return strings and leave sending to the caller, and a JSON failure is logged and
 * yields an empty string.
 */
package com.nordalix.sydroid.websocket;

import android.util.Log;

import com.nordalix.sydroid.Engine;

import java.util.List;
import java.util.UUID;

import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App发给调度服务器的WebSocket请求。每个请求都带 method、action、token、uuid、timestamp；
 * 会议类请求的uuid是会议的uuid，其余请求的uuid是新生成的请求编号，响应原样带回。
 */
public class App2ServerDao {

    private static final String TAG = App2ServerDao.class.getCanonicalName();

    /**
     * 请求的公共字段，token取自登录调度服务器时保存的IDENTITY_TOKEN
     */
    private static JSONObject newRequest(String action, String uuid) throws JSONException {
        JSONObject requestObject = new JSONObject();
        requestObject.put("method", "request");
        requestObject.put("action", action);
        // The token is read each time a request is built, so a token saved by a later login shows
        // up in the next request without any reset here.
        requestObject.put("token", Engine.getInstance().getConfigurationService()
                .getString(NgnConfigurationEntry.IDENTITY_TOKEN, NgnConfigurationEntry.DEFAULT_IDENTITY_TOKEN));
        requestObject.put("uuid", uuid);
        requestObject.put("timestamp", System.currentTimeMillis());
        return requestObject;
    }

    /**
     * Fields alternate name and value, so ("number", n, "type", 0) puts number=n and type=0. With
     * 5 elements, i takes the values 0 and 2, and at i=4 the test 4+1<5 fails, so a trailing
     * unpaired element is ignored. Each name must be a String, or the cast throws
     * ClassCastException, which is not caught here.
     */
    private static String build(String action, String uuid, Object... fields) {
        try {
            JSONObject requestObject = newRequest(action, uuid);
            for (int i = 0; i + 1 < fields.length; i += 2) {
                requestObject.put((String) fields[i], fields[i + 1]);
            }
            return requestObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, action + "请求生成异常=" + e);
            return "";
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    /**
     * 身份验证
     */
    public static String sendAuthentication() {
        return build("authentication", newId());
    }

    /**
     * 心跳检测
     */
    public static String sendKeepalive() {
        return build("keepalive", newId());
    }

    /**
     * 获取电话状态（在线号码）列表
     */
    public static String sendPhoneList() {
        return build("get_phone_state", newId());
    }

    /**
     * 获取会议组列表
     */
    public static String sendConferenceList() {
        return build("conference_list", newId());
    }

    /**
     * 获取某个会议组的详情（成员列表）
     */
    public static String sendConferenceDetail(String uuid) {
        return build("conference_detail", uuid);
    }

    /**
     * 发起新会议：请求的uuid即新会议的uuid，发起人为主持人，members为被邀请的号码
     */
    public static String sendConferenceCreate(String name, String password, List<String> members) {
        // The members list is copied into a JSON array in list order. The new conference's uuid is
        // generated here, so the caller learns it only from the server's reply.
        return build("conference_create", newId(), "name", name, "password", password,
                "members", new JSONArray(members));
    }

    /**
     * 修改成员的说话权限：type 0 发言、1 聆听；flag 0 禁止、1 允许
     */
    public static String sendConferenceFloor(String uuid, String number, int type, int flag) {
        // type and flag go into the JSON as numbers, not strings.
        return build("conference_floor_change", uuid, "number", number, "type", type, "flag", flag);
    }

    /**
     * 变更会议主持人
     */
    public static String sendConferenceHostChange(String uuid, String number) {
        return build("conference_host_change", uuid, "number", number);
    }

    /**
     * 添加成员进入会议
     */
    public static String sendConferenceAddMember(String uuid, String number) {
        return build("conference_add_member", uuid, "number", number);
    }

    /**
     * 将成员移出会议（成员也可移出自己，即离开会议）
     */
    public static String sendConferenceDelMember(String uuid, String number) {
        return build("conference_del_member", uuid, "number", number);
    }

    /**
     * 结束会议
     */
    public static String sendConferenceRelease(String uuid) {
        return build("conference_release", uuid);
    }

    /**
     * 发送短信给number，由调度服务器转发给对方
     */
    public static String sendIMMsg(String number, String text) {
        // send_time is a string of milliseconds, while timestamp is a number. They come from two
        // separate clock reads, so they can differ slightly.
        return build("send_msg", newId(), "receiver", number, "msg", text,
                "send_time", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * 举报号码
     */
    public static String sendReport(String number) {
        return build("report", newId(), "number", number);
    }
}
