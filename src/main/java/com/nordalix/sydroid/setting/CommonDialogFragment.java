/*
 * Shows a titled, full-width dialog that lists strings; tapping one hands that string to the
 * ISetCommon listener and closes the dialog. The title, list and listener arrive only through the
 * constructor and are never written to the bundle. A dialog the system rebuilds through the
 * no-argument constructor therefore has no listener and dismisses itself in onCreate.
 */
package com.nordalix.sydroid.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nordalix.sydroid.R;

import java.util.ArrayList;
import java.util.List;

public class CommonDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener{

    private List<String> itemModels;
    private ListView lv_item;
    private CommonItemAdapter commonItemAdapter;
    private ISetCommon listen;
    private String title;

    public CommonDialogFragment(String title, List<String> itemModels, ISetCommon listen) {
        this.listen = listen;
        this.itemModels = itemModels;
        this.title = title;
    }

    /**
     * Used when the system recreates the dialog. The list and listener are gone, so it closes.
     */
    public CommonDialogFragment() {
        this(null, new ArrayList<>(), null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null listener marks the rebuilt case, with an empty list and nobody to report to, so
        // the dialog closes instead of showing.
        if (listen == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载对话框布局
        View view = inflater.inflate(R.layout.fragment_common, container, false);
        commonItemAdapter = new CommonItemAdapter(itemModels);
        lv_item = view.findViewById(R.id.lv_item);
        lv_item.setAdapter(commonItemAdapter);
        lv_item.setOnItemClickListener(this);
        TextView tv_tite = view.findViewById(R.id.tv_title);
        tv_tite.setText(title);

        return view;
    }

    @Override
    public void onStart() {
        // 设置对话框宽度为屏幕宽度
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Changing the window attributes before super.onStart makes the dialog fill the screen
        // width instead of wrapping its content.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        super.onStart();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The string at the tapped position is passed on as is, then the dialog dismisses, so one
        // tap makes one choice.
        listen.setStatus(itemModels.get(position));
        dismiss();
    }
}
