/*
 * Each itemModel in the list becomes one page. onBindViewHolder fills that page's four fixed slots
 * from the item and hides the slots the item does not use. A click on a shown slot goes through
 * onButtonClick, which calls the Listen method matching the slot's index. The page position and
 * the slot's own icon and label views are passed along, so the listener can change them in place.
 */
package com.nordalix.sydroid.call;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nordalix.sydroid.R;

import java.util.List;

/**
 * Pages of the video call's function pager: each itemModel fills up to four labelled icon buttons,
 * and a click reports the page with that button's icon and label.
 */
public class AdapterViewpager extends RecyclerView.Adapter<AdapterViewpager.ViewHolder> {
    /**
     * Sizes the holder's three view arrays and bounds the bind loop; it must match the four slot
     * ids looked up in ViewHolder.
     */
    private static final int BUTTONS_PER_PAGE = 4;
    private Context context;
    private List<itemModel> list;
    /**
     * Stays null until setListen is called; until then, clicks on the buttons do nothing.
     */
    private Listen listen;

    public AdapterViewpager(Context context, List<itemModel> list) {
        this.context = context;
        this.list = list;
    }

    public void setListen(Listen listen) {
        this.listen = listen;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.call_item_function_page, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        itemModel item = list.get(position);
        for (int i = 0; i < BUTTONS_PER_PAGE; i++) {
            // A final copy of the loop index, so the click lambda can capture it.
            final int button = i;
            // Slots from getCount() upward are hidden; with a count of 3, slots 0 to 2 are filled
            // and slot 3 is made invisible.
            if (i < item.getCount()) {
                holder.textViews[i].setText(item.getText(i));
                // The icon is set as the view's background, not as its image source.
                holder.imageViews[i].setBackgroundResource(item.getID(i));
                holder.buttons[i].setVisibility(View.VISIBLE);
                // The listener is set again on every bind because holders are reused across pages;
                // the lambda keeps the position it was bound with.
                holder.buttons[i].setOnClickListener(v -> onButtonClick(button, position, holder.imageViews[button], holder.textViews[button]));
            } else {
                // A page with fewer than four buttons: the slot keeps its room so the buttons
                // stay in their columns.
                holder.buttons[i].setVisibility(View.INVISIBLE);
                // Clears any listener left on this slot from a page bound earlier.
                holder.buttons[i].setOnClickListener(null);
            }
        }
    }

    /**
     * Maps the slot index to the Listen method: button 2 on page 1 calls onClick3(1, imageView,
     * textView).
     */
    private void onButtonClick(int button, int position, ImageView imageView, TextView textView) {
        if (listen == null) {
            return;
        }
        switch (button) {
            case 0:
                listen.onClick1(position, imageView, textView);
                break;
            case 1:
                listen.onClick2(position, imageView, textView);
                break;
            case 2:
                listen.onClick3(position, imageView, textView);
                break;
            case 3:
                listen.onClick4(position, imageView, textView);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * In every method, itemPos is the adapter position of the page whose button was clicked.
     */
    public interface Listen {
        void onClick1(int itemPos, ImageView imageView, TextView textView);

        void onClick2(int itemPos, ImageView imageView, TextView textView);

        void onClick3(int itemPos, ImageView imageView, TextView textView);

        void onClick4(int itemPos, ImageView imageView, TextView textView);
    }

    /**
     * The three arrays line up by index, so slot i uses buttons[i], imageViews[i] and
     * textViews[i].
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final View[] buttons = new View[BUTTONS_PER_PAGE];
        private final ImageView[] imageViews = new ImageView[BUTTONS_PER_PAGE];
        private final TextView[] textViews = new TextView[BUTTONS_PER_PAGE];

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            buttons[0] = itemView.findViewById(R.id.ll_call_function_1);
            buttons[1] = itemView.findViewById(R.id.ll_call_function_2);
            buttons[2] = itemView.findViewById(R.id.ll_call_function_3);
            buttons[3] = itemView.findViewById(R.id.ll_call_function_4);
            imageViews[0] = itemView.findViewById(R.id.iv_call_function_1);
            imageViews[1] = itemView.findViewById(R.id.iv_call_function_2);
            imageViews[2] = itemView.findViewById(R.id.iv_call_function_3);
            imageViews[3] = itemView.findViewById(R.id.iv_call_function_4);
            textViews[0] = itemView.findViewById(R.id.tv_call_function_1);
            textViews[1] = itemView.findViewById(R.id.tv_call_function_2);
            textViews[2] = itemView.findViewById(R.id.tv_call_function_3);
            textViews[3] = itemView.findViewById(R.id.tv_call_function_4);
        }
    }
}
