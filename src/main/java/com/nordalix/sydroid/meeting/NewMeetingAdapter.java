/*
 * Adapts the activity's shared member list to grid cells, treating the last position as an add
 * button and every other position as a member cell with a round avatar. Tapping the add cell calls
 * the MeetingListener, while tapping a member opens a DropMenu whose delete item removes that
 * member from the shared list and refreshes the grid. The activity's placeholder rule and this
 * adapter's last-position rule must stay in step.
 */
package com.nordalix.sydroid.meeting;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.nordalix.sydroid.databinding.ItemMeetingSubBinding;
import com.nordalix.sydroid.util.menuitem.DropMenu;
import com.nordalix.sydroid.util.menuitem.MenuItem;

import java.util.List;

public class NewMeetingAdapter extends BaseAdapter implements DropMenu.OnMenuItemClickListener {

    private Context mContext;
    /**
     * Held by reference, so changes made by the activity show up after notifyDataSetChanged, and
     * deletions here change the activity's list.
     */
    private List<ConferenceMember> meetingModels;
    private static final String TAG = NewMeetingAdapter.class.getName();

    public NewMeetingAdapter(Context context, List<ConferenceMember> meetingModels) {
        this.meetingModels = meetingModels;
        this.mContext = context;
    }

    private MeetingListener listener;

    public void setOnListener(MeetingListener listener) {
        this.listener = listener;
    }

    public interface MeetingListener {
        void onAddNews();
    }

    @Override
    public int getCount() {
        return meetingModels.size();
    }

    @Override
    public Object getItem(int position) {
        return meetingModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemMeetingSubBinding binding = null;
        View view = convertView;
        // Caches the binding in the view's tag so recycled cells skip re-inflation.
        if (convertView == null) {
            binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_meeting_sub, parent, false);
            view = binding.getRoot();
            view.setTag(binding);
        } else {
            binding = (ItemMeetingSubBinding) convertView.getTag();
        }
        int img = -1;
        final ItemMeetingSubBinding itemBinding = binding;
        // A fresh menu is built on every bind so its items match the current position.
        DropMenu dropMenu = new DropMenu(mContext, binding.ivMeetingSubImg);
        dropMenu.setMenuItemClickListener(this);

        // 最后一项为添加成员按钮
        if (position == meetingModels.size() - 1) {
            // Last position: no badge, a plus icon and cleared texts.
            binding.ivMeetingSubImgTag.setVisibility(View.GONE);
            img = R.drawable.ic_plus_black;
            binding.tvMeetingSubUsername.setText(null);
            binding.tvMeetingSubUsernaid.setText(null);
        } else {

            // Position 0 (the host) gets no delete item; other members use their current index as
            // the menu key.
            if (position > 0) {
                dropMenu.addMenuItem("" + position, "删除成员", R.drawable.ic_delete, false, false, false);
                dropMenu.addSplitLine();
            }
            binding.ivMeetingSubImgTag.setVisibility(View.VISIBLE);
            img = R.drawable.default_contact_avatar;
            binding.tvMeetingSubUsername.setText(meetingModels.get(position).getPhone());
            binding.tvMeetingSubUsernaid.setText(meetingModels.get(position).getName());
        }

        binding.ivMeetingSubDelImg.setVisibility(View.GONE);

        // Loads the chosen drawable resource as a bitmap and shows it cropped to a circle.
        Glide.with(parent.getContext())
                .asBitmap()
                .load(img)
                .centerCrop()
                .into(new BitmapImageViewTarget(binding.ivMeetingSubImg) {

                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(parent.getContext().getResources(),
                                        resource);
                        circularBitmapDrawable.setCircular(true);
                        itemBinding.ivMeetingSubImg.setImageDrawable(circularBitmapDrawable);
                    }
                });

        // Replaced on every bind, so a recycled cell always acts on the position it currently
        // shows.
        binding.ivMeetingSubImg.setOnClickListener(v -> {
            Log.i(TAG, "点击！！！");
            if (position == meetingModels.size() - 1) {
                if (listener != null)
                    listener.onAddNews();
            } else {
                // For the host cell the menu holds no items.
                dropMenu.show();
            }

        });

        return view;
    }

    @Override
    public void onMenuItemClick(MenuItem item, View itemView) {
        Log.e(TAG, "1" + "按下" + ((MenuItem) itemView.getTag()).getItemKey() + "项菜单");
        String key = ((MenuItem) itemView.getTag()).getItemKey();
        // The key is a list index; since deleting triggers a full rebind, keys stay current:
        // deleting key "1" from [me, A, B, +] leaves [me, B, +], and B is rebound with key "1".
        meetingModels.remove(Integer.parseInt(key));
        notifyDataSetChanged();
    }
}
