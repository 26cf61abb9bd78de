/*
 * Works out which phone numbers to add to and remove from the server. The phone's contacts are
 * read into a map keyed by normalized number, stored users with a local contact id above zero
 * stand for what was uploaded before, and each of the two differences is sent once. A request
 * carries only each number's getPhoneNumberSha1 value; its tracking event is posted on EventBus
 * and the packet goes out asynchronously over MiLink, so nothing here waits for a reply.
 */
package com.mi.suliao.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.data.UserContactInfo;
import com.mi.suliao.business.database.UserDao;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.proto.UploadContactsProto;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The upload that ContactsUploadService runs: the phone's numbers are compared with the users
 * stored from the phone, and the added and the deleted ones each go to the server as one
 * UploadContactsReq. ContactsManager tracks each request through its UploadContactSendEvent and
 * applies the server's answer (on.relation.uploadcontacts) to UserDao.
 */
class ContactsUploader {
    private static final String TAG = ContactsUploader.class.getSimpleName();
    private static final int OPERATION_ADD = 1;
    private static final int OPERATION_DELETE = 2;
    /**
     * Handed to each UploadContactSendEvent as its timeout.
     */
    private static final int TIMEOUT = 30000;

    static void upload(Context context) {
        HashMap<String, UserContactInfo> onPhone = readPhoneContacts(context);
        HashSet<String> stored = new HashSet<String>();
        ArrayList<UserContactInfo> deleted = new ArrayList<UserContactInfo>();
        ArrayList<User> users = UserDao.getInstance().getAllUsers();
        // getAllUsers may give null; an empty list then makes every phone number an addition.
        for (User user : users != null ? users : new ArrayList<User>()) {
            // Users without a local contact id take no part in the diff, neither as stored nor as
            // deleted.
            if (user.getLocalContactId() > 0) {
                stored.add(user.getPhoneNumber());
                // Example: stored {A, B}, phone {B, C}: A is deleted, C is added and B is left
                // alone. Stored numbers match map keys only when they are stored in
                // getValidPhoneNumber's form.
                if (!onPhone.containsKey(user.getPhoneNumber())) {
                    UserContactInfo info = new UserContactInfo();
                    info.setPhoneNumberAndPhoneNumberSha1(user.getPhoneNumber());
                    deleted.add(info);
                }
            }
        }
        ArrayList<UserContactInfo> added = new ArrayList<UserContactInfo>();
        for (UserContactInfo info : onPhone.values()) {
            if (!stored.contains(info.getPhoneNumber())) {
                added.add(info);
            }
        }
        // An empty list returns at once in send, so an unchanged phone sends nothing; the flag
        // below is cleared anyway.
        send(OPERATION_ADD, added);
        send(OPERATION_DELETE, deleted);
        // ContactsManager's preferences: from now on the new friends and profiles are pulled
        context.getSharedPreferences("contacts_manager", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_key_is_first_upload", false).apply();
    }

    /** The phone's contacts by their number in its global form, as local contacts (type 1). */
    private static HashMap<String, UserContactInfo> readPhoneContacts(Context context) {
        HashMap<String, UserContactInfo> contacts = new HashMap<String, UserContactInfo>();
        // Each row is one phone number of a contact, so a contact with several numbers gives
        // several rows.
        Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.TYPE}, null, null, null);
        if (c == null) {
            return contacts;
        }
        try {
            while (c.moveToNext()) {
                // Numbers this gives as empty are skipped; a number under two contacts keeps the
                // last row read, as put replaces it.
                String number = ContactsManager.getInstance().getValidPhoneNumber(c.getString(1));
                if (!TextUtils.isEmpty(number)) {
                    UserContactInfo info = new UserContactInfo();
                    info.setName(c.getString(0));
                    info.setPhoneNumberAndPhoneNumberSha1(number);
                    info.setLocalContactId(c.getLong(2));
                    info.setPhoneNumberType(c.getInt(3));
                    info.setType(1);
                    contacts.put(number, info);
                }
            }
        } finally {
            // Closed in finally, so an exception while reading still releases the cursor.
            c.close();
        }
        return contacts;
    }

    private static void send(int operation, ArrayList<UserContactInfo> users) {
        if (users.isEmpty()) {
            return;
        }
        // The id read here goes into both the request and its event.
        long rid = GlobalData.getPBRid();
        UploadContactsProto.UploadContactsReq.Builder builder = UploadContactsProto.UploadContactsReq.newBuilder();
        builder.setReqId(rid);
        builder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        builder.setOperation(operation);
        for (UserContactInfo info : users) {
            builder.addPns(info.getPhoneNumberSha1());
        }
        // tracked before it is sent, so that the answer finds its users
        EventBus.getDefault().post(new VtalkEvent.UploadContactSendEvent(operation, users, TIMEOUT, rid));
        PacketData data = new PacketData();
        data.setCommand("on.relation.uploadcontacts");
        data.setData(builder.build().toByteArray());
        VoipLog.v(TAG + " SEND: UploadContactsReq operation=" + operation + " size=" + users.size());
        // Asynchronous: a failed send is not reported to this method or to upload.
        MiLinkClientAdapter.getsInstance().getMilinkclient().sendAsync(data);
    }
}
