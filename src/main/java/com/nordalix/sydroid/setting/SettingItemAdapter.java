/*
 * Adapts a list of label strings to ListView rows that show one text each, with the position as
 * item id; it keeps the caller's list rather than copying it.
 */
package com.nordalix.sydroid.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.databinding.DataBindingUtil;

import com.nordalix.sydroid.R;
import com.nordalix.sydroid.databinding.ItemSettingBinding;

import java.util.List;

public class SettingItemAdapter extends BaseAdapter {
   private List<String> itemModels;

    public SettingItemAdapter(List<String> itemModels) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemSettingBinding binding;
        // Rows are inflated once and keep their ItemSettingBinding as the view tag, which recycled
        // views return in the else branch.
        if(convertView == null){
            binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_setting, parent, false);
            convertView = binding.getRoot();
            convertView.setTag(binding);
        } else {
            binding = (ItemSettingBinding) convertView.getTag();
        }
        // Every call resets the text, since a recycled row still shows the label of the position
        // it last held.
        binding.tvName.setText(itemModels.get(position));
        return convertView;
    }
}
