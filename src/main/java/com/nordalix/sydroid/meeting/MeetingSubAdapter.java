/*
 * Draws the member tiles of a conference's details from a list it only references, so the caller
 * changes that list and then calls notifyDataSetChanged. The last position is always drawn as the
 * add tile whatever that entry holds; every other tile looks up a contact by phone for its name
 * and portrait, and Glide loads the picture cropped to a circle. setSeclection only records which
 * tile shows the delete mark; a redraw makes it visible.
 */
package com.nordalix.sydroid.meeting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.Glide;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.contacts.ContactsModel;
import com.nordalix.sydroid.databinding.ItemMeetingSubBinding;

import java.util.List;

/**
 * Member tiles of a conference's details, over the caller's list. The last entry is the add tile.
 * The selected member tile shows its mark.
 */
public class MeetingSubAdapter extends BaseAdapter {

    private static final String TAG = MeetingSubAdapter.class.getCanonicalName();
    /**
     * The caller's own list, not a copy.
     */
    private List<ConferenceMember> meetingSubModels;
    /**
     * Position of the selected tile, -1 for none.
     */
    private int selection = -1;

    public MeetingSubAdapter(List<ConferenceMember> meetingSubModels) {
        this.meetingSubModels = meetingSubModels;
    }

    /**
     * Does not redraw by itself; pass -1 to clear the mark.
     */
    public void setSeclection(int position) {
        selection = position;
    }

    @Override
    public int getCount() {
        return meetingSubModels.size();
    }

    @Override
    public Object getItem(int position) {
        return meetingSubModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemMeetingSubBinding binding;
        if (convertView == null) {
            binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_meeting_sub, parent, false);
            convertView = binding.getRoot();
            convertView.setTag(binding);
        } else {
            binding = (ItemMeetingSubBinding) convertView.getTag();
        }

        Object img;
        // Chosen by position alone: with one entry, position 0 is the add tile.
        if (position == meetingSubModels.size() - 1) {
            // 最后一项为添加成员按钮
            img = R.drawable.ic_plus_black;
            // Recycled views may come from member tiles, so both marks and both texts are reset
            // here.
            binding.ivMeetingSubImgTag.setVisibility(View.GONE);
            binding.ivMeetingSubDelImg.setVisibility(View.GONE);
            binding.tvMeetingSubUsername.setText(null);
            binding.tvMeetingSubUsernaid.setText(null);
        } else {
            ConferenceMember member = meetingSubModels.get(position);
            ContactsModel contactsModel = SYDroid.CONTACTS_MODEL_MAP.get(member.getPhone());
            // The phone number stands in for the name unless it matches a known contact.
            String name = contactsModel != null ? contactsModel.getName() : member.getPhone();
            // Falls back to SYDroid.DEFAULT_IMG when there is no contact or the contact has no
            // portrait.
            img = contactsModel != null && contactsModel.getPortrait() != null ? contactsModel.getPortrait() : SYDroid.DEFAULT_IMG;
            binding.ivMeetingSubImgTag.setVisibility(View.VISIBLE);
            binding.ivMeetingSubDelImg.setVisibility(position == selection ? View.VISIBLE : View.GONE);
            // The phone goes in the username field and the contact name, or the phone again, in
            // the other.
            binding.tvMeetingSubUsername.setText(member.getPhone());
            binding.tvMeetingSubUsernaid.setText(name);
        }
        // img is either a drawable resource id or a portrait object; a failed load shows
        // default_contact_avatar instead.
        Glide.with(parent.getContext()).load(img).error(R.drawable.default_contact_avatar).circleCrop()
                .into(binding.ivMeetingSubImg);
        return convertView;
    }
}
