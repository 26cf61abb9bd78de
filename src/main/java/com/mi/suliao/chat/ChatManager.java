/*
 * Routes chat-related server packets to a background handler and sends chat, unread-sync and
 * read-ack requests back through the MiLinkClientAdapter's client. processPacketData turns each
 * accepted command into a numeric what code and posts it to the ChatProcessor thread. Its
 * processMessage decodes the protobuf payload and writes chat messages, call logs or intercept
 * records through the DAOs. Sync responses save a max unread seq per buddy type in preferences,
 * and the next sync request sends that value back. Outgoing chat messages use their msgId as the
 * cid that send responses later match on, and audio or video messages are uploaded before
 * sendChatMessage runs.
 */
package com.mi.suliao.chat;

import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ksyun.ks3.exception.Ks3Error;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.cache.GroupCache;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.common.MessageType;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.database.CallLogDao;
import com.mi.suliao.business.database.ChatMessageDao;
import com.mi.suliao.business.database.GroupDao;
import com.mi.suliao.business.database.InterceptThreadDao;
import com.mi.suliao.business.database.pojo.CallLog;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.database.pojo.Group;
import com.mi.suliao.business.database.pojo.InterceptThread;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.manager.GroupSettingManager;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.utils.AttachmentUtils;
import com.mi.suliao.common.CustomHandlerThread;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.milinkclient.VoipMnsPacketDispatcher;
import com.mi.suliao.preference.VoipPreferenceUtils;
import com.mi.suliao.proto.MessageProto;
import com.mi.suliao.proto.MessageProto.Body;
import com.mi.suliao.proto.MessageProto.ExpireOfflineCalleeRecord;
import com.mi.suliao.proto.MessageProto.PushMsg;
import com.mi.suliao.proto.MessageProto.ReadAckRequest;
import com.mi.suliao.proto.MessageProto.RoomType;
import com.mi.suliao.proto.MessageProto.SendMsgRequest;
import com.mi.suliao.proto.MessageProto.SendMsgResponse;
import com.mi.suliao.proto.MessageProto.SyncUnreadRequest;
import com.mi.suliao.proto.MessageProto.SyncUnreadResponse;
import com.mi.suliao.proto.MessageProto.Unread;
import com.mi.suliao.upload.UploadCallBack;
import com.mi.suliao.upload.UploadFileLoader;
import com.mi.suliao.user.UserProfileManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;

public class ChatManager implements VoipMnsPacketDispatcher.PacketDataHandler {
    private final static String TAG = ChatManager.class.getSimpleName();
    /**
     * Created eagerly and returned by getInstance; the private constructor keeps callers from
     * making other instances.
     */
    private static ChatManager sInstance = new ChatManager();
    /**
     * Handler thread shared by every incoming packet: sendMessage posts each accepted packet to
     * it, and its processMessage does the parsing and database work.
     */
    private ChatProcessor mProcessor = new ChatProcessor();

    private class ChatProcessor extends CustomHandlerThread {
        public ChatProcessor() {
            super("ChatProcessor");
        }

        @Override
        protected void processMessage(Message msg) {
            // Codes come from processPacketData. For 0 through 9, an even code is the user variant
            // of a command and passes buddyType 0, and the odd code after it is the group variant
            // and passes 1. Code 12 is the system sync and passes 2. For example,
            // on.groupmsg.readmsg posts 7, which calls processReadAck with 1.
            switch (msg.what) {
                case 0: {
                    processPushMsg((PacketData) msg.obj, 0);
                    break;
                }
                case 1: {
                    processPushMsg((PacketData) msg.obj, 1);
                    break;
                }
                case 2: {
                    processSendMsgResponse((PacketData) msg.obj, 0);
                    break;
                }
                case 3: {
                    processSendMsgResponse((PacketData) msg.obj, 1);
                    break;
                }
                case 4: {
                    processReceivedAck((PacketData) msg.obj, 0);
                    break;
                }
                case 5: {
                    processReceivedAck((PacketData) msg.obj, 1);
                    break;
                }
                case 6: {
                    processReadAck((PacketData) msg.obj, 0);
                    break;
                }
                case 7: {
                    processReadAck((PacketData) msg.obj, 1);
                    break;
                }
                case 8: {
                    processSyncUnread((PacketData) msg.obj, 0);
                    break;
                }
                case 9: {
                    processSyncUnread((PacketData) msg.obj, 1);
                    break;
                }
                case 12: {
                    processSyncUnread((PacketData) msg.obj, 2);
                    break;
                }
            }
        }
    }

    /**
     * Pairs a buddy type with the caller resolved for one call-log key, so refreshThreadList can
     * choose between a user profile refresh and a group lookup.
     */
    private class LogEntity {
        public int buddyType;
        public User sender;

        public LogEntity(int buddyType, User sender) {
            this.buddyType = buddyType;
            this.sender = sender;
        }
    }

    public static ChatManager getInstance() {
        return sInstance;
    }

    private ChatManager() {
    }

    @Override
    public boolean isAcceptPacket(PacketData data) {
        // A null packet is rejected before getCommand is called; the list must stay in step with
        // processPacketData, which returns false for any command it does not map.
        return data != null
                && (data.getCommand().equals("on.usermsg.pushmsg")
                || data.getCommand().equals("on.groupmsg.pushmsg")
                || data.getCommand().equals("on.usermsg.sendmsg")
                || data.getCommand().equals("on.groupmsg.sendmsg")
                || data.getCommand().equals("on.usermsg.receivedack")
                || data.getCommand().equals("on.groupmsg.receivedack")
                || data.getCommand().equals("on.usermsg.readmsg")
                || data.getCommand().equals("on.groupmsg.readmsg")
                || data.getCommand().equals("on.usermsg.syncunread")
                || data.getCommand().equals("on.groupmsg.syncunread")
                || data.getCommand().equals("on.usermsg.pulloldmsg")
                || data.getCommand().equals("on.groupmsg.pulloldmsg")
                || data.getCommand().equals("on.sysmsg.syncunread"));
    }

    @Override
    public boolean processPacketData(PacketData data) {
        if (data == null) {
            return false;
        }
        // Each command gets its own what code for ChatProcessor; the method returns false for
        // anything not listed and true once the packet has been posted.
        if (data.getCommand().equals("on.usermsg.pushmsg")) {
            sendMessage(0, data);
        } else if (data.getCommand().equals("on.groupmsg.pushmsg")) {
            sendMessage(1, data);
        } else if (data.getCommand().equals("on.usermsg.sendmsg")) {
            sendMessage(2, data);
        } else if (data.getCommand().equals("on.groupmsg.sendmsg")) {
            sendMessage(3, data);
        } else if (data.getCommand().equals("on.usermsg.receivedack")) {
            sendMessage(4, data);
        } else if (data.getCommand().equals("on.groupmsg.receivedack")) {
            sendMessage(5, data);
        } else if (data.getCommand().equals("on.usermsg.readmsg")) {
            sendMessage(6, data);
        } else if (data.getCommand().equals("on.groupmsg.readmsg")) {
            sendMessage(7, data);
        } else if (data.getCommand().equals("on.usermsg.syncunread")) {
            sendMessage(8, data);
        } else if (data.getCommand().equals("on.groupmsg.syncunread")) {
            sendMessage(9, data);
        } else if (data.getCommand().equals("on.usermsg.pulloldmsg")) {
            sendMessage(10, data);
        } else if (data.getCommand().equals("on.groupmsg.pulloldmsg")) {
            sendMessage(11, data);
        } else if (data.getCommand().equals("on.sysmsg.syncunread")) {
            sendMessage(12, data);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds a Message through mProcessor.obtainMessage, stores the code and the packet in it, and
     * hands it to mProcessor.sendMessage so processMessage handles it later.
     */
    private void sendMessage(int what, Object obj) {
        Message msg = mProcessor.obtainMessage();
        msg.what = what;
        msg.obj = obj;
        mProcessor.sendMessage(msg);
    }

    //********************辅助函数*************************

    private boolean isMe(long to) {
        // True when the id equals the signed-in account's voip id; used both to set message
        // direction and to drop pushes and responses addressed to another account.
        return VTAccountManager.getInstance().getVoipIdAsLong() == to;
    }

    /**
     * Builds a ChatMessage from a protobuf message; target and buddy type are not set here and are
     * left for the caller.
     */
    private ChatMessage toChatMessage(MessageProto.Message msgProto) {
        ChatMessage chat = new ChatMessage();

        chat.setSender(msgProto.getFrom());
        // A message whose sender is the current account is stored as outbound with status 0; any
        // other sender makes it inbound with status 1.
        if (isMe(msgProto.getFrom())) {
            chat.setInbound(false);
            chat.setMsgStatus(0);
        } else {
            chat.setInbound(true);
            chat.setMsgStatus(1);
        }

        chat.setSeq(msgProto.getSeq());
        chat.setSentTime(msgProto.getSentTime());
        //下面两行代码的顺序不可变，必须先设置Contents
        chat.setContent(toAttachment(msgProto.getBodyList()));
        // The type is looked up from the mime type of the first attachment built from the body
        // list.
        chat.setMsgType(MessageType.getMessageType(chat.getFirstContent().mimeType));
        return chat;
    }

    /**
     * Decodes each body's extdata as an ExpireOfflineCalleeRecord and builds one CallLog per
     * usable record. When logMap is not null, it collects one LogEntity per caller id or room id
     * for refreshThreadList. A body whose extdata fails to parse is logged and skipped, and the
     * loop continues.
     */
    private List<CallLog> toCallLog(MessageProto.Message msgProto, Map<Long, LogEntity> logMap) {
        List<CallLog> callLogList = new ArrayList();
        List<Body> bodyList = msgProto.getBodyList();
        if (bodyList != null) {
            for (Body body : bodyList) {
                CallLog callLog = new CallLog();
                try {
                    ExpireOfflineCalleeRecord record = ExpireOfflineCalleeRecord.parseFrom(body.getExtdata().toByteArray());
                    User sender;
                    if (record.getRoomType() == RoomType.P2P) {
                        // P2P records are keyed on the caller id; a caller id of zero or below
                        // skips the body.
                        if (record.getCallerVuid() <= 0)
                            continue;
                        callLog.setVoipId(record.getCallerVuid());
                        callLog.setBuddyType(0);
                        sender = UserCache.getInstance().getUserByVoipIdAndNew(record.getCallerVuid(), record.getCallerPhonenum());
                        // Only the first record for a key is kept. For example, two records from
                        // caller 42 add two CallLogs but only one LogEntity, which holds the
                        // sender of the first record.
                        if (logMap != null && !logMap.containsKey(record.getCallerVuid())) {
                            logMap.put(record.getCallerVuid(), new LogEntity(0, sender));
                        }
                    } else if (record.getRoomType() == RoomType.MULTI) {
                        // Multi-party records are keyed on the room id and use buddy type 1, but
                        // the sender is still resolved from the caller; a room id of zero or below
                        // skips the body.
                        if (record.getRoomId() <= 0)
                            continue;
                        callLog.setVoipId(record.getRoomId());
                        callLog.setBuddyType(1);
                        sender = UserCache.getInstance().getUserByVoipIdAndNew(record.getCallerVuid(), record.getCallerPhonenum());
                        if (logMap != null && !logMap.containsKey(record.getRoomId())) {
                            logMap.put(record.getRoomId(), new LogEntity(1, sender));
                        }
                    } else {
                        // A room type that is neither P2P nor MULTI ends the loop and returns the
                        // logs built so far, so bodies after it are not converted.
                        VoipLog.w(TAG, "callLog type is unknown");
                        return callLogList;
                    }
                    // The sender is the caller id for both room types; only the voip id differs,
                    // holding the caller id for P2P and the room id for MULTI.
                    callLog.setSender(record.getCallerVuid());
                    callLog.setCallType(0);
                    // Mode 2 maps to channel 0, and every other mode maps to channel 1.
                    if (record.getMode() == 2) {
                        callLog.setChannel(0);
                    } else {
                        callLog.setChannel(1);
                    }
                    // Every generated log gets call type 0 and answered state 1, with the callee
                    // timestamp as its start time.
                    callLog.setAnsweredState(1);
                    callLog.setStartTime(record.getCalleeTimestamp());
                    VoipLog.v("CallLog is: " + callLog.toString() + "phone number is " + record.getCallerPhonenum());
                    callLogList.add(callLog);
                } catch (InvalidProtocolBufferException e) {
                    VoipLog.e(e);
                }
            }
        }
        return callLogList;
    }

    /**
     * Uses the same parse loop as toCallLog but accepts only P2P records, producing one
     * InterceptThread per record. interceptThreadMap must not be null because each accepted record
     * is put into it. A later record for the same caller overwrites the earlier sender.
     */
    private List<InterceptThread> toInterceptThread(MessageProto.Message msgProto, Map<Long, User> interceptThreadMap) {
        List<InterceptThread> interceptThreadList = new ArrayList();
        List<Body> bodyList = msgProto.getBodyList();
        if (bodyList != null) {
            for (Body body : bodyList) {
                InterceptThread interceptThread = new InterceptThread();
                try {
                    ExpireOfflineCalleeRecord record = ExpireOfflineCalleeRecord.parseFrom(body.getExtdata().toByteArray());
                    User sender;
                    if (record.getRoomType() == RoomType.P2P) {
                        if (record.getCallerVuid() <= 0)
                            continue;
                        interceptThread.setTarget(record.getCallerVuid());
                        interceptThread.setTime(record.getCalleeTimestamp());

                        sender = UserCache.getInstance().getUserByVoipIdAndNew(record.getCallerVuid(), record.getCallerPhonenum());
                        interceptThread.setTargetUser(sender);
                        interceptThreadMap.put(record.getCallerVuid(), sender);
                        VoipLog.v("InterceptThread is: " + interceptThread.toString() + "phone number is " + record.getCallerPhonenum());
                        interceptThreadList.add(interceptThread);
                    } else {
                        VoipLog.w(TAG, "room type is unknown");
                        return interceptThreadList;
                    }
                } catch (InvalidProtocolBufferException e) {
                    VoipLog.e(e);
                }
            }
        }
        return interceptThreadList;
    }

    /**
     * Copies each body's fields into a new Attachment, keeping body order; a null list gives an
     * empty list, which toChatMessage then stores as the content.
     */
    private List<Attachment> toAttachment(List<Body> bodys) {
        List<Attachment> atts = new ArrayList<>();
        if (bodys != null) {
            for (Body body : bodys) {
                Attachment att = new Attachment();
                att.mimeType = body.getMimetype();
                att.text = body.getText();
                att.url = body.getUrl();
                att.duration = body.getDuration();
                att.fileSize = body.getSize();
                att.width = body.getWidth();
                att.height = body.getHeight();
                atts.add(att);
            }
        }
        return atts;
    }

    /**
     * Does the reverse of toAttachment for sending. Mime type and the numeric fields are always
     * set, while text and url are set only when non-empty, so an attachment without text leaves
     * that field unset in the request.
     */
    private Body toBody(Attachment att) {
        Body.Builder builder = Body.newBuilder();
        builder.setMimetype(att.mimeType);
        if (!TextUtils.isEmpty(att.text))
            builder.setText(att.text);
        if (!TextUtils.isEmpty(att.url))
            builder.setUrl(att.url);
        builder.setDuration(att.duration);
        builder.setSize(att.fileSize);
        builder.setWidth(att.width);
        builder.setHeight(att.height);
        return builder.build();
    }

    /**
     * A null attachment list yields an empty body list instead of failing.
     */
    private List<Body> toBodyList(List<Attachment> atts) {
        List<Body> bodies = new ArrayList<>();
        if (atts != null) {
            for (Attachment att : atts) {
                bodies.add(toBody(att));
            }
        }
        return bodies;
    }

    //********************服务器推送过来的数据*************************

    private void processPushMsg(PacketData data, int buddyType) {
        try {
            // A payload that does not parse as PushMsg is logged and dropped.
            PushMsg pushMsg = PushMsg.parseFrom(data.getData());
            VoipLog.v("RECV: PushMsg " + pushMsg.toString());
            // Only messages addressed to this account are stored; the target id comes from the
            // push itself, not from the inner message.
            if (isMe(pushMsg.getTo()) && pushMsg.getMsg() != null) {
                ChatMessage chat = toChatMessage(pushMsg.getMsg());
                chat.setTarget(pushMsg.getTargetId());
                chat.setBuddyType(buddyType);
                // Auto-download starts before the insert. After the insert, the seq is acked
                // through sendReadAckAsync with the push's buddy type: 0 for user pushes and 1 for
                // group pushes.
                AttachmentUtils.autoDownloadAttachment(chat);
                ChatMessageDao.getInstance().insert(chat);
                notifyNewMessage(chat);
                ChatManager.getInstance().sendReadAckAsync(chat.getTarget(), chat.getSeq(), chat.getBuddyType());
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e);
        }
    }

    private void notifyNewMessage(ChatMessage msg) {
    }

    /**
     * Finds the stored message by cid, which sendChatMsgAsync filled with the message's msgId.
     */
    private void processSendMsgResponse(PacketData data, int buddyType) {
        try {
            SendMsgResponse response = SendMsgResponse.parseFrom(data.getData());
            VoipLog.v("RECV: SendMsgResponse " + response.toString());
            if (isMe(response.getTo())) {
                // Error code 0 records the seq and sent time from the response and sets status 0;
                // any other code only sets status -2, the same value the upload failure paths
                // write.
                if (response.getErrorCode() == 0) {
                    ChatMessageDao.getInstance().updateMessageStatusByCid(response.getCid(), response.getSeq(), response.getSentTime(), 0);
                } else {
                    ChatMessageDao.getInstance().updateMessageStatusByCid(response.getCid(), -2);
                }
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e);
        }
    }

    private void processReceivedAck(PacketData data, int buddyType) {
        //收到PushMsg时已主动回复ReadAckRequest，因此不用对ReceivedAck进行特别处理
        VoipLog.e("RECV: cmd=" + data.getCommand() + ", 暂时不处理此类型的消息");
    }

    private void processReadAck(PacketData data, int buddyType) {
        VoipLog.e("RECV: cmd=" + data.getCommand() + ", 暂时不处理此类型的消息");
    }

    /**
     * Handles all three sync streams. Buddy types 0 and 1 turn unread messages into ChatMessages
     * for one bulk insert. Type 2 converts system records into call logs and intercept records,
     * refreshes the related users and groups, and acks the highest seq seen.
     */
    private void processSyncUnread(PacketData data, int buddyType) {
        try {
            SyncUnreadResponse response = SyncUnreadResponse.parseFrom(data.getData());
            VoipLog.v("RECV: SyncUnreadThreadResponse " + response.toString());
            if (isMe(response.getTo()) && response.getErrorCode() == 0) {
                // The server's max unread seq is saved for this buddy type before any conversion;
                // sendSyncUnreadThreadRequestAsync reads it back for the next sync request.
                VoipPreferenceUtils.setUnreadThreadWL(response.getMaxUnreadSeq(), buddyType);
                if (buddyType == 0 || buddyType == 1) {
                    ArrayList<ChatMessage> chatMsgList = new ArrayList<>();
                    List<Unread> threadList = response.getUnreadList();
                    if (threadList != null) {
                        for (Unread ut : threadList) {
                            long target = ut.getTargetId();
                            List<MessageProto.Message> msgList = ut.getMsgList();
                            if (msgList != null) {
                                for (MessageProto.Message msgProto : msgList) {
                                    ChatMessage chat = toChatMessage(msgProto);
                                    chat.setTarget(target);
                                    chat.setBuddyType(buddyType);
                                    VoipLog.v("ChatMessage: " + chat.toString());
                                    chatMsgList.add(chat);
                                }
                            }
                        }
                    }
                    // Skips the database call when no message arrived.
                    if (!chatMsgList.isEmpty()) {
                        ChatMessageDao.getInstance().bulkInsert(chatMsgList);
                    }
                } else if (buddyType == 2) {
                    ArrayList<CallLog> callLogList = new ArrayList<>();
                    ArrayList<InterceptThread> interceptThreadList = new ArrayList<>();

                    List<Unread> threadList = response.getUnreadList();
                    if (threadList != null) {
                        // target and maxSeq persist across all Unread entries, so after the loop
                        // target holds the id of the last entry and maxSeq holds the largest seq
                        // from the 10001 and 10002 entries.
                        long target = 0L;
                        long maxSeq = 0L;
                        // Keyed by caller or room id, these maps remove duplicate users and groups
                        // before the refresh that follows the inserts.
                        Map<Long, LogEntity> logMap = new ConcurrentHashMap<>();
                        Map<Long, User> interceptThreadMap = new ConcurrentHashMap<>();
                        for (Unread ut : threadList) {
                            target = ut.getTargetId();
                            List<MessageProto.Message> msgList = ut.getMsgList();
                            if (msgList != null) {
                                // The target id is narrowed to int to pick the record kind;
                                // entries with any other target id are not converted, and their
                                // seqs do not count toward maxSeq.
                                switch ((int) target) {
                                    case 10001: //通话记录类型
                                        for (MessageProto.Message msgProto : msgList) {
                                            long seq = msgProto.getSeq();
                                            if (seq > maxSeq) {
                                                maxSeq = seq;
                                            }
                                            List<CallLog> callLogItem = toCallLog(msgProto, logMap);
                                            callLogList.addAll(callLogItem);
                                        }
                                        break;

                                    case 10002:  //拦截电话类型
                                        for (MessageProto.Message msgProto : msgList) {
                                            long seq = msgProto.getSeq();
                                            if (seq > maxSeq) {
                                                maxSeq = seq;
                                            }
                                            List<InterceptThread> interceptThreadItem = toInterceptThread(msgProto, interceptThreadMap);
                                            interceptThreadList.addAll(interceptThreadItem);
                                        }
                                        break;
                                }
                            }
                        }
                        // The refresh runs after the insert, and only when at least one log was
                        // built.
                        if (!callLogList.isEmpty()) {
                            CallLogDao.getInstance().bulkInsert(callLogList);
                            refreshThreadList(logMap);
                        }
                        if (!interceptThreadList.isEmpty()) {
                            InterceptThreadDao.getInstance().bulkInsert(interceptThreadList);
                            refreshInterceptThreadList(interceptThreadMap);
                        }
                        // An ack is sent only when some 10001 or 10002 message had a positive seq.
                        // For example, seqs 5 and 9 produce one ack with seq 9 and buddy type 2.
                        if (maxSeq > 0) {
                            sendReadAckAsync(target, maxSeq, 2);
                        }
                    }
                } else {
                    VoipLog.w(TAG, "buddy type is unknown");
                }
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e);
        }
    }

    /**
     * For user logs, it queues a profile update for senders with no avatar url. For group logs
     * whose room is not in GroupCache, it inserts a placeholder Group named after the caller's
     * display name on a worker, then queries all such rooms in one batch.
     */
    private void refreshThreadList(Map<Long, LogEntity> logMap) {
        if (logMap != null) {
            List<Long> queryGroups = new ArrayList();
            List<Long> userIds = new ArrayList();
            for (long logId : logMap.keySet()) {
                final LogEntity logEntity = logMap.get(logId);
                if (logEntity.buddyType == 0) {
                    if (TextUtils.isEmpty(logEntity.sender.getAvatarUrl()))
                        userIds.add(logEntity.sender.getVoipID());
                } else if (logEntity.buddyType == 1) {
                    if (logId > 0) {
                        Group group = GroupCache.getInstance().getGroupByVoipId(logId);
                        // Each uncached room gets its own placeholder insert on a worker, with
                        // tempLogId carrying the room id into the Runnable.
                        if (null == group) {
                            queryGroups.add(logId);
                            final long tempLogId = logId;
                            ThreadPool.runOnWorker(new Runnable() {
                                @Override
                                public void run() {
                                    String gName = logEntity.sender.getDisplayName();
                                    Group group = new Group();
                                    group.setVoipID(tempLogId);
                                    group.setBuddyType(1);
                                    group.setDefaultGroupName(gName);
                                    GroupDao.getInstance().insert(group);
                                }
                            });
                        }
                    }
                } else {
                    VoipLog.w(TAG, "buddy type is unknown");
                }
            }
            // Group info is fetched in one query on a worker, and only when at least one room was
            // missing from the cache.
            if (queryGroups.size() > 0) {
                ThreadPool.runOnWorker(new Runnable() {
                    @Override
                    public void run() {
                        GroupSettingManager.queryGroupsInfo(queryGroups);
                    }
                });
            }
            // Sends one profile update request covering all user-log senders that lack an avatar
            // url.
            if (userIds.size() > 0) {
                UserProfileManager.getInstance().postUsersUpdateRequest(userIds);
            }
        }
    }

    /**
     * Queues one profile update for every intercepted caller whose cached user has no avatar url;
     * a null map does nothing.
     */
    private void refreshInterceptThreadList(Map<Long, User> interceptThreadMap) {
        if (interceptThreadMap != null) {
            List<Long> userIds = new ArrayList();
            for (long interceptThreadId : interceptThreadMap.keySet()) {
                User sender = interceptThreadMap.get(interceptThreadId);
                if (TextUtils.isEmpty(sender.getAvatarUrl()))
                    userIds.add(sender.getVoipID());
            }
            if (userIds.size() > 0) {
                UserProfileManager.getInstance().postUsersUpdateRequest(userIds);
            }
        }
    }

    //********************发送消息到服务器*************************

    public void sendChatMsgAsync(ChatMessage chatMsg) {
        // A null message is ignored. Otherwise the buddy type picks the user or group send
        // command, and any other type throws IllegalArgumentException before anything is sent.
        if (chatMsg != null) {
            PacketData packet = new PacketData();
            SendMsgRequest.Builder requestBuilder = SendMsgRequest.newBuilder();
            if (chatMsg.getBuddyType() == 0) {
                packet.setCommand("on.usermsg.sendmsg");
            } else if (chatMsg.getBuddyType() == 1) {
                packet.setCommand("on.groupmsg.sendmsg");

            } else {
                throw new IllegalArgumentException("未识别的buddyType");
            }
            requestBuilder.setTargetId(chatMsg.getTarget());
            // msgId is sent as both the request id and the message cid; processSendMsgResponse
            // later finds the stored message by that cid.
            requestBuilder.setRid(chatMsg.getMsgId());
            MessageProto.Message.Builder msgBuilder = MessageProto.Message.newBuilder();
            msgBuilder.setFrom(VTAccountManager.getInstance().getVoipIdAsLong());
            msgBuilder.setCid(chatMsg.getMsgId());
            // Only the sender, cid and attachments go into the message; seq and sent time come
            // back in SendMsgResponse and are stored there.
            List<Body> bodyList = toBodyList(chatMsg.getContents());
            msgBuilder.addAllBody(bodyList);
            requestBuilder.setMsg(msgBuilder.build());
            packet.setData(requestBuilder.build().toByteArray());
            VoipLog.d(TAG, "SEND: SendMsgRequest " + requestBuilder.build().toString());
            // The send is asynchronous; the result arrives later as an on.usermsg.sendmsg or
            // on.groupmsg.sendmsg packet, which processSendMsgResponse handles.
            MiLinkClientAdapter.getsInstance().getMilinkclient().sendAsync(packet);
        }
    }

    /**
     * @return 返回的是 requestId
     */
    public long sendSyncUnreadThreadRequestAsync(int buddyType) {
        // Buddy types 0, 1 and 2 select the user, group and system sync commands; any other value
        // throws before a request id is taken.
        PacketData packet = new PacketData();
        if (buddyType == 0) {
            packet.setCommand("on.usermsg.syncunread");
        } else if (buddyType == 1) {
            packet.setCommand("on.groupmsg.syncunread");
        } else if (buddyType == 2) {
            packet.setCommand("on.sysmsg.syncunread");
        } else {
            throw new IllegalArgumentException("未识别的buddyType");
        }
        SyncUnreadRequest.Builder builder = SyncUnreadRequest.newBuilder();
        builder.setFrom(VTAccountManager.getInstance().getVoipIdAsLong());
        long rid = GlobalData.getPBRid();
        builder.setRid(rid);
        // Carries the max unread seq that processSyncUnread last saved for this buddy type; the
        // new request id is both set on the request and returned.
        builder.setMaxUnreadSeq(VoipPreferenceUtils.getUnreadThreadWL(buddyType));
        packet.setData(builder.build().toByteArray());
        VoipLog.v("SEND: SyncUnreadThreadRequest " + builder.build().toString());
        MiLinkClientAdapter.getsInstance().getMilinkclient().sendAsync(packet);
        return rid;
    }

    //通知server阅读某个已接收的消息，seq为相应消息的seq字段
    public long sendReadAckAsync(long target, long readSeq, int buddyType) {
        // Uses the same buddy-type mapping as the sync request but with readmsg commands; target
        // and readSeq go into the request unchanged, and the new request id is returned.
        PacketData packet = new PacketData();
        if (buddyType == 0) {
            packet.setCommand("on.usermsg.readmsg");
        } else if (buddyType == 1) {
            packet.setCommand("on.groupmsg.readmsg");
        } else if (buddyType == 2) {
            packet.setCommand("on.sysmsg.readmsg");
        } else {
            throw new IllegalArgumentException("未识别的buddyType");
        }
        ReadAckRequest.Builder builder = ReadAckRequest.newBuilder();
        builder.setFrom(VTAccountManager.getInstance().getVoipIdAsLong());
        long rid = GlobalData.getPBRid();
        builder.setRid(rid);
        builder.setTargetId(target);
        builder.setReadSeq(readSeq);
        packet.setData(builder.build().toByteArray());
        VoipLog.v("SEND: ReadAckRequest " + builder.build().toString());
        MiLinkClientAdapter.getsInstance().getMilinkclient().sendAsync(packet);
        return rid;
    }

    /**
     * Schedules invalidChatMessage for this message through ThreadPool.postOnWorkerDelayed with a
     * delay of 60000. The Runnable holds the same ChatMessage object, so the DAO receives whatever
     * state that object has when the task runs.
     */
    public void updateTimeChatStatus(final ChatMessage chatMessage) {
        ThreadPool.postOnWorkerDelayed(new Runnable() {
            @Override
            public void run() {
                ChatMessageDao.getInstance().invalidChatMessage(chatMessage);
            }
        }, 60000);
    }

    /**
     * Saves status -1 first, then sets status 1 on the object in memory only before sending, and
     * finally starts the delayed invalidChatMessage task. As a result, the stored row keeps -1
     * until a send response or another update changes it.
     */
    public void sendChatMessage(ChatMessage chatMessage) {
        chatMessage.setMsgStatus(-1);
        ChatMessageDao.getInstance().update(chatMessage);
        chatMessage.setMsgStatus(1);
        getInstance().sendChatMsgAsync(chatMessage);
        getInstance().updateTimeChatStatus(chatMessage);
    }

    /**
     * Logs an audio_message analytics event, then uploads the first attachment in the background.
     * A successful upload sends the message through sendChatMessage, while a failure callback or a
     * false return from startUploadFile sets status -2 and saves the message.
     */
    public void startUploadAudioMessage(final ChatMessage chatMessage) {
        MobclickAgent.onEvent(GlobalData.app(), "audio_message");
        AsyncTask<Void, Void, Void> uploadAudioAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }

            @Override
            protected Void doInBackground(Void... params) {

                // Assumes the audio is the first attachment; an empty content list makes get(0)
                // throw.
                final Attachment audio = chatMessage.getContents().get(0);
                boolean result = UploadFileLoader.getInstance().startUploadFile(audio, new UploadCallBack(audio) {
                    @Override
                    public void onTaskSuccess(int statusCode, Header[] headers) {
                        VoipLog.d("onTaskSuccess_upload_audio" + audio.localPath);
                        // Callback work is handed to ThreadPool.runOnPool before it sends or
                        // touches the database.
                        ThreadPool.runOnPool(new Runnable() {
                            @Override
                            public void run() {
                                ChatManager.getInstance().sendChatMessage(chatMessage);
                            }
                        });
                    }

                    @Override
                    public void onTaskFailure(int statusCode, Ks3Error error, Header[] headers, String response, Throwable throwable) {
                        VoipLog.d("upload_audio_failed" + audio.localPath);
                        ThreadPool.runOnPool(new Runnable() {
                            @Override
                            public void run() {
                                chatMessage.setMsgStatus(-2);
                                ChatMessageDao.getInstance().update(chatMessage);
                            }
                        });
                    }
                }, 0);

                // A false return from startUploadFile is handled like a failure callback: status
                // -2 is set and saved.
                if (!result) {
                    ThreadPool.runOnPool(new Runnable() {
                        @Override
                        public void run() {
                            VoipLog.d("upload_audio_failed return false" + audio.localPath);
                            chatMessage.setMsgStatus(-2);
                            ChatMessageDao.getInstance().update(chatMessage);
                        }
                    });
                }
                return null;
            }
        };
        uploadAudioAsyncTask.execute();

    }


    /**
     * Uploads the thumbnail first and the video only after the thumbnail succeeds, then sends
     * through sendChatMessage. A failure at either step, by callback or by a false return, sets
     * status -2 and saves the message. The task runs through AsyncTaskUtils.exe rather than
     * execute.
     */
    public void startUploadVideoMessage(final ChatMessage chatMessage) {
        MobclickAgent.onEvent(GlobalData.app(), "video_message");
        AsyncTaskUtils.exe(new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Contents must hold at least two attachments, thumbnail first and video second,
                // or get(1) throws.
                final Attachment thumbnail = chatMessage.getContents().get(0);
                final Attachment video = chatMessage.getContents().get(1);
                boolean uploadThumbResult = UploadFileLoader.getInstance().startUploadFile(thumbnail, new UploadCallBack(thumbnail) {
                    @Override
                    public void onTaskSuccess(int statusCode, Header[] headers) {
                        VoipLog.d("onTaskSuccess_upload_video_thumbnail" + thumbnail.localPath);
                        ThreadPool.runOnPool(new Runnable() {
                            @Override
                            public void run() {
                                // The video upload starts on the pool inside the thumbnail's
                                // success callback, so a thumbnail failure means the video upload
                                // is never started.
                                boolean uploadVideoResult = UploadFileLoader.getInstance().startUploadFile(video, new UploadCallBack(video) {
                                    @Override
                                    public void onTaskSuccess(int statusCode, Header[] headers) {
                                        VoipLog.d("onTaskSuccess_upload_video" + video.localPath);
                                        ThreadPool.runOnPool(new Runnable() {
                                            @Override
                                            public void run() {
                                                ChatManager.getInstance().sendChatMessage(chatMessage);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onTaskFailure(int statusCode, Ks3Error error, Header[] headers, String response, Throwable throwable) {
                                        VoipLog.d("upload_video_failed" + video.localPath);
                                        ThreadPool.runOnPool(new Runnable() {
                                            @Override
                                            public void run() {
                                                chatMessage.setMsgStatus(-2);
                                                ChatMessageDao.getInstance().update(chatMessage);
                                            }
                                        });
                                    }
                                }, 0);
                                // A video upload that does not start is handled like a failure
                                // callback: status -2 is set and saved.
                                if (!uploadVideoResult) {
                                    ThreadPool.runOnPool(new Runnable() {
                                        @Override
                                        public void run() {
                                            chatMessage.setMsgStatus(-2);
                                            ChatMessageDao.getInstance().update(chatMessage);
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void onTaskFailure(int statusCode, Ks3Error error, Header[] headers, String response, Throwable throwable) {
                        VoipLog.w("upload_video_thumbnail_failed" + video.localPath);
                        ThreadPool.runOnPool(new Runnable() {
                            @Override
                            public void run() {
                                chatMessage.setMsgStatus(-2);
                                ChatMessageDao.getInstance().update(chatMessage);
                            }
                        });

                    }
                }, 0);
                // If the thumbnail upload does not start, the video is not uploaded and the
                // message is saved with status -2.
                if (!uploadThumbResult) {
                    ThreadPool.runOnPool(new Runnable() {
                        @Override
                        public void run() {
                            chatMessage.setMsgStatus(-2);
                            ChatMessageDao.getInstance().update(chatMessage);
                        }
                    });
                }
                return null;
            }

        });

    }
}
