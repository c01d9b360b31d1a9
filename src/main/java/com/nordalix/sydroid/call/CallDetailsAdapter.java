/*
 * getView reuses a row view when one is passed in, and keeps that row's child views in a
 * ViewHolder stored as its tag. Each row shows the call's type icon and its formatted start time.
 * It also shows either the missed-call text in red or the talk time as minutes and seconds in
 * black. updateView replaces the list's contents, so the caller's own list changes too.
 */
package com.nordalix.sydroid.call;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordalix.sydroid.R;
import com.nordalix.sydroid.util.TimeUtil;

import java.util.List;

/**
 * A contact's recent calls: type icon, time, and the talk time or "未接通". The list is kept by
 * reference and refilled in place by updateView.
 */
public class CallDetailsAdapter extends BaseAdapter {
    /**
     * Indexed by CallsModel type: voice in, voice out, video in, video out.
     */
    private static final int[] TYPE_ICONS = {R.drawable.ic_call_in, R.drawable.ic_call_out,
            R.drawable.ic_video_call_in, R.drawable.ic_video_call_out};
    /**
     * The caller's list object, so it must allow clear and addAll.
     */
    private List<CallsModel> callsModelList;

    public CallDetailsAdapter(List<CallsModel> callsModelList) {
        this.callsModelList = callsModelList;
    }

    public void updateView(List<CallsModel> datas) {
        callsModelList.clear();
        callsModelList.addAll(datas);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return callsModelList.size();
    }

    @Override
    public Object getItem(int position) {
        return callsModelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no old row to reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_item_details, parent, false);
            holder = new ViewHolder();
            holder.ivType = convertView.findViewById(R.id.iv_call_details_type);
            holder.tvTime = convertView.findViewById(R.id.tv_call_details_time);
            holder.tvState = convertView.findViewById(R.id.tv_call_details_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CallsModel callsModel = callsModelList.get(position);
        int type = callsModel.getType();
        // A type outside 0 to 3 sets no icon.
        if (type >= 0 && type < TYPE_ICONS.length) {
            holder.ivType.setImageResource(TYPE_ICONS[type]);
        }
        holder.tvTime.setText(TimeUtil.convertTimeToFormat(callsModel.getStartTime()));
        if (callsModel.getConnected() == 0) {
            holder.tvState.setText(R.string.call_details_missed);
            holder.tvState.setTextColor(Color.RED);
        } else {
            // Duration is in milliseconds: 125000 gives 125 seconds, so 2 and 5 are passed to the
            // format string.
            long seconds = callsModel.getDuration() / 1000;
            holder.tvState.setText(parent.getContext().getString(R.string.call_details_duration, seconds / 60, seconds % 60));
            // Set on every bind, because a reused row may still carry the red of a missed call.
            holder.tvState.setTextColor(Color.BLACK);
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView ivType;
        TextView tvTime;
        TextView tvState;
    }
}
