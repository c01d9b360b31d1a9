/*
 * Shows a one-to-one chat with the contact whose name and number arrive as intent extras, backed
 * by the local GreenDao store. init wires the views, builds the adapter over the shared chatModels
 * list, registers a receiver for the message-update broadcast and binds WebSocketService;
 * onDestroy undoes the receiver and the binding. Sending stores the message in the database and
 * the list, and also pushes it over the websocket unless the contact number equals the local
 * account. The emoji panel and the file panel share the root layout, and two flags keep them from
 * being shown together. Voice and video calls go through the SIP service and need a registered
 * session.
 */
package com.nordalix.sydroid.message;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.nordalix.sydroid.BaseActivity;
import com.nordalix.sydroid.Engine;
import com.nordalix.sydroid.MainActivity;
import com.nordalix.sydroid.NativeService;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.TitleView;
import com.nordalix.sydroid.call.VideoCallActivity;
import com.nordalix.sydroid.call.VoiceCallActivity;
import com.nordalix.sydroid.databinding.ActivityChatDetailsBinding;
import com.nordalix.sydroid.greendao.gen.GreenDaoManager;
import com.nordalix.sydroid.websocket.App2ServerDao;
import com.nordalix.sydroid.websocket.WebSocketService;

import java.util.ArrayList;
import java.util.List;

import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.utils.NgnStringUtils;

public class ChatActivity extends BaseActivity<ActivityChatDetailsBinding> implements View.OnClickListener, ChatView.OnEmojiAndMoreListener {

    /**
     * Besides tagging logs, this full class name is the key under which this activity's connection
     * sits in SYDroid.WEB_SOCKET_MAP.
     */
    private static final String TAG = ChatActivity.class.getName();

    /**
     * mName and mNumber come from the "key_name" and "key_phone" extras in init; mNumber
     * identifies the conversation for database queries, sends, reports and calls.
     */
    private String mName, mNumber, mImg;
    private ChatView chatView;

    /**
     * True while the matching panel is attached to llChatRoot; the show and close methods check
     * these so a panel is never added twice or removed when absent.
     */
    private boolean hasAddEmoji;
    private boolean hasAddFileView;
    /**
     * The same list instance is handed to ChatAdapter, so the adapter's updateView and this
     * activity's add and remove all edit one list; a direct edit here needs notifyDataSetChanged
     * afterwards.
     */
    private List<ChatModel> chatModels = new ArrayList<>();
    private ChatAdapter chatAdapter;
    private BroadcastReceiver mBroadcastReceiver;
    private final INgnSipService mSipService;
    public WebSocketService mWebSocketService;

    /**
     * Wraps the message box as a full editor so onRemove can inject a delete key press, which
     * edits the text the way the keyboard's backspace does.
     */
    private BaseInputConnection textFieldInputConnection;

    public ChatActivity() {
        super();
        this.mSipService = getEngine().getSipService();
    }

    /**
     * The binder is cast to WebSocketService.JWebSocketClientBinder, so the bound service must
     * return that binder type. The callbacks arrive asynchronously after bindService in init.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 连接成功后，将服务中的webSocketClient返回，从而可以进行通信
            mWebSocketService = ((WebSocketService.JWebSocketClientBinder) service).getService();

            // Publishes this connection in the shared map while bound; onServiceDisconnected and
            // onDestroy remove it again.
            SYDroid.WEB_SOCKET_MAP.put(TAG, serviceConnection);

            Log.e(TAG, "WebSocket服务与ChatActivity成功绑定");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // mWebSocketService is null before the first connect and after this point. sendMessage
            // and the report dialog then send nothing and show a toast.
            mWebSocketService = null;

            SYDroid.WEB_SOCKET_MAP.remove(TAG);

            Log.e(TAG, "WebSocket服务与ChatActivity成功断开");
        }

    };

    /**
     * The key_phone extra is expected here: sending in onClick calls mNumber.equals, and queries,
     * calls and reports all use mNumber.
     */
    @Override
    public void init() {
        //获取跳转过来的对方名字、手机号信息
        Intent intent = getIntent();
        mName = intent.getStringExtra("key_name");
        mNumber = intent.getStringExtra("key_phone");
        //头像暂用给了的图片
        mImg = SYDroid.DEFAULT_IMG;
        dataBinding.btnChatSend.setOnClickListener(this);
        dataBinding.title.setTitle(mName);
        dataBinding.title.setRightButtonIcon(R.drawable.ic_baseline_more_horiz_24);
        dataBinding.title.setTitleClickListener(new TitleView.ClickListener() {
            @Override
            public void onLeftClick() {

            }

            @Override
            public void onRightClick() {
                startActivity(new Intent(ChatActivity.this, ChatInfoActivity.class));
            }
        });

        dataBinding.ibChatEmoji.setOnClickListener(this);
        dataBinding.ibChatMore.setOnClickListener(this);
        chatView = new ChatView(this);
        chatView.setOnEmojiListener(this);
        textFieldInputConnection = new BaseInputConnection(dataBinding.etChatMessagebox, true);
        dataBinding.etChatMessagebox.setOnClickListener(this);
        //添加文本的监听
        dataBinding.etChatMessagebox.addTextChangedListener(textWatcher);

        // Long press opens a confirm dialog; on confirm the record at that position is deleted
        // from the database first, while it can still be read from the list, then removed from the
        // shared list before the adapter is refreshed.
        chatAdapter = new ChatAdapter(this, chatModels, position -> {
            AlertDialog dialog = new AlertDialog.Builder(ChatActivity.this)
                    .setMessage(getString(R.string.delete) + "?")
                    .setPositiveButton(getString(R.string.confirm), (dialog1, which) -> {
                        //删除数据库信息
                        GreenDaoManager.getInstance().deleteChat(chatModels.get(position));
                        //删除界面的UI信息
                        chatModels.remove(position);
                        chatAdapter.notifyDataSetChanged();
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create();
            dialog.show();
        });

        dataBinding.rcvChatList.setLayoutManager(new LinearLayoutManager(this));
        dataBinding.rcvChatList.setAdapter(chatAdapter);
        // setOnScrollChangeListener on a View needs API 23, so older devices skip this logging
        // listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dataBinding.rcvChatList.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                Log.i(TAG, "scrollX=" + scrollX + ",scrollY=" + scrollY + ",oldScrollX=" + oldScrollX + ",oldScrollY=" + oldScrollY);
            });
        }

        // Drops any receiver left from an earlier init call before creating a new one, so the
        // activity never holds two registrations of it.
        if (this.mBroadcastReceiver != null) {
            unregisterReceiver(this.mBroadcastReceiver);
            this.mBroadcastReceiver = null;
        }
        // Events
        this.mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Message data update event
                if (NativeService.UPDATE_SMS_DATA_EVENT.equals(action)) {
                    Log.i(TAG, "update data");
                    chatAdapter.updateView(GreenDaoManager.getInstance().getChats(MainActivity.getAccount(), mNumber));
                    dataBinding.rcvChatList.scrollToPosition(chatAdapter.getItemCount() - 1);
                }
            }
        };
        // Register broadcast receiver
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NativeService.UPDATE_SMS_DATA_EVENT);
        registerReceiver(this.mBroadcastReceiver, intentFilter);

        //绑定服务
        bindService(new Intent(this, WebSocketService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // 釋放廣播接收器
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }

        // 取消websocket
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            // The two-argument remove deletes the entry only while TAG still maps to this very
            // connection, so an entry put there by another ChatActivity instance is left alone.
            SYDroid.WEB_SOCKET_MAP.remove(TAG, serviceConnection);
        }

        super.onDestroy();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_chat_details;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_chat_more:
                showFileView();
                break;
            case R.id.btn_chat_send:
                // Trimmed first, so whitespace-only input is ignored, matching the check in
                // textWatcher.
                String text = dataBinding.etChatMessagebox.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                Log.d("text=", text);

                // Messages to one's own account skip the network but are still stored and shown.
                // The local copy is saved even when sendMessage could not reach the service.
                if (!mNumber.equals(MainActivity.getAccount())) sendMessage(text);
                // The new record is flagged as sent by self, so ChatAdapter renders it with the
                // self layout, and it is stamped with the current time for the date headers.
                ChatModel chatModel = new ChatModel();
                chatModel.setActionTime(System.currentTimeMillis());
                chatModel.setName(this.mName);
                chatModel.setNumber(this.mNumber);
                chatModel.setText(text);
                chatModel.setSelf(true);
                chatModel.setLocal(MainActivity.getAccount());
                GreenDaoManager.getInstance().addChat(chatModel);
                chatModels.add(chatModel);
                chatAdapter.notifyDataSetChanged();
                // Clearing the box fires textWatcher, which hides the send button and shows the
                // more button again.
                dataBinding.etChatMessagebox.setText(null);
                dataBinding.rcvChatList.scrollToPosition(chatAdapter.getItemCount() - 1);
                break;

            case R.id.ib_chat_emoji:
                showEmoji();
                dataBinding.etChatMessagebox.requestFocus();
                break;

            case R.id.et_chat_messagebox:
                closeEmoji();
                break;

        }
    }


    /**
     * Acts as a toggle: a second press closes the panel. Opening it first closes the file panel
     * and hides the keyboard so only one input surface is visible.
     */
    private synchronized void showEmoji() {
        if (hasAddEmoji) {
            closeEmoji();
            return;
        }
        closeFileView();
        hideSoftInput();
        hasAddEmoji = true;
        dataBinding.llChatRoot.addView(chatView.getEmojiView());
    }

    /**
     * Does nothing when the emoji panel is not attached.
     */
    private synchronized void closeEmoji() {
        if (!hasAddEmoji) {
            return;
        }
        hasAddEmoji = false;
        dataBinding.llChatRoot.removeView(chatView.getEmojiView());
    }

    /**
     * Same toggle as showEmoji, but for the file panel, closing the emoji panel first.
     */
    private synchronized void showFileView() {
        if (hasAddFileView) {
            closeFileView();
            return;
        }
        closeEmoji();
        hideSoftInput();
        hasAddFileView = true;
        dataBinding.llChatRoot.addView(chatView.getFileView());
    }

    private synchronized void closeFileView() {
        if (!hasAddFileView) {
            return;
        }
        hasAddFileView = false;
        dataBinding.llChatRoot.removeView(chatView.getFileView());
    }

    @Override
    public void onEmoji(String emoji) {
        // The emoji is appended at the end of the text, not at the cursor.
        dataBinding.etChatMessagebox.getEditableText().append(emoji);

    }

    //    监听删除按钮
    @Override
    public void onRemove() {
        // Only a key-down event is sent; one delete press removes the character before the cursor.
        textFieldInputConnection.sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }


    //    监听图片文件等入口，暂时实现了拨打电话
    @Override
    public void onChatPhotos() {
        showToast("send photo");
    }

    @Override
    public void onChatVoice() {
        // A call starts only when the SIP stack is registered and mNumber is non-empty; otherwise
        // a toast is shown and nothing is dialed.
        if (!Engine.getInstance().getSipService().isRegistered() || NgnStringUtils.isNullOrEmpty(mNumber)) {
            Toast.makeText(this, "网络异常，请稍后再拨", Toast.LENGTH_SHORT).show();
            return;
        }
        VoiceCallActivity.makeCall(mNumber, NgnMediaType.Audio);
    }

    @Override
    public void onChatVideos() {
        if (!Engine.getInstance().getSipService().isRegistered() || NgnStringUtils.isNullOrEmpty(mNumber)) {
            Toast.makeText(this, "网络异常，请稍后再拨", Toast.LENGTH_SHORT).show();
            return;
        }

        // Same checks as onChatVoice, but the call carries audio and video.
        VideoCallActivity.makeCall(mNumber, NgnMediaType.AudioVideo);
    }

    @Override
    public void onChatFiles() {
        showToast("send file");
    }

    @Override
    public void onReportMan() {
        // After confirmation a report naming mNumber is built by App2ServerDao and sent through
        // the bound websocket service; if unbound, only a toast appears.
        AlertDialog dialog = new AlertDialog.Builder(ChatActivity.this)
                .setMessage(getString(R.string.report_info))
                .setPositiveButton(getString(R.string.confirm), (dialog1, which) -> {
                    if (mWebSocketService == null) {
                        showToast("网络异常，请稍后再试");
                        return;
                    }
                    mWebSocketService.sendMsg(App2ServerDao.sendReport(this.mNumber));
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the conversation from the database each time the activity returns to the
        // foreground, so messages stored while it was paused appear.
        chatAdapter.updateView(GreenDaoManager.getInstance().getChats(MainActivity.getAccount(), mNumber));
        dataBinding.rcvChatList.scrollToPosition(chatAdapter.getItemCount() - 1);
    }

    /**
     * Builds an IM payload for mNumber with App2ServerDao.sendIMMsg and passes it to the bound
     * service; when unbound, shows a toast and sends nothing.
     */
    private boolean sendMessage(String text) {
        Log.e(TAG, "sendMessage()");
        if (mWebSocketService == null) {
            showToast("网络异常，请稍后再试");
            return false;
        }
        mWebSocketService.sendMsg(App2ServerDao.sendIMMsg(this.mNumber, text));

        return false;
    }

    /**
     * After every edit, non-blank text shows the send button and hides the more button; blank or
     * whitespace-only text does the reverse.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            //文本框有字时显示发送按钮，否则显示更多按钮
            if (TextUtils.isEmpty(dataBinding.etChatMessagebox.getText().toString().trim())) {
                dataBinding.btnChatSend.setVisibility(View.GONE);
                dataBinding.ibChatMore.setVisibility(View.VISIBLE);
            } else {
                dataBinding.btnChatSend.setVisibility(View.VISIBLE);
                dataBinding.ibChatMore.setVisibility(View.GONE);
            }

        }
    };

}
