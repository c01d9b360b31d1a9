/*
 * Mirrors the device address book into the local phone-contacts table. start creates the list and
 * a background thread with its own Looper, which registers a ContentObserver on phone data. Each
 * change runs load, or only bumps changeCount while a load is running. load0 reads every contact,
 * keeps its first non-empty number, derives an index letter and replaces the stored table. start
 * itself does not load, so the first pass comes from a load call or an observer change. stop
 * unregisters the observer and quits the Looper.
 */
package com.nordalix.sydroid.contacts;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.greendao.gen.GreenDaoManager;
import com.nordalix.sydroid.util.Cn2Spell;

import java.util.ArrayList;
import java.util.List;

import org.doubango.ngn.model.NgnContact;
import org.doubango.ngn.utils.NgnObservableList;

public class PhoneContactsService {
    private static final String TAG = PhoneContactsService.class.getCanonicalName();

    /**
     * Both are assigned on the observer thread and cleared by stop, which may run on another
     * thread.
     */
    protected Looper mLocalContactObserverLooper;
    protected ContentObserver mLocalContactObserver;
    /**
     * Created lazily by getObservableContacts; start only logs its size.
     */
    protected NgnObservableList<NgnContact> mContacts;

    protected boolean mReady;
    protected boolean mLoading;
    /**
     * Volatile because the observer thread reads it to see whether stop already ran.
     */
    protected volatile boolean mStart;

    private List<PhoneContactsModel> phoneContactsModelList;

    public PhoneContactsService() {
        super();

        mReady = false;
        mStart = false;
    }

    public boolean isStarting() {
        return mStart;
    }

    /**
     * Repeated calls return true without side effects. A new observer thread starts only when no
     * observer and no Looper exist yet.
     */
    public boolean start() {
        if (mStart) {
            return true;
        }

        mStart = true;
        Log.d(TAG, "starting...");

        if (mContacts == null) {
            mContacts = getObservableContacts();
        }

        if (phoneContactsModelList == null) {
            phoneContactsModelList = new ArrayList<>();
        }

        Log.e(TAG, "mContacts=" + mContacts.getList().size());

        // Observer
        if (mLocalContactObserver == null && mLocalContactObserverLooper == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Observer Looper enter()");
                    // Gives this thread a Looper, so the Handler, and through it the observer
                    // callbacks, run on this thread.
                    Looper.prepare();
                    mLocalContactObserverLooper = Looper.myLooper();
                    final Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // stop() may have run before this thread set its looper.
                            if (!mStart) {
                                mLocalContactObserverLooper = null;
                                Looper.myLooper().quit();
                                return;
                            }
                            // A change that arrives during a load is counted, and load0 runs one
                            // more pass for it after the current one.
                            mLocalContactObserver = new ContentObserver(handler) {
                                @Override
                                public void onChange(boolean selfChange) {
                                    super.onChange(selfChange);
                                    Log.d(TAG, "Native address book changed");
                                    if (!isLoading()) {
                                        load();
                                    } else {
                                        changeCount++;
                                    }
                                }
                            };

                            // notifyForDescendants is true, so changes to any phone data row below
                            // this URI are reported.
                            SYDroid.getContext().getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, mLocalContactObserver);
                        }
                    });

                    // Blocks until stop, or the early-exit path above, quits this Looper; the
                    // thread then ends.
                    Looper.loop();

                    Log.d(TAG, "Observer Looper exit()");
                }
            }
            ).start();
        }

        return true;
    }

    public boolean stop() {
        if (!mStart) {
            return true;
        }

        Log.d(TAG, "stopping...");
        mStart = false;

        try {
            if (mLocalContactObserver != null) {
                SYDroid.getContext().getContentResolver().unregisterContentObserver(mLocalContactObserver);
                mLocalContactObserver = null;
            }

            if (mLocalContactObserverLooper != null) {
                mLocalContactObserverLooper.quit();
                mLocalContactObserverLooper = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return true;
    }



    /**
     * Returns false when a load is already running or when load0 throws; the exception is dropped
     * and the next load runs again. Loads started together run one after the other.
     */
    public synchronized boolean load() {
        try {
            if (!isLoading()) {
                return load0();
            }
        }
        catch (Exception e){
            mLoading = false;
        }

        return false;
    }
    private int changeCount = 0;
    /**
     * Runs a full pass on the calling thread. mLoading is true for its duration, so load and the
     * observer don't start a second pass meanwhile.
     */
    public boolean load0() {
        mLoading = true;

        // The same list is reused, so each pass starts from empty and holds only this pass's
        // contacts.
        phoneContactsModelList.clear();
        // 获取ContentResolver实例
        ContentResolver resolver = SYDroid.getContext().getContentResolver();
        // 使用ContentResolver的query()来查询联系人数据
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,null, null, null, null);

        int idColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
        int nameColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

        //遍历所有联系人信息获取姓名和号码
        while (cursor.moveToNext()){
            PhoneContactsModel phoneContactsModel = new PhoneContactsModel();
            String contactId = cursor.getString(idColumnIndex);
            String name = cursor.getString(nameColumnIndex);
            // 使用ContentResolver的query()来查询联系人数据
            Cursor phones = resolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, //URI
                    null, //投影
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId,  //选择
                    null,  //选择参数
                    null  //排序
            );

            // Each contact needs its own query for phone rows, filtered by CONTACT_ID.
            int phoneColumnIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            while (phones.moveToNext()){
                String phoneNumber = phones.getString(phoneColumnIndex);

                if (TextUtils.isEmpty(phoneNumber)) {
                    continue;
                }

                // Example: "138-0013 8000" becomes "13800138000".
                phoneNumber = phoneNumber.replace("-", "");
                phoneNumber = phoneNumber.replace(" ", "");

                phoneContactsModel.setNumber(phoneNumber);
                // A contact without a display name is listed under its number.
                phoneContactsModel.setName(TextUtils.isEmpty(name) ? phoneNumber : name);

                // A name starting with a digit is indexed under that digit, e.g. "5G Lab" gives
                // "5"; other names get their pinyin first letter.
                if (Cn2Spell.isInteger(phoneContactsModel.getName().substring(0, 1))) {
                    phoneContactsModel.setLetter(phoneContactsModel.getName().substring(0, 1));
                } else {
                    phoneContactsModel.setLetter(Cn2Spell.getPinYinFirstLetter(phoneContactsModel.getName()));
                }
                // Every phone contact gets state 1.
                phoneContactsModel.setState(1);

                phoneContactsModelList.add(phoneContactsModel);
                // Stops at the first non-empty number, so each contact yields at most one model.
                // Contacts with no usable number are left out.
                break;
            }
            phones.close();
        }
        cursor.close();

        // The table is dropped and refilled, so contacts deleted on the device disappear from it
        // too.
        GreenDaoManager.getInstance().dropPhoneContacts();

        GreenDaoManager.getInstance().addPhoneContacts(phoneContactsModelList);
        // The counter is reset before rerunning, so changes arriving during the rerun trigger yet
        // another pass.
        if (changeCount > 0) {
            changeCount = 0;
            load0();
        }

        mLoading = false;
        // Set after the first complete pass and never cleared here.
        mReady = true;

        return true;
    }

    public boolean isLoading() {
        return mLoading;
    }

    public boolean isReady() {
        return mReady;
    }

    //  Getters
    public NgnObservableList<NgnContact> getObservableContacts() {
        if (mContacts == null) {
            mContacts = new NgnObservableList<NgnContact>(true);
        }

        return mContacts;
    }
}
