/*
 * Wraps a ListView with a ChatViewDataAdapter and passes chat messages, recipient users, listeners
 * and scroll requests on to that adapter. The constructor binds the adapter to the list, so every
 * other method relies on it having run. setCallToUser builds its own map of recipients and hands
 * the whole map to the adapter on each call. setTalkViewNotify loads the current photo upload
 * percentages into the adapter before it redraws.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mi.suliao.business.adapter.ChatViewDataAdapter;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.HandlerUtils;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.upload.PhotoUploadTask;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatListView {

    private ListView mListView;
    private ChatViewDataAdapter adapter;
    private String TAG = "ChatListView";
    /**
     * Collects the users passed to setCallToUser, keyed by voip id string. Entries are never
     * removed, so users from earlier calls stay in the map the adapter receives.
     */
    private Map<String, User> mSingleCallToUsers = new HashMap<String, User>();

    public interface ChatViewDataChangeListener {
        void onStartUploadPhoto(final ChatMessage msg, final List<Attachment> attList);
    }

    public ChatListView(ListView lv, final Context context, boolean isGroup) {
        mListView = lv;
        adapter = new ChatViewDataAdapter(context, mListView, isGroup);
        mListView.setAdapter(adapter);
        mListView.setItemsCanFocus(false);

        adapter.notifyDataSetChanged();
    }

    /**
     * Set CallToUsers (stored as Map<voip id, User>).
     * @param map
     */
    public void setCallToUsers(final Map<String, User> map) {
        adapter.setCallToUsers(map);
    }

    /**
     * Set CallToUser
     * @param user
     */
    public void setCallToUser(User user) {
        // The voip id is the map key, so a user without one is rejected. In that case the adapter
        // keeps whatever map it had before.
        if (user == null || user.getVoipIDAsString() == null) {
            VoipLog.e(TAG, "call to user is null");
            return;
        }
        /*
            Sync both self&callto user to the system so UI could get the info from the system.
         */
        mSingleCallToUsers.put(user.getVoipIDAsString(), user);
        // Maps the current account's voip id to a newly constructed User, so the local side also
        // has an entry. Each call replaces that entry with a fresh object.
        mSingleCallToUsers.put(VTAccountManager.getInstance().getVoipId(), new User());
        adapter.setCallToUsers(mSingleCallToUsers);
    }

    public void setTalkViewData(final Collection<ChatMessage> items) {
        adapter.setTalkViewData(items);
    }

    public void setTalkViewNotify() {
        // Runs the refresh 100 ms later through HandlerUtils. The upload percentages are read when
        // the runnable runs, not when this method is called.
        HandlerUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.setUploadPhotoPercentMap(PhotoUploadTask.getInstance().getPhotoUploadPercent());
                adapter.notifyDataSetChanged();
            }
        }, 100);
    }

    public void setDataChangeListener(ChatViewDataChangeListener chatViewDataChangeListener) {
        adapter.addDataChangeListener(chatViewDataChangeListener);
    }

    public void removeDataChangeListener(ChatViewDataChangeListener chatViewDataChangeListener) {
        adapter.removeDataChangeListener(chatViewDataChangeListener);
    }

    public void moveToFirstItem() {
        adapter.moveToFirstItem();
    }
    public void moveToLastItem(){
        // Uses the item count, one past the last index, as the selection position to scroll the
        // list to its end.
        mListView.setSelection(adapter.getCount());
    }

    public ListView getListView() {
        return mListView;
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

}
