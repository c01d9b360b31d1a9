/*
 * Extends the Java-WebSocket client so that every text frame from the dispatch server reaches this
 * connection's own WebSocketHandler as a WebSocketEvent. Open, close and error are only logged
 * here.
 */
package com.nordalix.sydroid.websocket;

import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * 与调度服务器的WebSocket连接，收到的每条消息交给WebSocketHandler处理
 */
public class JWebSocketClient extends WebSocketClient {

    private static final String TAG = JWebSocketClient.class.getCanonicalName();

    /**
     * Each connection object gets its own handler.
     */
    private final WebSocketHandler mWebSocketHandler = new WebSocketHandler();

    public JWebSocketClient(URI serverUri) {
        super(serverUri);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.i(TAG, "onOpen(),连接调度服务器成功,uri=" + getURI());
    }

    @Override
    public void onMessage(String message) {
        // The client itself is passed along so the handler can answer on the same connection.
        mWebSocketHandler.handlerMessage(new WebSocketEvent(message), this);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.i(TAG, "onClose(),code=" + code + ",reason=" + reason + ",remote=" + remote);
    }

    @Override
    public void onError(Exception ex) {
        Log.e(TAG, "onError(),异常=" + ex);
    }
}
