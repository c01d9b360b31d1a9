/*
 * Shows message rows in a RecyclerView from a list it shares with its caller. Each row binds a
 * selection icon from the model's isChecked value, then the name, the formatted action time, the
 * message text and an avatar. Clicks and long clicks are forwarded by position to a Listener.
 * Because the adapter holds the caller's list object itself, updateView refills that object in
 * place, and the caller's own edits appear after notifyDataSetChanged.
 */
package com.nordalix.sydroid.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.databinding.ItemMessageBinding;
import com.nordalix.sydroid.util.TimeUtil;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
    private static final String TAG = MessageAdapter.class.getCanonicalName();
    private List<MessageModel> modelList;
    private Listener listener;
    private Context context;

    public MessageAdapter(List<MessageModel> modelList, Context context, Listener listener) {
        this.modelList = modelList;
        this.listener = listener;
        this.context = context;
    }

    /**
     * 更新view
     * @param models
     */
    public void updateView(List<MessageModel> models) {
        // The list is cleared and refilled rather than reassigned, so MessageFragment, which holds
        // the same list object, sees the new rows too.
        this.modelList.clear();
        this.modelList.addAll(models);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The binding is created once per holder and stored on it, so onBindViewHolder reuses it
        // without searching the view tree.
        ItemMessageBinding dataBinding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.item_message, parent, false);
        ViewHolder viewHolder = new ViewHolder(dataBinding.getRoot());
        viewHolder.setDataBinding(dataBinding);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ItemMessageBinding binding = holder.getDataBinding();
        if (binding == null) {
            return;
        }

        // In isChecked, 2 means selection mode with the row unchecked and 1 means checked. Any
        // other value hides the icon for normal mode, and the icon is still reset to the unchecked
        // image so a recycled row does not keep a checked mark.
        if (modelList.get(position).getIsChecked() == 2) {
            binding.ivItemSelect.setVisibility(View.VISIBLE);
            binding.ivItemSelect.setImageResource(R.drawable.ic_unchecked);
        } else if (modelList.get(position).getIsChecked() == 1) {
            binding.ivItemSelect.setVisibility(View.VISIBLE);
            binding.ivItemSelect.setImageResource(R.drawable.ic_complete_circle);
        } else {
            binding.ivItemSelect.setVisibility(View.GONE);
            binding.ivItemSelect.setImageResource(R.drawable.ic_unchecked);
        }
        binding.tvItemName.setText(modelList.get(position).getName());
        binding.tvItemActionTime.setText(TimeUtil.convertTimeToDateFormat(modelList.get(position).getActionTime()));
        binding.tvItemMsg.setText(String.valueOf(modelList.get(position).getMsg()));
        // Every row loads SYDroid.DEFAULT_IMG and falls back to the bundled contact avatar if that
        // load fails.
        Glide.with(context).load(SYDroid.DEFAULT_IMG).error(R.drawable.default_contact_avatar).into(binding.ivItemPortrait);
        // Both listeners are reassigned on each bind and capture the position passed to this bind.
        binding.getRoot().setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(position);
            }
        });
        binding.getRoot().setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onLongClick(position);
            }
            // Returning true consumes the long press, so no ordinary click fires after it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }

    /**
     * Carries the row's data binding, which onCreateViewHolder sets right after construction.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ItemMessageBinding dataBinding;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public ItemMessageBinding getDataBinding() {
            return dataBinding;
        }

        public void setDataBinding(ItemMessageBinding dataBinding) {
            this.dataBinding = dataBinding;
        }
    }

    public interface Listener {
        void onClick(int position);

        void onLongClick(int position);
    }
}
