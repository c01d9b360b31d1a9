/*
 * Drives the app's conference screens under Robolectric against a second client, logged in as
 * 1002, that creates, changes and releases conferences on the server. The tests check that the
 * conference list, the details screen, the new-conference screen and the in-conference member grid
 * follow the resulting broadcasts. Each test signs the app in as 1001 through start and opens the
 * conference tab. It then waits with idleUntil on SYDroid.CONFERENCE_INFO_MAP or on adapter-built
 * views, because updates arrive asynchronously. Helpers rebuild tiles through the adapter, so
 * assertions read freshly bound views, and every test closes the second client at its end.
 */
package com.nordalix.sydroid.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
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
import com.nordalix.sydroid.util.menuitem.MenuItem;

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
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class MeetingJobsTest extends AppTestBase {

    @Test
    public void conferenceTabListsServerConferencesFollowsBroadcastsAndOpensDetails() throws Exception {
        // The second client creates conferences and acts on them on the server, while the app
        // under test signs in as 1001.
        DispatchTestClient other = DispatchTestClient.login("1002", "1002");
        // The first conference lists 1001 as a member and already exists on the server before the
        // app signs in, so it must come from the server list rather than a broadcast.
        String first = create(other, "甲组会议", "1001");
        ListView list = conferenceTab(start("1001")).findViewById(R.id.lv_meeting_list);
        int names = R.id.tv_meeting_item_name;
        // The list fills asynchronously after the tab opens, so the test waits instead of
        // asserting at once.
        idleUntil("server list", () -> texts(list, names).contains("甲组会议"));

        // This conference is created after the app is already showing the list and names no extra
        // members, so its row can only appear by following the creation broadcast.
        String second = create(other, "乙组会议");
        idleUntil("created conference listed", () -> texts(list, names).contains("乙组会议"));
        other.request("conference_release", new JSONObject().put("uuid", first));
        idleUntil("released conference gone", () -> !texts(list, names).contains("甲组会议"));
        other.request("conference_add_member", new JSONObject().put("uuid", second).put("number", "1003"));
        other.request("conference_host_change", new JSONObject().put("uuid", second).put("number", "1003"));
        // By now the released conference is gone, so the second one is the only row, at position
        // 0. After 1003 is added and made host, that row must read host 1003 and size 2.
        idleUntil("row follows", () -> "主持人：1003 2人".equals(text(list.getChildAt(0), R.id.tv_meeting_item_host)
                + " " + text(list.getChildAt(0), R.id.tv_meeting_item_size)));

        // The row is found by name because the test assumes no order for the list.
        int row = texts(list, names).indexOf("乙组会议");
        list.performItemClick(null, row, row);
        MeetingDetailsActivity details = followStartedActivity(MeetingDetailsActivity.class);
        // The details screen receives the conference through the "uuid" extra.
        assertEquals(second, details.getIntent().getStringExtra("uuid"));
        other.close();
    }

    @Test
    public void detailsShowTilesSelectRemoveAndOpenTheConference() throws Exception {
        DispatchTestClient other = DispatchTestClient.login("1002", "1002");
        // This conference names 1001 and 1003, and the other names only 1001. The wait below
        // expects 3 and 2 members.
        String joined = create(other, "丙组会议", "1001", "1003");
        String hosted = create(other, "丁组会议", "1001");
        MainActivity main = conferenceTab(start("1001"));
        // members returns -1 until the map holds the entry, so the wait also covers conferences
        // that have not arrived yet.
        idleUntil("details", () -> members(joined) == 3 && members(hosted) == 2);

        MeetingDetailsActivity details = openDetails(main, "丙组会议");
        assertEquals("丙组会议", text(details, R.id.tv_meeting_sub_meeting_name));
        GridView grid = details.findViewById(R.id.gv_meeting_sub_user);
        // The grid has 4 entries for a 3-member conference, one more than the members.
        assertEquals(4, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, tile(grid, 1).findViewById(R.id.iv_meeting_sub_del_img).getVisibility());
        // A long click on the last entry, position 3, must open no dialog, so the latest dialog
        // stays the same object.
        Dialog before = ShadowDialog.getLatestDialog();
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 3, 3);
        assertSame(before, ShadowDialog.getLatestDialog());
        // A long click on position 0 opens an AlertDialog, and confirming it removes a member, so
        // the count drops from 4 to 3.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, grid.getAdapter().getCount());

        Button button = details.findViewById(R.id.btn_start_conference);
        // 1001 is not host of this conference, so the button shows the leave text.
        assertEquals(details.getString(R.string.leave_conference), button.getText().toString());
        button.performClick();
        assertEquals("丙组会议", text(followStartedActivity(MeetingActivity.class), R.id.tv_meeting_name));

        // Handing the other conference to 1001 must turn its details button into the end text.
        handOver(other, hosted);
        // The wait targets the shared map because the details screen is opened afterwards and
        // reads its state then.
        idleUntil("host handed over", () -> "1001".equals(SYDroid.CONFERENCE_INFO_MAP.get(hosted).getHostseatname()));
        details = openDetails(main, "丁组会议");
        assertEquals(details.getString(R.string.end_conference), text(details, R.id.btn_start_conference));
        other.close();
    }

    @Test
    public void newConferencePicksMembersAndReachesEveryLoggedInApp() throws Exception {
        // Contacts stored for local account 1001 are what the member picker offers below.
        contact("1002");
        contact("1003");
        DispatchTestClient other = DispatchTestClient.login("1002", "1002");
        MainActivity main = conferenceTab(start("1001"));
        main.findViewById(R.id.btn_main_add_meet).performClick();
        NewMeetingActivity activity = followStartedActivity(NewMeetingActivity.class);
        GridView grid = activity.findViewById(R.id.gv_new_meeting_sub_user);

        // The first pick offers 1002 and 1003 and takes the first, 1002. The second pick offers
        // only 1003. That gives 4 entries: 1001, 1002, 1003 and the trailing tile.
        pick(grid, R.id.iv_meeting_sub_img, "[1002, 1003]");
        pick(grid, R.id.iv_meeting_sub_img, "[1003]");
        assertEquals(4, grid.getAdapter().getCount());
        // Tile 0 is the app's own account, and clicking it must show no menu popup.
        tile(grid, 0).findViewById(R.id.iv_meeting_sub_img).performClick();
        PopupWindow hostMenu = shadowOf(app).getLatestPopupWindow();
        assertTrue(hostMenu == null || !hostMenu.isShowing());
        // The first item of tile 2's menu removes 1003, which leaves 3 entries with 1002 still at
        // position 1.
        menu(grid, 2, R.id.iv_meeting_sub_img).getChildAt(0).performClick();
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("1002", text(tile(grid, 1), R.id.tv_meeting_sub_username));

        Button start = activity.findViewById(R.id.btn_new_meeting_start_conference);
        // Starting with an empty name only shows the asserted toast.
        start.performClick();
        idle();
        assertEquals("请输入会议名称！", ShadowToast.getTextOfLatestToast());

        // These runtime permissions are granted before the named start is clicked.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE);
        ((EditText) activity.findViewById(R.id.tv_new_meeting_sub_meeting_name)).setText("新会议");
        start.performClick();
        // The second client must receive the creation broadcast, with host 1001 and size 2 for
        // 1001 plus the picked 1002.
        JSONObject created = other.await("broadcast", "conference_create");
        assertEquals("新会议 1001 2", created.getString("name") + " " + created.getString("host") + " "
                + created.getString("size"));
        // The app's own map must also list the new conference, with 2 members.
        idleUntil("own app lists it", () -> members(created.optString("uuid")) == 2);
        other.close();
    }

    @Test
    public void hostMenuDrivesTheServerAndTheTilesFollow() throws Exception {
        contact("1003");
        DispatchTestClient other = DispatchTestClient.login("1002", "1002");
        // The conference is handed to 1001 before the app signs in, so the app opens it as host
        // with members 1001, 1002 and 1003.
        String uuid = handOver(other, create(other, "戊组会议", "1001", "1003"));
        MainActivity main = conferenceTab(start("1001"));
        idleUntil("details", () -> members(uuid) == 3);
        openDetails(main, "戊组会议").findViewById(R.id.btn_start_conference).performClick();
        MeetingActivity meeting = followStartedActivity(MeetingActivity.class);
        GridView grid = meeting.findViewById(R.id.gv_meeting_member);
        int numbers = R.id.tv_meeting_member_usernaid;
        // Three member numbers are followed by the empty text of the trailing tile.
        assertEquals("[1001, 1002, 1003, ]", texts(grid, numbers).toString());

        // Removing position 2 (1003) and picking it again from the trailing tile checks both
        // directions against the server.
        menuAction(grid, 2, "exit");
        idleUntil("removed", () -> texts(grid, numbers).toString().equals("[1001, 1002, ]"));
        pick(grid, R.id.iv_meeting_member_img, "[1003]");
        idleUntil("added", () -> texts(grid, numbers).toString().equals("[1001, 1002, 1003, ]"));

        // Each entry of floors is a bitmask for tile 1 after the matching action: bit 0 means mic
        // on and bit 1 means speaker on. Tracing it: the start has both on (3), mute leaves the
        // speaker (2), nolisten turns both off (0), say turns the mic on (1), and listen restores
        // both (3).
        String[] actions = {null, "mute", "nolisten", "say", "listen"};
        int[] floors = {3, 2, 0, 1, 3};
        for (int i = 0; i < actions.length; i++) {
            if (actions[i] != null) {
                menuAction(grid, 1, actions[i]);
            }
            int mic = (floors[i] & 1) != 0 ? R.drawable.ic_voice_on_white : R.drawable.ic_voice_off_white;
            int speaker = (floors[i] & 2) != 0 ? R.drawable.ic_speaker_on_white : R.drawable.ic_speaker_off_white;
            // The icons change only after the server answers, so each step waits rather than
            // asserting.
            idleUntil("icons " + i, () -> iconOf(grid, R.id.iv_meeting_member_img_mic) == mic
                    && iconOf(grid, R.id.iv_meeting_member_img_volume) == speaker);
        }

        // Handing the host role to 1002 changes the leave button's text, and tile 1 must then no
        // longer open a showing menu.
        menuAction(grid, 1, "change");
        idleUntil("host handed over", () -> text(meeting, R.id.btn_meeting_leave)
                .equals(meeting.getString(R.string.leave_conference)));
        tile(grid, 1).findViewById(R.id.iv_meeting_member_img).performClick();
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());

        meeting.findViewById(R.id.btn_meeting_leave).performClick();
        assertTrue(meeting.isFinishing());
        // Leaving must broadcast the removal of 1003 first and then of 1001, in that order.
        assertEquals("1003", other.await("broadcast", "conference_del_member").getString("number"));
        assertEquals("1001", other.await("broadcast", "conference_del_member").getString("number"));
        other.close();
    }

    @Test
    public void voiceCallMovesIntoTheConferenceAndEndingHangsUp() throws Exception {
        DispatchTestClient other = DispatchTestClient.login("1002", "1002");
        start("1001");
        shadowOf(app).clearNextStartedActivities();
        // A simulated far end places an incoming audio call from 1002 to the app.
        long id = NgnFarEnd.incomingCall("1002", NgnMediaType.Audio, false);
        idle();
        VoiceCallActivity call = followStartedActivity(VoiceCallActivity.class);
        call.findViewById(R.id.iv_voice_answer).performClick();
        idle();

        // Creating a conference with 1001 during the answered call must finish the call screen and
        // start MeetingActivity for that uuid.
        String uuid = create(other, "己组会议", "1001");
        idleUntil("moved into the conference", () -> call.isFinishing());
        MeetingActivity meeting = followStartedActivity(MeetingActivity.class);
        assertEquals(uuid, meeting.getIntent().getStringExtra("uuid"));
        handOver(other, uuid);
        idleUntil("host", () -> text(meeting, R.id.btn_meeting_leave)
                .equals(meeting.getString(R.string.end_conference)));

        // As host, leaving ends the conference. The call session must be gone and the server must
        // broadcast the release.
        meeting.findViewById(R.id.btn_meeting_leave).performClick();
        assertTrue(meeting.isFinishing());
        assertNull(NgnAVSession.getSession(id));
        assertEquals(uuid, other.await("broadcast", "conference_release").getString("uuid"));
        other.close();
    }

    /**
     * Runs the sign-in chain: login screen, the auth screen it starts, phone sign-in, and then
     * account login with the account as password.
     */
    private MainActivity start(String account) {
        Robolectric.buildActivity(LoginActivity.class).setup();
        followStartedActivity(HWAGConnectAuthActivity.class);
        signIn("13800000001");
        return login(account, account);
    }

    /**
     * Tab position 3 is the conference tab, and idling lets its list bind.
     */
    private MainActivity conferenceTab(MainActivity main) {
        ((GridView) main.findViewById(R.id.gv_tab)).performItemClick(null, 3, 3);
        idle();
        return main;
    }

    private MeetingDetailsActivity openDetails(MainActivity main, String name) {
        ListView list = main.findViewById(R.id.lv_meeting_list);
        int row = texts(list, R.id.tv_meeting_item_name).indexOf(name);
        list.performItemClick(null, row, row);
        return followStartedActivity(MeetingDetailsActivity.class);
    }

    /**
     * Creates the conference under a random uuid, so tests never collide. It sends an empty member
     * array when none are given, blocks until the server's response, and returns the uuid for
     * later requests.
     */
    private static String create(DispatchTestClient host, String name, String... members) throws Exception {
        String uuid = UUID.randomUUID().toString();
        host.request("conference_create", new JSONObject().put("uuid", uuid).put("name", name)
                .put("members", new JSONArray(members)));
        host.await("response", "conference_create");
        return uuid;
    }

    /**
     * Waits for the broadcast rather than the response, so other clients have been told by the
     * time it returns. Returning the uuid lets calls nest, as in the host menu test.
     */
    private static String handOver(DispatchTestClient host, String uuid) throws Exception {
        host.request("conference_host_change", new JSONObject().put("uuid", uuid).put("number", "1001"));
        host.await("broadcast", "conference_host_change");
        return uuid;
    }

    /**
     * Returns -1 rather than 0 for an absent conference, so "not yet known" differs from "no
     * members".
     */
    private static int members(String uuid) {
        ConferenceInfo info = SYDroid.CONFERENCE_INFO_MAP.get(uuid);
        return info == null ? -1 : info.getList_CGMember().size();
    }

    /**
     * Binds every adapter position, including rows off screen and the trailing tile, whose text is
     * empty.
     */
    private static List<String> texts(AdapterView<?> grid, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            texts.add(text(tile(grid, i), id));
        }
        return texts;
    }

    /**
     * A null convert view makes the adapter build a new view, so the result reflects current data.
     */
    private static View tile(AdapterView<?> grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    /**
     * Accepts either an Activity, searched through its decor view, or a View.
     */
    private static String text(Object parent, int id) {
        View root = parent instanceof Activity ? ((Activity) parent).getWindow().getDecorView()
                : (View) parent;
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Opens the picker from the last tile and compares its items, as Arrays.toString text, with
     * offered. It then checks the first item and confirms.
     */
    private void pick(GridView grid, int anchor, String offered) {
        tile(grid, grid.getAdapter().getCount() - 1).findViewById(anchor).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(offered, Arrays.toString(shadowOf(dialog).getItems()));
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private ViewGroup menu(GridView grid, int position, int anchor) {
        tile(grid, position).findViewById(anchor).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ViewGroup) popup.getContentView();
    }

    /**
     * Matches the menu child whose MenuItem key starts with the action plus a comma, so "say"
     * needs a key beginning "say,". Children without a tag are skipped, and an action missing from
     * the menu fails the test.
     */
    private void menuAction(GridView grid, int position, String action) {
        ViewGroup menu = menu(grid, position, R.id.iv_meeting_member_img);
        for (int i = 0; i < menu.getChildCount(); i++) {
            Object tag = menu.getChildAt(i).getTag();
            if (tag != null && ((MenuItem) tag).getItemKey().startsWith(action + ",")) {
                menu.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no " + action + " in the menu");
    }

    /**
     * Reads the resource id that tile 1's icon background was created from, which the icon loop
     * compares.
     */
    private static int iconOf(GridView grid, int id) {
        return shadowOf(((ImageView) tile(grid, 1).findViewById(id)).getBackground()).getCreatedFromResId();
    }

    /**
     * Stores the contact under local account 1001, so it is tied to the signed-in account.
     */
    private static void contact(String number) {
        ContactsModel contact = new ContactsModel();
        contact.setNumber(number);
        contact.setLocal("1001");
        GreenDaoManager.getInstance().addOrReplaceContact(contact);
    }
}
