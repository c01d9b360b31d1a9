/*
 * Builds a vertical LinearLayout inside a wrap-content PopupWindow and fills it with rows and
 * split lines through addMenuItem and addSplitLine, in call order. show drops it below the anchor.
 * A tap on an enabled row dismisses the popup unless that row is keepShow, then hands the row's
 * MenuItem and view to the listener. Rows must be added before show, while the listener is read
 * only when a row is tapped.
 */
package com.nordalix.sydroid.util.menuitem;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordalix.sydroid.R;

/**
 * Popup menu shown under its anchor view. Rows and split lines appear in the order they are
 * added; each row carries its MenuItem as the view tag.
 */
public class DropMenu {
    private static final String TAG = DropMenu.class.getCanonicalName();

    private final Context mContext;
    private final View mAnchor;
    private final LinearLayout mContent;
    private final PopupWindow mPopupWindow;
    private OnMenuItemClickListener mListener;

    public DropMenu(Context context, View anchor) {
        mContext = context;
        mAnchor = anchor;
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setBackgroundResource(R.drawable.core_bg_drop_menu);
        // The last argument makes the popup focusable, so it takes touch and key input while open.
        mPopupWindow = new PopupWindow(mContent, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A touch outside closes the menu.
        mPopupWindow.setOutsideTouchable(true);
    }

    public void setMenuItemClickListener(OnMenuItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Each call makes a new MenuItem from the arguments; a checked row only gets its title
     * recoloured, and the row keeps the item as its tag.
     */
    public void addMenuItem(String key, String title, int icon, boolean checked, boolean disabled, boolean keepShow) {
        MenuItem item = new MenuItem(key, title, icon, checked, disabled, keepShow);
        View row = LayoutInflater.from(mContext).inflate(R.layout.drop_menu_item, mContent, false);
        ImageView ivIcon = row.findViewById(R.id.iv_drop_menu_icon);
        TextView tvTitle = row.findViewById(R.id.tv_drop_menu_title);
        ivIcon.setImageResource(item.getItemIcon());
        tvTitle.setText(item.getItemTitle());
        if (item.isChecked()) {
            tvTitle.setTextColor(mContext.getResources().getColor(R.color.skyblue));
        }
        row.setTag(item);
        if (item.isDisabled()) {
            row.setEnabled(false);
            row.setAlpha(0.4f);
        } else {
            // Dismissal comes before the listener call, so for ordinary rows the listener runs
            // with the menu already closed.
            row.setOnClickListener(v -> {
                Log.d(TAG, "onClick()," + item.getItemKey());
                if (!item.isKeepShow()) {
                    mPopupWindow.dismiss();
                }
                // Read at tap time, so a listener set after the rows were added still receives
                // clicks; with none set a tap only dismisses.
                if (mListener != null) {
                    mListener.onMenuItemClick(item, v);
                }
            });
        }
        mContent.addView(row);
    }

    public void addSplitLine() {
        View line = new View(mContext);
        line.setBackgroundResource(R.color.drop_menu_split_line);
        // One pixel high and as wide as the menu.
        mContent.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * A menu without rows is not shown.
     */
    public void show() {
        if (mContent.getChildCount() == 0) {
            return;
        }
        // Drops the popup below the anchor, sized to its content.
        mPopupWindow.showAsDropDown(mAnchor);
    }

    /**
     * Receives the tapped row's MenuItem and the row view itself.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(MenuItem item, View itemView);
    }
}
