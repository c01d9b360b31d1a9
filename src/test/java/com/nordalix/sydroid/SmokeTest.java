/*
 * End-to-end check of a normal start. LoginActivity opens the sign-in gate, and sign-in and login
 * reach MainActivity. The main screen must show four tabs with the given names in order, be
 * SIP-registered, and start with the chat title.
 */
package com.nordalix.sydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SmokeTest extends AppTestBase {

    @Test
    public void launcherSignsInLogsInAndShowsTheFourTabs() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        followStartedActivity(HWAGConnectAuthActivity.class);
        signIn("13800000001");

        MainActivity main = login("1001", "1001");

        GridView tabs = main.findViewById(R.id.gv_tab);
        assertEquals(4, tabs.getAdapter().getCount());
        String[] names = {"消息", "通话", "联系人", "会议"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TabMenuModel) tabs.getAdapter().getItem(i)).getMenuName());
        }
        assertTrue(Engine.getInstance().getSipService().isRegistered());
        // The first tab is selected on start, so the header shows the chat string.
        assertEquals(main.getString(R.string.chat), ((TextView) main.findViewById(R.id.tv_main_title)).getText().toString());
    }
}
