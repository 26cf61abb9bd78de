/*
 * Posts message notifications for chats with unread messages, building them on the shared thread
 * pool so that cache lookups stay off the caller's thread. One eagerly created instance is shared.
 * Only the visibility check and the dispatch run inside notification's lock; the loop runs later
 * on a pool thread. That loop reads the very list passed in, so changes the caller makes to it
 * afterwards are seen by the loop. Each entry yields at most one notification, formatted
 * differently for one-to-one and group chats.
 */
package com.mi.suliao.business.manager;

import android.text.TextUtils;

import com.mi.suliao.R;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.cache.GroupCache;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.ChatMessageDao;
import com.mi.suliao.business.database.pojo.Group;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.utils.NotificationUtils;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatMessageWorker {
    private static ChatMessageWorker instance = new ChatMessageWorker();

    private Map<String, ArrayList<Object>> taskQueue = new ConcurrentHashMap<String, ArrayList<Object>>();

    private ChatMessageWorker() {

    }

    public static ChatMessageWorker getInstance() {
        return instance;
    }

    public synchronized void notification(final ArrayList<ChatMessageDao.MessageInfo> messageInfos) {
        // Notifications are skipped only when the main activity exists and reports that they
        // should not be shown. When there is no main activity instance, they are posted.
        if (MiVTalkMainActivity.getsInstance() == null
                || MiVTalkMainActivity.getsInstance().needShowNotification()) {
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    int index = 0;
                    for (ChatMessageDao.MessageInfo param : messageInfos) {
                        index = index + 1;
                        boolean ring = false;
                        // index counts from 1, so only the final entry gets ring true; with three
                        // entries, only the third rings. If that last entry is filtered out below,
                        // nothing from this call rings.
                        if (index == messageInfos.size()) {
                            ring = true;
                        } else {
                            ring = false;
                        }
                        // 排除自己发出去的消息
                        if (param.targetId != VTAccountManager.getInstance()
                                .getVoipIdAsLong()
                                && !GlobalData.isMsgBelongCurrentChatPage(
                                        param.buddyTypeId, param.targetId)) {
                            // Entries that reach here are neither addressed to the account's own
                            // voip id nor part of the chat page currently open. They also need at
                            // least one unread message and a positive sender id.
                            if (param.unReadMessageNum > 0) {
                                if (param.senderId > 0) {
                                    // The sender's display name titles one-to-one notifications
                                    // and prefixes the content of group ones.
                                    User user = UserCache.getInstance()
                                            .getUserByVoipIdAndNew(
                                                    param.senderId, null);
                                    // one to one
                                    if (param.buddyTypeId == 0) {
                                        String title = VTPhoneNumUtils
                                                .formatPhoneNum(user
                                                        .getDisplayName());
                                        // Fills the unread count into the new_messages_content
                                        // string via String.format.
                                        String content = String.format(
                                                StringUtils
                                                        .getString(R.string.new_messages_content),
                                                param.unReadMessageNum);

                                        NotificationUtils
                                                .showMessageNotification(
                                                        GlobalData.app(),
                                                        title,
                                                        content,
                                                        param.targetId,
                                                        param.unReadMessageNum,
                                                        param.buddyTypeId,
                                                        ring, ring);
                                    }
                                    // one to many
                                    else if (param.buddyTypeId == 1) {
                                        // Groups are looked up only in the cache, so a group
                                        // missing from it gets no notification. Any buddyTypeId
                                        // other than 0 or 1 is ignored as well.
                                        Group group = GroupCache.getInstance()
                                                .getGroupByVoipIdOnlyInCache(
                                                        param.targetId);
                                        if (group != null) {
                                            String title = null;
                                            // Uses the group's own name when it is non-empty,
                                            // otherwise its default name.
                                            if (!TextUtils.isEmpty(group
                                                    .getName())) {
                                                title = group.getName();
                                            } else {
                                                title = group
                                                        .getDefaultGroupName();
                                            }
                                            // Group content puts the sender's formatted name
                                            // before the count text, separated by a space.
                                            String content = VTPhoneNumUtils
                                                    .formatPhoneNum(user
                                                            .getDisplayName())
                                                    + " "
                                                    + String.format(
                                                            StringUtils
                                                                    .getString(R.string.new_messages_content),
                                                            param.unReadMessageNum);
                                            NotificationUtils
                                                    .showMessageNotification(
                                                            GlobalData.app(),
                                                            title,
                                                            content,
                                                            param.targetId,
                                                            param.unReadMessageNum,
                                                            param.buddyTypeId,
                                                            ring, ring);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }
}
