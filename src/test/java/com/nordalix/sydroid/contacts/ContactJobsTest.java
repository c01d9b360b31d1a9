/*
 * Robolectric tests of the contacts features: the contacts tab with its letter groups, letter
 * strip and online icons, the detail screen's call history and action buttons, adding and editing
 * a contact, and mirroring the device address book for each account. Each test seeds the GreenDao
 * store for owner 1001, logs in through start(), drives views with clicks and touch events, and
 * checks adapters, started intents, toasts and stored rows. Online state comes from a second
 * DispatchTestClient logged in as the contact's number, awaited with idleUntil on the shared
 * CONTACTS_MODEL_MAP. AddressBook serves device contacts from an array that the test swaps between
 * reloads.
 */
package com.nordalix.sydroid.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordalix.sydroid.AppTestBase;
import com.nordalix.sydroid.DispatchTestClient;
import com.nordalix.sydroid.Engine;
import com.nordalix.sydroid.HWAGConnectAuthActivity;
import com.nordalix.sydroid.LoginActivity;
import com.nordalix.sydroid.MainActivity;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.call.CallsModel;
import com.nordalix.sydroid.call.InterComActivity;
import com.nordalix.sydroid.call.VideoCallActivity;
import com.nordalix.sydroid.call.VoiceCallActivity;
import com.nordalix.sydroid.greendao.gen.GreenDaoManager;
import com.nordalix.sydroid.message.ChatActivity;
import com.nordalix.sydroid.setting.AccountManageActivity;
import com.nordalix.sydroid.setting.ProfileActivity;
import com.nordalix.sydroid.setting.SettingAccountActivity;

import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ContactJobsTest extends AppTestBase {

    @Test
    public void contactsTabGroupsByLetterJumpsShowsOnlineStateAndOpensDetail() throws Exception {
        // Stored before login under owner 1001; "8号" begins with a digit, so it lands in the "0~9"
        // group.
        addContact("张三", "1002");
        addContact("Bob", "1003");
        addContact("8号", "1004");
        MainActivity main = start();
        // Address-book entries live in their own table; this one is added after login and still
        // shows once the tab opens.
        PhoneContactsModel phone = new PhoneContactsModel();
        phone.setName("李四");
        phone.setNumber("13900000000");
        GreenDaoManager.getInstance().addPhoneContacts(List.of(phone));
        // Logging in a second client as 1002 is what moves 张三 to state 1; the wait polls the
        // shared map instead of sleeping.
        DispatchTestClient other = DispatchTestClient.login("1002", "1002");
        idleUntil("1002 online", () -> SYDroid.CONTACTS_MODEL_MAP.get("1002").getState() == 1);

        ListView list = openContactsTab(main);
        // The digit group comes first, then the letters. Each contact is alone in its group, so
        // every row is its group's first and shows its header.
        String[][] rows = {{"0~9", "8号"}, {"B", "Bob"}, {"L", "李四"}, {"Z", "张三"}};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            LetterContactsModel row = (LetterContactsModel) list.getAdapter().getItem(i);
            assertEquals(rows[i][0], row.getLetter());
            assertEquals(rows[i][1], row.getContactsModel().getName());
            assertTrue(row.isShow());
        }
        // Row 3 is 张三, who is online; row 1 is Bob, whose number never logs in.
        assertEquals(R.drawable.ic_status_available, stateIcon(list, 3));
        assertEquals(R.drawable.ic_status_off_work, stateIcon(list, 1));

        LetterView letters = main.findViewById(R.id.lv_contacts_letter);
        // The strip is split into 28 equal slots: touching slot 26 selects row 3, and slot 3
        // selects row 2.
        touchLetter(letters, 26);
        assertEquals(3, list.getSelectedItemPosition());
        touchLetter(letters, 3);
        assertEquals(2, list.getSelectedItemPosition());

        // A stored contact is sent with mode 0; row 2 is the address-book entry 李四 and is sent
        // with mode 1.
        list.performItemClick(null, 3, 3);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1002", detail.getStringExtra("key_phone"));
        assertEquals("张三", detail.getStringExtra("key_name"));
        assertEquals(1, detail.getIntExtra("key_state", 0));
        assertEquals(0, detail.getIntExtra("key_contact_mode", -1));
        list.performItemClick(null, 2, 2);
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("key_contact_mode", -1));
        other.close();
    }

    @Test
    public void contactDetailShowsRecentCallsAndCallsTextsOrEdits() {
        addContact("张三", "1002");
        // Four calls with 1002, of types 0 to 3 and with start times from 1000 to 4000 ms.
        for (int i = 1; i <= 4; i++) {
            addCall("1002", i - 1, i * 1000L);
        }
        MainActivity main = start();
        openContactsTab(main).performItemClick(null, 0, 0);
        ContactDetailActivity detail = followStartedActivity(ContactDetailActivity.class);
        assertEquals("张三", text(detail, R.id.tv_title_view_text));
        assertEquals("1002", text(detail, R.id.tv_contact_name));
        // No client is logged in as 1002, so the detail shows the off-work icon.
        assertEquals(R.drawable.ic_status_off_work,
                shadowOf(((ImageView) detail.findViewById(R.id.iv_contact_state)).getDrawable()).getCreatedFromResId());

        ListView history = detail.findViewById(R.id.lv_call_details_call_history);
        // Three of the four calls are shown at first, newest first, so the 4000 ms call is on top.
        assertEquals(3, history.getAdapter().getCount());
        assertEquals(4000L, ((CallsModel) history.getAdapter().getItem(0)).getStartTime());
        detail.findViewById(R.id.btn_call_details_show_more).performClick();
        assertEquals(4, history.getAdapter().getCount());
        // A fifth call is stored after the screen opened, but the second click still leaves the
        // count at 4.
        addCall("1002", 0, 5000L);
        detail.findViewById(R.id.btn_call_details_show_more).performClick();
        assertEquals(4, history.getAdapter().getCount());

        // The top entry is the type 3 call at 4000 ms, and clicking it starts a video call.
        history.performItemClick(null, 0, 0);
        assertStarted(VideoCallActivity.class);
        detail.findViewById(R.id.ib_text).performClick();
        assertEquals("1002", assertStarted(ChatActivity.class).getStringExtra("key_phone"));
        detail.findViewById(R.id.ib_voice_call).performClick();
        assertStarted(VoiceCallActivity.class);
        detail.findViewById(R.id.ib_video_call).performClick();
        assertStarted(VideoCallActivity.class);
        detail.findViewById(R.id.ib_intercom).performClick();
        assertStarted(InterComActivity.class);

        // Idling lets the unregistration land. Clearing pending intents lets the null check below
        // see only what the voice button starts.
        Engine.getInstance().getSipService().unRegister();
        idle();
        shadowOf(app).clearNextStartedActivities();
        detail.findViewById(R.id.ib_voice_call).performClick();
        // Without registration, the voice button only shows a network-error toast.
        assertEquals("网络异常，请稍后再拨", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The title's right button opens the editor for this number and finishes the detail
        // screen.
        detail.findViewById(R.id.ib_title_view_right).performClick();
        assertEquals("1002", assertStarted(EditContactsActivity.class).getStringExtra("key_phone"));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void addContactNeedsPhoneAndNameThenStoresAndEditsIt() throws Exception {
        MainActivity main = start();
        ListView list = openContactsTab(main);
        main.findViewById(R.id.btn_main_add).performClick();
        EditContactsActivity add = followStartedActivity(EditContactsActivity.class);
        setText(add, R.id.et_phone, "1003");
        setText(add, R.id.et_mail, "wang@example.com");
        // On the add screen, delete clears both phone and mail.
        add.findViewById(R.id.ib_delete).performClick();
        assertEquals("", text(add, R.id.et_phone));
        assertEquals("", text(add, R.id.et_mail));
        setText(add, R.id.tv_contact_name, "王五");
        // Saving with a name but no phone keeps the screen open and stores nothing.
        add.findViewById(R.id.ib_title_view_right).performClick();
        assertFalse(add.isFinishing());
        assertTrue(SYDroid.CONTACTS_MODEL_MAP.isEmpty());

        setText(add, R.id.et_phone, "1003");
        add.findViewById(R.id.ib_title_view_right).performClick();
        assertTrue(add.isFinishing());
        assertEquals("王五", SYDroid.CONTACTS_MODEL_MAP.get("1003").getName());
        assertEquals("王五", GreenDaoManager.getInstance().getContactByNumber("1003", "1001").getName());
        GridView tabs = main.findViewById(R.id.gv_tab);
        // Switching to tab 3 and back to tab 2 reloads the contacts list.
        tabs.performItemClick(null, 3, 3);
        tabs.performItemClick(null, 2, 2);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        DispatchTestClient other = DispatchTestClient.login("1003", "1003");
        idleUntil("1003 online", () -> SYDroid.CONTACTS_MODEL_MAP.get("1003").getState() == 1);

        list.performItemClick(null, 0, 0);
        followStartedActivity(ContactDetailActivity.class).findViewById(R.id.ib_title_view_right).performClick();
        EditContactsActivity edit = followStartedActivity(EditContactsActivity.class);
        assertEquals("王五", text(edit, R.id.tv_contact_name));
        // On the edit screen, delete clears only the name and keeps the phone.
        edit.findViewById(R.id.ib_delete).performClick();
        assertEquals("", text(edit, R.id.tv_contact_name));
        assertEquals("1003", text(edit, R.id.et_phone));
        setText(edit, R.id.tv_contact_name, "王小五");
        // Changing the number from 1003 to 1004 replaces the contact: afterwards owner 1001 holds
        // exactly one stored contact.
        setText(edit, R.id.et_phone, "1004");
        edit.findViewById(R.id.ib_title_view_right).performClick();
        assertTrue(edit.isFinishing());
        tabs.performItemClick(null, 3, 3);
        tabs.performItemClick(null, 2, 2);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        ContactsModel row = ((LetterContactsModel) list.getAdapter().getItem(0)).getContactsModel();
        assertEquals("王小五 1004", row.getName() + " " + row.getNumber());
        assertEquals(R.drawable.ic_status_available, stateIcon(list, 0));
        List<ContactsModel> stored = GreenDaoManager.getInstance().getContactsByLocal("1001");
        assertEquals(1, stored.size());
        assertEquals("王小五 1004", stored.get(0).getName() + " " + stored.get(0).getNumber());
        other.close();
    }

    @Test
    public void addressBookIsMirroredReloadedOnChangeAndForTheNextAccount() {
        // Registered under ContactsContract.AUTHORITY, so the app's resolver queries for device
        // contacts reach it.
        AddressBook book = Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY).get();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = start();
        // rows is still null here, so each query returns a null cursor; the test waits until the
        // app has tried at least once.
        idleUntil("unreadable address book queried", () -> book.queries > 0);
        // Each row holds an id, a display name, then zero or more numbers. 王五 is mirrored with
        // "13800000002", separators stripped, and its third number is not used. The nameless
        // contact takes its digits as name, with letter "0". 没有号码 has no number and is not
        // mirrored.
        book.rows = new String[][]{{"1", "王五", "", "138-0000 0002", "13900000003"}, {"2", null, "010 1234-5678"},
                {"3", "没有号码"}};
        // The test notifies only after the app's observer exists; otherwise nothing would hear the
        // change.
        idleUntil("observer registered",
                () -> !shadowOf(app.getContentResolver()).getContentObservers(Phone.CONTENT_URI).isEmpty());
        app.getContentResolver().notifyChange(Phone.CONTENT_URI, null);
        // The mirror lists the "0" entry before the "W" one.
        idleUntil("address book mirrored", () -> GreenDaoManager.getInstance().getPhoneContacts("1001").size() == 2);
        List<PhoneContactsModel> mirror = GreenDaoManager.getInstance().getPhoneContacts("1001");
        assertPhoneContact(mirror.get(0), "01012345678", "01012345678", "0");
        assertPhoneContact(mirror.get(1), "王五", "13800000002", "W");

        // After this change the mirror holds exactly these three, so a reload replaces entries
        // rather than appending them. "+86 555" keeps its plus sign and loses the space.
        book.rows = new String[][]{{"4", "Anna", "+86 555"}, {"5", "吴敏", "13900000005"}, {"6", "王芳", "13900000006"}};
        app.getContentResolver().notifyChange(Phone.CONTENT_URI, null);
        idleUntil("address book reloaded", () -> GreenDaoManager.getInstance().getPhoneContacts("1001").size() == 3);
        assertPhoneContact(GreenDaoManager.getInstance().getPhoneContacts("1001").get(0), "Anna", "+86555", "A");

        // Path to logout: portrait, profile item 1, account settings, account manager, then the
        // logout row.
        main.findViewById(R.id.iv_main_user_portrait).performClick();
        ((ListView) followStartedActivity(ProfileActivity.class).findViewById(R.id.lv_profile_item))
                .performItemClick(null, 1, 1);
        followStartedActivity(SettingAccountActivity.class).findViewById(R.id.setting_account_manager_rl).performClick();
        followStartedActivity(AccountManageActivity.class).findViewById(R.id.account_logout)
                .findViewById(R.id.tv_name).performClick();
        // Logout counts as done once the identity token is empty.
        idleUntil("logged out", () -> config().getString(NgnConfigurationEntry.IDENTITY_TOKEN, "").isEmpty());
        main = login("1002", "1002");
        // Account 1002 gets its own mirror of the current three entries without a further change
        // notification.
        idleUntil("next account's mirror", () -> GreenDaoManager.getInstance().getPhoneContacts("1002").size() == 3);
        ListView list = openContactsTab(main);
        assertEquals(3, list.getAdapter().getCount());
        // 王芳 comes before 吴敏 even though 吴 has the lower code point, so the order is not raw
        // character order.
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[]{"Anna", "王芳", "吴敏"}[i],
                    ((LetterContactsModel) list.getAdapter().getItem(i)).getContactsModel().getName());
        }
    }

    /**
     * A content provider that answers contacts and phone queries from rows and ignores writes.
     */
    public static class AddressBook extends ContentProvider {
        /**
         * Each entry is {id, name, numbers...}, and null makes query return null. It is volatile
         * because the test thread swaps it while other threads may be running queries.
         */
        volatile String[][] rows;
        /**
         * Counts every query, including null-returning ones, and is polled by the test.
         */
        volatile int queries;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            queries++;
            if (rows == null) {
                return null;
            }
            // The Phone URI returns one contact's numbers; any other URI returns one id-and-name
            // row per contact.
            boolean phones = Phone.CONTENT_URI.equals(uri);
            MatrixCursor cursor = new MatrixCursor(phones ? new String[]{Phone.NUMBER}
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            for (String[] row : rows) {
                if (!phones) {
                    cursor.addRow(new Object[]{row[0], row[1]});
                } else if ((Phone.CONTACT_ID + "=" + row[0]).equals(selection)) {
                    for (int i = 2; i < row.length; i++) {
                        cursor.addRow(new Object[]{row[i]});
                    }
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Goes from LoginActivity through HWAGConnectAuthActivity, signs in by phone and logs in as
     * 1001, the owner that addContact and addCall use.
     */
    private MainActivity start() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        followStartedActivity(HWAGConnectAuthActivity.class);
        signIn("13800000001");
        return login("1001", "1001");
    }

    /**
     * Tab 2 is contacts; idling lets its list load before the view is returned.
     */
    private ListView openContactsTab(MainActivity main) {
        ((GridView) main.findViewById(R.id.gv_tab)).performItemClick(null, 2, 2);
        idle();
        return main.findViewById(R.id.lv_contacts_list);
    }

    private static void addContact(String name, String number) {
        ContactsModel contact = new ContactsModel();
        contact.setName(name);
        contact.setNumber(number);
        // Must match the account that start() logs in with, or the contact will not appear.
        contact.setLocal("1001");
        GreenDaoManager.getInstance().addOrReplaceContact(contact);
    }

    private static void addCall(String number, int type, long startTime) {
        CallsModel call = new CallsModel();
        call.setNumber(number);
        call.setType(type);
        call.setStartTime(startTime);
        call.setLocal("1001");
        GreenDaoManager.getInstance().addCall(call);
    }

    private static int stateIcon(ListView list, int position) {
        // A null convertView builds a fresh row, and the shadow reports which drawable resource
        // set the state icon.
        View row = list.getAdapter().getView(position, null, list);
        return shadowOf(((ImageView) row.findViewById(R.id.iv_contacts_state)).getDrawable()).getCreatedFromResId();
    }

    private static void touchLetter(LetterView letters, int index) {
        // This hits the centre of slot index: with a height of 560, slot 26 gives 560 * 26.5 / 28
        // = 530.
        float y = letters.getHeight() * (index + 0.5f) / 28;
        long now = SystemClock.uptimeMillis();
        // DOWN then UP at the same point and time make a single tap on the strip.
        letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, y, 0));
    }

    private Intent assertStarted(Class<? extends Activity> screen) {
        // Takes the next started intent, so each call checks the one after the last.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void assertPhoneContact(PhoneContactsModel contact, String name, String number, String letter) {
        assertEquals(name, contact.getName());
        assertEquals(number, contact.getNumber());
        assertEquals(letter, contact.getLetter());
    }
}
