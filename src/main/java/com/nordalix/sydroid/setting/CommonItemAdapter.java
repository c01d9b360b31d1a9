/*
 * Adapts a list of plain strings for a ListView, one data-bound row per string, each showing its
 * string in a single text field.
 */
package com.nordalix.sydroid.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.databinding.DataBindingUtil;

import com.nordalix.sydroid.R;
import com.nordalix.sydroid.databinding.ItemCommonBinding;

import java.util.List;

public class CommonItemAdapter extends BaseAdapter {

    /**
     * The caller's own list, read again on each getCount and getView call.
     */
    private List<String> itemModels;

    public CommonItemAdapter(List<String> itemModels) {
        this.itemModels = itemModels;
    }

    @Override
    public int getCount() {
        return itemModels.size();
    }

    @Override
    public Object getItem(int position) {
        return itemModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view_item;
        ItemCommonBinding dataBinding;

        // New rows keep their binding in the view tag; recycled rows fetch it back from there, so
        // each row view is inflated once and later binds only reset the text.
        if (convertView == null) {
            dataBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_common, parent, false);
            view_item = dataBinding.getRoot();
            view_item.setTag(dataBinding);
        } else {
            view_item = convertView;
            dataBinding = (ItemCommonBinding) view_item.getTag();
        }
        dataBinding.tvName.setText(itemModels.get(position));

        return view_item;
    }
}
