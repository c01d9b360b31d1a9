/*
 * Keeps conferenceList as a sorted snapshot of SYDroid.CONFERENCE_INFO_MAP, rebuilt by updateView
 * on init, on resume, when the fragment is shown again and on each conference broadcast.
 * ConferenceAdapter draws rows straight from that list, and the row click uses the same position
 * to read the con_id it passes on. The receiver is registered on the hosting activity in init and
 * unregistered there in onDestroy.
 */
package com.nordalix.sydroid.meeting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.databinding.DataBindingUtil;

import com.nordalix.sydroid.BaseFragment;
import com.nordalix.sydroid.NativeService;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.databinding.FragmentMeetingBinding;
import com.nordalix.sydroid.databinding.ItemMeetingConferenceBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The conferences the dispatch server reported, reloaded from SYDroid.CONFERENCE_INFO_MAP on the
 * conference list and member status broadcasts. A row opens the conference details.
 */
public class MeetingFragment extends BaseFragment<FragmentMeetingBinding> {
    private static final String TAG = MeetingFragment.class.getCanonicalName();
    /**
     * Copied from the map so sorting and positional access never touch the map; row positions
     * match it until the next updateView.
     */
    private List<ConferenceInfo> conferenceList = new ArrayList<>();
    private ConferenceAdapter conferenceAdapter;

    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void init() {
        conferenceAdapter = new ConferenceAdapter();
        dataBing.lvMeetingList.setAdapter(conferenceAdapter);
        dataBing.lvMeetingList.setEmptyView(dataBing.tvMeetingEmpty);
        dataBing.lvMeetingList.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getContext(), MeetingDetailsActivity.class);
            // The position indexes the current snapshot; con_id is passed as the "uuid" extra.
            intent.putExtra("uuid", conferenceList.get(position).getCon_id());
            startActivity(intent);
        });

        // If init runs again, the earlier receiver is unregistered first, leaving a single
        // registration.
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (NativeService.UPDATE_CONFERENCE_LIST_EVENT.equals(intent.getAction())
                        || NativeService.UPDATE_CONFERENCE_MEMBER_STATUS_EVENT.equals(intent.getAction())) {
                    Log.i(TAG, "update conference list");
                    updateView();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(NativeService.UPDATE_CONFERENCE_LIST_EVENT);
        filter.addAction(NativeService.UPDATE_CONFERENCE_MEMBER_STATUS_EVENT);
        // Registered on the activity, so it is unregistered on the activity in onDestroy.
        getActivity().registerReceiver(mBroadcastReceiver, filter);
        updateView();
    }

    private void updateView() {
        conferenceList.clear();
        // A copy of the map's values as they are at this moment; later server updates need another
        // updateView.
        conferenceList.addAll(SYDroid.CONFERENCE_INFO_MAP.values());
        // Plain String ordering puts upper case first, so "Zeta" sorts before "alpha"; a null
        // group name sorts as "null".
        Collections.sort(conferenceList, (o1, o2) -> String.valueOf(o1.getGroupname()).compareTo(String.valueOf(o2.getGroupname())));
        conferenceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on return from another screen so the rows match the map.
        updateView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d(TAG, "onHiddenChanged()=" + hidden);
        super.onHiddenChanged(hidden);
        // Only showing the fragment reloads; hiding it leaves the list as it was.
        if (!hidden) {
            updateView();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_meeting;
    }

    /**
     * Inner class so it reads the fragment's conferenceList directly; getCount and getView follow
     * whatever updateView last put there.
     */
    private class ConferenceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return conferenceList.size();
        }

        @Override
        public Object getItem(int position) {
            return conferenceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemMeetingConferenceBinding binding;
            // The binding is stored as the row view's tag so a recycled row skips inflation.
            if (convertView == null) {
                binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_meeting_conference, parent, false);
                convertView = binding.getRoot();
                convertView.setTag(binding);
            } else {
                binding = (ItemMeetingConferenceBinding) convertView.getTag();
            }
            ConferenceInfo conferenceInfo = conferenceList.get(position);
            binding.tvMeetingItemName.setText(conferenceInfo.getGroupname());
            binding.tvMeetingItemHost.setText("主持人：" + conferenceInfo.getHostseatname());
            // The listed size until the members are known, then the number of members known.
            int members = conferenceInfo.getList_CGMember().size();
            // Example: size "5" with no members known shows "5人"; once three members are known it
            // shows "3人".
            binding.tvMeetingItemSize.setText((members == 0 ? conferenceInfo.getSize() : members) + "人");
            binding.tvMeetingItemTime.setText(conferenceInfo.getCreatetime());
            return convertView;
        }
    }
}
