/*
 * Feeds the profile rows to a list view, each row showing a model's tag as the name and its
 * message as the value. It keeps the list reference it was given, so edits the owning activity
 * makes to those models show after notifyDataSetChanged.
 */
package com.nordalix.sydroid.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.databinding.DataBindingUtil;

import com.nordalix.sydroid.R;
import com.nordalix.sydroid.databinding.ItemPersonInfoBinding;

import java.util.List;

public class PersonalInfoItemAdapter extends BaseAdapter {

    private List<PersonInfoItemModel> itemModels;

    public PersonalInfoItemAdapter(List<PersonInfoItemModel> personItemModel) {
        this.itemModels = personItemModel;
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
        ItemPersonInfoBinding itemBinding;
        // A new row is inflated once and its binding is kept in the view's tag; recycled rows
        // reuse that binding, so each call only sets the two texts.
        if (convertView == null) {
            itemBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_person_info, parent, false);
            convertView = itemBinding.getRoot();
            convertView.setTag(itemBinding);
        } else {
            itemBinding = (ItemPersonInfoBinding) convertView.getTag();
        }
        itemBinding.tvName.setText(itemModels.get(position).getTag());
        itemBinding.tvMsg.setText(itemModels.get(position).getMsg());
        return convertView;
    }
}
