/*
 * Lists stored messages and lets the user open one, delete one by swiping, or select several and
 * delete them. init builds the adapter over modelList and sets up the swipe menu, the delete
 * button and a receiver for the SMS-update broadcast. onResume, onHiddenChanged and that receiver
 * each reload the list from GreenDaoManager for the current account. A long press starts selection
 * mode by setting every row's isChecked to 2. Taps then flip rows between 2 and 1, and the delete
 * button removes rows at 1 from the database and the list, resets the rest to 0 and ends selection
 * mode.
 */
package com.nordalix.sydroid.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.nordalix.sydroid.BaseFragment;
import com.nordalix.sydroid.MainActivity;
import com.nordalix.sydroid.NativeService;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.databinding.FragmentMessageBinding;
import com.nordalix.sydroid.greendao.gen.GreenDaoManager;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends BaseFragment<FragmentMessageBinding> {
    private static final String TAG = MessageFragment.class.getCanonicalName();
    /**
     * This list is shared with MessageAdapter, which refills the same object. Removals and flag
     * changes made here show after notifyDataSetChanged.
     */
    private List<MessageModel> modelList = new ArrayList<>();
    private MessageAdapter messageAdapter;
    /**
     * This flag is set by a long press and cleared by the delete button. While it is set, row taps
     * toggle selection instead of opening a chat.
     */
    private boolean multipleChoice;

    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void init() {
        messageAdapter = new MessageAdapter(modelList, getContext(), new MessageAdapter.Listener() {
            @Override
            public void onClick(int position) {
                if (multipleChoice) {
                    // Any value other than 2 becomes 2, so repeated taps cycle a row 2, 1, 2.
                    if (modelList.get(position).getIsChecked() == 2) {
                        modelList.get(position).setIsChecked(1);
                    } else {
                        modelList.get(position).setIsChecked(2);
                    }
                    messageAdapter.notifyDataSetChanged();
                } else {
                    // The activity is started from the application context, which has no task of
                    // its own, so FLAG_ACTIVITY_NEW_TASK is required.
                    Intent chatIntent = new Intent(SYDroid.getAppContext(), ChatActivity.class);
                    chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Passes the row's name, the default image and the row's number to the chat
                    // screen under these keys.
                    chatIntent.putExtra("key_name", modelList.get(position).getName());
                    chatIntent.putExtra("key_img", SYDroid.DEFAULT_IMG);
                    chatIntent.putExtra("key_phone", modelList.get(position).getNumber());
                    SYDroid.getAppContext().startActivity(chatIntent);
                }
            }

            @Override
            public void onLongClick(int position) {
                // Every row, whatever its earlier state, becomes visible-unchecked, and the delete
                // button appears.
                multipleChoice = true;
                for (MessageModel model : modelList) {
                    model.setIsChecked(2);
                }
                messageAdapter.notifyDataSetChanged();
                dataBing.ibtnCallsDelete.setVisibility(View.VISIBLE);
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        dataBing.lvMsgList.setLayoutManager(linearLayoutManager);
        //侧滑菜单
        SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int position) {
                int width = getResources().getDimensionPixelOffset(R.dimen.dp70);
                SwipeMenuItem deleteItem = new SwipeMenuItem(getContext())
                        .setBackground(R.drawable.shape_circle_delete)
                        .setWidth(width)
                        .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                swipeRightMenu.addMenuItem(deleteItem);
            }
        };
        dataBing.lvMsgList.setSwipeMenuCreator(swipeMenuCreator);
        SwipeMenuItemClickListener listener = menuBridge -> {
            // The swipe menu is closed before the list changes. The row is deleted from the
            // database first and then removed from the in-memory list at the same position.
            menuBridge.closeMenu();
            int adapterPosition = menuBridge.getAdapterPosition();
            GreenDaoManager.getInstance().deleteMessage(modelList.get(adapterPosition));
            modelList.remove(adapterPosition);
            messageAdapter.notifyDataSetChanged();
        };
        dataBing.lvMsgList.setSwipeMenuItemClickListener(listener);
        dataBing.lvMsgList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        dataBing.lvMsgList.setAdapter(messageAdapter);

        dataBing.ibtnCallsDelete.setOnClickListener(v -> {
            // Removing at i shifts later rows down, so i is stepped back to check the same index
            // again. For example, with flags [1,1,0], the first two rows are both removed at index
            // 0, and the remaining row is then reset to 0.
            for (int i = 0; i < modelList.size(); i++) {
                MessageModel messageModel = modelList.get(i);
                if (messageModel.getIsChecked() == 1) {
                    GreenDaoManager.getInstance().deleteMessage(messageModel);
                    modelList.remove(i);
                    i--;
                } else {
                    messageModel.setIsChecked(0);
                }
            }
            multipleChoice = false;
            messageAdapter.notifyDataSetChanged();
            dataBing.ibtnCallsDelete.setVisibility(View.GONE);
        });

        // The delete button stays hidden until a long press starts selection mode.
        dataBing.ibtnCallsDelete.setVisibility(View.GONE);

        // A receiver left from an earlier init is unregistered first, so only one receiver is
        // registered at a time.
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (NativeService.UPDATE_SMS_DATA_EVENT.equals(action)) {
                    Log.i(TAG, "update data");
                    // Replaces the whole list with a fresh database query for the current account
                    // instead of patching individual rows.
                    messageAdapter.updateView(GreenDaoManager.getInstance().getMessagesWithContacts(MainActivity.getAccount()));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(NativeService.UPDATE_SMS_DATA_EVENT);
        getActivity().registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume()=" + MainActivity.getAccount());
        super.onResume();
        // The list is reloaded on every resume, so messages stored while the fragment was away
        // appear.
        messageAdapter.updateView(GreenDaoManager.getInstance().getMessagesWithContacts(MainActivity.getAccount()));
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy()");
        // Unregisters from the same activity used in init, and clears the field so no second
        // unregister is attempted.
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.e(TAG, "onHiddenChanged()=" + hidden);
        super.onHiddenChanged(hidden);
        // Showing a fragment through hide and show calls this method but not onResume, so the list
        // is also reloaded here when the fragment becomes visible.
        if (!hidden) {
            messageAdapter.updateView(GreenDaoManager.getInstance().getMessagesWithContacts(MainActivity.getAccount()));
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_message;
    }
}
