/*
 * Sends JSON POST requests to the dispatch server and runs a callback when the reply's result is
 * "success". Each public method builds a body and hands it to post, which reads the host and port
 * from configuration, does the HTTP exchange on a new thread and shows a main-thread toast on
 * failure when given one. The stored identity token is the shared state: a successful login saves
 * it, tokenBody reads it for every later request, and a successful logout resets it to the
 * default. Requests other than login therefore need a login first to carry a real token.
 */
package com.nordalix.sydroid.util;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.nordalix.sydroid.Engine;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.websocket.WebSocketService;

import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnStringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * 与调度服务器的HTTP接口：http://服务器地址:DISPATCH_HTTP_PORT/接口名，请求和响应都是JSON，
 * 在后台线程发送，响应 result 为 success 时执行成功处理。
 */
public class App2ServerUtils {

    private static final String TAG = App2ServerUtils.class.getCanonicalName();

    /**
     * Milliseconds, set separately as the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 5000;

    private static INgnConfigurationService getConfig() {
        return Engine.getInstance().getConfigurationService();
    }

    /**
     * Read anew on every call, so requests built after a login carry the token it saved; before
     * any login this is the default token.
     */
    private static String getToken() {
        return getConfig().getString(NgnConfigurationEntry.IDENTITY_TOKEN, NgnConfigurationEntry.DEFAULT_IDENTITY_TOKEN);
    }

    /**
     * 登录调度服务器，成功后保存令牌，并让WebSocket服务用新令牌进行身份验证
     */
    public static void sendLoginMsg2Server() {
        JSONObject body = new JSONObject();
        try {
            // Account and password come from the stored SIP identity, not from parameters.
            body.put("account", getConfig().getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnStringUtils.emptyValue()));
            body.put("password", getConfig().getString(NgnConfigurationEntry.IDENTITY_PASSWORD, NgnStringUtils.emptyValue()));
        } catch (JSONException e) {
            Log.e(TAG, "sendLoginMsg2Server(),异常=" + e);
            return;
        }
        // The success callback runs on the worker thread. A reply without "token" stores an empty
        // string, since optString returns "" for a missing key.
        post("/login", body, "登录调度服务器失败！", reply -> {
            getConfig().putString(NgnConfigurationEntry.IDENTITY_TOKEN, reply.optString("token"));
            getConfig().commit();
            // Started only after the commit, so the new token is already saved in configuration
            // when the service starts.
            SYDroid.getInstance().startService(new Intent(SYDroid.getInstance(), WebSocketService.class));
        });
    }

    /**
     * 退出调度服务器，成功后清除令牌
     */
    public static void sendLogoutMsg2Server() {
        // A null failText means no toast; if the request fails, the old token stays stored.
        post("/logout", tokenBody(), null, reply -> {
            getConfig().putString(NgnConfigurationEntry.IDENTITY_TOKEN, NgnConfigurationEntry.DEFAULT_IDENTITY_TOKEN);
            getConfig().commit();
        });
    }

    /**
     * 修改密码，成功后保存新密码（PwdManageActivity稍后检查保存的密码判断是否成功）
     */
    public static void sendUpdatePwdMsg2Server(String impi, String oldPwd, String newPwd) {
        JSONObject body = tokenBody();
        try {
            body.put("account", impi);
            body.put("old_password", oldPwd);
            body.put("new_password", newPwd);
        } catch (JSONException e) {
            Log.e(TAG, "sendUpdatePwdMsg2Server(),异常=" + e);
            return;
        }
        // There is no failure toast; only a success reply changes the stored password, so the
        // caller learns the outcome only by reading that setting later.
        post("/update_password", body, null, reply -> {
            getConfig().putString(NgnConfigurationEntry.IDENTITY_PASSWORD, newPwd);
            getConfig().commit();
        });
    }

    /**
     * 呼叫保持
     */
    public static void sendHoldCallMsg2Server() {
        post("/hold", tokenBody(), "呼叫保持失败！", reply -> Log.i(TAG, "呼叫保持成功"));
    }

    /**
     * 恢复通话
     */
    public static void sendHoldResumeCallMsg2Server() {
        post("/resume", tokenBody(), "恢复通话失败！", reply -> Log.i(TAG, "恢复通话成功"));
    }

    /**
     * 盲转到number
     */
    public static void sendTransferCallMsg2Server(String number) {
        post("/transfer", numberBody(number), "盲转失败！", reply -> Log.i(TAG, "盲转成功,number=" + number));
    }

    /**
     * 咨询转到number
     */
    public static void sendInquiryTransferMsg2Server(String number) {
        post("/inquiry_transfer", numberBody(number), "咨询转失败！", reply -> Log.i(TAG, "咨询转成功,number=" + number));
    }

    /**
     * If putting the token fails, the error is logged and an empty body is returned and sent
     * anyway.
     */
    private static JSONObject tokenBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("token", getToken());
        } catch (JSONException e) {
            Log.e(TAG, "tokenBody(),异常=" + e);
        }
        return body;
    }

    /**
     * Builds on tokenBody, so the body holds both the token and the number.
     */
    private static JSONObject numberBody(String number) {
        JSONObject body = tokenBody();
        try {
            body.put("number", number);
        } catch (JSONException e) {
            Log.e(TAG, "numberBody(),异常=" + e);
        }
        return body;
    }

    /**
     * 在后台线程POST请求；失败时有failText则提示
     */
    private static void post(String path, JSONObject body, String failText, Consumer<JSONObject> onSuccess) {
        // The server host is the P-CSCF host setting. With an empty host nothing is sent, no toast
        // is shown and onSuccess never runs.
        String host = getConfig().getString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, NgnConfigurationEntry.DEFAULT_NETWORK_PCSCF_HOST);
        int port = getConfig().getInt(NgnConfigurationEntry.DISPATCH_HTTP_PORT, NgnConfigurationEntry.DEFAULT_DISPATCH_HTTP_PORT);
        if (TextUtils.isEmpty(host)) {
            Log.e(TAG, path + ",服务器地址为空");
            return;
        }
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL("http://" + host + ":" + port + path).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The request body is written and its stream closed before the response is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // HttpURLConnection throws IOException here for an HTTP error status, so such
                // replies end in the catch and count as failure.
                try (InputStream in = connection.getInputStream()) {
                    byte[] bytes = new byte[1024];
                    int count;
                    while ((count = in.read(bytes)) != -1) {
                        buffer.write(bytes, 0, count);
                    }
                }
                String text = buffer.toString("UTF-8");
                Log.i(TAG, path + ",响应=" + text);
                // A reply that is not a JSON object throws JSONException and is handled as a
                // failure.
                JSONObject reply = new JSONObject(text);
                // Only the exact string "success" counts; a missing or different result shows
                // failText.
                if ("success".equals(reply.optString("result"))) {
                    onSuccess.accept(reply);
                } else {
                    showToast(failText);
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, path + ",请求异常=" + e);
                showToast(failText);
            } finally {
                // connection is still null when building the URL or opening the connection threw.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    private static void showToast(String text) {
        if (!TextUtils.isEmpty(text)) {
            // Toasts must be shown on the main looper because post calls this from its worker
            // thread; null or empty text shows nothing.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(SYDroid.getInstance(), text, Toast.LENGTH_SHORT).show());
        }
    }
}
