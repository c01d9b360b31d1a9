/*
 * Shows the account's extension, a round avatar and four editable profile fields: name, last name,
 * phone number and mail. init reads each field from the configuration service into a list of item
 * models and hands that same list to the adapter. A row click opens a bottom popup for that row,
 * and confirming writes the text into both the model and the store, commits, then refreshes the
 * list. The row position links the list, the popup and the configuration key, so the order in init
 * and the cases in showPopWindow must stay in step.
 */
package com.nordalix.sydroid.setting;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.nordalix.sydroid.BaseActivity;
import com.nordalix.sydroid.Engine;
import com.nordalix.sydroid.MainActivity;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.databinding.ActivityPersonalInfoBinding;

import java.util.ArrayList;
import java.util.List;

import org.doubango.ngn.services.impl.NgnConfigurationService;
import org.doubango.ngn.utils.NgnConfigurationEntry;

public class PersonalInfoActivity extends BaseActivity<ActivityPersonalInfoBinding> implements AdapterView.OnItemClickListener {
    /**
     * Rows in display order, shared with itemAdapter, so changing a model here changes the list
     * after notifyDataSetChanged.
     */
    private List<PersonInfoItemModel> itemModels;
    private NgnConfigurationService ngnConfigurationService;
    private PersonalInfoItemAdapter itemAdapter;

    @Override
    public void init() {
        ngnConfigurationService = (NgnConfigurationService) Engine.getInstance().getConfigurationService();
        dataBinding.title.setTitle(getString(R.string.PersonInfo));
        dataBinding.tvExtension.setText(MainActivity.getAccount());
        // The avatar is the default image for every account, center-cropped and then drawn through
        // a circular RoundedBitmapDrawable instead of the raw bitmap, so it appears round.
        Glide.with(this).asBitmap().load(SYDroid.DEFAULT_IMG).centerCrop().into(new BitmapImageViewTarget(dataBinding.ivAvatarPersonal) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                dataBinding.ivAvatarPersonal.setImageDrawable(circularBitmapDrawable);
            }
        });
        itemModels = new ArrayList<>();
        // When a key is unset the row gets the not_set text, which then sits in the model like any
        // stored value.
        itemModels.add(new PersonInfoItemModel(getString(R.string.name),

                ngnConfigurationService.getString(NgnConfigurationEntry.PERSON_NAME_VALUE, getString(R.string.not_set))));
        itemModels.add(new PersonInfoItemModel(getString(R.string.lastname),
                ngnConfigurationService.getString(NgnConfigurationEntry.PERSON_LAST_NAME_VALUE, getString(R.string.not_set))));
        itemModels.add(new PersonInfoItemModel(getString(R.string.phoneNum),
                ngnConfigurationService.getString(NgnConfigurationEntry.PERSON_PHONENUM_VALUE, getString(R.string.not_set))));
        itemModels.add(new PersonInfoItemModel(getString(R.string.mail),
                ngnConfigurationService.getString(NgnConfigurationEntry.PERSON_MAIL_VALUE, getString(R.string.not_set))));

        itemAdapter = new PersonalInfoItemAdapter(itemModels);
        dataBinding.rvUserProperty.setAdapter(itemAdapter);
        dataBinding.rvUserProperty.setOnItemClickListener(this);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_personal_info;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showPopWindow(position);
    }

    /**
     * Builds a new popup on each click. Passing true as focusable lets the text field take
     * keyboard input, and outside touches close it.
     */
    void showPopWindow(int position) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_up_window, null);
        PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        contentView.findViewById(R.id.pop_cancel)
                .setOnClickListener(v -> {
                    setPopupWindowBgLight();
                    popupWindow.dismiss();
                });
        final TextView et_value = contentView.findViewById(R.id.et_value);
        // A popup closed by an outside touch goes through this listener too, so the window alpha
        // is restored however the popup closes.
        popupWindow.setOnDismissListener(this::setPopupWindowBgLight);
        ((TextView) contentView.findViewById(R.id.tv_name)).setText(itemModels.get(position).getTag());
        contentView.findViewById(R.id.pop_ok)
                .setOnClickListener(v -> {
                    // The field text is taken as is, without trimming, so an empty field stores
                    // and shows an empty string.
                    itemModels.get(position).setMsg(et_value.getText().toString());
                    // Positions 0 to 3 follow the order of itemModels built in init; any other
                    // position would update the model but write no key, though commit still runs.
                    switch (position) {
                        case 0:
                            ngnConfigurationService.putString(NgnConfigurationEntry.PERSON_NAME_VALUE, et_value.getText().toString());
                            break;
                        case 1:
                            ngnConfigurationService.putString(NgnConfigurationEntry.PERSON_LAST_NAME_VALUE, et_value.getText().toString());
                            break;
                        case 2:
                            ngnConfigurationService.putString(NgnConfigurationEntry.PERSON_PHONENUM_VALUE, et_value.getText().toString());
                            break;
                        case 3:
                            ngnConfigurationService.putString(NgnConfigurationEntry.PERSON_MAIL_VALUE, et_value.getText().toString());
                            break;
                    }
                    ngnConfigurationService.commit();
                    setPopupWindowBgLight();
                    popupWindow.dismiss();
                    // Redraws the rows from the shared list so the edited message appears.
                    itemAdapter.notifyDataSetChanged();
                });
        contentView.findViewById(R.id.et_value).setFocusable(true);
        // The field starts with the row's current text, so confirming without editing saves it
        // back, including the not_set text when the key was never set.
        et_value.setText(itemModels.get(position).getMsg());
        contentView.findViewById(R.id.et_value).requestFocus();
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 设置好参数之后再show
        popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
    }

    // 设置背景变暗
    void setPopupWindowBgDark(PopupWindow popupWindow) {
        // Dims the whole activity by setting its window alpha to 0.4; setPopupWindowBgLight sets
        // it back to 1.0.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = 0.4f;
        getWindow().setAttributes(layoutParams);
    }

    // 用于设置背景颜色变化
    private void setPopupWindowBgLight() {
        // Calling this when the window is not dimmed only sets 1.0 again, which is why both the
        // buttons and the dismiss listener can call it.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = 1.0f;
        getWindow().setAttributes(layoutParams);
    }
}
