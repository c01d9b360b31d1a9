/*
 * Help and feedback screen that binds activity_help_feedback and leaves init empty, so it only
 * shows the layout.
 */
package com.nordalix.sydroid;

import com.nordalix.sydroid.databinding.ActivityHelpFeedbackBinding;

public class HelpFeedBackActivity extends BaseActivity<ActivityHelpFeedbackBinding> {
    @Override
    public int getLayout() {
        return R.layout.activity_help_feedback;
    }

    @Override
    public void init() {

    }
}
