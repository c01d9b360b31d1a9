package com.nordalix.sydroid.greendao.gen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.nordalix.sydroid.MainActivity;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.call.CallsModel;
import com.nordalix.sydroid.contacts.ContactsModel;
import com.nordalix.sydroid.contacts.PhoneContactsModel;
import com.nordalix.sydroid.message.ChatModel;
import com.nordalix.sydroid.message.MessageModel;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.utils.NgnConfigurationEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The local database: contacts, mirrored phone contacts, call history and chat messages, every row
 * scoped to an account by its "local" column. Conversations are not stored; they are derived from
 * the chats, one per peer number with its last message.
 */
public class GreenDaoManager {
    private static final String TAG = GreenDaoManager.class.getCanonicalName();

    private static final String DB_NAME = "sydroid.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_PHONE_CONTACTS = "phone_contacts";
    private static final String TABLE_CALLS = "calls";
    private static final String TABLE_CHATS = "chats";

    private static GreenDaoManager sInstance;

    private final DbHelper mHelper;

    private GreenDaoManager(Context context) {
        mHelper = new DbHelper(context);
    }

    public static synchronized GreenDaoManager getInstance() {
        if (sInstance == null) {
            sInstance = new GreenDaoManager(SYDroid.getAppContext());
        }
        return sInstance;
    }

    /**
     * Inserts the contact, or replaces the stored row with the same id (or the same number of the
     * same account). Returns the row id.
     */
    public long addOrReplaceContact(ContactsModel contact) {
        ContentValues values = new ContentValues();
        if (contact.getId() != null) {
            values.put("_id", contact.getId());
        }
        values.put("name", contact.getName());
        values.put("number", contact.getNumber());
        values.put("email", contact.getEmail());
        values.put("company", contact.getCompany());
        values.put("bak", contact.getBak());
        values.put("portrait", contact.getPortrait());
        values.put("add_time", contact.getAddTime());
        values.put("local", contact.getLocal());
        long id = mHelper.getWritableDatabase().replaceOrThrow(TABLE_CONTACTS, null, values);
        Log.d(TAG, "addOrReplaceContact()=" + id);
        return id;
    }

    /**
     * The account's contact with this number, or null.
     */
    public ContactsModel getContactByNumber(String number, String local) {
        try (Cursor cursor = mHelper.getReadableDatabase().query(TABLE_CONTACTS, null,
                "local = ? AND number = ?", new String[]{local, number}, null, null, null, "1")) {
            if (cursor.moveToFirst()) {
                return readContact(cursor);
            }
        }
        return null;
    }

    /**
     * Every contact of the account, in the order they were added.
     */
    public List<ContactsModel> getContactsByLocal(String local) {
        List<ContactsModel> list = new ArrayList<>();
        try (Cursor cursor = mHelper.getReadableDatabase().query(TABLE_CONTACTS, null,
                "local = ?", new String[]{local}, null, null, "add_time ASC, _id ASC")) {
            while (cursor.moveToNext()) {
                list.add(readContact(cursor));
            }
        }
        return list;
    }

    private ContactsModel readContact(Cursor cursor) {
        ContactsModel contact = new ContactsModel();
        contact.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        contact.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        contact.setNumber(cursor.getString(cursor.getColumnIndexOrThrow("number")));
        contact.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("email")));
        contact.setCompany(cursor.getString(cursor.getColumnIndexOrThrow("company")));
        contact.setBak(cursor.getString(cursor.getColumnIndexOrThrow("bak")));
        contact.setPortrait(cursor.getString(cursor.getColumnIndexOrThrow("portrait")));
        contact.setAddTime(cursor.getLong(cursor.getColumnIndexOrThrow("add_time")));
        contact.setLocal(cursor.getString(cursor.getColumnIndexOrThrow("local")));
        return contact;
    }

    /**
     * Stores the device contacts for the account now logged in (its stored identity, as the mirror
     * may load before MainActivity refreshes its cached account) in one transaction; each model
     * takes its row id.
     */
    public void addPhoneContacts(List<PhoneContactsModel> list) {
        String local = NgnEngine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, "normal");
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (PhoneContactsModel phoneContact : list) {
                ContentValues values = new ContentValues();
                values.put("name", phoneContact.getName());
                values.put("number", phoneContact.getNumber());
                values.put("letter", phoneContact.getLetter());
                values.put("state", phoneContact.getState());
                values.put("local", local);
                phoneContact.setId(db.insertOrThrow(TABLE_PHONE_CONTACTS, null, values));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Log.d(TAG, "addPhoneContacts()=" + list.size());
    }

    /**
     * Removes the mirrored device contacts of the account now logged in, as addPhoneContacts
     * stores them.
     */
    public void dropPhoneContacts() {
        int count = mHelper.getWritableDatabase().delete(TABLE_PHONE_CONTACTS, "local = ?",
                new String[]{NgnEngine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, "normal")});
        Log.d(TAG, "dropPhoneContacts()=" + count);
    }

    /**
     * The account's mirrored device contacts, by letter then name.
     */
    public List<PhoneContactsModel> getPhoneContacts(String local) {
        List<PhoneContactsModel> list = new ArrayList<>();
        try (Cursor cursor = mHelper.getReadableDatabase().query(TABLE_PHONE_CONTACTS, null,
                "local = ?", new String[]{local}, null, null, "letter ASC, name ASC")) {
            while (cursor.moveToNext()) {
                PhoneContactsModel phoneContact = new PhoneContactsModel();
                phoneContact.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                phoneContact.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                phoneContact.setNumber(cursor.getString(cursor.getColumnIndexOrThrow("number")));
                phoneContact.setLetter(cursor.getString(cursor.getColumnIndexOrThrow("letter")));
                phoneContact.setState(cursor.getInt(cursor.getColumnIndexOrThrow("state")));
                list.add(phoneContact);
            }
        }
        return list;
    }

    /**
     * Stores one call history row of call.getLocal(); the model takes its row id.
     */
    public void addCall(CallsModel call) {
        ContentValues values = new ContentValues();
        values.put("number", call.getNumber());
        values.put("name", call.getName());
        values.put("type", call.getType());
        values.put("connected", call.getConnected());
        values.put("start_time", call.getStartTime());
        values.put("duration", call.getDuration());
        values.put("local", call.getLocal());
        call.setId(mHelper.getWritableDatabase().insertOrThrow(TABLE_CALLS, null, values));
        Log.d(TAG, "addCall()=" + call.getId());
    }

    public void deleteCall(CallsModel call) {
        mHelper.getWritableDatabase().delete(TABLE_CALLS, "_id = ?", new String[]{String.valueOf(call.getId())});
        Log.d(TAG, "deleteCall()=" + call.getId());
    }

    /**
     * Every call of the account, newest first.
     */
    public List<CallsModel> getCalls(String local) {
        return queryCalls("local = ?", new String[]{local}, null);
    }

    /**
     * The current account's calls with this number, newest first, at most limit rows (a number
     * as text, e.g. "3").
     */
    public List<CallsModel> getCalls(String number, String limit) {
        return queryCalls("local = ? AND number = ?", new String[]{MainActivity.getAccount(), number}, limit);
    }

    private List<CallsModel> queryCalls(String selection, String[] selectionArgs, String limit) {
        List<CallsModel> list = new ArrayList<>();
        try (Cursor cursor = mHelper.getReadableDatabase().query(TABLE_CALLS, null,
                selection, selectionArgs, null, null, "start_time DESC, _id DESC", limit)) {
            while (cursor.moveToNext()) {
                CallsModel call = new CallsModel();
                call.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                call.setNumber(cursor.getString(cursor.getColumnIndexOrThrow("number")));
                call.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                call.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                call.setConnected(cursor.getInt(cursor.getColumnIndexOrThrow("connected")));
                call.setStartTime(cursor.getLong(cursor.getColumnIndexOrThrow("start_time")));
                call.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow("duration")));
                call.setLocal(cursor.getString(cursor.getColumnIndexOrThrow("local")));
                list.add(call);
            }
        }
        return list;
    }

    /**
     * Stores one message; the model takes its row id so it can be deleted before a reload.
     */
    public void addChat(ChatModel chat) {
        ContentValues values = new ContentValues();
        values.put("number", chat.getNumber());
        values.put("name", chat.getName());
        values.put("text", chat.getText());
        values.put("type", chat.getType());
        values.put("path", chat.getPath());
        values.put("self", chat.isSelf() ? 1 : 0);
        values.put("action_time", chat.getActionTime());
        values.put("local", chat.getLocal());
        chat.setId(mHelper.getWritableDatabase().insertOrThrow(TABLE_CHATS, null, values));
        Log.d(TAG, "addChat()=" + chat.getId());
    }

    public void deleteChat(ChatModel chat) {
        mHelper.getWritableDatabase().delete(TABLE_CHATS, "_id = ?", new String[]{String.valueOf(chat.getId())});
        Log.d(TAG, "deleteChat()=" + chat.getId());
    }

    /**
     * The account's messages with one peer, oldest first.
     */
    public List<ChatModel> getChats(String local, String number) {
        List<ChatModel> list = new ArrayList<>();
        try (Cursor cursor = mHelper.getReadableDatabase().query(TABLE_CHATS, null,
                "local = ? AND number = ?", new String[]{local, number}, null, null, "action_time ASC, _id ASC")) {
            while (cursor.moveToNext()) {
                ChatModel chat = new ChatModel();
                chat.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                chat.setNumber(cursor.getString(cursor.getColumnIndexOrThrow("number")));
                chat.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                chat.setText(cursor.getString(cursor.getColumnIndexOrThrow("text")));
                chat.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                chat.setPath(cursor.getString(cursor.getColumnIndexOrThrow("path")));
                chat.setSelf(cursor.getInt(cursor.getColumnIndexOrThrow("self")) == 1);
                chat.setActionTime(cursor.getLong(cursor.getColumnIndexOrThrow("action_time")));
                chat.setLocal(cursor.getString(cursor.getColumnIndexOrThrow("local")));
                list.add(chat);
            }
        }
        return list;
    }

    /**
     * The account's conversations, newest first: one per peer number with its last message and
     * time. The name is the account's contact name for that number, else the name stored with the
     * message, else the number.
     */
    public List<MessageModel> getMessagesWithContacts(String local) {
        List<MessageModel> list = new ArrayList<>();
        String sql = "SELECT c.number, c.text, c.action_time, COALESCE(ct.name, c.name, c.number) AS name"
                + " FROM " + TABLE_CHATS + " c LEFT JOIN " + TABLE_CONTACTS + " ct"
                + " ON ct.local = c.local AND ct.number = c.number"
                + " WHERE c.local = ? AND c._id = (SELECT l._id FROM " + TABLE_CHATS + " l"
                + " WHERE l.local = c.local AND l.number = c.number ORDER BY l.action_time DESC, l._id DESC LIMIT 1)"
                + " ORDER BY c.action_time DESC, c._id DESC";
        try (Cursor cursor = mHelper.getReadableDatabase().rawQuery(sql, new String[]{local})) {
            while (cursor.moveToNext()) {
                MessageModel message = new MessageModel();
                message.setNumber(cursor.getString(cursor.getColumnIndexOrThrow("number")));
                message.setMsg(cursor.getString(cursor.getColumnIndexOrThrow("text")));
                message.setActionTime(cursor.getLong(cursor.getColumnIndexOrThrow("action_time")));
                message.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                message.setLocal(local);
                list.add(message);
            }
        }
        return list;
    }

    /**
     * Deletes a whole conversation: every message of that account with that peer.
     */
    public void deleteMessage(MessageModel message) {
        int count = mHelper.getWritableDatabase().delete(TABLE_CHATS, "local = ? AND number = ?",
                new String[]{message.getLocal(), message.getNumber()});
        Log.d(TAG, "deleteMessage()=" + message.getNumber() + "," + count);
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_CONTACTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " name TEXT, number TEXT NOT NULL, email TEXT, company TEXT, bak TEXT, portrait TEXT,"
                    + " add_time INTEGER NOT NULL DEFAULT 0, local TEXT NOT NULL, UNIQUE (local, number))");
            db.execSQL("CREATE TABLE " + TABLE_PHONE_CONTACTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " name TEXT, number TEXT, letter TEXT, state INTEGER NOT NULL DEFAULT 0, local TEXT NOT NULL)");
            db.execSQL("CREATE TABLE " + TABLE_CALLS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " number TEXT, name TEXT, type INTEGER NOT NULL DEFAULT 0, connected INTEGER NOT NULL DEFAULT 0,"
                    + " start_time INTEGER NOT NULL DEFAULT 0, duration INTEGER NOT NULL DEFAULT 0, local TEXT NOT NULL)");
            db.execSQL("CREATE TABLE " + TABLE_CHATS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " number TEXT NOT NULL, name TEXT, text TEXT, type INTEGER NOT NULL DEFAULT 0, path TEXT,"
                    + " self INTEGER NOT NULL DEFAULT 0, action_time INTEGER NOT NULL DEFAULT 0, local TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade() " + oldVersion + "->" + newVersion);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHONE_CONTACTS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHATS);
            onCreate(db);
        }
    }
}
