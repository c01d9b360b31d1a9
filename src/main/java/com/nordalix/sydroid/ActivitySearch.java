/*
 * Search screen that binds layout_search and does no setup of its own in init.
 */
package com.nordalix.sydroid;

import com.nordalix.sydroid.databinding.LayoutSearchBinding;

public class ActivitySearch extends BaseActivity<LayoutSearchBinding> {
    @Override
    public int getLayout() {
        return R.layout.layout_search;
    }

    @Override
    public void init() {
    }
}
