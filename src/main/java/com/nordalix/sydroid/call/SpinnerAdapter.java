/*
 * Adapter that shows a fixed String array in a spinner, one item_spinner row per entry; getItem
 * returns the string and getItemId the index.
 */
package com.nordalix.sydroid.call;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.databinding.DataBindingUtil;

import com.nordalix.sydroid.R;
import com.nordalix.sydroid.databinding.ItemSpinnerBinding;

public class SpinnerAdapter extends BaseAdapter {
    private String[] mData;

    public SpinnerAdapter(String[] mData) {
        this.mData = mData;
    }

    @Override
    public int getCount() {
        return mData.length;
    }

    @Override
    public Object getItem(int i) {
        return mData[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ItemSpinnerBinding dataBinding;
        // Reuses convertView: the binding is kept in the view's tag, so a recycled view only needs
        // its text reset.
        if (view == null) {
            dataBinding = DataBindingUtil.inflate(
                    LayoutInflater.from(viewGroup.getContext()),
                    R.layout.item_spinner, viewGroup, false);
            view = dataBinding.getRoot();
            view.setTag(dataBinding);
        } else {
            dataBinding = (ItemSpinnerBinding) view.getTag();
        }
        dataBinding.tvSpBase.setText(mData[i]);
        return view;
    }
}
