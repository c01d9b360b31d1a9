/*
 * Runs the chat features end to end under Robolectric against the dispatch server started by
 * AppTestBase. start seeds a contact 1002 named 张三, passes the sign-in gate and logs in as 1001.
 * Other accounts log in through DispatchTestClient and send send_msg requests with send, so
 * messages reach the app through the server, and idleUntil waits until they appear on the main
 * thread. row and text read bound rows of the conversation and chat lists, and click fires a
 * GridView item as a tap would.
 */
package com.nordalix.sydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nordalix.sydroid.call.VideoCallActivity;
import com.nordalix.sydroid.call.VoiceCallActivity;
import com.nordalix.sydroid.contacts.ContactsModel;
import com.nordalix.sydroid.databinding.ItemMessageBinding;
import com.nordalix.sydroid.greendao.gen.GreenDaoManager;
import com.nordalix.sydroid.message.ChatActivity;
import com.nordalix.sydroid.message.ChatInfoActivity;
import com.nordalix.sydroid.message.EmojiConfig;
import com.nordalix.sydroid.message.FileView;
import com.nordalix.sydroid.message.MessageAdapter;
import com.nordalix.sydroid.util.TimeUtil;
import com.nordalix.sydroid.websocket.WebSocketService;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ChatJobsTest extends AppTestBase {
    /**
     * Kept in fields so closePeers can close them even when a test fails partway through.
     */
    private DispatchTestClient peer;
    private DispatchTestClient third;

    @After
    public void closePeers() throws Exception {
        // A test that never opened a client leaves it null, so it is skipped.
        for (DispatchTestClient client : new DispatchTestClient[]{peer, third}) {
            if (client != null) {
                client.closeBlocking();
            }
        }
    }

    @Test
    public void conversationListShowsOneRowPerPeerOpensAndDeletes() throws Exception {
        MainActivity main = start();
        peer = DispatchTestClient.login("1002", "1002");
        third = DispatchTestClient.login("1003", "1003");
        // The sends are spaced 3 s, 2 s and 1 s before now. The list shows the newest conversation
        // first, so 1003 (now-1000) is row 0 and 1002 (latest now-2000) is row 1.
        long now = System.currentTimeMillis();
        send(peer, "1001", "你好", now - 3000);
        send(peer, "1001", "再见", now - 2000);
        send(third, "1001", "在吗", now - 1000);
        RecyclerView list = main.findViewById(R.id.lv_msg_list);
        // The wait also checks that row 1 shows 再见, because the row can appear before the second
        // message from 1002 has been applied.
        idleUntil("two conversations", () -> list.getAdapter().getItemCount() == 2
                && row(list, 1) != null && "再见".equals(row(list, 1).tvItemMsg.getText().toString()));
        assertEquals("1003", row(list, 0).tvItemName.getText().toString());
        assertEquals("在吗", row(list, 0).tvItemMsg.getText().toString());
        // Row 1 shows the name seeded in start, while 1003 has no contact and shows its number.
        assertEquals("张三", row(list, 1).tvItemName.getText().toString());
        // The row's time is the send_time of that peer's latest message, not the time it arrived.
        assertEquals(TimeUtil.convertTimeToDateFormat(now - 2000), row(list, 1).tvItemActionTime.getText().toString());

        row(list, 1).getRoot().performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1002", chat.getStringExtra("key_phone"));

        View delete = main.findViewById(R.id.ibtn_calls_delete);
        // A long press turns on selection mode and shows the delete button. The following click
        // marks row 0, so delete removes only the chats with 1003.
        row(list, 0).getRoot().performLongClick();
        idle();
        assertEquals(View.VISIBLE, delete.getVisibility());
        row(list, 0).getRoot().performClick();
        delete.performClick();
        idle();
        assertEquals(View.GONE, delete.getVisibility());
        assertTrue(GreenDaoManager.getInstance().getChats("1001", "1003").isEmpty());
        assertEquals(2, GreenDaoManager.getInstance().getChats("1001", "1002").size());
        assertEquals(1, list.getAdapter().getItemCount());

        // Opens the swipe menu, lets its animation run for 1 s and settles the scroller, then taps
        // the first right-menu button. This deletes the remaining conversation with 1002.
        SwipeMenuLayout swipe = (SwipeMenuLayout) list.findViewHolderForAdapterPosition(0).itemView;
        swipe.smoothOpenRightMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        swipe.computeScroll();
        ((LinearLayout) swipe.findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_right)).getChildAt(0).performClick();
        idle();
        assertTrue(GreenDaoManager.getInstance().getChats("1001", "1002").isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void chatGoesBothWaysThroughTheServerWithBothOnline() throws Exception {
        MainActivity main = start();
        peer = DispatchTestClient.login("1002", "1002");
        // The peer's own state reply lists both logged-in numbers, 1001 first.
        JSONArray states = peer.await("response", "get_phone_state").getJSONArray("data");
        assertEquals("[{\"phone\":\"1001\"},{\"phone\":\"1002\"}]", states.toString());
        // State 1 on the contact in CONTACTS_MODEL_MAP marks 1002 as online.
        idleUntil("peer online", () -> SYDroid.CONTACTS_MODEL_MAP.get("1002").getState() == 1);

        send(peer, "1001", "你好", System.currentTimeMillis());
        RecyclerView rows = main.findViewById(R.id.lv_msg_list);
        idleUntil("conversation", () -> rows.getAdapter().getItemCount() == 1 && row(rows, 0) != null);
        row(rows, 0).getRoot().performClick();
        ChatActivity chat = followStartedActivity(ChatActivity.class);
        RecyclerView list = chat.findViewById(R.id.rcv_chat_list);
        assertEquals("你好", text(list, 0));

        ((EditText) chat.findViewById(R.id.et_chat_messagebox)).setText(" 收到 ");
        // The send goes through the bound WebSocketService, so the test waits for the binding
        // first.
        idleUntil("service bound", () -> chat.mWebSocketService != null);
        chat.findViewById(R.id.btn_chat_send).performClick();
        idle();
        // The typed " 收到 " is trimmed before it is shown and stored.
        assertEquals("收到", text(list, 1));
        assertEquals("收到", GreenDaoManager.getInstance().getChats("1001", "1002").get(1).getText());
        // The peer receives the message as a receive_msg request that names 1001 as sender.
        JSONObject got = peer.await("request", "receive_msg");
        assertEquals("1001", got.getString("sender"));
        assertEquals("收到", got.getString("msg"));

        send(peer, "1001", "再见", System.currentTimeMillis());
        idleUntil("reply shown", () -> list.getAdapter().getItemCount() == 3 && "再见".equals(text(list, 2)));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> NativeService.UPDATE_SMS_DATA_EVENT.equals(i.getAction())));
        // The third stored row is the incoming reply, so it is not marked as self.
        assertFalse(GreenDaoManager.getInstance().getChats("1001", "1002").get(2).isSelf());
    }

    @Test
    public void selfMessageStaysLocalBlankSendsNothingLongPressDeletes() throws Exception {
        start();
        // Chatting with one's own number, 1001.
        ChatActivity chat = openChat("1001");
        EditText box = chat.findViewById(R.id.et_chat_messagebox);
        RecyclerView list = chat.findViewById(R.id.rcv_chat_list);
        box.setText("备忘");
        chat.findViewById(R.id.btn_chat_send).performClick();
        // Text of only spaces is neither stored nor sent, so the count stays at 1.
        box.setText("   ");
        chat.findViewById(R.id.btn_chat_send).performClick();
        idle();
        assertEquals(1, GreenDaoManager.getInstance().getChats("1001", "1001").size());
        assertEquals(1, list.getAdapter().getItemCount());
        // sendMsg logs every message under this tag in both branches, so no send_msg entry means
        // neither message went to the server.
        assertTrue(ShadowLog.getLogsForTag(WebSocketService.class.getCanonicalName()).stream()
                .noneMatch(l -> l.msg.contains("send_msg")));

        // A long press asks for confirmation, and the positive button deletes the row from the
        // list and the database.
        list.getChildAt(0).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(GreenDaoManager.getInstance().getChats("1001", "1001").isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void panelsInsertEmojiCallReportAndOpenInfo() throws Exception {
        start();
        Intent intent = new Intent(app, ChatActivity.class).putExtra("key_name", "1002").putExtra("key_phone", "1002");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent);
        // The activity is resumed without an idle, so this first send happens before the service
        // is bound and shows the network-error toast.
        ChatActivity chat = controller.create().start().postCreate(null).resume().get();
        LinearLayout root = chat.findViewById(R.id.ll_chat_root);
        EditText box = chat.findViewById(R.id.et_chat_messagebox);
        box.setText("早");
        chat.findViewById(R.id.btn_chat_send).performClick();
        assertEquals("网络异常，请稍后再试", ShadowToast.getTextOfLatestToast());
        controller.visible().windowFocusChanged(true);
        idle();
        chat.findViewById(R.id.ib_chat_emoji).performClick();
        // Each panel is added as the last child of the chat root.
        GridView emoji = (GridView) root.getChildAt(root.getChildCount() - 1);
        click(emoji, 0);
        assertEquals(EmojiConfig.getInstance().getEmoji()[0], box.getText().toString());
        // The last emoji item removes the inserted emoji, leaving the box empty.
        click(emoji, emoji.getAdapter().getCount() - 1);
        idle();
        assertEquals("", box.getText().toString());

        chat.findViewById(R.id.ib_chat_more).performClick();
        // In the more panel, item 0 starts a voice call, 1 a video call and 2 a report.
        GridView more = ((FileView) root.getChildAt(root.getChildCount() - 1)).getView();
        click(more, 0);
        assertEquals(VoiceCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(more, 1);
        assertEquals(VideoCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        idleUntil("service bound", () -> chat.mWebSocketService != null);
        // The report needs the bound service. After the dialog is confirmed, the test waits for
        // the success toast that follows the server's answer.
        click(more, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("report answered", () -> "举报成功！".equals(ShadowToast.getTextOfLatestToast()));

        // With SIP unregistered, the video call item only toasts and starts no activity.
        Engine.getInstance().getSipService().unRegister();
        shadowOf(app).clearNextStartedActivities();
        click(more, 1);
        assertEquals("网络异常，请稍后再拨", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        chat.findViewById(R.id.ib_title_view_right).performClick();
        // ChatInfoActivity is started from the activity's own context, so it is checked on
        // shadowOf(chat), not on the app.
        assertEquals(ChatInfoActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The contact is stored before login so the conversation list can show its name.
     */
    private MainActivity start() {
        ContactsModel contact = new ContactsModel();
        contact.setName("张三");
        contact.setNumber("1002");
        contact.setLocal("1001");
        GreenDaoManager.getInstance().addOrReplaceContact(contact);
        // The launcher first starts the sign-in gate, which followStartedActivity checks before
        // signIn goes through it.
        Robolectric.buildActivity(LoginActivity.class).setup();
        followStartedActivity(HWAGConnectAuthActivity.class);
        signIn("13800000001");
        return login("1001", "1001");
    }

    private ChatActivity openChat(String number) {
        Intent intent = new Intent(app, ChatActivity.class).putExtra("key_name", number).putExtra("key_phone", number);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().windowFocusChanged(true).get();
        idle();
        return chat;
    }

    private static void send(DispatchTestClient from, String to, String msg, long time) throws Exception {
        // send_time is a string of milliseconds, matching App2ServerDao.sendIMMsg.
        from.request("send_msg", new JSONObject().put("receiver", to).put("msg", msg).put("send_time", String.valueOf(time)));
    }

    private static ItemMessageBinding row(RecyclerView list, int position) {
        // Returns null while the row at that position is not laid out, so idleUntil keeps waiting
        // instead of failing.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((MessageAdapter.ViewHolder) holder).getDataBinding();
    }

    private static String text(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.tv_item_chat_text)).getText().toString();
    }

    private static void click(GridView grid, int position) {
        // The view is built fresh from the adapter, and the item id is set equal to the position.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }
}
