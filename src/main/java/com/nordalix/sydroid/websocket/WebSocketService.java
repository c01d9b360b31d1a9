/*
 * Keeps one WebSocket connection to the dispatch server for as long as the service runs. connect
 * builds the ws URI from the saved host and port and creates a client. Its onOpen authenticates
 * and arms the keepalive, and its onClose hands off to the main looper, where onClientClosed
 * clears mClient and schedules reconnect. closeClient sets mStopped, so neither reconnect nor
 * keepalive re-arms, and onStartCommand clears it again. mAuthToken is volatile because
 * authenticate runs on the socket thread from onOpen and on the main thread from onStartCommand.
 */
package com.nordalix.sydroid.websocket;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.nordalix.sydroid.Engine;
import com.nordalix.sydroid.NativeService;

import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * 与调度服务器保持WebSocket连接的服务：连接后发送身份验证，定时发送心跳，断开后定时重连，
 * 收到STOP_WEBSCOKET_EVENT时关闭连接并停止。页面绑定后通过sendMsg发送请求。
 */
public class WebSocketService extends Service {

    private static final String TAG = WebSocketService.class.getCanonicalName();

    /**
     * Delay between a close and the next connection attempt.
     */
    private static final long RECONNECT_INTERVAL = 5 * 1000L;
    /**
     * Keepalives go out every 30 s, and the first one 30 s after the connection opens.
     */
    private static final long KEEPALIVE_INTERVAL = 30 * 1000L;

    private final JWebSocketClientBinder mBinder = new JWebSocketClientBinder();
    /**
     * All timers and close handling run on the main looper, so mClient and mStopped are changed
     * there.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mReconnectRunnable = this::reconnect;
    private final Runnable mKeepaliveRunnable = this::keepalive;

    private JWebSocketClient mClient;
    private boolean mStopped;
    /**
     * 最近一次身份验证所用的令牌
     */
    private volatile String mAuthToken;
    private BroadcastReceiver mBroadcastReceiver;

    public class JWebSocketClientBinder extends Binder {
        public WebSocketService getService() {
            return WebSocketService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()");
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (NativeService.STOP_WEBSCOKET_EVENT.equals(intent.getAction())) {
                    Log.i(TAG, "收到停止WebSocket广播");
                    closeClient();
                    stopSelf();
                }
            }
        };
        registerReceiver(mBroadcastReceiver, new IntentFilter(NativeService.STOP_WEBSCOKET_EVENT));
        // If the host is empty or the URI is invalid, connect returns without scheduling a retry,
        // and only a later onStartCommand tries again.
        connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new start after a stop broadcast re-enables reconnecting.
        mStopped = false;
        if (mClient == null) {
            // A pending reconnect is dropped so it cannot start a second connection after this
            // one.
            mHandler.removeCallbacks(mReconnectRunnable);
            connect();
        } else if (mClient.isOpen() && !getToken().equals(mAuthToken)) {
            // 重新登录后令牌已更新，用新令牌重新进行身份验证
            authenticate(mClient);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        closeClient();
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * 发送消息给调度服务器
     */
    public void sendMsg(String msg) {
        // If the connection is not open, the message is dropped, not queued. The toast is posted
        // because sendMsg may be called off the main thread.
        if (mClient != null && mClient.isOpen()) {
            Log.i(TAG, "sendMsg(),msg=" + msg);
            mClient.send(msg);
        } else {
            Log.e(TAG, "sendMsg(),未连接调度服务器,msg=" + msg);
            mHandler.post(() -> Toast.makeText(this, "未连接调度服务器，请稍后再试！", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * 连接 ws://服务器地址:DISPATCH_WS_PORT，服务器地址为登录界面填写的地址
     */
    private void connect() {
        INgnConfigurationService configurationService = Engine.getInstance().getConfigurationService();
        String host = configurationService.getString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, NgnConfigurationEntry.DEFAULT_NETWORK_PCSCF_HOST);
        int port = configurationService.getInt(NgnConfigurationEntry.DISPATCH_WS_PORT, NgnConfigurationEntry.DEFAULT_DISPATCH_WS_PORT);
        if (TextUtils.isEmpty(host)) {
            Log.e(TAG, "connect(),服务器地址为空");
            return;
        }
        URI uri;
        try {
            uri = URI.create("ws://" + host + ":" + port);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "connect(),服务器地址错误=" + e);
            return;
        }
        Log.i(TAG, "connect(),uri=" + uri);
        // Calling connect again replaces mClient. An old client's close is then ignored in
        // onClientClosed because it no longer matches mClient.
        mClient = new JWebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                super.onOpen(handshakedata);
                // Authentication is sent from the socket thread. Scheduling is posted to the main
                // handler, and removing the callback first keeps a reopen from running two
                // keepalive loops.
                authenticate(this);
                mHandler.post(() -> {
                    mHandler.removeCallbacks(mKeepaliveRunnable);
                    mHandler.postDelayed(mKeepaliveRunnable, KEEPALIVE_INTERVAL);
                });
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                super.onClose(code, reason, remote);
                // Records which client closed, so a close that arrives after it was replaced or
                // dropped changes nothing.
                JWebSocketClient closedClient = this;
                mHandler.post(() -> onClientClosed(closedClient));
            }
        };
        // The library connects on its own thread, and the result arrives later through onOpen or
        // onClose.
        mClient.connect();
    }

    /**
     * 当前连接断开后，未停止时定时重连
     */
    private void onClientClosed(JWebSocketClient closedClient) {
        if (closedClient != mClient) {
            return;
        }
        // Clearing mClient first lets the mClient == null check in reconnect pass.
        mClient = null;
        mHandler.removeCallbacks(mKeepaliveRunnable);
        if (!mStopped) {
            mHandler.removeCallbacks(mReconnectRunnable);
            mHandler.postDelayed(mReconnectRunnable, RECONNECT_INTERVAL);
        }
    }

    private String getToken() {
        return Engine.getInstance().getConfigurationService()
                .getString(NgnConfigurationEntry.IDENTITY_TOKEN, NgnConfigurationEntry.DEFAULT_IDENTITY_TOKEN);
    }

    /**
     * 用当前令牌进行身份验证，并记下所用的令牌
     */
    private void authenticate(JWebSocketClient client) {
        // The token is recorded before sending, so onStartCommand can tell when a newer login
        // needs a fresh authentication.
        mAuthToken = getToken();
        client.send(App2ServerDao.sendAuthentication());
    }

    private void reconnect() {
        // Skips the attempt if the service was stopped or onStartCommand already reconnected.
        if (!mStopped && mClient == null) {
            Log.i(TAG, "reconnect()");
            connect();
        }
    }

    private void keepalive() {
        // The loop re-arms only while the connection is open. Once it lapses, only the next onOpen
        // starts it again.
        if (mClient != null && mClient.isOpen()) {
            mClient.send(App2ServerDao.sendKeepalive());
            mHandler.postDelayed(mKeepaliveRunnable, KEEPALIVE_INTERVAL);
        }
    }

    private void closeClient() {
        // mClient is cleared before close, so the resulting onClose finds no match and schedules
        // no reconnect, and mStopped blocks any reconnect already queued.
        mStopped = true;
        mHandler.removeCallbacks(mReconnectRunnable);
        mHandler.removeCallbacks(mKeepaliveRunnable);
        if (mClient != null) {
            JWebSocketClient client = mClient;
            mClient = null;
            client.close();
        }
    }
}
