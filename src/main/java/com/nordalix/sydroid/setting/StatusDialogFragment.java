/*
 * Dialog listing eight presence statuses as ProfileItemModel rows through StatusItemAdapter.
 * Tapping one passes its icon id and label to the ISetStatus callback and dismisses the dialog.
 * onStart widens the window to full width.
 */
package com.nordalix.sydroid.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.nordalix.sydroid.R;

import java.util.ArrayList;
import java.util.List;

public class StatusDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private ListView lv_item;
    private List<ProfileItemModel> itemModels;
    private StatusItemAdapter statusItemAdapter;
    /**
     * Caller's callback, the only path by which the chosen status leaves this dialog.
     */
    private ISetStatus iSetStatus;

    public StatusDialogFragment(ISetStatus iSetStatus) {
       this.iSetStatus = iSetStatus;
    }

    /**
     * Used when the system recreates the dialog. The callback is gone, so it closes.
     */
    public StatusDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (iSetStatus == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_status, container, false);

        // The list is rebuilt each time the view is created. Its order sets which model
        // onItemClick reads for a position, and the same list backs the adapter, so the row and
        // the callback always agree.
        itemModels = new ArrayList<>();
        itemModels.add(new ProfileItemModel(R.drawable.ic_status_available, getString(R.string.Online)));
        itemModels.add(new ProfileItemModel(R.drawable.ic_status_away, getString(R.string.Leave)));
        itemModels.add(new ProfileItemModel(R.drawable.ic_status_busy, getString(R.string.busy)));
        itemModels.add(new ProfileItemModel(R.drawable.ic_status_dnd, getString(R.string.dnd)));
        itemModels.add(new ProfileItemModel(R.drawable.ic_status_on_trip, getString(R.string.BusinessTrip)));
        itemModels.add(new ProfileItemModel(R.drawable.ic_status_unreach, getString(R.string.unreach)));
        itemModels.add(new ProfileItemModel(R.drawable.ic_status_off_work, getString(R.string.off_work)));
        itemModels.add(new ProfileItemModel(R.drawable.ic_status_lunch_break, getString(R.string.lunch)));

        statusItemAdapter = new StatusItemAdapter(itemModels);
        lv_item = view.findViewById(R.id.lv_item);
        lv_item.setAdapter(statusItemAdapter);
        lv_item.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        // The width is changed in the window attributes before super.onStart shows the dialog;
        // only the width changes, and the height stays as the layout gives it.
        final Window window = getDialog().getWindow();
        final WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(attributes);
        super.onStart();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both values come from the tapped model; for example, position 2 sends the busy icon and
        // its label.
        iSetStatus.setStatus(itemModels.get(position).getIcon_id(), itemModels.get(position).getTag_name());
        dismiss();
    }
}
