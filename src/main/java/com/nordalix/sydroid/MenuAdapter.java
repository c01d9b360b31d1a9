/*
 * Draws the tab grid from the TabMenuModel list it shares with MainActivity, so changes made there
 * show after notifyDataSetChanged. Each cell shows the entry's name and icon. The checked entry
 * gets its own selected icon with no filter, and every other entry keeps its normal icon drawn in
 * gray.
 */
package com.nordalix.sydroid;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.databinding.DataBindingUtil;

import com.nordalix.sydroid.databinding.ItemMenuTagBinding;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
    /**
     * Built on first use and then reused by every unselected cell.
     */
    private ColorMatrixColorFilter grayColorFilter;
    private List<TabMenuModel> mData;

    /**
     * Keeps the caller's list itself, so selection changes made by MainActivity are read here on
     * the next redraw.
     */
    public MenuAdapter(List<TabMenuModel> data) {
        this.mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemMenuTagBinding binding;
        if (convertView == null) {
            binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_menu_tag, parent, false);
            convertView = binding.getRoot();
            convertView.setTag(binding);
        } else {
            binding = (ItemMenuTagBinding) convertView.getTag();
        }
        binding.tvItemMenuTabText.setText(mData.get(position).getMenuName());
        binding.ivItemMenuTab.setImageResource(mData.get(position).getMenuIcon());
        if (mData.get(position).isChecked()) {//设置Item选中颜色状态
            releaseIconColor(binding.ivItemMenuTab, position);
        } else {
            setGrayIcon(binding.ivItemMenuTab);
        }
        return convertView;
    }

    /**
     * 设置灰色图片
     *
     * @param iv
     */
    private void setGrayIcon(ImageView iv) {
        // A saturation of 0 turns the icon grayscale; the matrix is built only once.
        if (grayColorFilter == null) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0f);
            grayColorFilter = new ColorMatrixColorFilter(matrix);
        }
        iv.setColorFilter(grayColorFilter);
    }

    /**
     * 不同menuPosition设置不同图片
     *
     * @param iv
     * @param position
     */
    private void releaseIconColor(ImageView iv, int position) {
        // Swaps in the selected icon for each position; a position outside 0 to 3 keeps its normal
        // icon.
        switch (position) {
            case 0:
                iv.setImageResource(R.drawable.ic_tab_chat_selected);//选中时Icon
                break;
            case 1:
                iv.setImageResource(R.drawable.ic_tab_call_selected);
                break;
            case 2:
                iv.setImageResource(R.drawable.ic_tab_contact_selected);
                break;
            case 3:
                iv.setImageResource(R.drawable.ic_tab_conference_selected);
                break;
        }
        // Removes the gray filter that a recycled cell may still carry.
        iv.setColorFilter(null);
    }
}
