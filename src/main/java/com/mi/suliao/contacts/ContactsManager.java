/*
 * Keeps local contacts in step with the server: it watches the system contacts provider, starts
 * ContactsUploadService to upload, sends get-new-friends and update-profile requests, and applies
 * the server's responses to the user database. All work is posted to one handler thread as
 * numbered messages: 0 upload response, 1 start the upload service, 3 upload request timeout, 4
 * new-friends response, 5 profile response. Upload requests announced over EventBus are held in a
 * map by request id until their response or timeout arrives. Two watermarks in private
 * preferences, one for contacts and one for profiles, only ever increase and are sent with later
 * requests.
 */
package com.mi.suliao.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.data.UserContactInfo;
import com.mi.suliao.business.database.UserDao;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.StatisticUtils;
import com.mi.suliao.common.CustomHandlerThread;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.milinkclient.VoipMnsPacketDispatcher;
import com.mi.suliao.preference.VoipPreferenceUtils;
import com.mi.suliao.proto.UploadContactsProto;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsManager implements VoipMnsPacketDispatcher.PacketDataHandler {
    private static final String TAG = ContactsManager.class.getSimpleName();

    /**
     * Created eagerly, so the constructor's observer and EventBus registrations happen once per
     * process, on first use of the class.
     */
    private static ContactsManager sInstance = new ContactsManager();

    private static final String[] PHONES_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.TYPE
    };

    /**
     * Runs on the UI handler and only reschedules message 1, so a burst of provider changes
     * collapses into one pending start of the upload service.
     */
    private ContentObserver mContactsChangeObserver = new ContentObserver(GlobalData.globalUIHandler) {
        public void onChange(boolean selfChange) {
            VoipLog.v(TAG + " 系统联系人有变化");
            checkNeedUpload();
        }
    };

    /**
     * Its single thread handles every message below in posting order; ContactPullManager also
     * posts its pull runnable to this handler.
     */
    private ContactsProcessor mProcessor;

    private HashMap<Long, VtalkEvent.UploadContactSendEvent> mUploadContactSendEventMap;//已发送上传联系人的请求,<rid, UploadContactSendEvent>

    private SharedPreferences mSp;

    public static ContactsManager getInstance() {
        return sInstance;
    }

    private ContactsManager() {
        mProcessor = new ContactsProcessor();
        mUploadContactSendEventMap = new HashMap<Long, VtalkEvent.UploadContactSendEvent>();

        // This file holds both watermarks and the first-upload flag; clearAllPreference resets
        // them to their read defaults of 0, 0 and true.
        mSp = GlobalData.app().getSharedPreferences("contacts_manager", Context.MODE_PRIVATE);

        // With notifyForDescendants false, only changes reported for the Contacts URI itself
        // trigger onChange.
        GlobalData.app().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                false, mContactsChangeObserver);

        // Required for onEvent(UploadContactSendEvent) to receive events.
        EventBus.getDefault().register(this);
    }

    public void clearAllPreference() {
        VoipPreferenceUtils.clearPreference(mSp);
    }

    public Handler getHandler() {
        return mProcessor.getHandler();
    }

    /**
     * 上次上传的联系人水位标志
     */
    public long getUploadContactWL() {
        return VoipPreferenceUtils.getSettingLong(mSp, "pref_key_upload_contact_wl", 0);
    }

    /**
     * The watermark only rises: with 100 stored, 80 is ignored and 120 is saved.
     */
    public void setUploadContactWL(long newWL) {
        long oldWL = getUploadContactWL();
        if (newWL > oldWL) {
            VoipPreferenceUtils.setSettingLong(mSp, "pref_key_upload_contact_wl", newWL);
        }
    }

    public long getUserProfileWL() {
        return VoipPreferenceUtils.getSettingLong(mSp, "pref_key_user_profile_wl", 0);
    }

    /**
     * Same rule as the contact watermark: values not above the stored one are ignored.
     */
    public void setUserProfileWL(long newWL) {
        long oldWL = getUserProfileWL();
        if (newWL > oldWL) {
            VoipPreferenceUtils.setSettingLong(mSp, "pref_key_user_profile_wl", newWL);
        }
    }

    /**
     * Events with no rid (0 or less) are dropped. Each stored event also gets a timeout message 3
     * after event.getTimeout() ms, which a successful response cancels.
     */
    private void addUploadContactSendEvent(VtalkEvent.UploadContactSendEvent event) {
        if (event != null && event.getRid() > 0) {
            synchronized (mUploadContactSendEventMap) {
                mUploadContactSendEventMap.put(event.getRid(), event);
            }
            sendMessageDelayed(3, event, event.getTimeout());
        }
    }

    /**
     * Defaults to true when unset; no code in this class writes it.
     */
    public boolean isFirstUpload() {
        return VoipPreferenceUtils.getSettingBoolean(mSp, "pref_key_is_first_upload", true);
    }

    public void checkNeedUpload() {
        checkNeedUpload(0);
    }

    /**
     * Removing any pending message 1 first means repeated calls leave one start request. The
     * first-upload flag is read now, not when the message runs.
     */
    public void checkNeedUpload(long delayMillis) {
        VoipLog.v(TAG + " checkNeedUpload() delayMillis=" + delayMillis);
        mProcessor.removeMessage(1);
        sendMessageDelayed(1, isFirstUpload(), delayMillis);
    }

    /**
     * EventBus calls this on the poster's thread, while responses are handled on the processor
     * thread, which is why the map is accessed only under its own lock.
     */
    public void onEvent(VtalkEvent.UploadContactSendEvent event) {
        addUploadContactSendEvent(event);
    }

    /**
     * Passes the first-upload flag and the current contact watermark as extras.
     */
    private void startContactsUploadService(Context context, boolean isFirstUpload) {
        Intent i = new Intent(context, ContactsUploadService.class);
        i.putExtra("extra_is_first_upload", isFirstUpload);
        i.putExtra("extra_upload_contact_wl", getUploadContactWL());

        context.startService(i);
    }

    /**
     * Returns 0 when no raw contact matches. The id is concatenated into the selection rather than
     * passed as an argument.
     */
    public long getContactIdByRawId(long rawId, Context context) {
        Cursor cursor = null;
        long cantactId = 0;
        try {
            cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID}, "_id=" + rawId, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cantactId = cursor.getLong(0);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cantactId;
    }

    /**
     * Keeps digits plus a leading '+', then strips a leading 17951 and then 17909. Example:
     * "(0086) 138 1234 5678" becomes "008613812345678". "00" then becomes "+", giving
     * "+8613812345678", which is returned as is. Empty input or fewer than 6 digits gives "".
     */
    public String getValidPhoneNumber(String pn) {
        if (!TextUtils.isEmpty(pn)) {
            pn = pn.trim();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < pn.length(); i++) {
                char curChar = pn.charAt(i);
                if (curChar == '+' && i == 0) {
                    sb.append(curChar);
                } else if (curChar >= '0' && curChar <= '9') {
                    sb.append(curChar);
                }
            }
            pn = sb.toString();
            if (pn.startsWith("17951")) {
                pn = pn.replaceFirst("17951", "");
            }
            if (pn.startsWith("17909")) {
                pn = pn.replaceFirst("17909", "");
            }

            if (pn.length() >= 6) {
                if (pn.startsWith("00")) {
                    pn = pn.replaceFirst("00", "+");
                } else if (pn.startsWith("86") && pn.length() > 11) {
                    pn = pn.replaceFirst("86", "+86");
                }

                // This cap is checked before the country code is prepended, so the returned string
                // can be longer than 20.
                if (pn.length() > 20) {
                    return "";
                }

                if (pn.startsWith("+")) {
                    return pn;
                }

                pn = VTAccountManager.getInstance().getCountryCode() + pn;
                return pn;
            }
        }
        return "";
    }

    @Override
    public boolean isAcceptPacket(PacketData data) {
        // Accepts only the three relation commands; null packets are rejected.
        return data != null && (data.getCommand().equals("on.relation.uploadcontacts")
                || data.getCommand().equals("on.relation.getnewfriends")
                || data.getCommand().equals("on.relation.updateuserprofile"));
    }

    @Override
    public boolean processPacketData(PacketData data) {
        if (data != null) {
            if (data.getCommand().equals("on.relation.uploadcontacts")) {
                sendMessage(0, data);
            } else if (data.getCommand().equals("on.relation.getnewfriends")) {
                sendMessage(4, data);
            } else if (data.getCommand().equals("on.relation.updateuserprofile")) {
                sendMessage(5, data);
            }
        }
        return false;
    }

    private void sendMessage(int what, Object o) {
        sendMessageDelayed(what, o, 0);
    }

    /**
     * Every message is obtained from and posted to mProcessor, so all handling below runs serially
     * on its thread.
     */
    private void sendMessageDelayed(int what, Object o, long delayMillis) {
        Message msg = mProcessor.obtainMessage();
        msg.what = what;
        msg.obj = o;
        mProcessor.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Works only on a zero error code. It finds the pending request by the response's request id,
     * applies the add or delete locally, cancels its timeout, drops it from the map, and then
     * raises the contact watermark.
     */
    private void processMsgUploadContacts(PacketData data) {
        try {
            UploadContactsProto.UploadContactsRsp response = UploadContactsProto.UploadContactsRsp.parseFrom(data.getData());
            VoipLog.v("RECV: UploadContactsRsp " + response.toString());
            if (response.getErrorCode() == 0) {
                long rid = response.getReqId();
                VtalkEvent.UploadContactSendEvent event;
                synchronized (mUploadContactSendEventMap) {
                    event = mUploadContactSendEventMap.get(rid);
                }
                // An unknown rid, for example one whose timeout already fired, skips the local
                // update but still advances the watermark below.
                if (event != null && event.getUserList() != null) {
                    // For additions, the sent users are inserted first, then the server's match
                    // results are applied to the user table.
                    if (event.isAddOperation()) {
                        UserDao.getInstance().bulkInsert(event.getUserList());
                        List<UploadContactsProto.MatchContact> rspContactList = response.getResultsList();
                        UserDao.getInstance().updateUserAfterServerMatch(rspContactList);
                    } else if (event.isDeleteOperation()) {
                        ArrayList<UserContactInfo> list = event.getUserList();
                        ArrayList<String> phList = new ArrayList<String>();
                        if (list != null) {
                            for (UserContactInfo info : list) {
                                phList.add(info.getPhoneNumber());
                            }
                            UserDao.getInstance().deleteContactsByPhoneNumber(phList);
                        }
                    }

                    // The timeout is cancelled and the map entry is removed.
                    mProcessor.removeMessage(3, event);
                    synchronized (mUploadContactSendEventMap) {
                        mUploadContactSendEventMap.remove(rid);
                    }
                }
                setUploadContactWL(response.getContactWl());
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e);
        }
    }

    /**
     * The running flag is set only once the service starts handling its intent, so it guards
     * against starting a second upload while one is running.
     */
    private void processMsgStartUploadService(boolean isFirstUpload) {
        if (!ContactsUploadService.isRunning()) {
            startContactsUploadService(GlobalData.app(), isFirstUpload);
        }
    }

    /**
     * Dropping the entry means a late response for this rid only updates the watermark.
     */
    private void processUploadContactSendEventTimeOut(VtalkEvent.UploadContactSendEvent event) {
        synchronized (mUploadContactSendEventMap) {
            mUploadContactSendEventMap.remove(event.getRid());
        }
    }

    /**
     * On success, it applies the new-friend match results to the user table and raises the contact
     * watermark from the response.
     */
    private void processGetNewFriendsRsp(PacketData data) {
        try {
            UploadContactsProto.GetNewFriendsRsp response = UploadContactsProto.GetNewFriendsRsp.parseFrom(data.getData());
            VoipLog.v("RECV: GetNewFriendsRsp " + response.toString());
            if (response.getErrorCode() == 0) {
                List<UploadContactsProto.MatchContact> contactList = response.getNewFriendListList();
                UserDao.getInstance().updateUserAfterServerMatch(contactList);
                setUploadContactWL(response.getContactWl());
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e);
        }
    }

    /**
     * On success, it applies the updated icon entries and raises the profile watermark from the
     * response.
     */
    private void processProcessUpdateUserProfileRsp(PacketData data) {
        try {
            UploadContactsProto.UpdateUserProfileRsp response = UploadContactsProto.UpdateUserProfileRsp.parseFrom(data.getData());
            VoipLog.v("RECV: UpdateUserProfileRsp " + response.toString());
            if (response.getErrorCode() == 0) {
                List<UploadContactsProto.UpdateUserProfileRsp.Contact> updatedList = response.getUpdatedIconListList();
                UserDao.getInstance().updateUserProfileAfterServerMatch(updatedList);
                response.getIcon();
                setUserProfileWL(response.getProfileWl());
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e);
        }
    }

    /**
     * Sends with the stored contact watermark. The returned rid is not tracked; the response is
     * routed by command only.
     */
    public long sendGetNewFriendsReqAsync() {
        return sendGetNewFriendsReqAsync(getUploadContactWL());
    }

    /**
     * A fresh rid from GlobalData tags the request; the watermark and the account's numeric id
     * form the body.
     */
    public long sendGetNewFriendsReqAsync(long uploadContactWL) {
        long rid = GlobalData.getPBRid();
        PacketData data = new PacketData();
        data.setCommand("on.relation.getnewfriends");
        UploadContactsProto.GetNewFriendsReq.Builder builder = UploadContactsProto.GetNewFriendsReq.newBuilder();
        builder.setReqId(rid);
        builder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        builder.setContactWl(uploadContactWL);

        data.setData(builder.build().toByteArray());
        VoipLog.v("SEND: GetNewFriendsReq " + builder.build().toString());
        MiLinkClientAdapter.getsInstance().getMilinkclient().sendAsync(data);
        return rid;
    }

    public long sendUpdateUserProfileReqAsync() {
        return sendUpdateUserProfileReqAsync(getUserProfileWL());
    }

    /**
     * Built the same way as the new-friends request, but carries the profile watermark.
     */
    public long sendUpdateUserProfileReqAsync(long userProfileWL) {
        long rid = GlobalData.getPBRid();
        PacketData data = new PacketData();
        data.setCommand("on.relation.updateuserprofile");
        UploadContactsProto.UpdateUserProfileReq.Builder builder = UploadContactsProto.UpdateUserProfileReq.newBuilder();
        builder.setReqId(rid);
        builder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        builder.setProfileWl(userProfileWL);

        data.setData(builder.build().toByteArray());
        VoipLog.v("SEND: UpdateUserProfileReq " + builder.build().toString());
        MiLinkClientAdapter.getsInstance().getMilinkclient().sendAsync(data);
        return rid;
    }

    /**
     * Runs messages on a named handler thread. Message codes other than 0, 1, 3, 4 and 5 are
     * ignored.
     */
    private class ContactsProcessor extends CustomHandlerThread {

        public ContactsProcessor() {
            super("ContactsProcessor");
        }

        @Override
        protected void processMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // Time spent parsing and applying the upload response is recorded under the
                    // "upload_contact" statistic.
                    long startTime = System.currentTimeMillis();
                    processMsgUploadContacts((PacketData) msg.obj);
                    StatisticUtils.getInstance().addTime("process.msg.upload.contacts",
                            "upload_contact", System.currentTimeMillis() - startTime);
                    break;
                }
                case 1:
                    // The Boolean here is the first-upload flag captured when checkNeedUpload
                    // posted the message.
                    processMsgStartUploadService((Boolean) msg.obj);
                    break;
                case 3:
                    processUploadContactSendEventTimeOut((VtalkEvent.UploadContactSendEvent) msg.obj);
                    break;
                case 4:
                    processGetNewFriendsRsp((PacketData) msg.obj);
                    break;
                case 5: {
                    // The profile response is timed the same way as the upload response.
                    long startTime = System.currentTimeMillis();
                    processProcessUpdateUserProfileRsp((PacketData) msg.obj);
                    StatisticUtils.getInstance().addTime("process.process.update.user.profile.rsp",
                            "upload_contact", System.currentTimeMillis() - startTime);
                    break;
                }
            }
        }
    }
}
