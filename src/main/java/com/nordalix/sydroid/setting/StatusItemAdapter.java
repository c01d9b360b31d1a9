/*
 * Adapts the status list to rows showing each model's icon and label, with the position as item
 * id. It holds the caller's list as given, so the list in StatusDialogFragment and the rows shown
 * here are the same object.
 */
package com.nordalix.sydroid.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.databinding.DataBindingUtil;

import com.nordalix.sydroid.R;
import com.nordalix.sydroid.databinding.ItemStatusBinding;

import java.util.List;

public class StatusItemAdapter extends BaseAdapter {
    private List<ProfileItemModel> profileItemModels;

    public StatusItemAdapter(List<ProfileItemModel> profileItemModels) {
        this.profileItemModels = profileItemModels;

    }

    @Override
    public int getCount() {
        return profileItemModels.size();
    }

    @Override
    public Object getItem(int position) {
        return profileItemModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemStatusBinding binding;
        // A new row is inflated once and its ItemStatusBinding kept as the view tag; recycled rows
        // reuse it, and both fields are reset every time so no stale status remains.
        if (convertView == null) {
            binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_status, parent, false);
            convertView = binding.getRoot();
            convertView.setTag(binding);
        } else {
            binding = (ItemStatusBinding) convertView.getTag();
        }
        binding.ivIcon.setImageResource(profileItemModels.get(position).getIcon_id());
        binding.tvName.setText(profileItemModels.get(position).getTag_name());

        return convertView;
    }

}
