/*
 * Renders a conversation in a RecyclerView with two row layouts: models marked self use
 * item_chat_self, all others item_chat. The adapter keeps the list instance it is given and
 * changes it only in updateView, so an owner sharing that list must notify after its own edits.
 * Each bind loads a circular default avatar, shows a date label only when the friendly date
 * differs from the previous row's, and fills text or an image according to the ChatType code. Long
 * presses on either row type report the adapter position to the ILongItemListener.
 */
package com.nordalix.sydroid.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.databinding.ItemChatBinding;
import com.nordalix.sydroid.databinding.ItemChatSelfBinding;
import com.nordalix.sydroid.util.TimeUtil;

import java.util.Date;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = ChatAdapter.class.getName();
    private Context context;
    private List<ChatModel> chatModels;
    private ILongItemListener listener;
    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    private final int typeSelf = 1;
    private final int typeOthers = 0;


    public ChatAdapter(Context context, List<ChatModel> chatModels, ILongItemListener listener) {
        this.context = context;
        this.chatModels = chatModels;
        this.listener = listener;
    }

    /**
     * Clears and refills the same list object rather than swapping the reference, so a caller
     * holding that list sees the new contents. Passing the adapter's own list leaves it empty,
     * since it is cleared before being copied.
     */
    public void updateView(List<ChatModel> list) {
        Log.e(TAG, "updateView()");
        chatModels.clear();
        chatModels.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (chatModels.get(position).isSelf()) return typeSelf;
        else return typeOthers;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Any view type other than typeOthers gets the self layout.
        if (viewType == typeOthers) {
            ItemChatBinding binding = DataBindingUtil.inflate(inflater, R.layout.item_chat, parent, false);
            // The row is inflated through DataBindingUtil, which lets onBindViewHolder recover the
            // binding later with DataBindingUtil.getBinding on the item view.
            return new MyViewHolder(binding.getRoot());
        } else {
            ItemChatSelfBinding binding = DataBindingUtil.inflate(inflater, R.layout.item_chat_self, parent, false);
            return new MyViewHolderSelf(binding.getRoot());
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ChatModel model = chatModels.get(position);

        ChatModel lastModel = null;

        //取上一条信息，用于判断是否显示时间
        if (position < getItemCount() && position >= 1) {
            lastModel = chatModels.get(position - 1);
        }
        // If rows 3 and 4 format to the same friendly string, row 4 hides its date label; if they
        // differ, row 4 shows its own string.
        final String currentDate = TimeUtil.getFriendlyDateString(new Date(model.getActionTime()));
        /*设置信息*/
        if (holder instanceof MyViewHolder) {
            //对方的信息
            final ItemChatBinding binding = DataBindingUtil.getBinding(holder.itemView);

            // The default avatar is center-cropped, and setResource is overridden to wrap the
            // bitmap in a circular RoundedBitmapDrawable before display.
            Glide.with(context).asBitmap()
                    .load(SYDroid.DEFAULT_IMG)
                    .centerCrop()
                    .into(new BitmapImageViewTarget(binding.ivItemChatPortrait) {
                        //设置圆圈图片
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            binding.ivItemChatPortrait.setImageDrawable(circularBitmapDrawable);
                        }
                    });
            if (lastModel != null) {
                if (currentDate.equals(TimeUtil.getFriendlyDateString(new Date(lastModel.getActionTime())))) {
                    // Rows are recycled, so visibility is set on every branch; otherwise a reused
                    // row could keep the previous item's label.
                    binding.ivItemChatTime.setVisibility(View.GONE);
                } else {
                    binding.ivItemChatTime.setText(currentDate);
                    binding.ivItemChatTime.setVisibility(View.VISIBLE);
                }
            } else {
                binding.ivItemChatTime.setText(currentDate);
                binding.ivItemChatTime.setVisibility(View.VISIBLE);
            }


            // Text rows hide the image; emoji rows always show the fixed ic_cry drawable; image,
            // video and file rows load getPath into the image view; unknown codes clear both. Text
            // is nulled in non-text cases because the row may be reused.
            switch (chatModels.get(position).getType()) {
                case ChatType.TYPE_TEXT:
                    binding.ivItemChatImg.setVisibility(View.GONE);
                    binding.tvItemChatText.setText(chatModels.get(position).getText());
                    break;

                case ChatType.TYPE_EMOJI:
                    binding.ivItemChatImg.setVisibility(View.VISIBLE);
                    binding.tvItemChatText.setText(null);
                    Glide.with(context).load(R.mipmap.ic_cry).into(binding.ivItemChatImg);
                    break;

                case ChatType.TYPE_IMG:
                case ChatType.TYPE_VIDEO:
                case ChatType.TYPE_FILE:
                    binding.ivItemChatImg.setVisibility(View.VISIBLE);
                    binding.tvItemChatText.setText(null);
                    Glide.with(context).load(chatModels.get(position).getPath()).into(binding.ivItemChatImg);
                    break;

                default:
                    binding.tvItemChatText.setText(null);
                    binding.ivItemChatImg.setVisibility(View.GONE);
                    break;
            }

        } else {
//            用户自己的信息
            final ItemChatSelfBinding binding = DataBindingUtil.getBinding(holder.itemView);

            Glide.with(context).asBitmap()
                    .load(SYDroid.DEFAULT_IMG)
                    .centerCrop()
                    .into(new BitmapImageViewTarget(binding.ivItemChatPortrait) {
                        //设置圆圈图片
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            binding.ivItemChatPortrait.setImageDrawable(circularBitmapDrawable);
                        }
                    });
            if (lastModel != null) {
                if (currentDate.equals(TimeUtil.getFriendlyDateString(new Date(lastModel.getActionTime())))) {
                    binding.ivItemChatTime.setVisibility(View.GONE);
                } else {
                    binding.ivItemChatTime.setText(currentDate);
                    binding.ivItemChatTime.setVisibility(View.VISIBLE);
                }
            } else {
                binding.ivItemChatTime.setText(currentDate);
                binding.ivItemChatTime.setVisibility(View.VISIBLE);
            }

            switch (chatModels.get(position).getType()) {
                case ChatType.TYPE_TEXT:
                    binding.ivItemChatImg.setVisibility(View.GONE);
                    binding.tvItemChatText.setText(chatModels.get(position).getText());
                    break;

                case ChatType.TYPE_EMOJI:
                    binding.ivItemChatImg.setVisibility(View.VISIBLE);
                    binding.tvItemChatText.setText(null);
                    Glide.with(context).load(R.mipmap.ic_cry).into(binding.ivItemChatImg);
                    break;

                case ChatType.TYPE_IMG:
                case ChatType.TYPE_VIDEO:
                case ChatType.TYPE_FILE:
                    binding.ivItemChatImg.setVisibility(View.VISIBLE);
                    binding.tvItemChatText.setText(null);
                    Glide.with(context).load(chatModels.get(position).getPath()).into(binding.ivItemChatImg);
                    break;

                default:
                    binding.tvItemChatText.setText(null);
                    binding.ivItemChatImg.setVisibility(View.GONE);
                    break;


            }
        }

    }

    @Override
    public int getItemCount() {
        return chatModels.size();
    }

    /**
     * Returning true consumes the long click. getAdapterPosition is RecyclerView.NO_POSITION when
     * the row is no longer tied to an item.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {

        public MyViewHolder(View itemView) {
            super(itemView);
            itemView.setOnLongClickListener(this);
        }

//        长按选择信息
        @Override
        public boolean onLongClick(View v) {
            listener.onLongItemListener(this.getAdapterPosition());
            return true;
        }

    }

    /**
     * Same long-press handling as MyViewHolder, used for rows sent by the local user.
     */
    public class MyViewHolderSelf extends RecyclerView.ViewHolder implements View.OnLongClickListener {

        public MyViewHolderSelf(View itemView) {
            super(itemView);
            itemView.setOnLongClickListener(this);

        }

//        用户长按信息的功能
        @Override
        public boolean onLongClick(View v) {
            listener.onLongItemListener(this.getAdapterPosition());
            return true;
        }

    }
}
