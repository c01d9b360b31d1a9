/*
 * Adapts a list of AccountItemModel rows for a ListView, inflating each row through data binding.
 * A tap on a row's info icon is reported to an IAccountDetailListen with that row's position.
 */
package com.nordalix.sydroid.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.databinding.DataBindingUtil;

import com.nordalix.sydroid.R;
import com.nordalix.sydroid.databinding.ItemAccountBinding;

import java.util.List;

public class AccountItemAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied; getCount and getView read it on each call.
     */
    private List<AccountItemModel> itemModelList;
    private IAccountDetailListen listen;

    public AccountItemAdapter(List<AccountItemModel> itemModelList, IAccountDetailListen listen) {
        this.itemModelList = itemModelList;
        this.listen = listen;
    }

    @Override
    public int getCount() {
        return itemModelList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemModelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id matches the same account only while the list
        // order stays unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view_item;
        ItemAccountBinding dataBinding;

        // A fresh row stores its binding in the view tag, so a recycled convertView gets the
        // binding back without another inflate.
        if (convertView == null) {
            dataBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_account, parent, false);
            view_item = dataBinding.getRoot();
            view_item.setTag(dataBinding);
        } else {
            view_item = convertView;
            dataBinding = (ItemAccountBinding) view_item.getTag();
        }

        // Set on every bind, not only on inflate, because a recycled row may last have shown
        // another position; the lambda captures the current position.
        dataBinding.ivInfo.setOnClickListener(v -> {
            listen.setOnDetailClick(position);
        });
        dataBinding.ivPhoto.setImageResource(itemModelList.get(position).getSrcID());
        dataBinding.tvName.setText(itemModelList.get(position).getName());
        dataBinding.tvNumber.setText(itemModelList.get(position).getNum());

        return view_item;
    }
}
