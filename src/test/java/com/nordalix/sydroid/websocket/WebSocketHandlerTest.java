/*
 * Checks WebSocketHandler's replies to token-bearing requests after a full sign-in and login
 * through the app's activities. start() walks from LoginActivity to HWAGConnectAuthActivity, signs
 * in, logs in as 1001 and then reads the identity token from configuration. Requests with that
 * token get a "response" echoing action and token, while requests with any other token get no
 * reply at all.
 */
package com.nordalix.sydroid.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.nordalix.sydroid.AppTestBase;
import com.nordalix.sydroid.HWAGConnectAuthActivity;
import com.nordalix.sydroid.LoginActivity;
import com.nordalix.sydroid.NativeService;
import com.nordalix.sydroid.greendao.gen.GreenDaoManager;

import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class WebSocketHandlerTest extends AppTestBase {
    private final List<JSONObject> sent = new ArrayList<>();
    private final JWebSocketClient client = new JWebSocketClient(URI.create("ws://127.0.0.1:1")) {
        @Override
        public void send(String text) {
            try {
                // Parsing each sent text means any non-JSON send fails the test through
                // AssertionError.
                sent.add(new JSONObject(text));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    };
    private String token;

    @Test
    public void keepaliveAndReceiveMsgAreAnsweredWithTheToken() throws Exception {
        start();
        handle(request("keepalive", token));
        // The reply must echo the request uuid "m1", the text must be stored as a chat between
        // 1001 and 1002, and an SMS-data update must be broadcast.
        handle(request("receive_msg", token).put("sender", "1002").put("msg", "你好").put("send_time", "1000"));
        assertEquals(2, sent.size());
        assertReply(sent.get(0), "keepalive", "success");
        assertReply(sent.get(1), "receive_msg", "success");
        assertEquals("m1", sent.get(1).getString("uuid"));
        assertEquals("你好", GreenDaoManager.getInstance().getChats("1001", "1002").get(0).getText());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> NativeService.UPDATE_SMS_DATA_EVENT.equals(i.getAction())));
    }

    @Test
    public void otherTokenIsDroppedAndAnEmptyFieldFails() throws Exception {
        start();
        handle(request("keepalive", "other"));
        handle(request("receive_msg", "other").put("sender", "1002").put("msg", "你好").put("send_time", "1000"));
        assertEquals(0, sent.size());
        // An empty msg with the right token is answered with "failure", and nothing is stored.
        handle(request("receive_msg", token).put("sender", "1002").put("msg", "").put("send_time", "1000"));
        assertEquals(1, sent.size());
        assertReply(sent.get(0), "receive_msg", "failure");
        assertTrue(GreenDaoManager.getInstance().getChats("1001", "1002").isEmpty());
    }

    /**
     * Sign-in must come before login; the token is read only after login, since it comes from the
     * configuration.
     */
    private void start() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        followStartedActivity(HWAGConnectAuthActivity.class);
        signIn("13800000001");
        login("1001", "1001");
        token = config().getString(NgnConfigurationEntry.IDENTITY_TOKEN, "");
    }

    private static JSONObject request(String action, String token) throws Exception {
        return new JSONObject().put("method", "request").put("action", action).put("token", token).put("uuid", "m1");
    }

    private void handle(JSONObject message) {
        new WebSocketHandler().handlerMessage(new WebSocketEvent(message.toString()), client);
        idle();
    }

    private void assertReply(JSONObject reply, String action, String result) throws Exception {
        assertEquals("response", reply.getString("method"));
        assertEquals(action, reply.getString("action"));
        assertEquals(token, reply.getString("token"));
        assertEquals(result, reply.getString("result"));
    }
}
