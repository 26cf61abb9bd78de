/*
 * Shows the chat history with one peer, picked by the target id and buddy type in the arguments,
 * and lets the user send text to that peer. createView reads the arguments and wires the title
 * bar, input box and send button, then calls loadData. loadData queries ChatMessageDao on a
 * background task and swaps the rows into msgList on the UI thread, after which the inner adapter
 * redraws. A DAO change listener, registered in onCreate and removed in onDestroy, reruns loadData
 * on every database change. The send handler never touches msgList itself, so new rows appear only
 * after loadData runs again.
 */
package com.mi.suliao.business.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.common.MessageType;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.database.ChatMessageDao;
import com.mi.suliao.business.database.DatabaseDataChangeListener;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.view.VoipTitleBar;
import com.mi.suliao.chat.ChatManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class MessageListFragment extends BaseTabHostFragment implements TextWatcher {

    /**
     * Static, so it is shared by every instance and readable without a fragment reference; it is
     * true only between onResume and onPause.
     */
    public static boolean isForground = false;

    /**
     * Used by the adapter on the UI thread to render each row's sent time as year-month-day plus
     * 24-hour time down to seconds, in the device locale.
     */
    private final SimpleDateFormat sDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private ListView msgListView;
    private VoipTitleBar titleBar;
    private MessageListAdapter adapter;
    private EditText inputEditText;
    private TextView sendBtn;
    
    /**
     * Backing list for the adapter, newest message first because of the _id DESC query order. It
     * is replaced wholesale in loadData's onPostExecute, never from the background thread.
     */
    private ArrayList<ChatMessage> msgList = new ArrayList<ChatMessage>();

    /**
     * Peer id and buddy type, read from the arguments in createView. They filter the query, fill
     * outgoing messages and are forwarded to MessageSettingFragment; both stay 0 when there are no
     * arguments.
     */
    private long target;
    private int buddyType;

    /**
     * Reloads the whole conversation on any change, ignoring both the change type and the changed
     * id set.
     */
    private DatabaseDataChangeListener mDatabaseDataChangeListener = new DatabaseDataChangeListener() {
        @Override
        public void onDatabaseDataChanged(int type, HashSet<String> changedIdSet) {
            loadData();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the view exists and removed only in onDestroy, so reloads are tied to
        // the fragment's lifetime rather than the view's.
        ChatMessageDao.getInstance().addDatabaseDataChangeListener(mDatabaseDataChangeListener);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_msg_list, container, false);
        titleBar = (VoipTitleBar) v.findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.chat_msg_mgr_name);
        titleBar.setBackBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                // Disabling the back button right after popping keeps a second quick tap from
                // popping another fragment off the stack.
                titleBar.setEnableBackButton(false);
            }
        });
        titleBar.getRightImageBtn().setVisibility(View.VISIBLE);
        titleBar.getRightImageBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same keys this fragment reads from its own arguments, so the settings
                // screen addresses the same conversation.
                Bundle bundle = new Bundle();
                bundle.putLong("extra_target", target);
                bundle.putInt("extra_buddy_type", buddyType);
                FragmentNaviUtils.addFragment(getActivity(), R.id.fragment_root_view,
                        MessageSettingFragment.class, bundle, true, true, true);
            }
        });
        
        inputEditText = (EditText) v.findViewById(R.id.edit_input);
        inputEditText.addTextChangedListener(this);
        sendBtn = (TextView) v.findViewById(R.id.chat_send_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String msgText = inputEditText.getText().toString();
                // Empty text is ignored here as well, so the click path is guarded even apart from
                // the button's enabled state.
                if (!TextUtils.isEmpty(msgText)) {
                    ChatMessage chat = new ChatMessage();
                    chat.setTarget(target);
                    chat.setBuddyType(buddyType);
                    chat.setSender(VTAccountManager.getInstance().getVoipIdAsLong());
                    chat.setOutboundStatus(1);
                    
                    Attachment content = new Attachment();
                    content.text = msgText;
                    chat.setContent(content);
                    // The type is derived from the attachment's mimeType, which this code never
                    // sets; only the text is assigned.
                    chat.setMsgType(MessageType.getMessageType(content.mimeType));
                    
                    // The message is stored in the DAO first and only then handed to ChatManager
                    // for asynchronous sending, so the row exists before the send starts.
                    ChatMessageDao.getInstance().insert(chat);
                    ChatManager.getInstance().sendChatMsgAsync(chat);

                    // Acknowledges as read everything up to the highest stored sequence number for
                    // this conversation. A seq of 0 or below means none is known, and no ack is
                    // sent.
                    long seq = ChatMessageDao.getInstance().getMaxSeq(target, buddyType);
                    if (seq > 0) {
                        ChatManager.getInstance().sendReadAckAsync(target, seq, buddyType);
                    }

                    // Clearing the box fires onTextChanged, which disables the send button again.
                    inputEditText.setText("");
                }
            }
        });

        // The click listeners above read target and buddyType only when clicked, so these values
        // are set by the time they are used.
        if (getArguments() != null) {
            target = getArguments().getLong("extra_target");
            buddyType = getArguments().getInt("extra_buddy_type");
        }

        msgListView = (ListView) v.findViewById(R.id.chat_msg_list_view);
        adapter = new MessageListAdapter(getActivity());
        msgListView.setAdapter(adapter);
        // Sets the initial button state, because no text change has fired yet.
        updateSendBtn();

        loadData();
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ChatMessageDao.getInstance().removeDatabaseDataChangeListener(mDatabaseDataChangeListener);
    }

    private void loadData() {
        AsyncTaskUtils.exe(new AsyncTask<Void, Void, ArrayList<ChatMessage>>() {
            @Override
            protected ArrayList<ChatMessage> doInBackground(Void... params) {
                // A fresh list is built on the background thread so msgList is only modified
                // later, on the UI thread.
                ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
                Cursor cursor = null;
                try {
                    cursor = ChatMessageDao.getInstance().query(ChatMessageDao.FULL_PROJECTION,
                            "target=? and buddy_type=?", new String[] {
                                    String.valueOf(target), String.valueOf(buddyType)
                            }, "_id DESC ");

                    // moveToFirst returns false for an empty result, which leaves the list empty
                    // instead of reading a missing row.
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            list.add(new ChatMessage(cursor));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // The cursor is closed even when building a ChatMessage from a row throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<ChatMessage> result) {
                // Contents are replaced before notifying the adapter. The scroll then goes to
                // position 0, which is the newest message given the descending order.
                msgList.clear();
                msgList.addAll(result);

                adapter.notifyDataSetChanged();
                moveToFirstItem();
            }
        });
    }

    private void updateSendBtn() {
        if (!TextUtils.isEmpty(inputEditText.getText().toString())) {
            sendBtn.setEnabled(true);
        } else {
            sendBtn.setEnabled(false);
        }
    }

    /**
     * One text row per message in msgList. Rows are reused through a ViewHolder kept under a keyed
     * tag.
     */
    private class MessageListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MessageListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return msgList.size();
        }

        @Override
        public Object getItem(int position) {
            return msgList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids do not follow a message across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < getCount()) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.messagelist_item, null);
                    ViewHolder holder = new ViewHolder();
                    holder.textMsg = (TextView) convertView.findViewById(R.id.text_msg);
                    // Stored under the layout id as tag key because the plain tag is overwritten
                    // with the message further down.
                    convertView.setTag(R.layout.messagelist_item, holder);

                }
                
                ViewHolder holder = (ViewHolder) convertView.getTag(R.layout.messagelist_item);
                // Clears text left over from a recycled row before the new content is built.
                resetViewHolder(holder);
                final ChatMessage msgData = (ChatMessage) getItem(position);
                convertView.setTag(msgData);
                StringBuilder contentSB = new StringBuilder();
                // Inbound rows get a received label, plus an extra new-message marker when unread,
                // followed by the first attachment's text.
                if (msgData.isInbound()) {
                    if (msgData.isUnread()) {
                        contentSB.append("[收到的消息] [新消息] 内容：");
                    } else {
                        contentSB.append("[收到的消息] 内容：");
                    }
                    
                    contentSB.append(msgData.getFirstContent().text);
                } else {
                    contentSB.append("[发出的消息]");
                    // Outbound rows not yet marked sent are labelled by age. A sentTime 20000 ms
                    // ago shows the failure marker, while 5000 ms ago shows the sending marker.
                    // Because of Math.abs, a sentTime 20 seconds in the future also shows as
                    // failed.
                    if (msgData.isSent()) {
                    } else {
                        // unsent for more than 15 seconds counts as failed
                        if (Math.abs(System.currentTimeMillis() - msgData.getSentTime()) > 15 * 1000) {
                            contentSB.append(" [发送失败]");
                        } else {
                            contentSB.append(" [正在发送...]");
                        }
                    }
                    contentSB.append(" 内容：" + msgData.getFirstContent().text);
                }
                // Every row ends with its sent time on a new line.
                contentSB.append("\n[时间：" + sDateFormat.format(new Date(msgData.getSentTime()))
                        + "]");
                holder.textMsg.setText(contentSB.toString());
            }
            return convertView;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        // Re-evaluates the send button on every edit, including the programmatic clear after a
        // send.
        updateSendBtn();
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    static class ViewHolder {
        public TextView textMsg;

    }

    /**
     * Static helper that only clears the holder's text view.
     */
    static void resetViewHolder(ViewHolder holder) {
        holder.textMsg.setText("");
    }

    protected void moveToFirstItem() {
        // Skipped on an empty list.
        if (msgListView.getCount() > 0) {
            msgListView.setSelection(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume to keep the shared isForground flag in step with the visible state.
        isForground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isForground = true;
    }
}
