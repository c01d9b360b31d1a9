/*
 * Carries one received text frame, unchanged, from JWebSocketClient.onMessage to WebSocketHandler.
 */
package com.nordalix.sydroid.websocket;

/**
 * 调度服务器推送的一条WebSocket消息
 */
public class WebSocketEvent {

    private String message;

    public WebSocketEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
