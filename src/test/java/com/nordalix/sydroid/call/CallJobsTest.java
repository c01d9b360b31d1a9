/*
 * Robolectric tests of calls made and received as account 1001. They cover dialling from the call
 * pad, outgoing and incoming voice calls, the video and intercom screens, a call moved into a
 * conference, and the call history list. Each test starts with start(), which goes through the
 * gate, sign-in and login and then clears queued launches. NgnFarEnd plays the other party
 * (answer, hangUp, incomingCall), and sessions are looked up through NgnAVSession by the id the
 * call screen receives. Hold and transfer are checked against the server's call records for 1001,
 * and stored calls through GreenDaoManager.
 */
package com.nordalix.sydroid.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.nordalix.sydroid.AppTestBase;
import com.nordalix.sydroid.DispatchTestClient;
import com.nordalix.sydroid.Engine;
import com.nordalix.sydroid.HWAGConnectAuthActivity;
import com.nordalix.sydroid.LoginActivity;
import com.nordalix.sydroid.MainActivity;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.contacts.ContactDetailActivity;
import com.nordalix.sydroid.greendao.gen.GreenDaoManager;
import com.nordalix.sydroid.meeting.MeetingActivity;

import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnFarEnd;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

public class CallJobsTest extends AppTestBase {
    /**
     * Same notification id as in ServiceJobsTest; notified() reads the notification posted under
     * it.
     */
    private static final int NOTIF_AVCALL_ID = 19833892;

    private MainActivity start() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        followStartedActivity(HWAGConnectAuthActivity.class);
        signIn("13800000001");
        MainActivity main = login("1001", "1001");
        // Clears launches from login, so a test's first getNextStartedActivity sees only what the
        // test itself triggered.
        shadowOf(app).clearNextStartedActivities();
        return main;
    }

    private void openTab(MainActivity main, int tab) {
        GridView tabs = main.findViewById(R.id.gv_tab);
        // Clicks the tab with its child view and drains the looper so the fragment switch
        // completes.
        tabs.performItemClick(tabs.getChildAt(tab), tab, tab);
        idle();
    }

    private PopupWindow latestPopup() {
        return shadowOf(app).getLatestPopupWindow();
    }

    private CallPadView openPad(MainActivity main) {
        // On the call tab a popup button is showing. Clicking it opens the pad as the latest
        // popup, whose content view is the CallPadView.
        openTab(main, 1);
        PopupWindow button = latestPopup();
        assertTrue(button.isShowing());
        button.getContentView().performClick();
        idle();
        return (CallPadView) latestPopup().getContentView();
    }

    private void type(CallPadView pad, String digits) {
        for (char c : digits.toCharArray()) {
            // Each pad key is found by a tag equal to its character, such as "5" or "#".
            pad.findViewWithTag(String.valueOf(c)).performClick();
        }
    }

    private void transfer(View button, String number) {
        // Clicks a transfer button, writes the number into the dialog's EditText and confirms.
        button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void awaitRecord(String record) {
        // Waits until the newest server record for 1001 equals record; earlier matching records
        // are not enough.
        idleUntil(record, () -> {
            List<String> records = server.getCallRecords("1001");
            return records.size() > 0 && records.get(records.size() - 1).equals(record);
        });
    }

    private static NgnAVSession session(CallActivity<?> call) {
        // The "id" extra carries the session id as a decimal string.
        return NgnAVSession.getSession(Long.parseLong(call.getIntent().getStringExtra("id")));
    }

    private View pagerButton(VideoCallActivity call, int page, int button) {
        ViewPager2 pager = call.findViewById(R.id.vp2_function);
        // Turns the pager without animation, and idle lets the page lay out. The button is then
        // the child at that index in the page's item view.
        pager.setCurrentItem(page, false);
        idle();
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        return ((ViewGroup) pages.findViewHolderForAdapterPosition(page).itemView).getChildAt(button);
    }

    private static String label(View button) {
        // A pager button keeps its text in its second child.
        return ((TextView) ((ViewGroup) button).getChildAt(1)).getText().toString();
    }

    private void touch(View view, int action) {
        // A single-pointer touch at (1, 1) with down time 0 and the current uptime as event time.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    private static void addCall(String number, int type, int connected, long time) {
        // Writes a call row for local account 1001 straight into the database, without going
        // through a call screen.
        CallsModel call = new CallsModel();
        call.setNumber(number);
        call.setName(number);
        call.setType(type);
        call.setConnected(connected);
        call.setStartTime(time);
        call.setLocal("1001");
        GreenDaoManager.getInstance().addCall(call);
    }

    private Intent notified() {
        // Full-screen intent of the notification posted under NOTIF_AVCALL_ID; there must be one.
        return shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(NOTIF_AVCALL_ID).fullScreenIntent).getSavedIntent();
    }

    /** Connected intercoms are muted on the speaker; holding the talk button opens the mic. */
    private void talk(InterComActivity call, NgnAVSession session) {
        assertTrue(session.isOnMute());
        assertTrue(session.isSpeakerOn());
        View talk = call.findViewById(R.id.iv_intercom_button);
        TextView status = call.findViewById(R.id.tv_intercom_status);
        touch(talk, MotionEvent.ACTION_DOWN);
        // Holds past the long-press timeout with a 100 ms margin, so the press counts as a hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertFalse(session.isOnMute());
        assertEquals("对讲中", status.getText().toString());
        touch(talk, MotionEvent.ACTION_UP);
        idle();
        assertTrue(session.isOnMute());
        assertEquals("闭麦中", status.getText().toString());
    }

    private static int background(View view) {
        // Resource id the view's background drawable was created from.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void callTabDialsFromThePad() {
        MainActivity main = start();
        CallPadView pad = openPad(main);
        // With nothing typed, dialling is refused with a toast and no call screen starts.
        pad.findViewById(R.id.ib_call_pad_voice).performClick();
        assertEquals("网络异常，请稍后再拨", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // With 1002 typed, voice and then video each start their call screen, and the pad stays
        // open between the two.
        type(pad, "1002");
        pad.findViewById(R.id.ib_call_pad_voice).performClick();
        VoiceCallActivity voice = followStartedActivity(VoiceCallActivity.class);
        assertEquals("out", voice.getIntent().getStringExtra("direction"));
        pad.findViewById(R.id.ib_call_pad_video).performClick();
        followStartedActivity(VideoCallActivity.class);

        // Dismissing the pad brings back the popup button, which opens a new pad.
        pad.findViewById(R.id.ib_call_pad_dismiss).performClick();
        idle();
        PopupWindow button = latestPopup();
        assertTrue(button.isShowing());
        button.getContentView().performClick();
        idle();
        pad = (CallPadView) latestPopup().getContentView();
        // After SIP unregisters, a video dial gives the same toast as the empty pad and starts
        // nothing.
        Engine.getInstance().getSipService().unRegister();
        idle();
        type(pad, "1002");
        pad.findViewById(R.id.ib_call_pad_video).performClick();
        assertEquals("网络异常，请稍后再拨", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Leaving the call tab hides both the pad and the popup button.
        openTab(main, 0);
        assertFalse(latestPopup().isShowing());
        assertFalse(button.isShowing());
    }

    @Test
    public void voiceCallOut() {
        MainActivity main = start();
        CallPadView pad = openPad(main);
        type(pad, "1002");
        pad.findViewById(R.id.ib_call_pad_voice).performClick();
        VoiceCallActivity call = followStartedActivity(VoiceCallActivity.class);
        NgnAVSession session = session(call);
        // While ringing out, the notification opens the voice screen with direction "out", and the
        // answer button and centre controls are hidden.
        assertEquals(VoiceCallActivity.class.getName(), notified().getComponent().getClassName());
        assertEquals("out", notified().getStringExtra("direction"));
        assertEquals(View.GONE, call.findViewById(R.id.iv_voice_answer).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.linear_center).getVisibility());

        // The far-end answer shows the in-call controls and the hang-up button.
        NgnFarEnd.answer(session.getId());
        idle();
        assertEquals(View.VISIBLE, call.findViewById(R.id.linear_center).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.iv_voice_cancel).getVisibility());

        View mic = call.findViewById(R.id.iv_voice_mic_on);
        // The mic button mutes the session and switches to the mic-off icon. The speaker button
        // turns the speaker on and switches to the speaker-on icon.
        mic.performClick();
        assertTrue(session.isOnMute());
        assertEquals(R.drawable.ic_voice_off_white, background(mic));
        View speaker = call.findViewById(R.id.iv_voice_speak_off);
        speaker.performClick();
        assertTrue(session.isSpeakerOn());
        assertEquals(R.drawable.ic_speaker_on_white, background(speaker));

        TextView pause = call.findViewById(R.id.tv_pause);
        // Hold and resume each leave a server record and swap the button text. Blind and attended
        // transfers record "transfer 1003" and "inquiry_transfer 1003".
        call.findViewById(R.id.ib_pause).performClick();
        awaitRecord("hold");
        assertEquals("恢复", pause.getText().toString());
        call.findViewById(R.id.ib_pause).performClick();
        awaitRecord("resume");
        assertEquals("保持", pause.getText().toString());
        transfer(call.findViewById(R.id.ib_blind_switch), "1003");
        awaitRecord("transfer 1003");
        transfer(call.findViewById(R.id.ib_switch), "1003");
        awaitRecord("inquiry_transfer 1003");

        // The in-call pad sends each key to the session as DTMF, in order.
        call.findViewById(R.id.ib_pad).performClick();
        CallPadView dtmf = (CallPadView) latestPopup().getContentView();
        type(dtmf, "5#");
        assertEquals("5#", session.getSentDtmf());

        // A local hang-up ends the session and finishes the screen. It stores one call for 1001
        // with type 1 and connected 1.
        call.findViewById(R.id.iv_voice_cancel).performClick();
        idle();
        assertFalse(session.isActive());
        assertTrue(call.isFinishing());
        List<CallsModel> calls = GreenDaoManager.getInstance().getCalls("1001");
        assertEquals(1, calls.size());
        assertEquals(1, calls.get(0).getType());
        assertEquals(1, calls.get(0).getConnected());
    }

    @Test
    public void voiceCallRefusedTransferAndClosedScreen() {
        MainActivity main = start();
        CallPadView pad = openPad(main);
        type(pad, "1003");
        pad.findViewById(R.id.ib_call_pad_voice).performClick();
        // Builds the screen from the started intent with a controller, so the test can destroy it
        // directly later.
        ActivityController<VoiceCallActivity> screen =
                Robolectric.buildActivity(VoiceCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        NgnAVSession session = session(screen.get());
        NgnFarEnd.answer(session.getId());
        idle();
        // The server refuses a transfer to 9999, and the test waits for the refusal toast.
        transfer(screen.get().findViewById(R.id.ib_blind_switch), "9999");
        idleUntil("refusal toast", () -> "盲转失败！".equals(ShadowToast.getTextOfLatestToast()));

        // Destroying the screen ends the session without the hang-up button being pressed. The
        // answered call is stored as connected.
        screen.pause().stop().destroy();
        idle();
        assertFalse(session.isActive());
        List<CallsModel> calls = GreenDaoManager.getInstance().getCalls("1003", "5");
        assertEquals(1, calls.size());
        assertEquals(1, calls.get(0).getConnected());
    }

    @Test
    public void voiceCallIn() {
        start();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        long id = NgnFarEnd.incomingCall("1002", NgnMediaType.Audio, false);
        idle();
        VoiceCallActivity call = followStartedActivity(VoiceCallActivity.class);
        assertEquals("in", call.getIntent().getStringExtra("direction"));
        assertNotNull(shadowOf(notifications).getNotification(NOTIF_AVCALL_ID));
        // Answering connects the session. The far-end hang-up finishes the screen and removes the
        // notification.
        call.findViewById(R.id.iv_voice_answer).performClick();
        idle();
        assertTrue(NgnAVSession.getSession(id).isConnected());
        assertEquals(View.VISIBLE, call.findViewById(R.id.linear_center).getVisibility());
        NgnFarEnd.hangUp(id);
        idle();
        assertTrue(call.isFinishing());
        assertNull(shadowOf(notifications).getNotification(NOTIF_AVCALL_ID));

        // A second call hung up while still ringing is stored with type 0 and connected 0. The
        // answered call before it keeps connected 1.
        long missed = NgnFarEnd.incomingCall("1003", NgnMediaType.Audio, false);
        idle();
        VoiceCallActivity ringing = followStartedActivity(VoiceCallActivity.class);
        NgnFarEnd.hangUp(missed);
        idle();
        assertTrue(ringing.isFinishing());
        assertEquals(1, GreenDaoManager.getInstance().getCalls("1002", "5").get(0).getConnected());
        CallsModel row = GreenDaoManager.getInstance().getCalls("1003", "5").get(0);
        assertEquals(0, row.getType());
        assertEquals(0, row.getConnected());
    }

    @Test
    public void videoCall() throws Exception {
        MainActivity main = start();
        CallPadView pad = openPad(main);
        type(pad, "1002");
        pad.findViewById(R.id.ib_call_pad_video).performClick();
        VideoCallActivity call = followStartedActivity(VideoCallActivity.class);
        NgnAVSession session = session(call);
        // The remote video area is hidden until the call is answered. After that, the trying view
        // hides and the remote surface holds one child.
        assertEquals(View.GONE, call.findViewById(R.id.sfv_relative).getVisibility());
        NgnFarEnd.answer(session.getId());
        idle();
        assertEquals(View.VISIBLE, call.findViewById(R.id.sfv_relative).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.call_trying_relative).getVisibility());
        assertEquals(1, ((ViewGroup) call.findViewById(R.id.sfv_video_call)).getChildCount());

        // Page 0 holds hold, DTMF, camera and camera switch in that order. Page 1 holds blind
        // transfer, attended transfer and an invisible third slot.
        View hold = pagerButton(call, 0, 0);
        hold.performClick();
        awaitRecord("hold");
        assertEquals("恢复通话", label(hold));
        hold.performClick();
        awaitRecord("resume");
        assertEquals("保持通话", label(hold));
        pagerButton(call, 0, 1).performClick();
        CallPadView dtmf = (CallPadView) latestPopup().getContentView();
        // The DTMF pad inside a video call hides its video dial key.
        assertEquals(View.GONE, dtmf.findViewById(R.id.ib_call_pad_video).getVisibility());
        type(dtmf, "7");
        assertEquals("7", session.getSentDtmf());
        View camera = pagerButton(call, 0, 2);
        // Turning the camera off stops sending video and hides the local preview. Turning it on
        // restores both.
        camera.performClick();
        assertFalse(session.isSendingVideo());
        assertEquals("打开摄像头", label(camera));
        assertEquals(View.GONE, call.findViewById(R.id.sfv_user_call).getVisibility());
        camera.performClick();
        assertTrue(session.isSendingVideo());
        assertEquals(View.VISIBLE, call.findViewById(R.id.sfv_user_call).getVisibility());
        // After the camera switch, the session's private mFrontCamera flag must read false.
        pagerButton(call, 0, 3).performClick();
        Field front = NgnAVSession.class.getDeclaredField("mFrontCamera");
        front.setAccessible(true);
        assertFalse(front.getBoolean(session));
        transfer(pagerButton(call, 1, 0), "1003");
        awaitRecord("transfer 1003");
        transfer(pagerButton(call, 1, 1), "1003");
        awaitRecord("inquiry_transfer 1003");
        assertEquals(View.INVISIBLE, pagerButton(call, 1, 2).getVisibility());

        View screen = ((ViewGroup) call.findViewById(android.R.id.content)).getChildAt(0);
        // Tapping the activity's root view hides the bottom bar and the pager, and a second tap
        // shows the bottom bar again.
        screen.performClick();
        assertEquals(View.GONE, call.findViewById(R.id.rl_bottom).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.vp2_function).getVisibility());
        screen.performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.rl_bottom).getVisibility());
    }

    @Test
    public void intercomFromContactDetail() {
        start();
        Intent intent = new Intent(app, ContactDetailActivity.class).putExtra("key_phone", "1002").putExtra("key_name", "1002");
        ContactDetailActivity contact = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        // The intercom button on the contact detail starts an intercom session to 1002.
        contact.findViewById(R.id.ib_intercom).performClick();
        InterComActivity call = followStartedActivity(InterComActivity.class);
        NgnAVSession session = session(call);
        assertTrue(session.isIntercom());
        NgnFarEnd.answer(session.getId());
        idle();
        talk(call, session);

        // The exit button ends the session and finishes the intercom screen.
        call.findViewById(R.id.iv_intercom_exit_img).performClick();
        idle();
        assertFalse(session.isActive());
        assertTrue(call.isFinishing());
    }

    @Test
    public void intercomIn() {
        start();
        long id = NgnFarEnd.incomingCall("1002", NgnMediaType.Audio, true);
        idle();
        InterComActivity call = followStartedActivity(InterComActivity.class);
        // An incoming intercom is connected without any answer click.
        assertTrue(NgnAVSession.getSession(id).isConnected());
        talk(call, NgnAVSession.getSession(id));
    }

    @Test
    public void callMovedIntoAConferenceNotifiesIt() throws Exception {
        DispatchTestClient other = DispatchTestClient.login("1002", "1002");
        CallPadView pad = openPad(start());
        type(pad, "1002");
        pad.findViewById(R.id.ib_call_pad_voice).performClick();
        VoiceCallActivity call = followStartedActivity(VoiceCallActivity.class);
        NgnFarEnd.answer(session(call).getId());
        String uuid = UUID.randomUUID().toString();
        // While 1001 is in an answered call, 1002 creates a conference with 1001 as a member. The
        // call screen must close, and the call notification must open MeetingActivity with the
        // same session id and the conference uuid.
        other.request("conference_create", new JSONObject().put("uuid", uuid).put("name", "例会")
                .put("members", new JSONArray().put("1001")));
        idleUntil("moved into the conference", call::isFinishing);
        assertEquals(MeetingActivity.class.getName(), notified().getComponent().getClassName());
        assertEquals(call.getIntent().getStringExtra("id"), notified().getStringExtra("id"));
        assertEquals(uuid, notified().getStringExtra("uuid"));
        other.close();
    }

    @Test
    public void callHistory() {
        MainActivity main = start();
        long now = System.currentTimeMillis();
        // 1002 has type 1 and connected 1, two seconds ago. 1003 has type 2 and connected 0, one
        // second ago. The newer, unconnected 1003 row comes first with red text.
        addCall("1002", 1, 1, now - 2000);
        addCall("1003", 2, 0, now - 1000);
        openTab(main, 1);
        RecyclerView list = main.findViewById(R.id.rv_calls_list);
        assertEquals(2, list.getAdapter().getItemCount());
        View missed = list.findViewHolderForAdapterPosition(0).itemView;
        View answered = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(Color.RED, ((TextView) missed.findViewById(R.id.tv_item_number)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) answered.findViewById(R.id.tv_item_number)).getCurrentTextColor());
        ImageView icon = missed.findViewById(R.id.iv_item_call_accept);
        // Waits until the row's type icon has a drawable before going on.
        idleUntil("type icon", () -> icon.getDrawable() != null);

        // Tapping a row dials its number again on a voice screen.
        answered.performClick();
        VoiceCallActivity redial = followStartedActivity(VoiceCallActivity.class);
        assertTrue(session(redial).getRemotePartyUri().contains("1002"));

        // The details button opens the contact for 1003, whose first history row shows the state
        // text for an unconnected call.
        missed.findViewById(R.id.ibtn_item_call_details).performClick();
        ContactDetailActivity details = followStartedActivity(ContactDetailActivity.class);
        assertEquals("1003", details.getIntent().getStringExtra("key_phone"));
        ListView rows = details.findViewById(R.id.lv_call_details_call_history);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("未接通", ((TextView) row.findViewById(R.id.tv_call_details_state)).getText().toString());

        // A long press turns on selection mode and shows the delete button. A tap on the 1003 row
        // then starts nothing, and delete leaves only the 1002 row in both the list and the
        // database.
        answered.performLongClick();
        idle();
        View delete = ((View) list.getParent()).findViewById(R.id.ibtn_calls_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        missed.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        delete.performClick();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        List<CallsModel> left = GreenDaoManager.getInstance().getCalls("1001");
        assertEquals(1, left.size());
        assertEquals("1002", left.get(0).getNumber());
    }
}
