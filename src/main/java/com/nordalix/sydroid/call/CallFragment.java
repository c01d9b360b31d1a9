package com.nordalix.sydroid.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.nordalix.sydroid.BaseFragment;
import com.nordalix.sydroid.Engine;
import com.nordalix.sydroid.MainActivity;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.contacts.ContactDetailActivity;
import com.nordalix.sydroid.contacts.ContactsModel;
import com.nordalix.sydroid.databinding.FragmentCallBinding;
import com.nordalix.sydroid.greendao.gen.GreenDaoManager;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.utils.NgnStringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Call history of the account: a click redials, a long press selects rows for delete, the details
 * button opens the contact.
 */
public class CallFragment extends BaseFragment<FragmentCallBinding> {
    private static final String TAG = CallFragment.class.getCanonicalName();
    private List<CallsModel> callsModelList = new ArrayList<>();
    private CallsAdapter callsAdapter;
    /**
     * True from a long press until the delete button is pressed. While set, a click toggles
     * selection instead of calling.
     */
    private boolean multipleChoice;
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void init() {
        callsAdapter = new CallsAdapter(getContext(), callsModelList);
        callsAdapter.setOnCallsListener(new CallsAdapter.CallsListener() {
            @Override
            public void onCall(int position) {
                CallsModel callsModel = callsModelList.get(position);
                if (multipleChoice) {
                    // Toggles between 2 (unchecked) and 1 (selected).
                    callsModel.setIsChecked(callsModel.getIsChecked() == 2 ? 1 : 2);
                    callsAdapter.notifyDataSetChanged();
                    return;
                }
                String number = callsModel.getNumber();
                if (Engine.getInstance().getSipService().isRegistered() && !NgnStringUtils.isNullOrEmpty(number)) {
                    // Types 0 and 1 are voice calls, 2 and 3 video calls.
                    CallActivity.makeCall(number, callsModel.getType() < 2 ? NgnMediaType.Audio : NgnMediaType.AudioVideo);
                } else {
                    showToast("网络异常，请稍后再拨");
                }
            }

            @Override
            public void onDelete(int position) {
                // Every row shows an empty mark, the pressed one included, and the delete button
                // appears.
                multipleChoice = true;
                for (CallsModel model : callsModelList) {
                    model.setIsChecked(2);
                }
                callsAdapter.notifyDataSetChanged();
                dataBing.ibtnCallsDelete.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDetails(int position) {
                String number = callsModelList.get(position).getNumber();
                ContactsModel contactsModel = SYDroid.CONTACTS_MODEL_MAP.get(number);
                Intent intent = new Intent(SYDroid.getAppContext(), ContactDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("key_phone", number);
                intent.putExtra("key_name", contactsModel != null ? contactsModel.getName() : callsModelList.get(position).getName());
                intent.putExtra("key_state", contactsModel != null ? contactsModel.getState() : 0);
                // 0 is a stored contact, which the details screen lets you edit.
                intent.putExtra("key_contact_mode", contactsModel != null ? 0 : 1);
                SYDroid.getAppContext().startActivity(intent);
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        dataBing.rvCallsList.setLayoutManager(linearLayoutManager);
        dataBing.rvCallsList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        dataBing.rvCallsList.setAdapter(callsAdapter);

        dataBing.ibtnCallsDelete.setOnClickListener(v -> {
            for (int i = 0; i < callsModelList.size(); i++) {
                CallsModel callsModel = callsModelList.get(i);
                if (callsModel.getIsChecked() == 1) {
                    GreenDaoManager.getInstance().deleteCall(callsModel);
                    // The next row moves into i, so i-- keeps it from being skipped.
                    callsModelList.remove(i);
                    i--;
                } else {
                    callsModel.setIsChecked(0);
                }
            }
            multipleChoice = false;
            callsAdapter.notifyDataSetChanged();
            dataBing.ibtnCallsDelete.setVisibility(View.GONE);
        });
        dataBing.ibtnCallsDelete.setVisibility(View.GONE);

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if (args != null && args.getEventType() == NgnInviteEventTypes.TERMINATED) {
                    Log.i(TAG, "call ended");
                    // Posted, so the call screen has written the history row on the same event.
                    dataBing.rvCallsList.post(() -> refresh());
                }
            }
        };
        // Registered on the activity, so it is unregistered on the activity in onDestroy.
        getActivity().registerReceiver(mBroadcastReceiver, new IntentFilter(NgnInviteEventArgs.ACTION_INVITE_EVENT));
    }

    /**
     * Reloads the account's history and leaves selection mode.
     */
    private void refresh() {
        multipleChoice = false;
        dataBing.ibtnCallsDelete.setVisibility(View.GONE);
        callsAdapter.updateView(GreenDaoManager.getInstance().getCalls(MainActivity.getAccount()));
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // Coming back from a call screen, the new history row shows.
        refresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d(TAG, "onHiddenChanged()=" + hidden);
        super.onHiddenChanged(hidden);
        // A fragment shown again via show/hide gets no onResume.
        if (!hidden) {
            refresh();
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
        return R.layout.fragment_call;
    }
}
