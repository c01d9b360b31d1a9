/*
 * Adapts a list of ProfileItemModel to ListView rows that show each model's icon and label, using
 * the list index as the item id. The constructor keeps the caller's list itself rather than a
 * copy, so the rows reflect that list as it stands when the view asks for them.
 */
package com.nordalix.sydroid.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.databinding.DataBindingUtil;

import com.nordalix.sydroid.R;
import com.nordalix.sydroid.databinding.ItemProfileBinding;

import java.util.List;

public class ProfileItemAdapter extends BaseAdapter {



    private List<ProfileItemModel> profileItemModels;

    public ProfileItemAdapter(List<ProfileItemModel> profileItemModels) {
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
        ItemProfileBinding binding;
        // A fresh row is inflated once and its binding stored as the view's tag; recycled rows
        // reuse that tag instead of looking their views up again, and both fields are reset on
        // every call.
        if(convertView == null){
            binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_profile, parent, false);
            convertView = binding.getRoot();
            convertView.setTag(binding);
        }else{
            binding = (ItemProfileBinding) convertView.getTag();
        }
        binding.ivIcon.setImageResource(profileItemModels.get(position).getIcon_id());
        binding.tvName.setText(profileItemModels.get(position).getTag_name());

        return convertView;
    }

}
