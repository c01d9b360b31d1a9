/*
 * Supplies the emoji grid's cells from a string array and treats the last element as a delete key.
 * getItemViewType and getView apply the same last-position rule. The final position inflates the
 * delete layout and loads an icon into it with Glide, and every other position inflates the text
 * layout and shows its string. Each newly inflated view keeps its data binding as its tag, and a
 * recycled view gets its binding back by reading that tag.
 */
package com.nordalix.sydroid.message;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.Glide;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.databinding.ItemEmojiBinding;
import com.nordalix.sydroid.databinding.ItemEmojiDeleteBinding;

/**
 *表情适配器
 */
public class EmojiAdapter extends BaseAdapter {
    /**
     * The caller's array is kept by reference rather than copied.
     */
    private String[] emojis;

    public EmojiAdapter(String[] emojis) {
        this.emojis = emojis;
    }

    @Override
    public int getCount() {
        return emojis.length;
    }

    @Override
    public Object getItem(int position) {
        return emojis[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Two view types, so a recycled view always has the layout of its position.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // This uses the same last-position test as getView. With 34 entries, position 33 gets type
        // 1 and positions 0 to 32 get type 0.
        return position == emojis.length - 1 ? 1 : 0;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == emojis.length - 1) {
            ItemEmojiDeleteBinding binding = null;
            View view = null;
            if (convertView == null) {
                binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_emoji_delete, parent, false);
                view = binding.getRoot();
                view.setTag(binding);
            } else {
                view = convertView;
                // The cast holds because the view type keeps delete views and text views in
                // separate recycle pools, so a delete-position convertView always carries an
                // ItemEmojiDeleteBinding.
                binding = (ItemEmojiDeleteBinding) convertView.getTag();
            }
            Glide.with(parent.getContext()).load(R.drawable.ic_delete_num).into(binding.ivItemEmoji);
            return view;
        } else {
            ItemEmojiBinding binding = null;
            View view = null;
            if (convertView == null) {
                binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_emoji, parent, false);
                view = binding.getRoot();
                view.setTag(binding);
            } else {
                view = convertView;
                binding = (ItemEmojiBinding) convertView.getTag();
            }
            // A recycled text cell is overwritten with this position's string, so it never shows a
            // stale emoji.
            binding.tvItemEmoji.setText(emojis[position]);
            return view;
        }
    }
}
