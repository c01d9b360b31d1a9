/*
 * Parses JSON text frames from a WebSocket client and routes each by its "method" field
 * ("request", "response" or "broadcast") and then its "action" field. Requests must carry the
 * configured identity token and are answered on the same client. Responses and broadcasts update
 * shared static state in SYDroid: contact online states, and a conference map whose entries each
 * hold a member map keyed by phone number. Changes are announced through Android broadcast intents
 * named in NativeService. Conference entries are stored before their details are requested,
 * because the detail response is only applied to a conference already in the map. Each method that
 * reads JSON catches and logs JSONException, so a malformed or incomplete message is dropped
 * without a reply.
 */
package com.nordalix.sydroid.websocket;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.nordalix.sydroid.Engine;
import com.nordalix.sydroid.MainActivity;
import com.nordalix.sydroid.NativeService;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.contacts.ContactsModel;
import com.nordalix.sydroid.greendao.gen.GreenDaoManager;
import com.nordalix.sydroid.meeting.ConferenceInfo;
import com.nordalix.sydroid.meeting.ConferenceMember;
import com.nordalix.sydroid.message.ChatModel;
import com.nordalix.sydroid.util.TimeUtil;

import java.util.Map;

import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket消息处理类
 */

public class WebSocketHandler {

    private static final String TAG = "WebSocketHandler";

    /**
     * Entry point for one received frame. An empty message is ignored. Otherwise the text is
     * parsed as a JSON object and dispatched to a private handler, or answered directly for the
     * two request actions. Unknown methods or actions fall through and are ignored.
     */
    public void handlerMessage(WebSocketEvent event, JWebSocketClient client){
        String msg = event.getMessage();
        Log.i(TAG, "解析收到的消息,msg=" + msg);
        if(TextUtils.isEmpty(msg)) {
            return;
        }

        try {
            JSONObject msgObject = new JSONObject(msg);
            // getString throws JSONException when the key is absent, so a frame without "method"
            // or "action" goes straight to the catch block below. Because "action" is read before
            // the method is compared, it is required even for methods that are then ignored.
            String method = msgObject.getString("method");
            if(!TextUtils.isEmpty(method)){
                String action = msgObject.getString("action");

                if(method.equals("request")){   // 请求类
                    String token = msgObject.getString("token");
                    // A request whose token is empty or differs from the identity token in the
                    // configuration service gets no reply at all. The sender sees silence rather
                    // than an error.
                    if(TextUtils.isEmpty(token)
                            || !token.equals(Engine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_TOKEN, NgnConfigurationEntry.DEFAULT_IDENTITY_TOKEN))) {
                        return;
                    }
                    JSONObject replyObject = new JSONObject();
                    switch (action){
                        // The reply echoes the same token and adds the local send time in
                        // milliseconds, so a keepalive request is answered in a single round trip.
                        case "keepalive": // 心跳检测请求
                            replyObject.put("method", "response");
                            replyObject.put("action", "keepalive");
                            replyObject.put("token", token);
                            replyObject.put("result", "success");
                            replyObject.put("timestamp", System.currentTimeMillis());
                            client.send(replyObject.toString());
                            break;
                        case "receive_msg": // 收到消息
                            replyObject.put("method", "response");
                            replyObject.put("action", "receive_msg");
                            replyObject.put("token", token);
                            // The reply carries the request's uuid, which pairs the
                            // acknowledgement with the message it confirms. A missing uuid throws
                            // here, before anything is sent.
                            replyObject.put("uuid", msgObject.getString("uuid"));
                            replyObject.put("timestamp", System.currentTimeMillis());
                            // A "failure" reply is sent only when sender, msg and send_time are
                            // all present but one of them is empty. If any of the three keys is
                            // missing, getString throws and no reply is sent. The message is
                            // stored before "success" is written, so the acknowledgement follows
                            // the database insert.
                            if(!TextUtils.isEmpty(msgObject.getString("sender"))
                                    && !TextUtils.isEmpty(msgObject.getString("msg"))
                                    && !TextUtils.isEmpty(msgObject.getString("send_time"))) {
                                receiveMsg(msgObject.getString("sender"),
                                        msgObject.getString("msg"),
                                        msgObject.getString("send_time"));
                                replyObject.put("result", "success");
                            } else {
                                replyObject.put("result", "failure");
                            }
                            client.send(replyObject.toString());
                            break;
                        default:
                            break;
                    }
                } else if(method.equals("response")) { // 响应类
                    switch (action){
                        // Keepalive responses need no handling; they are accepted and dropped.
                        case "keepalive":  // 心跳检测响应
                            break;
                        case "authentication": // 身份验证响应
                            receiveAuthentication(msgObject, client);
                            break;
                        case "get_phone_state": // 获取电话状态响应
                            receivePhoneStateList(msgObject);
                            break;
                        case "report": // 上报响应
                            // The toast is posted to the main looper so it is shown on the UI
                            // thread, whichever thread delivered this frame. The response's result
                            // field is not checked here.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                Toast.makeText(SYDroid.getInstance(), "举报成功！", Toast.LENGTH_SHORT).show();
                            });
                            break;
                        case "conference_list":  // 调度返回的会议组列表
                            receiveConferenceList(msgObject, client);
                            break;
                        case "conference_detail": // 向调度获取某个会议组的详情列表
                            receiveConferenceDetail(msgObject);
                            break;
                        default:
                            break;
                    }
                } else if(method.equals("broadcast")){ // 广播类
                    switch (action){
                        case "conference_create": // 调度发起新的会议
                            broadcastConferenceCreate(msgObject, client);
                            break;
                        case "conference_release": // 调度释放旧的会议
                            broadcastConferenceRelease(msgObject);
                            break;
                        case "conference_add_member": // 调度添加新会员进入会议
                            broadcastConferenceAddMember(msgObject);
                            break;
                        case "conference_del_member": // 调度释放会员离开会议
                            broadcastConferenceDelMember(msgObject);
                            break;
                        case "conference_floor_change": // 调度修改成员的说话权限
                            broadcastConferenceFloorChange(msgObject);
                            break;
                        case "conference_start_talking": // 调度某个成员开始说话
                            broadcastConferenceStartTalking(msgObject);
                            break;
                        case "conference_stop_talking": // 调度某个成员停止说话
                            broadcastConferenceStopTalking(msgObject);
                            break;
                        case "conference_host_change": // 调度变更会议主持人
                            broadcastConferenceHostChange(msgObject);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (JSONException e) {
            // Every JSON error raised while dispatching, including those from the request replies,
            // ends here. The frame is logged and discarded.
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * 接收：身份验证响应事件
     */
    private void receiveAuthentication(JSONObject msgObject, JWebSocketClient client){
        // Only a "success" result triggers the follow-up. The phone list is sent first, then the
        // conference list request. The answer to the second arrives later as a "conference_list"
        // response.
        try {
            if("success".equals(msgObject.getString("result"))){
                // 身份验证成功，推送电话列表和会议列表
                client.send(App2ServerDao.sendPhoneList());
                client.send(App2ServerDao.sendConferenceList());
            }
        } catch (JSONException e) {
            Log.i(TAG, "receiveAuthentication(),异常=" + e);
        }
    }

    /**
     * 接收: 电话状态列表响应事件
     */
    private void receivePhoneStateList(JSONObject msgObject){
        // The snapshot is applied only when result is "success" and update is "0"; any other
        // update value leaves every contact state unchanged.
        try {
            if("success".equals(msgObject.getString("result"))
                    && "0".equals(msgObject.getString("update"))){
                JSONArray dataArray = msgObject.getJSONArray("data");
                // All known contacts are reset to state 0 before the list is applied, so contacts
                // absent from the data array end at 0. For example, with contacts 1001 and 1002
                // and data listing 1002 and 9999, 1001 ends at 0 and 1002 at 1. 9999 is skipped
                // because it is not in CONTACTS_MODEL_MAP.
                for (Map.Entry<String, ContactsModel> contactsModelEntry : SYDroid.CONTACTS_MODEL_MAP.entrySet()) {
                    contactsModelEntry.getValue().setState(0);
                }
                // A missing "phone" key in any element throws and stops the loop. Elements before
                // it have already been set to 1, and the rest keep the 0 from the reset.
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject phoneObject = dataArray.getJSONObject(i);
                    if(phoneObject != null){
                        String number = phoneObject.getString("phone");
                        if(!TextUtils.isEmpty(number)){
                            ContactsModel contactsModel = SYDroid.CONTACTS_MODEL_MAP.get(number);
                            if(contactsModel != null){
                                contactsModel.setState(1);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.i(TAG, "receivePhoneStateList(),异常=" + e);
        }
    }

    /**
     * 接收：短信响应事件
     */
    private void receiveMsg(String sender, String msg, String sendTime) {
        // Builds one incoming chat record and stores it, then notifies listeners. The caller has
        // already checked that all three arguments are non-empty.
        ChatModel chat = new ChatModel();
        try {
            // send_time is expected to be epoch milliseconds as decimal text. A value such as
            // "abc" fails to parse, and the record falls back to the local current time instead of
            // being rejected.
            long startTime = Long.parseLong(sendTime);
            chat.setActionTime(startTime);
        } catch (Exception e) {
            chat.setActionTime(System.currentTimeMillis());
        }
        // The display name comes from the contact stored under the current account for this
        // number. With no such contact, the raw sender number is used as the name.
        ContactsModel contactsModel = GreenDaoManager.getInstance().getContactByNumber(sender, MainActivity.getAccount());
        if (contactsModel != null) {
            chat.setName(contactsModel.getName());
        } else {
            chat.setName(sender);
        }

        chat.setNumber(sender);
        chat.setSelf(false);
        chat.setText(msg);
        chat.setLocal(MainActivity.getAccount());

        // The record is saved before the broadcast so that receivers reloading chat data will find
        // it.
        GreenDaoManager.getInstance().addChat(chat);

        SYDroid.getInstance().sendBroadcast(new Intent(NativeService.UPDATE_SMS_DATA_EVENT));
    }

    /**
     * 接收：调度返回的会议组列表
     */
    private void receiveConferenceList(JSONObject msgObject, JWebSocketClient client) {
        // Replaces the whole conference map with the server's list and requests the details of
        // each entry in turn.
        try {
            if ("success".equals(msgObject.getString("result"))) {
                // Clearing first means conferences missing from the new list disappear, along with
                // any member data collected for them.
                SYDroid.CONFERENCE_INFO_MAP.clear();
                JSONArray listArray = msgObject.getJSONArray("list");
                for (int i = 0; i < listArray.length(); i++) {
                    JSONObject infoObject = listArray.getJSONObject(i);
                    String groupname = infoObject.getString("name");
                    String uuid = infoObject.getString("uuid");
                    String hostseatname = "";
                    // host and password are optional and default to an empty string. name, uuid,
                    // size and createtime are required: a missing one throws and ends the loop,
                    // leaving only the earlier entries in the map and sending no list-update
                    // broadcast.
                    try {
                        hostseatname = infoObject.getString("host");
                    }catch (JSONException e){

                    }
                    String password = "";
                    try {
                        password = infoObject.getString("password");
                    }catch (JSONException e){

                    }
                    String size = infoObject.getString("size");
                    long createTime = infoObject.getLong("createtime");

                    ConferenceInfo conferenceInfo = new ConferenceInfo();
                    conferenceInfo.setCon_id(uuid);
                    conferenceInfo.setHostseatname(hostseatname);
                    conferenceInfo.setGroupname(groupname);
                    conferenceInfo.setPassword(password);
                    // createtime is read as a long and stored only as formatted text produced by
                    // TimeUtil.
                    conferenceInfo.setCreatetime(TimeUtil.convertTimeToFormat(createTime));
                    conferenceInfo.setSize(size);

                    // The entry is stored before its detail request is sent, because
                    // receiveConferenceDetail ignores any uuid that is not already in the map.
                    SYDroid.CONFERENCE_INFO_MAP.put(uuid, conferenceInfo);

                    client.send(App2ServerDao.sendConferenceDetail(uuid));
                }
                // One broadcast is sent after the whole list is loaded, not per entry. The details
                // requested above arrive later as separate responses.
                SYDroid.getInstance().sendBroadcast(new Intent(NativeService.UPDATE_CONFERENCE_LIST_EVENT));
            }
        } catch (JSONException e) {
            Log.i(TAG, "receiveConferenceList(),异常=" + e);
        }
    }

    /**
     * 接收：向调度获取某个会议组的详情列表
     */
    private void receiveConferenceDetail(JSONObject msgObject) {
        // Fills the member map of a known conference from a detail response. A uuid that is not in
        // the map is ignored, so details only apply after the list or create handler has stored
        // the conference.
        try {
            if ("success".equals(msgObject.getString("result"))) {
                ConferenceInfo conferenceInfo = SYDroid.CONFERENCE_INFO_MAP.get(msgObject.getString("uuid"));
                if(conferenceInfo != null) {
                    JSONArray listArray = msgObject.getJSONArray("list");
                    for (int i = 0; i < listArray.length(); i++) {
                        JSONObject infoObject = listArray.getJSONObject(i);

                        // Every member field is required; a missing one throws and skips this
                        // member and all that follow.
                        String number = infoObject.getString("number");
                        int floor = infoObject.getInt("floor");
                        boolean isHost = infoObject.getBoolean("host");
                        int status = infoObject.getInt("status");
                        String chn_id = infoObject.getString("chn_id");

                        // A member already present under the same number is left untouched, so a
                        // repeated detail response never overwrites floor, status or host values
                        // set by later broadcasts. No broadcast is sent here.
                        if(conferenceInfo.getList_CGMember().get(number) == null) {
                            ConferenceMember conferenceMember = new ConferenceMember();
                            conferenceMember.setPhone(number);
                            conferenceMember.setUuid(chn_id);
                            conferenceMember.setFloor(floor);
                            conferenceMember.setStatus(status);
                            conferenceMember.setHost(isHost);

                            conferenceInfo.getList_CGMember().put(number, conferenceMember);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.i(TAG, "receiveConferenceDetail(),异常=" + e);
        }
    }

    /**
     * 广播：调度发起新的会议
     */
    private void broadcastConferenceCreate(JSONObject msgObject, JWebSocketClient client) {
        try {
            // Adds a conference announced by the server unless its uuid is already known, which
            // makes a repeated create broadcast a no-op.
            String uuid = msgObject.getString("uuid");
            if(SYDroid.CONFERENCE_INFO_MAP.get(uuid) == null){
                String groupname = msgObject.getString("name");
                String hostseatname = "";
                try {
                    // As in receiveConferenceList, host and password default to empty strings. The
                    // other fields are required, and a missing one means nothing is stored.
                    hostseatname = msgObject.getString("host");
                }catch (JSONException e){

                }
                String password = "";
                try {
                    password = msgObject.getString("password");
                }catch (JSONException e){

                }
                String size = msgObject.getString("size");
                long createTime = msgObject.getLong("createtime");

                ConferenceInfo conferenceInfo = new ConferenceInfo();
                conferenceInfo.setCon_id(uuid);
                conferenceInfo.setHostseatname(hostseatname);
                conferenceInfo.setGroupname(groupname);
                conferenceInfo.setPassword(password);
                conferenceInfo.setCreatetime(TimeUtil.convertTimeToFormat(createTime));
                conferenceInfo.setSize(size);

                SYDroid.CONFERENCE_INFO_MAP.put(uuid, conferenceInfo);
                // Listeners are told about the new conference before its members are known. The
                // detail request sent next fills the members through receiveConferenceDetail.
                SYDroid.getInstance().sendBroadcast(new Intent(NativeService.UPDATE_CONFERENCE_LIST_EVENT));

                client.send(App2ServerDao.sendConferenceDetail(uuid));
            }
        } catch (JSONException e) {
            Log.i(TAG, "broadcastConferenceCreate(),异常=" + e);
        }
    }

    /**
     * 广播：调度释放旧的会议
     */
    private void broadcastConferenceRelease(JSONObject msgObject) {
        // Removes a conference and its members. The list-update broadcast is sent only when the
        // uuid was present, so an unknown uuid produces no event.
        try {
            String uuid = msgObject.getString("uuid");
            if(SYDroid.CONFERENCE_INFO_MAP.get(uuid) != null){
                SYDroid.CONFERENCE_INFO_MAP.remove(uuid);
                SYDroid.getInstance().sendBroadcast(new Intent(NativeService.UPDATE_CONFERENCE_LIST_EVENT));
            }
        } catch (JSONException e) {
            Log.i(TAG, "broadcastConferenceRelease(),异常=" + e);
        }
    }

    /**
     * 广播：调度添加新会员进入会议
     */
    private void broadcastConferenceAddMember(JSONObject msgObject) {
        // All six fields are read before the conference lookup, so a missing field aborts the
        // update even when the conference is unknown.
        try {
            String uuid = msgObject.getString("uuid");
            String number = msgObject.getString("number");
            String chn_id = msgObject.getString("chn_id");
            int floor = msgObject.getInt("floor");
            int status = msgObject.getInt("status");
            boolean isHost = msgObject.getBoolean("host");

            ConferenceInfo conferenceInfo = SYDroid.CONFERENCE_INFO_MAP.get(uuid);
            if(conferenceInfo != null) {
                // An existing member with the same number is kept as it is rather than replaced
                // with the broadcast's values.
                if(conferenceInfo.getList_CGMember().get(number) == null) {
                    ConferenceMember conferenceMember = new ConferenceMember();
                    conferenceMember.setPhone(number);
                    conferenceMember.setUuid(chn_id);
                    conferenceMember.setFloor(floor);
                    conferenceMember.setStatus(status);
                    conferenceMember.setHost(isHost);

                    conferenceInfo.getList_CGMember().put(number, conferenceMember);
                }
                // The intent is sent even when the member already existed. When the added number
                // is the logged-in account, ADD_MEMBER_INTO_CONFERENCE is sent with the uuid. Any
                // other number only triggers a member-status refresh.
                if (MainActivity.getAccount().equals(number)) {
                    Intent addMemberIntent = new Intent(NativeService.ADD_MEMBER_INTO_CONFERENCE);
                    addMemberIntent.putExtra("uuid", uuid);
                    SYDroid.getInstance().sendBroadcast(addMemberIntent);
                }else {
                    Intent updateConferenceIntent = new Intent(NativeService.UPDATE_CONFERENCE_MEMBER_STATUS_EVENT);
                    updateConferenceIntent.putExtra("uuid", uuid);
                    SYDroid.getInstance().sendBroadcast(updateConferenceIntent);
                }
            }
        } catch (JSONException e) {
            Log.i(TAG, "broadcastConferenceAddMember(),异常=" + e);
        }
    }

    /**
     * 广播：调度释放会员离开会议
     */
    private void broadcastConferenceDelMember(JSONObject msgObject) {
        try {
            String uuid = msgObject.getString("uuid");
            String number = msgObject.getString("number");
            // Empty uuid or number is ignored. The status broadcast is sent whenever the
            // conference exists, even if the number was not one of its members.
            if(!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(number)) {
                Log.i(TAG, "broadcastConferenceDelMember(),uuid=" + uuid + ",number=" + number);
                ConferenceInfo conferenceInfo = SYDroid.CONFERENCE_INFO_MAP.get(uuid);
                if(conferenceInfo != null) {
                    conferenceInfo.getList_CGMember().remove(number);
                    Intent intent = new Intent(NativeService.UPDATE_CONFERENCE_MEMBER_STATUS_EVENT);
                    intent.putExtra("uuid", uuid);
                    SYDroid.getInstance().sendBroadcast(intent);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "broadcastConferenceDelMember(),异常=" + e);
        }
    }

    /**
     * 广播：调度修改成员的说话权限
     */
    private void broadcastConferenceFloorChange(JSONObject msgObject) {
        try {
            String uuid = msgObject.getString("uuid");
            String number = msgObject.getString("number");
            // flag and type are both required integers. type selects which of two floor bits
            // changes, and flag selects whether that bit is set or cleared.
            int flag = msgObject.getInt("flag");
            int type = msgObject.getInt("type");

            ConferenceInfo conferenceInfo = SYDroid.CONFERENCE_INFO_MAP.get(uuid);
            if(conferenceInfo != null) {
                ConferenceMember conferenceMember = conferenceInfo.getList_CGMember().get(number);
                if(conferenceMember != null){
                    int oldFloor = conferenceMember.getFloor();
                    // Any old floor outside 0 to 3 matches no case, so newFloor stays at 0.
                    int newFloor = 0;
                    // With type 0 the floor's value-1 bit is cleared when flag is 0 and set
                    // otherwise, and the value-2 bit is kept. For example, old floor 3 with flag 0
                    // becomes 2, and old floor 0 with a non-zero flag becomes 1.
                    if(type == 0){
                        if(flag == 0){
                            switch (oldFloor){
                                case 0:
                                    newFloor = 0;
                                    break;
                                case 1:
                                    newFloor = 0;
                                    break;
                                case 2:
                                case 3:
                                    newFloor = 2;
                                    break;
                            }
                        }else {
                            switch (oldFloor){
                                case 0:
                                case 1:
                                    newFloor = 1;
                                    break;
                                case 2:
                                case 3:
                                    newFloor = 3;
                                    break;
                            }
                        }
                    }else {
                        // With any non-zero type the value-2 bit changes instead and the value-1
                        // bit is kept. For example, old floor 3 with flag 0 becomes 1, and old
                        // floor 1 with a non-zero flag becomes 3.
                        if (flag == 0){
                            switch (oldFloor){
                                case 0:
                                    newFloor = 0;
                                    break;
                                case 1:
                                    newFloor = 1;
                                    break;
                                case 2:
                                    newFloor = 0;
                                    break;
                                case 3:
                                    newFloor = 1;
                                    break;
                            }
                        }else {
                            switch (oldFloor){
                                case 0:
                                    newFloor = 2;
                                    break;
                                case 1:
                                    newFloor = 3;
                                    break;
                                case 2:
                                    newFloor = 2;
                                    break;
                                case 3:
                                    newFloor = 3;
                                    break;
                            }
                        }
                    }
                    // The new floor is stored and listeners are refreshed only when both the
                    // conference and the member are found; otherwise the broadcast is ignored.
                    conferenceMember.setFloor(newFloor);

                    Intent intent = new Intent(NativeService.UPDATE_CONFERENCE_MEMBER_STATUS_EVENT);
                    intent.putExtra("uuid", uuid);
                    SYDroid.getInstance().sendBroadcast(intent);
                }
            }
        } catch (JSONException e) {
            Log.i(TAG, "broadcastConferenceFloorChange(),异常=" + e);
        }
    }

    /**
     * 广播：调度某个成员开始说话
     */
    private void broadcastConferenceStartTalking(JSONObject msgObject) {
        // Marks one member as talking. Unknown conferences or numbers are ignored, and unlike the
        // other member handlers no intent is sent, so listeners see the flag only on their next
        // read.
        try {
            String uuid = msgObject.getString("uuid");
            String number = msgObject.getString("number");

            ConferenceInfo conferenceInfo = SYDroid.CONFERENCE_INFO_MAP.get(uuid);
            if(conferenceInfo != null) {
                ConferenceMember conferenceMember = conferenceInfo.getList_CGMember().get(number);
                if(conferenceMember != null){
                    conferenceMember.setTalking(true);
                }
            }
        } catch (JSONException e) {
            Log.i(TAG, "broadcastConferenceStartTalking(),异常=" + e);
        }
    }

    /**
     * 广播：调度某个成员停止说话
     */
    private void broadcastConferenceStopTalking(JSONObject msgObject) {
        // Clears the talking flag set by broadcastConferenceStartTalking, with the same lookups.
        // It sends no intent either.
        try {
            String uuid = msgObject.getString("uuid");
            String number = msgObject.getString("number");

            ConferenceInfo conferenceInfo = SYDroid.CONFERENCE_INFO_MAP.get(uuid);
            if(conferenceInfo != null) {
                ConferenceMember conferenceMember = conferenceInfo.getList_CGMember().get(number);
                if(conferenceMember != null){
                    conferenceMember.setTalking(false);
                }
            }
        } catch (JSONException e) {
            Log.i(TAG, "broadcastConferenceStopTalking(),异常=" + e);
        }
    }

    /**
     * 广播：调度变更会议主持人
     */
    private void broadcastConferenceHostChange(JSONObject msgObject) {
        try {
            String uuid = msgObject.getString("uuid");
            String number = msgObject.getString("number");

            ConferenceInfo conferenceInfo = SYDroid.CONFERENCE_INFO_MAP.get(uuid);
            if(conferenceInfo != null) {
                // The host name on the conference changes, and each member's host flag with it.
                conferenceInfo.setHostseatname(number);
                for (ConferenceMember conferenceMember : conferenceInfo.getList_CGMember().values()) {
                    // For example, with members 1001 and 1002 and number 1002, 1001 ends false and
                    // 1002 ends true. A number that matches no member clears the host flag on
                    // every member while still becoming the host name.
                    conferenceMember.setHost(number.equals(conferenceMember.getPhone()));
                }
                // A single member-status intent with the uuid covers both the new host name and
                // the updated member flags.
                Intent intent = new Intent(NativeService.UPDATE_CONFERENCE_MEMBER_STATUS_EVENT);
                intent.putExtra("uuid", uuid);
                SYDroid.getInstance().sendBroadcast(intent);
            }
        } catch (JSONException e) {
            Log.i(TAG, "broadcastConferenceHostChange(),异常=" + e);
        }
    }
}
