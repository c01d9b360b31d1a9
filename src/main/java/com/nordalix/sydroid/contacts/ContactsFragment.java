/*
 * Builds one alphabetised list from the in-memory map of own contacts plus the account's stored
 * phone contacts, rebuilt on each resume or re-show. Every entry gets a group label from its name.
 * The list is sorted by the label's rank, then by name under a Chinese collator, and the first
 * entry of each label is flagged to display it. Clicking a row opens ContactDetailActivity with
 * that row's number, name, state and edit mode. Choosing a letter on the index bar scrolls to the
 * first row with that label, or asks the bar for the next letter.
 */
package com.nordalix.sydroid.contacts;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.Glide;
import com.nordalix.sydroid.BaseFragment;
import com.nordalix.sydroid.MainActivity;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.databinding.FragmentContactsBinding;
import com.nordalix.sydroid.databinding.ItemContactsBinding;
import com.nordalix.sydroid.greendao.gen.GreenDaoManager;
import com.nordalix.sydroid.util.Cn2Spell;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Own contacts of the account and the mirrored phone contacts in one list, grouped by letter. The
 * first row of each group shows its letter, and the LetterView index bar jumps to it.
 */
public class ContactsFragment extends BaseFragment<FragmentContactsBinding> {
    private static final String TAG = ContactsFragment.class.getCanonicalName();
    /**
     * Labels of the index bar, in the order LetterView draws them.
     */
    private static final String LETTER_NUMBER = "0~9";
    private static final String LETTER_OTHER = "#";

    /**
     * The list behind the adapter, the row clicks and the index bar; updateView refills this same
     * object.
     */
    private List<LetterContactsModel> letterContactsList = new ArrayList<>();
    private ContactsAdapter contactsAdapter;

    @Override
    protected void init() {
        contactsAdapter = new ContactsAdapter();
        dataBing.lvContactsList.setAdapter(contactsAdapter);
        dataBing.lvContactsList.setEmptyView(dataBing.tvContactsEmpty);
        dataBing.lvContactsList.setOnItemClickListener((parent, view, position, id) -> {
            // The position is used directly as an index into letterContactsList, the list the
            // adapter draws from.
            ContactsModel contactsModel = letterContactsList.get(position).getContactsModel();
            Intent intent = new Intent(getContext(), ContactDetailActivity.class);
            intent.putExtra("key_phone", contactsModel.getNumber());
            intent.putExtra("key_name", contactsModel.getName());
            intent.putExtra("key_state", contactsModel.getState());
            // 0: 自己的联系人（可编辑），1: 手机通讯录联系人
            intent.putExtra("key_contact_mode", isOwnContact(contactsModel) ? 0 : 1);
            startActivity(intent);
        });

        dataBing.lvContactsLetter.setOnSelectLetterListener(letter -> {
            // The list is sorted by label, so the first match is the head of that group.
            for (int i = 0; i < letterContactsList.size(); i++) {
                if (letter.equals(letterContactsList.get(i).getLetter())) {
                    dataBing.lvContactsList.setSelection(i);
                    return;
                }
            }
            // 该字母下没有联系人，跳到下一个字母
            dataBing.lvContactsLetter.performNextLetter(letter);
        });
    }

    /**
     * Own contacts are the objects held in the contacts map, which also carry the online state the
     * server reports.
     */
    private boolean isOwnContact(ContactsModel contactsModel) {
        // Identity (==), not equals: phone contacts are fresh copies made in updateView, so a copy
        // with the same number as a map entry still counts as a phone contact. A null number
        // returns false before the map lookup.
        return contactsModel.getNumber() != null && SYDroid.CONTACTS_MODEL_MAP.get(contactsModel.getNumber()) == contactsModel;
    }

    /**
     * A name starting with a digit goes under "0~9", a name whose pinyin starts with A to Z under
     * that letter, anything else under "#".
     */
    private String getLetter(String name) {
        if (TextUtils.isEmpty(name)) {
            return LETTER_OTHER;
        }
        // Only the first character is tested, so "2nd desk" goes under "0~9" whatever follows.
        if (Cn2Spell.isInteger(name.substring(0, 1))) {
            return LETTER_NUMBER;
        }
        String letter = Cn2Spell.getPinYinFirstLetter(name);
        if (!TextUtils.isEmpty(letter)) {
            // Uppercasing puts lower-case pinyin or Latin initials under A to Z; any other
            // character falls through to "#".
            char c = Character.toUpperCase(letter.charAt(0));
            if (c >= 'A' && c <= 'Z') {
                return String.valueOf(c);
            }
        }
        return LETTER_OTHER;
    }

    /**
     * "0~9" sorts first, then A to Z, then "#".
     */
    private int getLetterRank(String letter) {
        if (LETTER_NUMBER.equals(letter)) {
            return 0;
        }
        if (LETTER_OTHER.equals(letter)) {
            return 27;
        }
        // "A" ranks 1 and "Z" ranks 26, leaving 0 and 27 for the two ends. The label must be one
        // of getLetter's results.
        return letter.charAt(0) - 'A' + 1;
    }

    private void addLetterContact(List<LetterContactsModel> list, ContactsModel contactsModel) {
        LetterContactsModel letterContactsModel = new LetterContactsModel();
        letterContactsModel.setContactsModel(contactsModel);
        letterContactsModel.setLetter(getLetter(contactsModel.getName()));
        list.add(letterContactsModel);
    }

    private void updateView() {
        String account = MainActivity.getAccount();
        List<LetterContactsModel> list = new ArrayList<>();
        // Own contacts come first. The same number can appear twice, once from the map and once
        // from the phone table, since nothing removes duplicates.
        for (ContactsModel contactsModel : SYDroid.CONTACTS_MODEL_MAP.values()) {
            addLetterContact(list, contactsModel);
        }
        for (PhoneContactsModel phoneContactsModel : GreenDaoManager.getInstance().getPhoneContacts(account)) {
            // A copy carrying only name, number and state. Being a new object, it is never
            // reported as an own contact by isOwnContact.
            ContactsModel contactsModel = new ContactsModel();
            contactsModel.setName(phoneContactsModel.getName());
            contactsModel.setNumber(phoneContactsModel.getNumber());
            contactsModel.setState(phoneContactsModel.getState());
            addLetterContact(list, contactsModel);
        }
        // A Locale.CHINA collator orders names within a group; a null name compares as "".
        Collator collator = Collator.getInstance(Locale.CHINA);
        Collections.sort(list, (o1, o2) -> {
            // Ranks lie in 0 to 27, so the subtraction cannot overflow.
            int rank = getLetterRank(o1.getLetter()) - getLetterRank(o2.getLetter());
            if (rank != 0) {
                return rank;
            }
            String name1 = o1.getContactsModel().getName() == null ? "" : o1.getContactsModel().getName();
            String name2 = o2.getContactsModel().getName() == null ? "" : o2.getContactsModel().getName();
            return collator.compare(name1, name2);
        });
        // 每组的第一行显示字母
        String lastLetter = null;
        for (LetterContactsModel letterContactsModel : list) {
            // After sorting, each label forms one contiguous run, so comparing with the previous
            // label flags only the run's first row. Flags are never cleared, but each rebuild
            // makes new entries.
            if (!letterContactsModel.getLetter().equals(lastLetter)) {
                letterContactsModel.setShowTrue();
                lastLetter = letterContactsModel.getLetter();
            }
        }
        Log.d(TAG, "updateView()=" + list.size());
        // The list is built in a local first and then swapped in, so the adapter never draws a
        // half-built list.
        letterContactsList.clear();
        letterContactsList.addAll(list);
        contactsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on each resume, so changes made on the detail screen show when returning.
        updateView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d(TAG, "onHiddenChanged()=" + hidden);
        super.onHiddenChanged(hidden);
        // A fragment shown again via show/hide gets no onResume, so the list is rebuilt here
        // instead.
        if (!hidden) {
            updateView();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_contacts;
    }

    private class ContactsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return letterContactsList.size();
        }

        @Override
        public Object getItem(int position) {
            return letterContactsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemContactsBinding binding;
            // The binding is kept in the row's tag, so a recycled row reuses it instead of being
            // inflated again.
            if (convertView == null) {
                binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_contacts, parent, false);
                convertView = binding.getRoot();
                convertView.setTag(binding);
            } else {
                binding = (ItemContactsBinding) convertView.getTag();
            }
            LetterContactsModel letterContactsModel = letterContactsList.get(position);
            ContactsModel contactsModel = letterContactsModel.getContactsModel();
            binding.tvContactsLetter.setText(letterContactsModel.getLetter());
            // Visibility is set on every bind because a recycled row may have been a group head
            // before.
            binding.tvContactsLetter.setVisibility(letterContactsModel.isShow() ? View.VISIBLE : View.GONE);
            binding.tvContactsName.setText(contactsModel.getName());
            binding.tvContactsNumber.setText(contactsModel.getNumber());
            // Only state 1 shows as available, as on the detail screen.
            binding.ivContactsState.setImageResource(contactsModel.getState() == 1
                    ? R.drawable.ic_status_available : R.drawable.ic_status_off_work);
            // A null or empty portrait loads SYDroid.DEFAULT_IMG. A failed load shows
            // default_contact_avatar, and either image is cropped to a circle.
            Glide.with(parent.getContext()).load(TextUtils.isEmpty(contactsModel.getPortrait()) ? SYDroid.DEFAULT_IMG : contactsModel.getPortrait())
                    .error(R.drawable.default_contact_avatar).circleCrop().into(binding.ivContactsPortrait);
            return convertView;
        }
    }
}
