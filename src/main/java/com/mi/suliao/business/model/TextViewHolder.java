/*
 * Binds a text chat message into a row holder. It hides the photo, the cover and the separate name
 * view, then fills the text view with the sender's label, a space and the message text, with
 * smileys turned into spans. The side-line color comes from the id-to-color map, and upload
 * listeners and the upload map are ignored here.
 */
package com.mi.suliao.business.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.emoji.SmileyParser;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.view.ChatListView;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextViewHolder extends TalkInfoBaseItem {
    private String TAG = "TextViewHolder";

    @Override
    public void processView(Context mContext, ChatMessage chatMessage, Map<String, User> groupMemberHashMap, Map<String, Integer> idToColorMap, ArrayList<ChatMessage> list, ImageWorker imgWorker, int position) {
        if (chatMessage == null || imgWorker == null || mContext == null || list == null) {
            return;
        }
        // Unlike the photo holder, visibility is reset only after the null check, so an early
        // return keeps the previous layout.
        textCover.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        nameTv.setVisibility(View.GONE);

        setText(chatMessage, groupMemberHashMap, idToColorMap, position);
    }

    private void setText(ChatMessage chatMessage, Map<String, User> groupMemberHashMap, Map<String, Integer> idToColorMap, int position) {
        String name = "";
        // A null map, or a sender missing from it, leaves the name empty, so the label becomes
        // just ":".
        if (groupMemberHashMap != null) {
            User user = groupMemberHashMap.get(String.valueOf(chatMessage.getSender()));
            if (user != null && !TextUtils.isEmpty(user.getDisplayName())) {
                name = user.getDisplayName();
            } else {
                VoipLog.e(TAG + ", setName user not in groupMemberHashMap,senderId:" + chatMessage.getSender());
            }
        }

        if (idToColorMap != null) {
            if (idToColorMap.containsKey(String.valueOf(chatMessage.getSender()))) {
                int color = idToColorMap.get(String.valueOf(chatMessage.getSender()));
                textView.setDrawSideLine(true, color);
                nameTv.setDrawSideLine(true, color);
            } else {
                textView.setDrawSideLine(false, chatMessage.getSender());
                nameTv.setDrawSideLine(false, chatMessage.getSender());
            }
        } else {
            nameTv.setDrawSideLine(true, chatMessage.getSender());
            textView.setDrawSideLine(true, chatMessage.getSender());
        }
        // The current account's own messages use the own-account string, which is given its own
        // ":" suffix.
        if (chatMessage.getSender() == VTAccountManager.getInstance().getVoipIdAsLong()) {
            name = GlobalData.app().getString(R.string.chat_me) + ":";
            nameTv.setText(name);
        } else {
            name = name + ":";
            nameTv.setText(name);
        }

        // Only the first content's text is shown, so getFirstContent() must not be null here;
        // smiley sizes follow the text view's current text size.
        CharSequence cs = SmileyParser.getInstance().addSmileySpans(GlobalData.app(), name + " " + chatMessage.getFirstContent().text, textView.getTextSize());
        textView.setText(cs);
        // Registering a listener makes the text view clickable, so taps on it are consumed here
        // and do nothing.
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public void setDataChangeListener(List<ChatListView.ChatViewDataChangeListener> chatViewDataChangeListeners) {
    }

    @Override
    public void setUploadPhotoPercentMap(Map<Long, PhotoUploadItem> photoUploadItemMap) {
    }

}
