/*
 * Shows a form for adding or editing one contact, keyed by the phone number passed in the intent
 * extra "key_phone". When a stored contact matches that number for the current account, init fills
 * the fields and a circular portrait from it. The title's right button calls saveContact, which
 * writes through GreenDaoManager, updates SYDroid.CONTACTS_MODEL_MAP and closes the screen. The
 * delete button clears the fields. The two spinners only label the phone and mail fields.
 */
package com.nordalix.sydroid.contacts;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.nordalix.sydroid.BaseActivity;
import com.nordalix.sydroid.MainActivity;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.TitleView;
import com.nordalix.sydroid.databinding.ActivityEditContactsBinding;
import com.nordalix.sydroid.greendao.gen.GreenDaoManager;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.utils.NgnConfigurationEntry;

public class EditContactsActivity extends BaseActivity<ActivityEditContactsBinding> implements View.OnClickListener {
    private static final String TAG = EditContactsActivity.class.getCanonicalName();
    /**
     * Non-null when init loaded an existing contact or saveContact is building a new one;
     * saveContact treats null as "add a new contact".
     */
    private ContactsModel mContactsModel = null;

    /**
     * The number the screen was opened with; saveContact uses it as the old map key even after the
     * phone field has been edited.
     */
    private String mNumber;

    @Override
    public void init() {
        dataBinding.rlContentMore.setVisibility(View.GONE);
        mNumber = getIntent().getStringExtra("key_phone");

        if (!TextUtils.isEmpty(mNumber)) {
            dataBinding.etPhone.setText(mNumber);

            // The lookup is scoped to MainActivity.getAccount(), so a contact with the same number
            // under another account is not loaded and saving takes the add path.
            mContactsModel = GreenDaoManager.getInstance().getContactByNumber(mNumber, MainActivity.getAccount());
            if (mContactsModel != null) {
                dataBinding.etMail.setText(mContactsModel.getEmail());
                dataBinding.etCompanyName.setText(mContactsModel.getCompany());
                dataBinding.tvContactName.setText(mContactsModel.getName());
                dataBinding.etTips.setText(mContactsModel.getBak());
                // 使用Glide加载圆形头像
                Glide.with(this)
                        .asBitmap()
                        .load(mContactsModel.getPortrait())
                        .error(R.drawable.default_contact_avatar)
                        .centerCrop()
                        .into(new BitmapImageViewTarget(dataBinding.ivProfilePortrait) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                // The bitmap is wrapped in a circular RoundedBitmapDrawable
                                // instead of being set directly, so a loaded portrait shows round;
                                // on a failed load Glide falls back to default_contact_avatar.
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                dataBinding.ivProfilePortrait.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            }
        }
        // Only the right button does anything: it saves. The left click handler is empty.
        dataBinding.title.setRightButtonVisual();
        dataBinding.title.setTitleClickListener(new TitleView.ClickListener() {
            @Override
            public void onLeftClick() {
            }

            @Override
            public void onRightClick() {
                saveContact();
            }
        });

        //手机号码的下拉列表框
        ArrayAdapter<String> phoneAdapter = new ArrayAdapter<>(this, R.layout.dropdown_stytle, new String[]{getString(R.string.phone)});
        // Each spinner holds a single label, so selection 0 is the only choice; its listeners do
        // nothing and saveContact never reads the selection.
        dataBinding.spPhone.setAdapter(phoneAdapter);
        dataBinding.spPhone.setSelection(0);
        dataBinding.spPhone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        dataBinding.spPhone.setAdapter(phoneAdapter);

        //邮箱地址下拉列表框
        ArrayAdapter<String> mailAdapter = new ArrayAdapter<>(this, R.layout.dropdown_stytle, new String[]{getString(R.string.private_mail)});
        dataBinding.spMail.setAdapter(mailAdapter);
        dataBinding.spMail.setSelection(0);

        dataBinding.spMail.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        dataBinding.spMail.setAdapter(mailAdapter);
        // Clears the detail fields. The phone field is cleared only when adding, so an edit keeps
        // the number it was opened with.
        dataBinding.ibDelete.setOnClickListener(view->{
            dataBinding.etMail.setText("");
            dataBinding.etCompanyName.setText("");
            dataBinding.tvContactName.setText("");
            dataBinding.etTips.setText("");

            if (mContactsModel == null) {
                dataBinding.etPhone.setText("");
            }
        });
    }

    /**
     * Returns without saving or closing when the trimmed phone or name is empty, e.g. a name of "
     * " counts as empty. Otherwise it copies the trimmed fields into the model, persists it and
     * updates the in-memory map. It finishes the activity only after a successful save.
     */
    public void saveContact() {
        if (TextUtils.isEmpty(dataBinding.etPhone.getText().toString().trim())
                || TextUtils.isEmpty(dataBinding.tvContactName.getText().toString().trim())) {
            return;
        }

        // Remembers whether this call created the model, so the failure path can tell whether to
        // discard it.
        boolean isAddNewContact = false;
        if (mContactsModel == null) {
            isAddNewContact = true;
            mContactsModel = new ContactsModel();

            mContactsModel.setBak(dataBinding.etTips.getText().toString().trim());
            mContactsModel.setAddTime(System.currentTimeMillis());
            mContactsModel.setName(dataBinding.tvContactName.getText().toString().trim());
            mContactsModel.setNumber(dataBinding.etPhone.getText().toString().trim());
            mContactsModel.setCompany(dataBinding.etCompanyName.getText().toString().trim());
            mContactsModel.setEmail(dataBinding.etMail.getText().toString().trim());
            // Only new contacts get the configured IMPI identity, defaulting to "normal" when it
            // is unset.
            mContactsModel.setLocal(NgnEngine.getInstance().getConfigurationService().
                    getString(NgnConfigurationEntry.IDENTITY_IMPI, "normal"));
        } else {
            // The edit path leaves id, addTime and local as they were loaded.
            mContactsModel.setBak(dataBinding.etTips.getText().toString().trim());
            mContactsModel.setNumber(dataBinding.etPhone.getText().toString().trim());
            mContactsModel.setName(dataBinding.tvContactName.getText().toString().trim());
            mContactsModel.setCompany(dataBinding.etCompanyName.getText().toString().trim());
            mContactsModel.setEmail(dataBinding.etMail.getText().toString().trim());
        }

        try {
            // Only a new contact takes the returned id. The in-memory map is keyed by number: an
            // edited contact's entry moves from the number it was opened with to the saved one
            // and keeps its online state.
            long id = GreenDaoManager.getInstance().addOrReplaceContact(mContactsModel);
            if (isAddNewContact) {
                mContactsModel.setId(id);

                SYDroid.CONTACTS_MODEL_MAP.put(mContactsModel.getNumber(), mContactsModel);
            } else {
                // Example: opened with 1001 and saved as 1002, the entry under 1001 is removed and
                // the edited model is put under 1002. If 1001 had no entry, nothing is put back.
                ContactsModel oldModel = SYDroid.CONTACTS_MODEL_MAP.remove(mNumber);
                if (oldModel != null) {
                    mContactsModel.setState(oldModel.getState());
                    SYDroid.CONTACTS_MODEL_MAP.put(mContactsModel.getNumber(), mContactsModel);
                }
            }
        } catch (Exception e) {
            // A failed save keeps the screen open with the input, so the user can save again.
            Log.e(TAG, "saveContact() Exception");
            // Dropping the half-built model makes a retry take the add path again instead of the
            // edit path.
            if (isAddNewContact) {
                mContactsModel = null;
            }
            showToast("保存失败，请重试");
            return;
        }

        finish();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_edit_contacts;
    }

    @Override
    public void onClick(View view) {
    }
}
