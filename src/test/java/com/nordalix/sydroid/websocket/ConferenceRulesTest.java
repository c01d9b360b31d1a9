/*
 * Drives WebSocketHandler with conference replies and broadcasts built as JSON. It then checks the
 * shared SYDroid.CONFERENCE_INFO_MAP, the requests written to a capturing client and the app
 * broadcasts that follow. Each message goes through handle, which adds method and action, passes
 * it to the handler and then calls idle(). sentAndBroadcasts gathers both kinds of output as
 * "action uuid" strings and then clears them, so each assertion sees only what the steps since the
 * last call produced.
 */
package com.nordalix.sydroid.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.nordalix.sydroid.AppTestBase;
import com.nordalix.sydroid.MainActivity;
import com.nordalix.sydroid.NativeService;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.meeting.ConferenceInfo;
import com.nordalix.sydroid.meeting.ConferenceMember;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ConferenceRulesTest extends AppTestBase {
    private static final String LIST = NativeService.UPDATE_CONFERENCE_LIST_EVENT;
    private static final String STATUS = NativeService.UPDATE_CONFERENCE_MEMBER_STATUS_EVENT;

    private final List<String> sent = new ArrayList<>();
    /**
     * Overriding send keeps every outgoing request in sent instead of writing it to a socket; the
     * test never connects this client, so the URI is only constructor input.
     */
    private final JWebSocketClient client = new JWebSocketClient(URI.create("ws://127.0.0.1:1")) {
        @Override
        public void send(String text) {
            sent.add(text);
        }
    };
    /**
     * JUnit makes a new test instance per test method, so each test gets a fresh handler and an
     * empty sent list.
     */
    private final WebSocketHandler handler = new WebSocketHandler();

    @Test
    public void listAndDetailReplies() throws Exception {
        // A "failure" result must produce neither detail requests nor a list broadcast.
        handle("response", "conference_list", list("failure", info("a", "甲")));
        assertEquals("[]", sentAndBroadcasts());

        handle("response", "conference_list", list("success", info("a", "甲"),
                info("b", "乙")));
        // On success the handler asks for details once per entry, in list order, and then sends
        // one list broadcast with no uuid extra (printed as null).
        assertEquals("[conference_detail a, conference_detail b, " + LIST + " null]", sentAndBroadcasts());
        // info() gives no host or password, and the expected "甲|||2" shows both read back as empty
        // strings, not null, while the string size "2" becomes the number 2.
        assertEquals("甲|||2", conference("a").getGroupname() + "|" + conference("a").getHostseatname() + "|"
                + conference("a").getPassword() + "|" + conference("a").getSize());

        handle("response", "conference_detail", list("success", member("1001", 3, true)).put("uuid", "a"));
        // A second detail reply for the same conference gives 1001 floor 0 and host false, and
        // adds 1003.
        handle("response", "conference_detail", list("success", member("1001", 0, false),
                member("1003", 2, false)).put("uuid", "a"));
        handle("response", "conference_detail", list("success", member("1001", 3, true)).put("uuid", "z"));
        // 1001 keeps the floor, host and status from the first reply, so a known member is not
        // overwritten, and chn_id is stored as its uuid. The reply for the unknown uuid z changes
        // nothing.
        ConferenceMember kept = conference("a").getList_CGMember().get("1001");
        assertEquals("3 true 1 chn-1001", kept.getFloor() + " " + kept.getHost() + " " + kept.getStatus() + " "
                + kept.getUuid());
        assertEquals(2, conference("a").getList_CGMember().get("1003").getFloor());

        // Entry d has no size or createtime. Only c gets a detail request, no list broadcast is
        // expected this time, and the map ends up holding only c.
        handle("response", "conference_list", list("success", info("c", "丙"),
                new JSONObject().put("uuid", "d").put("name", "丁")));
        assertEquals("[conference_detail c]", sentAndBroadcasts());
        assertEquals("[c]", SYDroid.CONFERENCE_INFO_MAP.keySet().toString());
    }

    @Test
    public void createAndReleaseBroadcasts() throws Exception {
        cast("create", info("a", "甲"));
        assertEquals("[conference_detail a, " + LIST + " null]", sentAndBroadcasts());
        // A create broadcast for a uuid already in the map sends nothing and keeps the first name.
        cast("create", info("a", "另一个"));
        assertEquals("[]", sentAndBroadcasts());
        assertEquals("甲", conference("a").getGroupname());

        // Releasing an unknown uuid must be silent; releasing a known one removes it and
        // broadcasts the list.
        cast("release", new JSONObject().put("uuid", "z"));
        assertEquals("[]", sentAndBroadcasts());
        cast("release", new JSONObject().put("uuid", "a"));
        assertEquals("[" + LIST + " null]", sentAndBroadcasts());
        assertNull(SYDroid.CONFERENCE_INFO_MAP.get("a"));
    }

    @Test
    public void addAndRemoveMemberBroadcasts() throws Exception {
        // With the local account set to 1001, adding member 1001 raises ADD_MEMBER_INTO_CONFERENCE
        // instead of the member-status event.
        setStatic(MainActivity.class, "mAccount", "1001");
        cast("create", info("a", "甲"));
        sentAndBroadcasts();

        cast("add_member", member("1002", 3, true).put("uuid", "a"));
        assertEquals("[" + STATUS + " a]", sentAndBroadcasts());
        cast("add_member", member("1001", 1, false).put("uuid", "a"));
        assertEquals("[" + NativeService.ADD_MEMBER_INTO_CONFERENCE + " a]", sentAndBroadcasts());
        // Re-adding 1002 still broadcasts a status event, but its floor stays 3.
        cast("add_member", member("1002", 0, false).put("uuid", "a"));
        assertEquals("[" + STATUS + " a]", sentAndBroadcasts());
        assertEquals(3, conference("a").getList_CGMember().get("1002").getFloor());
        cast("add_member", member("1003", 3, false).put("uuid", "z"));
        assertEquals("[]", sentAndBroadcasts());
        assertEquals(2, conference("a").getList_CGMember().size());

        // Neither an empty number nor an unknown conference may produce any output.
        cast("del_member", at("a", ""));
        cast("del_member", at("z", "1002"));
        assertEquals("[]", sentAndBroadcasts());
        cast("del_member", at("a", "1002"));
        assertEquals("[" + STATUS + " a]", sentAndBroadcasts());
        assertEquals("[1001]", conference("a").getList_CGMember().keySet().toString());
    }

    @Test
    public void floorChangeSetsOrClearsTheTypesBit() throws Exception {
        cast("create", info("a", "甲"));
        cast("add_member", member("1002", 3, false).put("uuid", "a"));
        ConferenceMember member = conference("a").getList_CGMember().get("1002");
        for (int type : new int[]{0, 1, 2}) {
            for (int flag : new int[]{0, 1, 5}) {
                for (int old = 0; old <= 4; old++) {
                    int bit = type == 0 ? 1 : 2;
                    // Type 0 works on bit 1 and any other type on bit 2; flag 0 clears the bit,
                    // any other flag sets it, and an old floor above 3 becomes 0. For example,
                    // type 1, flag 5, old 1 gives 1|2 = 3; type 0, flag 0, old 3 gives 2; old 4
                    // gives 0.
                    int expected = old > 3 ? 0 : flag == 0 ? old & ~bit : old | bit;
                    member.setFloor(old);
                    // Clearing the output first lets the next assertion see exactly the one status
                    // broadcast from this change.
                    sentAndBroadcasts();
                    cast("floor_change", new JSONObject().put("uuid", "a")
                            .put("number", "1002").put("type", type).put("flag", flag));
                    assertEquals("type " + type + " flag " + flag + " old " + old, expected, member.getFloor());
                    assertEquals("[" + STATUS + " a]", sentAndBroadcasts());
                }
            }
        }
        // A floor change for a number that is not a member must broadcast nothing.
        cast("floor_change", new JSONObject().put("uuid", "a")
                .put("number", "1009").put("type", 0).put("flag", 1));
        assertEquals("[]", sentAndBroadcasts());
    }

    @Test
    public void hostChangeAndTalking() throws Exception {
        cast("create", info("a", "甲").put("host", "1001"));
        cast("add_member", member("1001", 3, true).put("uuid", "a"));
        cast("add_member", member("1002", 3, false).put("uuid", "a"));
        sentAndBroadcasts();

        // Moving the host to 1002 updates the conference's host seat and clears the host flag of
        // the former host 1001.
        cast("host_change", at("a", "1002"));
        assertEquals("[" + STATUS + " a]", sentAndBroadcasts());
        assertEquals("1002", conference("a").getHostseatname());
        assertFalse(conference("a").getList_CGMember().get("1001").getHost());
        cast("host_change", at("z", "1002"));
        assertEquals("[]", sentAndBroadcasts());

        ConferenceMember member = conference("a").getList_CGMember().get("1002");
        // Talking state is kept on the member, but neither change sends a request or a broadcast.
        cast("start_talking", at("a", "1002"));
        assertTrue(member.isTalking());
        cast("stop_talking", at("a", "1002"));
        assertFalse(member.isTalking());
        assertEquals("[]", sentAndBroadcasts());
    }

    private void handle(String method, String action, JSONObject fields) throws JSONException {
        // Writes into the caller's object, so a fields object is spent after one call.
        fields.put("method", method).put("action", action);
        handler.handlerMessage(new WebSocketEvent(fields.toString()), client);
        idle();
    }

    private void cast(String action, JSONObject fields) throws JSONException {
        // Broadcast actions all carry the "conference_" prefix, so tests pass only the suffix.
        handle("broadcast", "conference_" + action, fields);
    }

    private static JSONObject at(String uuid, String number) throws JSONException {
        return new JSONObject().put("uuid", uuid).put("number", number);
    }

    private static JSONObject list(String result, JSONObject... entries) throws JSONException {
        return new JSONObject().put("result", result).put("list", new JSONArray(entries));
    }

    /**
     * Each sent request must have both action and uuid, or getString throws JSONException. Only
     * intents whose action starts with the app package are kept.
     */
    private String sentAndBroadcasts() throws JSONException {
        List<String> seen = new ArrayList<>();
        for (String text : sent) {
            JSONObject request = new JSONObject(text);
            seen.add(request.getString("action") + " " + request.getString("uuid"));
        }
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith("com.nordalix.sydroid.")) {
                seen.add(intent.getAction() + " " + intent.getStringExtra("uuid"));
            }
        }
        sent.clear();
        shadowOf(app).clearBroadcastIntents();
        return seen.toString();
    }

    private static ConferenceInfo conference(String uuid) {
        return SYDroid.CONFERENCE_INFO_MAP.get(uuid);
    }

    private static JSONObject info(String uuid, String name) throws JSONException {
        // size is given as a string and createtime as epoch milliseconds.
        return new JSONObject().put("uuid", uuid).put("name", name).put("size", "2").put("createtime", 1700000000000L);
    }

    private static JSONObject member(String number, int floor, boolean host) throws JSONException {
        // chn_id is derived from the number, so "1001" gives "chn-1001", the value checked as the
        // member uuid.
        return new JSONObject().put("number", number).put("floor", floor).put("host", host).put("status", 1)
                .put("chn_id", "chn-" + number);
    }
}
