/*
 * Walks the profile and settings screens of the signed-in app under Robolectric. It checks what
 * each screen shows, what it writes to the shared configuration, and which statics it hands to the
 * SIP and media layers when it closes. Navigation is driven by intents: clear pending intents,
 * trigger a click, idle, then build the next activity from the recorded intent and assert its
 * class. Picker dialogs are DialogFragments looked up by tag. The password test also confirms the
 * change with the server through DispatchTestClient.
 */
package com.nordalix.sydroid.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.nordalix.sydroid.ActivitySearch;
import com.nordalix.sydroid.AppTestBase;
import com.nordalix.sydroid.DispatchTestClient;
import com.nordalix.sydroid.Engine;
import com.nordalix.sydroid.HWAGConnectAuthActivity;
import com.nordalix.sydroid.HelpFeedBackActivity;
import com.nordalix.sydroid.LoginActivity;
import com.nordalix.sydroid.MainActivity;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.message.ChatActivity;
import com.nordalix.sydroid.message.ChatInfoActivity;

import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.SipStack;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SettingJobsTest extends AppTestBase {

    /**
     * Signs in through the login and auth screens, then logs in with the account as its own
     * password.
     */
    private MainActivity start(String account) {
        Robolectric.buildActivity(LoginActivity.class).setup();
        followStartedActivity(HWAGConnectAuthActivity.class);
        signIn("13800000001");
        return login(account, account);
    }

    /**
     * Takes the next started intent and asserts its target class. A missing intent yields null, so
     * the assertion fails with a readable message. The activity is built from that intent so its
     * extras reach it.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent == null ? null : intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    /**
     * Clearing first keeps a stale earlier intent from being taken as this click's result.
     */
    private <T extends Activity> T click(View view, Class<T> next) {
        shadowOf(app).clearNextStartedActivities();
        view.performClick();
        idle();
        return open(next).get();
    }

    /**
     * Builds a fresh row through the adapter with no convert view, so it shows current data.
     */
    private static View row(View list, int position) {
        ListView listView = (ListView) list;
        return listView.getAdapter().getView(position, null, listView);
    }

    /**
     * Passes a freshly bound row as the clicked view, so listeners that read the view see real
     * content.
     */
    private void clickRow(View list, int position) {
        shadowOf(app).clearNextStartedActivities();
        ((ListView) list).performItemClick(row(list, position), position, position);
        idle();
    }

    private <T extends Activity> T item(View list, int position, Class<T> next) {
        clickRow(list, position);
        return open(next).get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Opens the picker by clicking its opener and finds the dialog by tag. Clicking a row in its
     * list must dismiss it.
     */
    private void pick(FragmentActivity activity, int opener, String tag, int position) {
        activity.findViewById(opener).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        clickRow(dialog.getView().findViewById(R.id.lv_item), position);
        assertFalse(dialog.isAdded());
    }

    /** Opens a dialog, then recreates the screen as a rotation does: the restored dialog closes. */
    private <T extends FragmentActivity> T recreateShowing(ActivityController<T> controller, int opener, String tag) {
        controller.get().findViewById(opener).performClick();
        idle();
        // recreate yields a new activity instance, so later checks must use the returned screen,
        // not the old one.
        T screen = controller.recreate().get();
        idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(tag));
        return screen;
    }

    private ProfileActivity profile(String account) {
        // The portrait on the main screen opens the profile, and profile row 1 leads to the
        // account settings.
        return click(start(account).findViewById(R.id.iv_main_user_portrait), ProfileActivity.class);
    }

    private SettingAccountActivity settings(String account) {
        return item(profile(account).findViewById(R.id.lv_profile_item), 1, SettingAccountActivity.class);
    }

    private static String stored(String key) {
        // Returns null when the key was never stored.
        return config().getString(key, null);
    }

    @Test
    public void profileShowsAccountPicksStatusAndOpensItsRows() {
        start("1001").findViewById(R.id.iv_main_user_portrait).performClick();
        // The status picker is opened and the screen is recreated before any checks run.
        ProfileActivity profile = recreateShowing(open(ProfileActivity.class), R.id.rl_status, "status");
        View root = profile.getWindow().getDecorView();
        assertEquals("1001", text(root, R.id.tv_short_num));
        // The extension row shows the full SIP identity, including the host.
        assertEquals("sip:1001@127.0.0.1", text(root, R.id.tv_extension_num));
        assertEquals("在线", text(root, R.id.tv_status));

        // Choosing row 2 of the status picker must show the busy text and the busy icon.
        pick(profile, R.id.rl_status, "status", 2);
        assertEquals(profile.getString(R.string.busy), text(root, R.id.tv_status));
        assertEquals(R.drawable.ic_status_busy,
                shadowOf(((ImageView) profile.findViewById(R.id.iv_status)).getDrawable()).getCreatedFromResId());

        View rows = profile.findViewById(R.id.lv_profile_item);
        item(rows, 0, PersonalInfoActivity.class);
        item(rows, 1, SettingAccountActivity.class);
    }

    @Test
    public void personalInfoShowsStoredOrNotSetAndStoresAnEdit() {
        // The mail is committed before the screen opens. The screen must show it in row 3 and
        // not_set in rows 0 to 2.
        config().putString(NgnConfigurationEntry.PERSON_MAIL_VALUE, "li@example.cn");
        config().commit();
        PersonalInfoActivity info = item(profile("1001").findViewById(R.id.lv_profile_item), 0,
                PersonalInfoActivity.class);
        View rows = info.findViewById(R.id.rv_user_property);
        for (int i = 0; i < 3; i++) {
            assertEquals(info.getString(R.string.not_set), text(row(rows, i), R.id.tv_msg));
        }
        assertEquals("li@example.cn", text(row(rows, 3), R.id.tv_msg));

        // Row 1 opens an edit popup for the last name. OK must store the value, close the popup
        // and refresh the row.
        clickRow(rows, 1);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertEquals(info.getString(R.string.lastname), text(popup.getContentView(), R.id.tv_name));
        ((EditText) popup.getContentView().findViewById(R.id.et_value)).setText("李");
        popup.getContentView().findViewById(R.id.pop_ok).performClick();
        idle();
        assertFalse(popup.isShowing());
        assertEquals("李", stored(NgnConfigurationEntry.PERSON_LAST_NAME_VALUE));
        assertEquals("李", text(row(rows, 1), R.id.tv_msg));
    }

    @Test
    public void settingsMenuRowsOpenTheirScreens() {
        // Rows 0 to 3 open their own screens, and the account manager entry sits outside the list.
        SettingAccountActivity settings = settings("1001");
        View rows = settings.findViewById(R.id.lv_setting);
        item(rows, 0, PwdManageActivity.class);
        item(rows, 1, EncodeDecodeActivity.class);
        item(rows, 2, OptionActivity.class);
        item(rows, 3, AboutActivity.class);
        click(settings.findViewById(R.id.setting_account_manager_rl), AccountManageActivity.class);
    }

    private void changePwd(PwdManageActivity screen, String old, String pwd, String confirm, String toast) {
        ((EditText) screen.findViewById(R.id.setting_current_password_et)).setText(old);
        ((EditText) screen.findViewById(R.id.setting_new_password_et)).setText(pwd);
        ((EditText) screen.findViewById(R.id.setting_confirm_password_et)).setText(confirm);
        // Resetting the toasts lets a null expectation prove that no toast was shown.
        ShadowToast.reset();
        screen.findViewById(R.id.btn_complete).performClick();
        idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordChangeChecksInputThenChangesOnServerAndLogsOut() throws Exception {
        // Account 1003 signs in with password 1003, which the checks below treat as the old
        // password.
        PwdManageActivity screen = item(settings("1003").findViewById(R.id.lv_setting), 0, PwdManageActivity.class);
        changePwd(screen, "1000", "x1", "x1", "输入旧密码错误，请重新输入！");
        changePwd(screen, "1003", "1003", "1003", "输入新密码跟旧密码一致，请重新输入！");
        changePwd(screen, "1003", "x1", "x2", "输入新密码跟确认密码不一致，请重新输入！");
        // Empty new and confirm fields produce the same mismatch toast as two differing values.
        changePwd(screen, "1003", "", "", "输入新密码跟确认密码不一致，请重新输入！");
        shadowOf(app).clearNextStartedActivities();
        // A valid change shows no toast.
        changePwd(screen, "1003", "x1", "x1", null);

        idleUntil("new password stored", () -> "x1".equals(stored(NgnConfigurationEntry.IDENTITY_PASSWORD)));
        // The clock advances one second before the test expects the login screen to have been
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        open(LoginActivity.class);
        // After the change the app has turned off autostart and is unregistered, and the server
        // accepts the new password.
        assertFalse(config().getBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART, true));
        assertFalse(Engine.getInstance().getSipService().isRegistered());
        JSONObject body = new JSONObject().put("account", "1003").put("password", "x1");
        assertEquals("success", DispatchTestClient.post("/login", body).getString("result"));
    }

    @Test
    public void codecRowTogglesItsBitAndLeavingHandsTheMaskToTheStack() throws Exception {
        clickRow(settings("1001").findViewById(R.id.lv_setting), 1);
        ActivityController<EncodeDecodeActivity> codecs = open(EncodeDecodeActivity.class);
        View rows = codecs.get().findViewById(R.id.lv_switch);
        // Each toggle flips the codec's bit with XOR. Position 0 is toggled twice, so its bit
        // returns to the default, and the net change is only position 2's bit.
        int mask = NgnConfigurationEntry.DEFAULT_MEDIA_CODECS;
        for (int position : new int[]{0, 2, 0}) {
            SwitchItemAdapter.CodecsItem codec =
                    (SwitchItemAdapter.CodecsItem) ((ListView) rows).getItemAtPosition(position);
            mask ^= codec.getId();
            clickRow(rows, position);
            // A switch must be checked exactly when its codec's bit is set in the expected mask.
            assertEquals((mask & codec.getId()) != 0,
                    ((SwitchCompat) row(rows, position).findViewById(R.id.sw_codec)).isChecked());
        }
        // Only after the screen is destroyed must the mask be stored and handed to SipStack as a
        // long.
        codecs.pause().stop().destroy();
        assertEquals(mask, config().getInt(NgnConfigurationEntry.MEDIA_CODECS, 0));
        assertEquals((long) mask, getStatic(SipStack.class, "sCodecs"));
    }

    @Test
    public void optionsStorePickersAtOnceAndTheRestOnLeaving() throws Exception {
        View rows = settings("1001").findViewById(R.id.lv_setting);
        clickRow(rows, 2);
        ActivityController<OptionActivity> options = open(OptionActivity.class);
        // The resolution picker does not survive the recreate, and the screen shows the default
        // CIF resolution.
        OptionActivity screen = recreateShowing(options, R.id.rl_res, "res");
        assertEquals("CIF (352 x 288)", text(screen.getWindow().getDecorView(), R.id.tv_res));
        // The pickers store their values as soon as a choice is made, with no need to leave the
        // screen.
        pick(screen, R.id.rl_res, "res", 3);
        pick(screen, R.id.rl_mass, "mass", 2);
        pick(screen, R.id.rl_type, "type", 1);
        assertEquals("tmedia_pref_video_size_vga", stored(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE));
        assertEquals("tmedia_qos_strength_mandatory", stored(NgnConfigurationEntry.QOS_PRECOND_STRENGTH));
        assertEquals("tmedia_qos_stype_segmented", stored(NgnConfigurationEntry.QOS_PRECOND_TYPE));

        ((SwitchCompat) screen.findViewById(R.id.sw_echo)).setChecked(false);
        ((SwitchCompat) screen.findViewById(R.id.sw_detect_slience)).setChecked(true);
        ((EditText) screen.findViewById(R.id.et_timeout)).setText("120");
        options.pause().stop().destroy();
        assertFalse(config().getBoolean(NgnConfigurationEntry.GENERAL_AEC, true));
        assertEquals(120, config().getInt(NgnConfigurationEntry.QOS_SIP_CALLS_TIMEOUT, 0));
        // Leaving also hands echo suppression, an echo tail of 0 and voice detection to
        // MediaSessionMgr.
        assertEquals(false, getStatic(MediaSessionMgr.class, "sEchoSuppEnabled"));
        assertEquals(0L, getStatic(MediaSessionMgr.class, "sEchoTail"));
        assertEquals(true, getStatic(MediaSessionMgr.class, "sVadEnabled"));

        clickRow(rows, 2);
        options = open(OptionActivity.class);
        SeekBar volume = options.get().findViewById(R.id.sb_volume);
        volume.setProgress(80);
        // setProgress does not call onStopTrackingTouch, so the test calls it to mimic the end of
        // a drag.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        options.pause().stop().destroy();

        // Reopening the screen must restore every stored value.
        screen = item(rows, 2, OptionActivity.class);
        View root = screen.getWindow().getDecorView();
        assertEquals("VGA (640 x 480)", text(root, R.id.tv_res));
        assertEquals(screen.getString(R.string.string_qos_mandatory), text(root, R.id.tv_mass));
        assertEquals(screen.getString(R.string.string_qos_segmented), text(root, R.id.tv_type));
        assertFalse(((SwitchCompat) screen.findViewById(R.id.sw_echo)).isChecked());
        assertTrue(((SwitchCompat) screen.findViewById(R.id.sw_detect_slience)).isChecked());
        assertEquals(80, ((SeekBar) screen.findViewById(R.id.sb_volume)).getProgress());
        assertEquals("120", text(root, R.id.et_timeout));
    }

    @Test
    public void aboutShowsVersionAndUpgradeToast() {
        AboutActivity about = item(settings("1001").findViewById(R.id.lv_setting), 3, AboutActivity.class);
        assertEquals("版本 1.11.03", text(about.getWindow().getDecorView(), R.id.tv_about_app_version));
        // Row 0 of the about list shows the asserted toast.
        clickRow(about.findViewById(R.id.lv_about_more), 0);
        assertEquals("已经是最新版本！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountManagementShowsAccountAndOpensPersonalInfo() {
        AccountManageActivity manage = click(settings("1001").findViewById(R.id.setting_account_manager_rl),
                AccountManageActivity.class);
        // Row 0 of the account list shows the account and its SIP identity. Its info icon opens
        // personal info.
        View account = row(manage.findViewById(R.id.lv_account), 0);
        assertEquals("1001", text(account, R.id.tv_name));
        assertEquals("sip:1001@127.0.0.1", text(account, R.id.tv_number));
        click(account.findViewById(R.id.iv_info), PersonalInfoActivity.class);
    }

    private static void assertTitle(Activity screen, String title) {
        // Reads the text of the title bar included under R.id.title.
        assertEquals(title, text(screen.findViewById(R.id.title), R.id.tv_title_view_text));
    }

    @Test
    public void plainScreensOpenWithTheirLayouts() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // The forgot-password screen opens from the login screen with an empty title.
        assertTitle(click(login.get().findViewById(R.id.tv_login_forgot_pwd), ForgotPwdActivity.class), "");
        MainActivity main = start("1001");
        assertTitle(click(main.findViewById(R.id.btn_main_find), ActivitySearch.class), "搜索");
        shadowOf(app).clearNextStartedActivities();
        // The chat screen is started with its name and phone extras, and open builds it from that
        // intent.
        main.startActivity(new Intent(main, ChatActivity.class).putExtra("key_name", "1002")
                .putExtra("key_phone", "1002"));
        ChatActivity chat = open(ChatActivity.class).get();
        assertTitle(click(chat.findViewById(R.id.ib_title_view_right), ChatInfoActivity.class), "聊天信息");
        // These screens are built directly, with no intent, just to check their titles.
        assertTitle(Robolectric.buildActivity(HelpFeedBackActivity.class).setup().get(), "帮助与反馈");
        assertTitle(Robolectric.buildActivity(SettingPwdActivity.class).setup().get(), "修改密码");
    }
}
