// Stand-in for the dispatch server: HTTP login / password / call control and the WebSocket protocol that WebSocketHandler reads.
package dispatch;

import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Accounts come from a text file ("account password" per line, kept in memory). HTTP on httpPort:
 * POST /login, /logout, /update_password, /hold, /resume, /transfer, /inquiry_transfer with JSON
 * bodies. WebSocket on wsPort: requests {method:"request", action, token, uuid, timestamp, ...},
 * answered by {method:"response", action, uuid, result, ...}; state changes go to every
 * authenticated connection as {method:"broadcast", action, ...}. Both listen on 127.0.0.1.
 */
public class DispatchServer {

    private static final long KEEPALIVE_SECONDS = 30;

    private static class Member {
        String number;
        String chnId = UUID.randomUUID().toString();
        int floor = 3; // bit 1: may speak, bit 2: may listen

        Member(String number) {
            this.number = number;
        }
    }

    private static class Conference {
        String uuid, name, password, host;
        long createTime = System.currentTimeMillis();
        Map<String, Member> members = new LinkedHashMap<>();
    }

    private static class Relay {
        String uuid, sender, receiver, msg, sendTime;
    }

    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // account -> token
    private final Map<String, List<String>> callRecords = new HashMap<>();
    private final Set<String> held = new HashSet<>();
    private final Map<String, List<String>> reports = new HashMap<>();
    private final Map<WebSocket, String> online = new HashMap<>(); // authenticated connection -> account
    private final Map<WebSocket, Long> lastSeen = new HashMap<>();
    private final Map<String, Relay> relays = new LinkedHashMap<>(); // chat messages not yet acknowledged
    private final Map<String, Conference> conferences = new LinkedHashMap<>();
    private HttpServer http;
    private WebSocketServer ws;
    private ScheduledExecutorService timer;

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
        String accounts = args.length > 2 ? args[2] : "stubs/server/accounts.txt";
        DispatchServer server = start(httpPort, wsPort, accounts);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        log("dispatch server on 127.0.0.1, http " + httpPort + ", ws " + wsPort + ", accounts " + server.passwords.keySet());
    }

    public static DispatchServer start(int httpPort, int wsPort, String accountsFile) throws IOException {
        DispatchServer server = new DispatchServer();
        for (String line : Files.readAllLines(Paths.get(accountsFile), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length >= 2 && !parts[0].startsWith("#")) {
                server.passwords.put(parts[0], parts[1]);
            }
        }
        server.startHttp(httpPort);
        server.startWebSocket(wsPort);
        server.timer = Executors.newSingleThreadScheduledExecutor();
        server.timer.scheduleAtFixedRate(server::keepalive, KEEPALIVE_SECONDS, KEEPALIVE_SECONDS, TimeUnit.SECONDS);
        return server;
    }

    public void stop() {
        timer.shutdownNow();
        http.stop(0);
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void log(String text) {
        System.out.println("[dispatch] " + text);
    }

    // ---------------------------------------------------------------- HTTP

    private void startHttp(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            JSONObject reply;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply = http(exchange.getRequestURI().getPath(), new JSONObject(body.isEmpty() ? "{}" : body));
            } catch (JSONException e) {
                reply = result(new JSONObject(), false, "bad request: " + e.getMessage());
            }
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.has("result") ? 200 : 404, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        http.start();
    }

    private synchronized JSONObject http(String path, JSONObject in) throws JSONException {
        JSONObject reply = new JSONObject();
        String account = accountOf(in.optString("token"));
        log("http " + path + " " + (account != null ? account : in.optString("account")));
        switch (path) {
            case "/login": {
                String name = in.optString("account");
                if (!in.optString("password").equals(passwords.get(name)) || name.isEmpty()) {
                    return result(reply, false, "wrong account or password");
                }
                String token = tokens.computeIfAbsent(name, k -> UUID.randomUUID().toString());
                return result(reply, true, null).put("token", token);
            }
            case "/update_password": {
                String name = in.optString("account");
                String newPwd = in.optString("new_password");
                if (!in.optString("old_password").equals(passwords.get(name)) || newPwd.isEmpty()) {
                    return result(reply, false, "wrong account or old password");
                }
                passwords.put(name, newPwd);
                return result(reply, true, null);
            }
            case "/logout":
            case "/hold":
            case "/resume":
            case "/transfer":
            case "/inquiry_transfer":
                if (account == null) {
                    return result(reply, false, "not logged in");
                }
                break;
            default:
                return reply.put("error", "no such path: " + path);
        }
        String number = in.optString("number");
        switch (path) {
            case "/logout":
                tokens.remove(account);
                online.values().removeIf(account::equals);
                pushPhoneStates();
                return result(reply, true, null);
            case "/hold":
                if (!held.add(account)) {
                    return result(reply, false, "call already held");
                }
                break;
            case "/resume":
                if (!held.remove(account)) {
                    return result(reply, false, "no held call");
                }
                break;
            default: // transfer, inquiry transfer
                if (!passwords.containsKey(number) || number.equals(account)) {
                    return result(reply, false, "unknown number: " + number);
                }
                break;
        }
        String record = path.substring(1) + (number.isEmpty() ? "" : " " + number);
        callRecords.computeIfAbsent(account, k -> new ArrayList<>()).add(record);
        return result(reply, true, null).put("record", record);
    }

    /** Call-control operations recorded for an account, oldest first. */
    public synchronized List<String> getCallRecords(String account) {
        return new ArrayList<>(callRecords.getOrDefault(account, new ArrayList<>()));
    }

    // ---------------------------------------------------------------- WebSocket

    private void startWebSocket(int port) throws IOException {
        CountDownLatch started = new CountDownLatch(1);
        Exception[] startError = new Exception[1];
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override
            public void onStart() {
                started.countDown();
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                synchronized (DispatchServer.this) {
                    lastSeen.put(conn, System.currentTimeMillis());
                }
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                received(conn, message);
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                closed(conn);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                log("websocket error: " + ex);
                if (conn == null) { // the server socket itself failed
                    startError[0] = ex;
                    started.countDown();
                }
            }
        };
        ws.setReuseAddr(true);
        ws.start();
        try {
            if (!started.await(10, TimeUnit.SECONDS) || startError[0] != null) {
                throw new IOException("websocket port " + port + " not bound", startError[0]);
            }
        } catch (InterruptedException | IOException e) {
            http.stop(0);
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    private synchronized void closed(WebSocket conn) {
        lastSeen.remove(conn);
        if (online.remove(conn) != null) {
            pushPhoneStates();
        }
    }

    private synchronized void received(WebSocket conn, String text) {
        lastSeen.put(conn, System.currentTimeMillis());
        try {
            JSONObject in = new JSONObject(text);
            String action = in.optString("action");
            log("ws " + online.get(conn) + " " + text);
            if ("response".equals(in.optString("method"))) {
                if ("receive_msg".equals(action) && relays.remove(in.optString("uuid")) == null) {
                    log("no pending message " + in.optString("uuid"));
                }
                return;
            }
            JSONObject reply = new JSONObject().put("method", "response").put("action", action)
                    .put("uuid", in.optString("uuid")).put("timestamp", System.currentTimeMillis());
            String account = accountOf(in.optString("token"));
            if ("authentication".equals(action)) {
                if (account == null) {
                    send(conn, result(reply, false, "invalid token"));
                    return;
                }
                online.put(conn, account);
                send(conn, result(reply, true, null));
                pushPhoneStates();
                for (Relay relay : relays.values()) {
                    if (relay.receiver.equals(account)) {
                        deliver(relay);
                    }
                }
                return;
            }
            if (account == null || !account.equals(online.get(conn))) {
                send(conn, result(reply, false, "not authenticated"));
                return;
            }
            send(conn, request(account, action, in, reply));
        } catch (JSONException e) {
            log("bad message: " + e.getMessage());
        }
    }

    /** Handles an authenticated request and returns the reply; broadcasts go out on the way. */
    private JSONObject request(String account, String action, JSONObject in, JSONObject reply) throws JSONException {
        String uuid = in.optString("uuid");
        String number = in.optString("number");
        Conference conference = conferences.get(uuid);
        switch (action) {
            case "keepalive":
                return result(reply, true, null);
            case "get_phone_state":
                return phoneStates(reply);
            case "report":
                reports.computeIfAbsent(account, k -> new ArrayList<>()).add(number);
                return result(reply, !number.isEmpty(), number.isEmpty() ? "no number" : null);
            case "send_msg": {
                Relay relay = new Relay();
                relay.uuid = uuid.isEmpty() ? UUID.randomUUID().toString() : uuid;
                relay.sender = account;
                relay.receiver = in.optString("receiver");
                relay.msg = in.optString("msg");
                relay.sendTime = in.optString("send_time");
                if (!passwords.containsKey(relay.receiver) || relay.msg.isEmpty()) {
                    return result(reply, false, "unknown receiver or empty message");
                }
                relays.put(relay.uuid, relay);
                deliver(relay);
                return result(reply, true, null);
            }
            case "conference_list": {
                JSONArray list = new JSONArray();
                for (Conference c : conferences.values()) {
                    list.put(conferenceInfo(new JSONObject(), c));
                }
                return result(reply, true, null).put("list", list);
            }
            case "conference_create": {
                String name = in.optString("name");
                if (uuid.isEmpty() || conference != null || name.isEmpty()) {
                    return result(reply, false, "conference uuid in use or no name");
                }
                conference = new Conference();
                conference.uuid = uuid;
                conference.name = name;
                conference.password = in.optString("password");
                conference.host = account;
                conference.members.put(account, new Member(account));
                JSONArray invited = in.optJSONArray("members");
                for (int i = 0; invited != null && i < invited.length(); i++) {
                    conference.members.putIfAbsent(invited.getString(i), new Member(invited.getString(i)));
                }
                conferences.put(uuid, conference);
                broadcast(conferenceInfo(new JSONObject().put("action", "conference_create"), conference));
                for (Member member : conference.members.values()) {
                    broadcastAddMember(conference, member);
                }
                return result(reply, true, null);
            }
            default:
                break;
        }
        if (conference == null) {
            return result(reply, false, "no such conference: " + uuid);
        }
        Member member = conference.members.get(number);
        boolean isHost = account.equals(conference.host);
        switch (action) {
            case "conference_detail": {
                JSONArray list = new JSONArray();
                for (Member m : conference.members.values()) {
                    list.put(memberInfo(new JSONObject(), conference, m));
                }
                return result(reply, true, null).put("list", list);
            }
            case "conference_add_member":
                if (!isHost || number.isEmpty() || member != null) {
                    return result(reply, false, "only the host adds a number not yet in the conference");
                }
                member = new Member(number);
                conference.members.put(number, member);
                broadcastAddMember(conference, member);
                return result(reply, true, null);
            case "conference_del_member":
                if (!(isHost || number.equals(account)) || member == null) {
                    return result(reply, false, "only the host removes others; member must exist");
                }
                conference.members.remove(number);
                broadcast(new JSONObject().put("action", "conference_del_member").put("uuid", uuid).put("number", number));
                return result(reply, true, null);
            case "conference_floor_change": {
                int type = in.optInt("type");
                int flag = in.optInt("flag");
                if (!isHost || member == null) {
                    return result(reply, false, "only the host changes a member's floor");
                }
                int bit = type == 0 ? 1 : 2;
                member.floor = flag == 0 ? member.floor & ~bit : member.floor | bit;
                broadcast(new JSONObject().put("action", "conference_floor_change").put("uuid", uuid)
                        .put("number", number).put("type", type).put("flag", flag));
                return result(reply, true, null).put("floor", member.floor);
            }
            case "conference_host_change":
                if (!isHost || member == null) {
                    return result(reply, false, "only the host hands over to a member");
                }
                conference.host = number;
                broadcast(new JSONObject().put("action", "conference_host_change").put("uuid", uuid).put("number", number));
                return result(reply, true, null);
            case "conference_release":
                if (!isHost) {
                    return result(reply, false, "only the host releases the conference");
                }
                conferences.remove(uuid);
                broadcast(new JSONObject().put("action", "conference_release").put("uuid", uuid));
                return result(reply, true, null);
            default:
                return result(reply, false, "unknown action: " + action);
        }
    }

    private void deliver(Relay relay) throws JSONException {
        for (Map.Entry<WebSocket, String> entry : online.entrySet()) {
            if (entry.getValue().equals(relay.receiver)) {
                send(entry.getKey(), new JSONObject().put("method", "request").put("action", "receive_msg")
                        .put("token", tokens.get(relay.receiver)).put("uuid", relay.uuid)
                        .put("timestamp", System.currentTimeMillis()).put("sender", relay.sender)
                        .put("msg", relay.msg).put("send_time", relay.sendTime));
            }
        }
    }

    private JSONObject phoneStates(JSONObject reply) throws JSONException {
        JSONArray data = new JSONArray();
        for (String account : new TreeSet<>(online.values())) {
            data.put(new JSONObject().put("phone", account));
        }
        return result(reply, true, null).put("update", "0").put("data", data);
    }

    /** Sends the full list of connected accounts to every authenticated connection. */
    private void pushPhoneStates() {
        try {
            JSONObject states = phoneStates(new JSONObject().put("method", "response").put("action", "get_phone_state")
                    .put("timestamp", System.currentTimeMillis()));
            for (WebSocket conn : online.keySet()) {
                send(conn, states);
            }
        } catch (JSONException e) {
            log("phone states: " + e.getMessage());
        }
    }

    private JSONObject conferenceInfo(JSONObject out, Conference c) throws JSONException {
        return out.put("uuid", c.uuid).put("name", c.name).put("host", c.host).put("password", c.password)
                .put("size", String.valueOf(c.members.size())).put("createtime", c.createTime);
    }

    /** status: 1 while the member's account is connected, else 0. */
    private JSONObject memberInfo(JSONObject out, Conference c, Member m) throws JSONException {
        return out.put("number", m.number).put("chn_id", m.chnId).put("floor", m.floor)
                .put("host", m.number.equals(c.host)).put("status", online.containsValue(m.number) ? 1 : 0);
    }

    private void broadcastAddMember(Conference c, Member m) throws JSONException {
        broadcast(memberInfo(new JSONObject().put("action", "conference_add_member").put("uuid", c.uuid), c, m));
    }

    private void broadcast(JSONObject message) throws JSONException {
        message.put("method", "broadcast").put("timestamp", System.currentTimeMillis());
        for (WebSocket conn : online.keySet()) {
            send(conn, message);
        }
    }

    private void send(WebSocket conn, JSONObject message) {
        if (conn.isOpen()) {
            conn.send(message.toString());
        }
    }

    /** Asks every authenticated app for a keepalive; closes connections silent for three rounds. */
    private synchronized void keepalive() {
        long now = System.currentTimeMillis();
        List<WebSocket> silent = new ArrayList<>();
        for (Map.Entry<WebSocket, String> entry : online.entrySet()) {
            if (now - lastSeen.getOrDefault(entry.getKey(), now) > 3 * KEEPALIVE_SECONDS * 1000) {
                silent.add(entry.getKey());
                continue;
            }
            try {
                send(entry.getKey(), new JSONObject().put("method", "request").put("action", "keepalive")
                        .put("token", tokens.get(entry.getValue())).put("uuid", UUID.randomUUID().toString())
                        .put("timestamp", now));
            } catch (JSONException e) {
                log("keepalive: " + e.getMessage());
            }
        }
        for (WebSocket conn : silent) {
            conn.close(); // onClose takes it off the online list
        }
    }

    private String accountOf(String token) {
        for (Map.Entry<String, String> entry : tokens.entrySet()) {
            if (entry.getValue().equals(token)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static JSONObject result(JSONObject reply, boolean success, String reason) {
        try {
            reply.put("result", success ? "success" : "failure");
            if (reason != null) {
                reply.put("reason", reason);
            }
        } catch (JSONException e) {
            log("result: " + e.getMessage());
        }
        return reply;
    }
}
