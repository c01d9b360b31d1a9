/*
 * Wraps the inflated file-panel layout in a LinearLayout and exposes its grid. Every constructor
 * calls init, which inflates the layout, finds the grid by id and adds the layout as a child.
 * getView then returns that grid, which ChatView fills with menu entries.
 */
package com.nordalix.sydroid.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.nordalix.sydroid.R;
import com.nordalix.sydroid.call.CustomGridView;

public class FileView extends LinearLayout {
    private CustomGridView customGridView;

    public FileView(Context context) {
        super(context);
        init(context);
    }

    public FileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public FileView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // The layout is inflated with a null parent, so its root's XML layout params are not
        // applied. addView then gives the root default LinearLayout params.
        View root = LayoutInflater.from(context).inflate(R.layout.view_file, null);
        customGridView = root.findViewById(R.id.gv_file_add);
        addView(root);
    }

    public CustomGridView getView() {
        return customGridView;
    }
}
