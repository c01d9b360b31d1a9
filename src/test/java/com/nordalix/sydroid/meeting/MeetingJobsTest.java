package com.nordalix.sydroid.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordalix.sydroid.AppTestBase;
import com.nordalix.sydroid.DispatchTestClient;
import com.nordalix.sydroid.HWAGConnectAuthActivity;
import com.nordalix.sydroid.LoginActivity;
import com.nordalix.sydroid.MainActivity;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.call.VoiceCallActivity;
import com.nordalix.sydroid.contacts.ContactsModel;
import com.nordalix.sydroid.greendao.gen.GreenDaoManager;

import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnFarEnd;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MeetingJobsTest extends AppTestBase {

    @Test
    public void conferenceTabListsServerConferencesFollowsBroadcastsAndOpensDetails() throws Exception {
        DispatchTestClient other = DispatchTestClient.login("1002", "1002");
        String first = create(other, "甲组会议", "1001");
        ListView list = conferenceTab(start("1001")).findViewById(R.id.lv_meeting_list);
        idleUntil("server list", () -> names(list).contains("甲组会议"));

        String second = create(other, "乙组会议");
        idleUntil("created conference listed", () -> names(list).contains("乙组会议"));
        other.request("conference_release", new JSONObject().put("uuid", first));
        idleUntil("released conference gone", () -> !names(list).contains("甲组会议"));

        int row = names(list).indexOf("乙组会议");
        list.performItemClick(null, row, row);
        MeetingDetailsActivity details = followStartedActivity(MeetingDetailsActivity.class);
        assertEquals(second, details.getIntent().getStringExtra("uuid"));
        other.close();
    }

    @Test
    public void detailsShowTilesSelectRemoveAndOpenTheConference() throws Exception {
        DispatchTestClient other = DispatchTestClient.login("1002", "1002");
        String joined = create(other, "丙组会议", "1001", "1003");
        String hosted = create(other, "丁组会议", "1001");
        other.request("conference_host_change", new JSONObject().put("uuid", hosted).put("number", "1001"));
        other.await("broadcast", "conference_host_change");
        MainActivity main = conferenceTab(start("1001"));
        idleUntil("details", () -> members(joined) == 3 && members(hosted) == 2);

        MeetingDetailsActivity details = openDetails(main, "丙组会议");
        assertEquals("丙组会议", text(details, R.id.tv_meeting_sub_meeting_name));
        GridView grid = details.findViewById(R.id.gv_meeting_sub_user);
        assertEquals(4, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, tile(grid, 1).findViewById(R.id.iv_meeting_sub_del_img).getVisibility());
        assertEquals(View.GONE, tile(grid, 0).findViewById(R.id.iv_meeting_sub_del_img).getVisibility());
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 3, 3);
        assertSame(before, ShadowDialog.getLatestDialog());
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, grid.getAdapter().getCount());

        Button button = details.findViewById(R.id.btn_start_conference);
        assertEquals(details.getString(R.string.leave_conference), button.getText().toString());
        button.performClick();
        MeetingActivity meeting = followStartedActivity(MeetingActivity.class);
        assertFalse(meeting.isFinishing());
        assertEquals("丙组会议", text(meeting, R.id.tv_meeting_name));

        details = openDetails(main, "丁组会议");
        assertEquals(details.getString(R.string.end_conference), text(details, R.id.btn_start_conference));
        other.close();
    }

    @Test
    public void newConferencePicksMembersAndReachesEveryLoggedInApp() throws Exception {
        for (String number : new String[]{"1002", "1003"}) {
            ContactsModel contact = new ContactsModel();
            contact.setNumber(number);
            contact.setName("联系人" + number);
            contact.setLocal("1001");
            GreenDaoManager.getInstance().addOrReplaceContact(contact);
        }
        DispatchTestClient other = DispatchTestClient.login("1002", "1002");
        MainActivity main = conferenceTab(start("1001"));
        main.findViewById(R.id.btn_main_add_meet).performClick();
        NewMeetingActivity activity = followStartedActivity(NewMeetingActivity.class);
        GridView grid = activity.findViewById(R.id.gv_new_meeting_sub_user);

        pick(grid, new String[]{"1002", "1003"}, 0);
        pick(grid, new String[]{"1003"}, 0);
        assertEquals(4, grid.getAdapter().getCount());
        tile(grid, 0).findViewById(R.id.iv_meeting_sub_img).performClick();
        PopupWindow hostMenu = shadowOf(app).getLatestPopupWindow();
        assertTrue(hostMenu == null || !hostMenu.isShowing());
        menu(grid, 2, R.id.iv_meeting_sub_img).getChildAt(0).performClick();
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("1002", text(tile(grid, 1), R.id.tv_meeting_sub_username));

        Button start = activity.findViewById(R.id.btn_new_meeting_start_conference);
        start.performClick();
        idle();
        assertEquals("请输入会议名称！", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE);
        ((EditText) activity.findViewById(R.id.tv_new_meeting_sub_meeting_name)).setText("新会议");
        start.performClick();
        JSONObject created = other.await("broadcast", "conference_create");
        assertEquals("新会议", created.getString("name"));
        assertEquals("1001", created.getString("host"));
        assertEquals("2", created.getString("size"));
        idleUntil("own app lists it", () -> members(created.optString("uuid")) == 2);
        other.close();
    }

    @Test
    public void hostMenuDrivesTheServerAndTheTilesFollow() throws Exception {
        ContactsModel contact = new ContactsModel();
        contact.setNumber("1003");
        contact.setLocal("1001");
        GreenDaoManager.getInstance().addOrReplaceContact(contact);
        DispatchTestClient other = DispatchTestClient.login("1002", "1002");
        String uuid = create(other, "戊组会议", "1001", "1003");
        other.request("conference_host_change", new JSONObject().put("uuid", uuid).put("number", "1001"));
        other.await("broadcast", "conference_host_change");
        MainActivity main = conferenceTab(start("1001"));
        idleUntil("details", () -> members(uuid) == 3);
        openDetails(main, "戊组会议").findViewById(R.id.btn_start_conference).performClick();
        MeetingActivity meeting = followStartedActivity(MeetingActivity.class);
        GridView grid = meeting.findViewById(R.id.gv_meeting_member);
        assertEquals("1001,1002,1003,,", tiles(grid));
        assertIcons(grid, 1, R.drawable.ic_voice_on_white, R.drawable.ic_speaker_on_white);

        menuAction(grid, 2, "exit");
        idleUntil("removed", () -> tiles(grid).equals("1001,1002,,"));
        tile(grid, 2).findViewById(R.id.iv_meeting_member_img).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        idleUntil("added", () -> tiles(grid).equals("1001,1002,1003,,"));

        String[][] steps = {{"mute", "ic_voice_off_white", "ic_speaker_on_white"},
                {"nolisten", "ic_voice_off_white", "ic_speaker_off_white"},
                {"say", "ic_voice_on_white", "ic_speaker_off_white"},
                {"listen", "ic_voice_on_white", "ic_speaker_on_white"}};
        for (String[] step : steps) {
            menuAction(grid, 1, step[0]);
            int mic = meeting.getResources().getIdentifier(step[1], "drawable", meeting.getPackageName());
            int speaker = meeting.getResources().getIdentifier(step[2], "drawable", meeting.getPackageName());
            idleUntil(step[0], () -> iconOf(grid, 1, R.id.iv_meeting_member_img_mic) == mic
                    && iconOf(grid, 1, R.id.iv_meeting_member_img_volume) == speaker);
        }

        menuAction(grid, 1, "change");
        idleUntil("host handed over", () -> text(meeting, R.id.btn_meeting_leave)
                .equals(meeting.getString(R.string.leave_conference)));
        tile(grid, 1).findViewById(R.id.iv_meeting_member_img).performClick();
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());

        meeting.findViewById(R.id.btn_meeting_leave).performClick();
        assertTrue(meeting.isFinishing());
        assertEquals("1003", other.await("broadcast", "conference_del_member").getString("number"));
        assertEquals("1001", other.await("broadcast", "conference_del_member").getString("number"));
        other.close();
    }

    @Test
    public void voiceCallMovesIntoTheConferenceAndEndingHangsUp() throws Exception {
        DispatchTestClient other = DispatchTestClient.login("1002", "1002");
        start("1001");
        shadowOf(app).clearNextStartedActivities();
        long id = NgnFarEnd.incomingCall("1002", NgnMediaType.Audio, false);
        idle();
        VoiceCallActivity call = followStartedActivity(VoiceCallActivity.class);
        call.findViewById(R.id.iv_voice_answer).performClick();
        idle();

        String uuid = create(other, "己组会议", "1001");
        idleUntil("moved into the conference", () -> call.isFinishing());
        MeetingActivity meeting = followStartedActivity(MeetingActivity.class);
        assertEquals(uuid, meeting.getIntent().getStringExtra("uuid"));
        other.request("conference_host_change", new JSONObject().put("uuid", uuid).put("number", "1001"));
        idleUntil("host", () -> text(meeting, R.id.btn_meeting_leave).equals(meeting.getString(R.string.end_conference)));

        meeting.findViewById(R.id.btn_meeting_leave).performClick();
        assertTrue(meeting.isFinishing());
        assertNull(NgnAVSession.getSession(id));
        assertEquals(uuid, other.await("broadcast", "conference_release").getString("uuid"));
        other.close();
    }

    private MainActivity start(String account) {
        Robolectric.buildActivity(LoginActivity.class).setup();
        followStartedActivity(HWAGConnectAuthActivity.class);
        signIn("13800000001");
        return login(account, account);
    }

    private MainActivity conferenceTab(MainActivity main) {
        ((GridView) main.findViewById(R.id.gv_tab)).performItemClick(null, 3, 3);
        idle();
        return main;
    }

    private MeetingDetailsActivity openDetails(MainActivity main, String name) {
        ListView list = main.findViewById(R.id.lv_meeting_list);
        int row = names(list).indexOf(name);
        list.performItemClick(null, row, row);
        return followStartedActivity(MeetingDetailsActivity.class);
    }

    private static String create(DispatchTestClient host, String name, String... members) throws Exception {
        String uuid = UUID.randomUUID().toString();
        host.request("conference_create", new JSONObject().put("uuid", uuid).put("name", name)
                .put("members", new JSONArray(members)));
        host.await("response", "conference_create");
        return uuid;
    }

    private static int members(String uuid) {
        ConferenceInfo info = SYDroid.CONFERENCE_INFO_MAP.get(uuid);
        return info == null ? -1 : info.getList_CGMember().size();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(tile(list, i), R.id.tv_meeting_item_name));
        }
        return names;
    }

    private static String tiles(GridView grid) {
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            numbers.append(text(tile(grid, i), R.id.tv_meeting_member_usernaid)).append(',');
        }
        return numbers.toString();
    }

    private static View tile(android.widget.AdapterView<?> grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String text(Object parent, int id) {
        View root = parent instanceof android.app.Activity ? ((android.app.Activity) parent).getWindow().getDecorView()
                : (View) parent;
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void pick(GridView grid, String[] offered, int choice) {
        tile(grid, grid.getAdapter().getCount() - 1).findViewById(R.id.iv_meeting_sub_img).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        assertEquals(offered.length, items.getAdapter().getCount());
        for (int i = 0; i < offered.length; i++) {
            assertEquals(offered[i], items.getAdapter().getItem(i).toString());
        }
        items.performItemClick(null, choice, choice);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private ViewGroup menu(GridView grid, int position, int anchor) {
        tile(grid, position).findViewById(anchor).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ViewGroup) popup.getContentView();
    }

    private void menuAction(GridView grid, int position, String action) {
        ViewGroup menu = menu(grid, position, R.id.iv_meeting_member_img);
        for (int i = 0; i < menu.getChildCount(); i++) {
            Object tag = menu.getChildAt(i).getTag();
            if (tag != null && ((com.nordalix.sydroid.util.menuitem.MenuItem) tag).getItemKey().startsWith(action + ",")) {
                menu.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no " + action + " in the menu");
    }

    private static int iconOf(GridView grid, int position, int id) {
        return shadowOf(((ImageView) tile(grid, position).findViewById(id)).getBackground()).getCreatedFromResId();
    }

    private static void assertIcons(GridView grid, int position, int mic, int speaker) {
        assertEquals(mic, iconOf(grid, position, R.id.iv_meeting_member_img_mic));
        assertEquals(speaker, iconOf(grid, position, R.id.iv_meeting_member_img_volume));
    }
}
