/*
 * Shows the activity_chat_info layout opened from the chat title's right button; init sets nothing
 * up.
 */
package com.nordalix.sydroid.message;

import com.nordalix.sydroid.BaseActivity;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.databinding.ActivityChatInfoBinding;

public class ChatInfoActivity extends BaseActivity<ActivityChatInfoBinding> {

    @Override
    public int getLayout() {
        return R.layout.activity_chat_info;
    }

    @Override
    public void init() {

    }
}
