/*
 * Robolectric tests for the way into the app and out of it. They cover the privacy notice and
 * phone sign-in of HWAGConnectAuthActivity, the LoginActivity form with its stored SIP settings,
 * automatic login on a later start, the MainActivity tabs and header buttons, and logout from
 * account management. The tests use the AppTestBase helpers signIn, login, followStartedActivity,
 * idle, idleUntil, config and services. Results are checked through Robolectric shadows, the
 * stored NgnConfigurationEntry values, the AGConnectAuth current user, and an HTTP call to the
 * dispatch server.
 */
package com.nordalix.sydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.nordalix.sydroid.call.CallFragment;
import com.nordalix.sydroid.contacts.ContactsFragment;
import com.nordalix.sydroid.contacts.EditContactsActivity;
import com.nordalix.sydroid.meeting.MeetingFragment;
import com.nordalix.sydroid.meeting.NewMeetingActivity;
import com.nordalix.sydroid.message.MessageFragment;
import com.nordalix.sydroid.setting.AccountManageActivity;
import com.nordalix.sydroid.setting.ForgotPwdActivity;
import com.nordalix.sydroid.setting.ProfileActivity;
import com.nordalix.sydroid.setting.SettingAccountActivity;
import com.nordalix.sydroid.websocket.WebSocketService;

import androidx.fragment.app.Fragment;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

public class LoginJobsTest extends AppTestBase {

    @Test
    public void privacyNoticeFromAssetsIsShownUntilAgreed() throws Exception {
        // Launching LoginActivity starts the gate. The gate's dialog text must equal the
        // privacy.txt asset once whitespace is trimmed at both ends, and declining finishes the
        // gate.
        Robolectric.buildActivity(LoginActivity.class).setup();
        HWAGConnectAuthActivity gate = followStartedActivity(HWAGConnectAuthActivity.class);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        String text = new String(app.getAssets().open("privacy.txt").readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(text.trim(), shadowOf(notice).getMessage().toString().trim());
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(gate.isFinishing());

        // A new gate shows the notice again because nothing was agreed yet. Accepting it stores
        // PRIVACY_VALUE as true.
        Robolectric.buildActivity(HWAGConnectAuthActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(config().getBoolean(NgnConfigurationEntry.PRIVACY_VALUE, false));
        // Counts the dialogs shown so far. A third gate, built after agreement, must not add one.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(HWAGConnectAuthActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void phoneSignInRefusesEmptyAndWrongCodesAndClosesOnlyWhenSignedIn() {
        String phone = "13800000001";
        Robolectric.buildActivity(LoginActivity.class).setup();
        HWAGConnectAuthActivity gate = followStartedActivity(HWAGConnectAuthActivity.class);
        gate.findViewById(R.id.hw_cert).performClick();
        // With an empty phone field, asking for a code and signing in each give their own toast.
        assertEquals("请输入手机号码！", ShadowToast.getTextOfLatestToast());
        gate.findViewById(R.id.hw_login).performClick();
        assertEquals("请输入手机号码和验证码！", ShadowToast.getTextOfLatestToast());

        type(gate, R.id.hw_phone, phone);
        gate.findViewById(R.id.hw_cert).performClick();
        idle();
        assertEquals("验证码请求发送成功！", ShadowToast.getTextOfLatestToast());
        // Reads the code issued for this number and types a different six-digit value, 111111 when
        // the real code is 000000 and 000000 otherwise, so the attempt must fail.
        String code = AGConnectAuth.lastCodeFor(phone);
        type(gate, R.id.hw_sign, code.equals("000000") ? "111111" : "000000");
        gate.findViewById(R.id.hw_login).performClick();
        idle();
        assertEquals("认证失败，请重新输入！", ShadowToast.getTextOfLatestToast());
        assertNull(AGConnectAuth.getInstance().getCurrentUser());

        // While nobody is signed in, a full back press (down then up) must not close the gate.
        gate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        gate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(gate.isFinishing());

        // The right code signs in, finishes the gate and stores the number as AUTH_PHONE_NUMBER.
        type(gate, R.id.hw_sign, code);
        gate.findViewById(R.id.hw_login).performClick();
        idle();
        assertTrue(gate.isFinishing());
        assertEquals(phone, config().getString(NgnConfigurationEntry.AUTH_PHONE_NUMBER, ""));

        // A number registered before, while another one is stored: createUser fails with 203818130 and signs in.
        AGConnectAuth.getInstance().signOut();
        // Signing in 13800000002 stores another number, so the next sign-in of the first number
        // takes the path for an already registered user. Afterwards the stored number must be the
        // first one again.
        signIn("13800000002");
        AGConnectAuth.getInstance().signOut();
        signIn(phone);
        assertEquals(phone, AGConnectAuth.getInstance().getCurrentUser().getPhone());
        assertEquals(phone, config().getString(NgnConfigurationEntry.AUTH_PHONE_NUMBER, ""));

        AGConnectAuth.getInstance().signOut();
        // After signing out, an anonymous sign-in also closes the gate and leaves an anonymous
        // current user.
        gate = Robolectric.buildActivity(HWAGConnectAuthActivity.class).setup().get();
        gate.findViewById(R.id.hw_anonymously).performClick();
        idle();
        assertTrue(gate.isFinishing());
        assertTrue(AGConnectAuth.getInstance().getCurrentUser().isAnonymous());
    }

    @Test
    public void loginSavesTheAccountRegistersOpensMainAndLogsInByItselfNextStart() throws Exception {
        signIn("13800000001");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity form = controller.get();
        // Clears queued launches so the next started activity is the one the forgot-password link
        // starts.
        shadowOf(app).clearNextStartedActivities();
        form.findViewById(R.id.tv_login_forgot_pwd).performClick();
        assertEquals(ForgotPwdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Only the account is typed, so the form refuses with a toast and the engine stays
        // stopped.
        type(form, R.id.et_login_account, "1001");
        form.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入账号、密码和服务器地址！", ShadowToast.getTextOfLatestToast());
        assertFalse(Engine.getInstance().isStarted());
        // Tears this form down before login() builds its own.
        controller.pause().stop().destroy();

        login("1001", "1001");
        assertEquals("1001", config().getString(NgnConfigurationEntry.IDENTITY_IMPI, ""));
        assertEquals("sip:1001@127.0.0.1", config().getString(NgnConfigurationEntry.IDENTITY_IMPU, ""));
        assertEquals("1001", config().getString(NgnConfigurationEntry.IDENTITY_PASSWORD, ""));
        assertEquals("127.0.0.1", config().getString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, ""));
        assertTrue(config().getBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART, false));

        // Next start of the process: a new engine over the same stored settings.
        setStatic(NgnEngine.class, "sInstance", null);
        // getInstance builds a fresh engine over the configuration that is already stored.
        Engine.getInstance();
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With autostart stored, the login screen finishes by itself, opens MainActivity and
        // leaves the engine registered.
        idleUntil("automatic login", next::isFinishing);
        followStartedActivity(MainActivity.class);
        assertTrue(Engine.getInstance().getSipService().isRegistered());
    }

    @Test
    public void mainScreenTabsShowTheirFragmentTitleAndHeaderButtons() {
        signIn("13800000001");
        MainActivity main = login("1001", "1001");
        GridView tabs = main.findViewById(R.id.gv_tab);
        Class<?>[] kinds = {MessageFragment.class, CallFragment.class, ContactsFragment.class, MeetingFragment.class};
        // Visits tabs 1, 2, 3 and then 0, so every tab, the default one included, is chosen by a
        // click that follows another tab.
        for (int tab : new int[]{1, 2, 3, 0}) {
            tabs.performItemClick(null, tab, tab);
            idle();
            // The header title must equal the menu name of the clicked tab's model.
            assertEquals(((TabMenuModel) tabs.getAdapter().getItem(tab)).getMenuName(),
                    ((TextView) main.findViewById(R.id.tv_main_title)).getText().toString());
            // Among BaseFragment instances, only the one whose class kinds lists for this tab may
            // be visible. The failure message names the tab and the fragment.
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof BaseFragment) {
                    assertEquals(tab + " " + fragment, kinds[tab].isInstance(fragment), fragment.isVisible());
                }
            }
            // btn_main_add is visible only on tabs 1 and 2, and btn_main_add_meet only on tab 3.
            assertEquals(tab == 1 || tab == 2 ? View.VISIBLE : View.GONE, main.findViewById(R.id.btn_main_add).getVisibility());
            assertEquals(tab == 3 ? View.VISIBLE : View.GONE, main.findViewById(R.id.btn_main_add_meet).getVisibility());
        }
        shadowOf(app).clearNextStartedActivities();
        // The loop ends on tab 0, which hides both header buttons, but performClick still runs
        // their listeners.
        main.findViewById(R.id.btn_main_add).performClick();
        assertStarted(EditContactsActivity.class);
        main.findViewById(R.id.btn_main_add_meet).performClick();
        assertStarted(NewMeetingActivity.class);
        main.findViewById(R.id.iv_main_user_portrait).performClick();
        // The portrait opens the profile with the account number as key_phone.
        assertEquals("1001", assertStarted(ProfileActivity.class).getStringExtra("key_phone"));

        // Back on the main screen starts a CATEGORY_HOME intent instead of finishing the activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }

    @Test
    public void logoutFromAccountManagementEndsTheSessionAndReturnsToLogin() throws Exception {
        signIn("13800000001");
        MainActivity main = login("1001", "1001");
        // Saves the token before logout, so the server can be asked about it afterwards.
        String token = config().getString(NgnConfigurationEntry.IDENTITY_TOKEN, "");
        // Keeps the running WebSocketService to check later that it stopped itself.
        WebSocketService webSocket = (WebSocketService) services.get(WebSocketService.class).get();
        main.findViewById(R.id.iv_main_user_portrait).performClick();
        // In the profile, the list item at position 1 opens account settings, and its manager row
        // opens account management.
        ProfileActivity profile = followStartedActivity(ProfileActivity.class);
        ((ListView) profile.findViewById(R.id.lv_profile_item)).performItemClick(null, 1, 1);
        SettingAccountActivity setting = followStartedActivity(SettingAccountActivity.class);
        setting.findViewById(R.id.setting_account_manager_rl).performClick();
        AccountManageActivity manage = followStartedActivity(AccountManageActivity.class);

        manage.findViewById(R.id.account_logout).findViewById(R.id.tv_name).performClick();
        // Logout counts as answered once the stored token is empty. The server must then report
        // the old token as not logged in.
        idleUntil("logout answered", () -> config().getString(NgnConfigurationEntry.IDENTITY_TOKEN, "").isEmpty());
        assertEquals("not logged in", DispatchTestClient.post("/hold", new JSONObject().put("token", token)).getString("reason"));
        // After logout, autostart is off so the next launch shows the form, SIP is unregistered,
        // and the WebSocket service has stopped itself.
        assertFalse(config().getBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART, true));
        assertFalse(Engine.getInstance().getSipService().isRegistered());
        assertTrue(shadowOf(webSocket).isStoppedBySelf());
        LoginActivity login = followStartedActivity(LoginActivity.class);
        // Both flags must be set, so the login screen starts a new task that clears the old one
        // and back cannot return to the signed-out main screen.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, login.getIntent().getFlags() & flags);
        assertFalse(login.isFinishing());
    }

    /**
     * Takes the next started intent and checks its target class. The intent is returned so the
     * caller can read its extras.
     */
    private Intent assertStarted(Class<? extends Activity> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Sets the text directly, without key events, on the EditText with that id.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
