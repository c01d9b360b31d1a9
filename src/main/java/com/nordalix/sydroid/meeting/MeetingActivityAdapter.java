/*
 * Builds the cells of the meeting member grid from a list whose last entry is a placeholder. The
 * placeholder cell is drawn as a round plus icon and reports taps through
 * MeetingListener.onAddNews. Every other cell shows a member's name, number, avatar and
 * mic/speaker icons chosen by getFloor(). Each member cell also gets a DropMenu on its avatar with
 * host actions whose ids are a keyword, a comma and the member's phone. Menu clicks go to the
 * MeetingActivity that must be the adapter's Context, and the menu opens only after setHost(true).
 */
package com.nordalix.sydroid.meeting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.contacts.ContactsModel;
import com.nordalix.sydroid.databinding.ItemMeetingMemberBinding;
import com.nordalix.sydroid.util.menuitem.DropMenu;

import java.util.List;

public class MeetingActivityAdapter extends BaseAdapter {

    private static final String TAG = MeetingActivityAdapter.class.getCanonicalName();
    /**
     * Held by reference, so the caller's later edits show up on the next notifyDataSetChanged; its
     * last element is always treated as the add cell, never as a member.
     */
    private List<ConferenceMember> meetingSubModels;
    private Context mContext;
    /**
     * Defaults to false, so member avatar taps open no menu until the host flag is set.
     */
    private boolean isHost = false;
    /**
     * When true, the add cell uses the white plus icon and member text is drawn in white; it is
     * unboxed at each use.
     */
    private Boolean white = false;
    private MeetingListener listener;

    public interface MeetingListener{
        void onAddNews();
    }

    public MeetingActivityAdapter(Context context, List<ConferenceMember> list) {
        this.meetingSubModels = list;
        mContext = context;
    }


    public void setHost(boolean host) {
        isHost = host;
    }

    public void setOnListener(MeetingListener listener) {
        this.listener = listener;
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
        // The id is just the position, so ids shift whenever entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // DataBinding已经为我们创建了ViewHolder
        ItemMeetingMemberBinding binding;
        View rootView;
        if (convertView == null) {
            // 使用DataBinding的类来加载我们的布局（就是替我们findViewById，省去了写ViewHolder）
            binding = DataBindingUtil.inflate(
                    // 布局加载器LayoutInflater
                    LayoutInflater.from(parent.getContext()),
                    // 自动生成的DataBinding的类对应的布局资源名（这里就是item_meeting_member.xml）
                    R.layout.item_meeting_member,
                    // 父布局parent，以及要不要把本布局放入父布局
                    parent, false);
            rootView = binding.getRoot();
            rootView.setTag(binding);
        } else {
            rootView = convertView;
            // 获取DataBinding
            binding = (ItemMeetingMemberBinding) convertView.getTag();
        }

        // A fresh menu is built on every bind, so a recycled cell never keeps the previous
        // member's entries; the cast throws if the Context is not a MeetingActivity.
        DropMenu dropMenu = new DropMenu(mContext,binding.ivMeetingMemberImg);
        dropMenu.setMenuItemClickListener((MeetingActivity)mContext);


        // The last position is the add cell; with a one-element list only the add cell is shown.
        if(position == meetingSubModels.size() - 1){
            int res = white ? R.drawable.ic_plus_white:R.drawable.ic_plus_black;

            // A recycled view may have shown a member, so its texts are cleared and the
            // member-only views hidden.
            binding.tvMeetingMemberUsername.setText(null);
            binding.tvMeetingMemberUsernaid.setText(null);
            binding.ivMeetingMemberImgMic.setVisibility(View.GONE);
            binding.ivMeetingMemberImgVolume.setVisibility(View.GONE);
            binding.tvMeetingMemberUsername.setVisibility(View.GONE);
            binding.tvMeetingMemberUsernaid.setVisibility(View.GONE);
            // binding is assigned in both branches above, so it is not effectively final; this
            // copy is what the anonymous target can capture.
            ItemMeetingMemberBinding itemBinding = binding;
            // The drawable is decoded as a bitmap so setResource can wrap it in a circular
            // RoundedBitmapDrawable instead of showing it square.
            Glide.with(parent.getContext())
                    .asBitmap()
                    .load(res)
                    .centerCrop()
                    .into(new BitmapImageViewTarget(binding.ivMeetingMemberImg) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(parent.getContext().getResources(), resource);
                            //设置图形圆角程度，true的话图形会被设置成圆形
                            circularBitmapDrawable.setCircular(true);
                            itemBinding.ivMeetingMemberImg.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }else {
            // Each state shows its icons and offers the opposite toggles: 0 mic and speaker off, 1
            // mic on, 2 speaker on, 3 both on. Example: phone 1001 with floor 1 gets the items
            // "mute,1001" and "listen,1001". Any other value adds no toggles and leaves the icons
            // as the recycled view had them.
            switch (meetingSubModels.get(position).getFloor()){
                case 0:
                    binding.ivMeetingMemberImgMic.setBackgroundResource(R.drawable.ic_voice_off_white);
                    binding.ivMeetingMemberImgVolume.setBackgroundResource(R.drawable.ic_speaker_off_white);
                    dropMenu.addMenuItem("say,"+meetingSubModels.get(position).getPhone(),"允许发言",
                            R.drawable.ic_baseline_mic_on_black,false,false,true);
                    dropMenu.addMenuItem("listen,"+meetingSubModels.get(position).getPhone(),"允许聆听",
                            R.drawable.ic_baseline_volume_on_black,false,false,true);
                    break;
                case 1:
                    binding.ivMeetingMemberImgMic.setBackgroundResource(R.drawable.ic_voice_on_white);
                    binding.ivMeetingMemberImgVolume.setBackgroundResource(R.drawable.ic_speaker_off_white);
                    dropMenu.addMenuItem("mute,"+meetingSubModels.get(position).getPhone(),"禁止发言",
                            R.drawable.ic_baseline_mic_off_black,false,false,true);
                    dropMenu.addMenuItem("listen,"+meetingSubModels.get(position).getPhone(),"允许聆听",
                            R.drawable.ic_baseline_volume_on_black,false,false,true);
                    break;
                case 2:
                    binding.ivMeetingMemberImgMic.setBackgroundResource(R.drawable.ic_voice_off_white);
                    binding.ivMeetingMemberImgVolume.setBackgroundResource(R.drawable.ic_speaker_on_white);
                    dropMenu.addMenuItem("say,"+meetingSubModels.get(position).getPhone(),"允许发言",
                            R.drawable.ic_baseline_mic_on_black,false,false,true);
                    dropMenu.addMenuItem("nolisten,"+meetingSubModels.get(position).getPhone(),"禁止聆听",
                            R.drawable.ic_baseline_volume_off_black,false,false,true);
                    break;
                case 3:
                    binding.ivMeetingMemberImgMic.setBackgroundResource(R.drawable.ic_voice_on_white);
                    binding.ivMeetingMemberImgVolume.setBackgroundResource(R.drawable.ic_speaker_on_white);
                    dropMenu.addMenuItem("mute,"+meetingSubModels.get(position).getPhone(),"禁止发言",
                            R.drawable.ic_baseline_mic_off_black,false,false,true);
                    dropMenu.addMenuItem("nolisten,"+meetingSubModels.get(position).getPhone(),"禁止聆听",
                            R.drawable.ic_baseline_volume_off_black,false,false,true);
                    break;
            }
            // After the toggles, every member cell gets a separator plus "change" and "exit"
            // entries, whatever its floor.
            dropMenu.addSplitLine();
            dropMenu.addMenuItem("change,"+meetingSubModels.get(position).getPhone(),"设置主席",
                    R.drawable.ic_baseline_change_black,false,false,false);
            dropMenu.addMenuItem("exit,"+meetingSubModels.get(position).getPhone(),"移出会议",
                    R.drawable.ic_baseline_exit_black,false,false,false);
            // These views are hidden when this view last served as the add cell, so they must be
            // shown again.
            binding.ivMeetingMemberImgMic.setVisibility(View.VISIBLE);
            binding.ivMeetingMemberImgVolume.setVisibility(View.VISIBLE);
            binding.tvMeetingMemberUsername.setVisibility(View.VISIBLE);
            binding.tvMeetingMemberUsernaid.setVisibility(View.VISIBLE);
            // The phone number is the lookup key and the fallback name; without a contact the
            // shared default image is loaded, and any load error shows the default avatar.
            ContactsModel contactsModel = SYDroid.CONTACTS_MODEL_MAP.get(meetingSubModels.get(position).getPhone());
            String name = meetingSubModels.get(position).getPhone();
            if (contactsModel != null) {
                name = contactsModel.getName();
                Glide.with(parent.getContext()).load(contactsModel.getPortrait())
                        .error(R.drawable.default_contact_avatar).into(binding.ivMeetingMemberImg);
            } else {
                Glide.with(parent.getContext()).load(SYDroid.DEFAULT_IMG)
                        .error(R.drawable.default_contact_avatar).into(binding.ivMeetingMemberImg);
            }
            binding.tvMeetingMemberUsername.setText(name);
            binding.tvMeetingMemberUsernaid.setText(meetingSubModels.get(position).getPhone());
            
            // In white mode both texts are set to white.
            if(white){
                binding.tvMeetingMemberUsername.setTextColor(Color.WHITE);
                binding.tvMeetingMemberUsernaid.setTextColor(Color.WHITE);
                
            }
        }
        // The listener is replaced on each bind and captures this call's position and menu; the
        // add-cell test runs again at tap time against the list's current size.
        binding.ivMeetingMemberImg.setOnClickListener(view -> {
            Log.i(TAG,"点击！！！");
            if(position == meetingSubModels.size() - 1){
                if(listener != null){
                    listener.onAddNews();
                }
            }else {
                if(isHost){
                    // Non-hosts tapping a member avatar get no response.
                    dropMenu.show();
                }
            }
        });

        // 返回的是包裹binding的根View（布局里最外面那个标签）
        return rootView;
    }

}
