/*
 * Feeds a RecyclerView with call history rows. Each CallsModel is bound into an item_swipe_calls
 * data-binding layout showing the name, formatted start time, number, a selection mark, a
 * direction icon and a portrait. Row taps, long presses and the details button report the row
 * position to one optional CallsListener. The adapter keeps the list it was given, and updateView
 * refills that same list in place.
 */
package com.nordalix.sydroid.call;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.databinding.ItemSwipeCallsBinding;
import com.nordalix.sydroid.util.TimeUtil;

import java.util.List;

public class CallsAdapter extends RecyclerView.Adapter<CallsAdapter.MyViewHolder> {

    /**
     * Held by reference: updateView clears and refills this same object, so the caller's list
     * changes too.
     */
    private List<CallsModel> callHistoryList;
    private Context context;

    /**
     * Optional; each callback checks it for null, so rows still bind and display without a
     * listener.
     */
    private CallsListener listener;

    public CallsAdapter(Context context, List<CallsModel> callHistoryList) {
        this.context = context;
        this.callHistoryList = callHistoryList;
    }

    /**
     * Replaces the contents in place, then redraws every row; an empty datas leaves an empty list
     * and zero rows.
     */
    public void updateView(List<CallsModel> datas) {
        callHistoryList.clear();
        for (CallsModel data : datas) {
            callHistoryList.add(data);
        }
        notifyDataSetChanged();
    }

    public void setOnCallsListener(CallsListener listener) {
        this.listener = listener;
    }

    /**
     * Inflates the row through data binding and stores the binding in the holder, so
     * onBindViewHolder reaches the views without looking them up.
     */
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemSwipeCallsBinding dataBind = DataBindingUtil.inflate(
                LayoutInflater.from(context),
                R.layout.item_swipe_calls,
                parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(dataBind.getRoot());
        myViewHolder.setDataBinding(dataBind);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        ItemSwipeCallsBinding dataBinding = holder.getDataBinding();
        // A holder without a binding is left untouched.
        if (dataBinding == null) return;
        // isChecked drives the selection mark: 2 shows an empty circle, 1 a completed circle, and
        // any other value hides it. The image is reset even when hidden, so a recycled row does
        // not carry its old mark.
        if (callHistoryList.get(position).getIsChecked() == 2) {
            dataBinding.ivItemSelect.setVisibility(View.VISIBLE);
            dataBinding.ivItemSelect.setImageResource(R.drawable.ic_unchecked);
        } else if (callHistoryList.get(position).getIsChecked() == 1) {
            dataBinding.ivItemSelect.setVisibility(View.VISIBLE);
            dataBinding.ivItemSelect.setImageResource(R.drawable.ic_complete_circle);
        } else {
            dataBinding.ivItemSelect.setVisibility(View.GONE);
            dataBinding.ivItemSelect.setImageResource(R.drawable.ic_unchecked);
        }
        dataBinding.tvItemName.setText(callHistoryList.get(position).getName());
        dataBinding.tvItemTime.setText(TimeUtil.convertTimeToFormat(callHistoryList.get(position).getStartTime()));
        dataBinding.tvItemNumber.setText(callHistoryList.get(position).getNumber());

        // The lambdas keep the position given to this bind and report that index to the listener.
        dataBinding.getRoot().setOnClickListener(v -> {
            if (listener != null) {
                listener.onCall(position);
            }
        });
        // Returning true consumes the long press, so it does not also count as a tap and fire
        // onCall.
        dataBinding.getRoot().setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onDelete(position);
            }
            return true;
        });
        dataBinding.ibtnItemCallDetails.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDetails(position);
            }
        });

        // type picks the direction icon: 0 and 1 are voice in and out, 2 and 3 are video in and
        // out; other values load no icon here.
        switch (callHistoryList.get(position).getType()) {
            case 0://呼入
                Glide.with(context).load(R.drawable.ic_call_in).into(dataBinding.ivItemCallAccept);
                break;
            case 1://呼出
                Glide.with(context).load(R.drawable.ic_call_out).into(dataBinding.ivItemCallAccept);
                break;
            case 2://视频呼入
                Glide.with(context).load(R.drawable.ic_video_call_in).into(dataBinding.ivItemCallAccept);
                break;
            case 3://视频呼出
                Glide.with(context).load(R.drawable.ic_video_call_out).into(dataBinding.ivItemCallAccept);
                break;
        }
        // Every row loads the same default image; the contact avatar drawable appears if that load
        // fails.
        Glide.with(context)
                .load(SYDroid.DEFAULT_IMG)
                .error(R.drawable.default_contact_avatar)
                .into(dataBinding.ivItemPortrait);
        // connected equal to 0 paints the number red and any other value black; both branches set
        // a colour because rows are recycled.
        if (callHistoryList.get(position).getConnected() == 0) {
            dataBinding.tvItemNumber.setTextColor(Color.RED);
        } else {
            dataBinding.tvItemNumber.setTextColor(Color.BLACK);
        }

    }

    @Override
    public int getItemCount() {
        return callHistoryList.size();
    }

    /**
     * Each callback carries the adapter position of the row that was touched.
     */
    public interface CallsListener {
        void onCall(int position);

        void onDelete(int position);

        void onDetails(int position);
    }

    /**
     * Holds the row's data binding, set once in onCreateViewHolder and read on every bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        private ItemSwipeCallsBinding dataBinding;

        public ItemSwipeCallsBinding getDataBinding() {
            return dataBinding;
        }

        public void setDataBinding(ItemSwipeCallsBinding dataBinding) {
            this.dataBinding = dataBinding;
        }
    }

}
