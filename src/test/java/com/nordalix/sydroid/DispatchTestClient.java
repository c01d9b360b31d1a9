/*
 * Lets a test act as a second dispatch account. login posts the credentials over HTTP for a token,
 * opens a WebSocket to the port AppTestBase exposes, sends an authentication request and blocks
 * until its response comes back. Each incoming message that parses as JSON is queued in received,
 * and await drains that queue for one method/action pair. A receive_msg request is acknowledged
 * before it is queued, so the server sees it delivered. request stamps outgoing messages with
 * method, action, token, uuid and timestamp, so it needs the token and open socket that login sets
 * up.
 */
package com.nordalix.sydroid;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A second account on the dispatch server stand-in, played by a test over HTTP and WebSocket: it logs in, signs
 * in with its token, answers receive_msg like the app does and keeps every message it gets.
 */
public class DispatchTestClient extends WebSocketClient {
    public final String account;
    public final String token;
    /**
     * Filled by onMessage on the socket's thread and drained by await on the test thread; the
     * blocking queue hands messages from one thread to the other.
     */
    private final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

    private DispatchTestClient(URI uri, String account, String token) {
        super(uri);
        this.account = account;
        this.token = token;
    }

    public static DispatchTestClient login(String account, String password) throws Exception {
        JSONObject reply = post("/login", new JSONObject().put("account", account).put("password", password));
        DispatchTestClient client = new DispatchTestClient(new URI("ws://127.0.0.1:" + AppTestBase.wsPort),
                account, reply.getString("token"));
        // Waits up to 5 s for the handshake, so the authentication request that follows goes over
        // an open socket.
        client.connectBlocking(5, TimeUnit.SECONDS);
        client.request("authentication", new JSONObject());
        // Returns only after the server has answered authentication, so the client is signed in
        // before a test uses it. Any message that arrives before that answer is consumed here and
        // lost.
        client.await("response", "authentication");
        return client;
    }

    /**
     * setDoOutput turns the HttpURLConnection request into a POST with body as UTF-8. The whole
     * reply is read and parsed as one JSON object; an error status makes getInputStream throw
     * instead.
     */
    public static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + AppTestBase.httpPort + path)
                .openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Sends a request with this account's token; fields are added to it. */
    public void request(String action, JSONObject fields) throws JSONException {
        // Changes the caller's object: method, action and token overwrite any fields of the same
        // name already in it.
        fields.put("method", "request").put("action", action).put("token", token);
        // A uuid the caller supplies is kept, so a test can look for that same uuid later, as the
        // conference tests do.
        if (!fields.has("uuid")) {
            fields.put("uuid", UUID.randomUUID().toString());
        }
        send(fields.put("timestamp", System.currentTimeMillis()).toString());
    }

    /** The next message of that method and action (others are dropped), or an AssertionError after 10 s. */
    public JSONObject await(String method, String action) throws Exception {
        // Polls in 100 ms steps so the 10 s deadline is checked often. Any message that doesn't
        // match is taken off the queue and dropped, so a later await cannot find it.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            JSONObject message = received.poll(100, TimeUnit.MILLISECONDS);
            if (message != null && method.equals(message.optString("method"))
                    && action.equals(message.optString("action"))) {
                return message;
            }
        }
        throw new AssertionError(account + " got no " + method + " " + action);
    }

    @Override
    public void onMessage(String text) {
        try {
            JSONObject message = new JSONObject(text);
            // Answers a receive_msg request with the same uuid and a success result before queuing
            // it.
            if ("request".equals(message.optString("method")) && "receive_msg".equals(message.optString("action"))) {
                send(new JSONObject().put("method", "response").put("action", "receive_msg").put("token", token)
                        .put("uuid", message.getString("uuid")).put("result", "success").toString());
            }
            // The acknowledged request is queued as well, so a test can still await it.
            received.add(message);
        } catch (JSONException e) {
            // onMessage cannot declare JSONException, so text that is not JSON is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception e) {
    }
}
