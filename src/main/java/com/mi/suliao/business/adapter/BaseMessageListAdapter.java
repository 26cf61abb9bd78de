/*
 * Feeds a chat list with messages sorted ascending by sent time and binds each row through a
 * MessageListItem. setMsgList replaces and sorts the adapter's own list and then refreshes it.
 * getView sets the message's isShowTimeStamp flag from the gap to the message before it, binds the
 * row, and adds an avatar click handler. That handler passes inbound senders to the registered
 * clickAvatarListener and opens MyInfoFragment for the user's own messages.
 */
package com.mi.suliao.business.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.fragment.MyInfoFragment;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.chat.MessageViewCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaseMessageListAdapter extends BaseAdapter{
	
	/**
	 * Owned by the adapter and filled by copying in setMsgList; getMsgList returns this live list,
	 * not a copy.
	 */
	private List<ChatMessage> mMsgList = new ArrayList<ChatMessage>();
    private List<ChatMessage> mPhotoList = new ArrayList<ChatMessage>();
	
	private LayoutInflater mInflater;
	
	private ImageWorker mImgWorker;
	private Activity mAct;
	private Fragment hostFragment;

    /**
     * Must be set before an inbound avatar is tapped, because onClick calls it without a null
     * check.
     */
    private clickAvatarListener mClickAvatarListener;

	public interface clickAvatarListener{
        void clickAvatar(Long uid, int buddyType);
    }
    public void setClickAvatarListener( clickAvatarListener listener ){
        mClickAvatarListener = listener;
    }
	public BaseMessageListAdapter( ImageWorker imageWorker, Activity act, Fragment frag){
		
		mImgWorker = imageWorker;
		mInflater = LayoutInflater.from(GlobalData.app());
		mAct = act;
		hostFragment = frag;
		
	}

    public void setMsgList( Collection<ChatMessage> msgList ) {
        // A null collection is ignored, so the current contents and order are kept.
        if( msgList != null ) {
            mMsgList.clear();
            mMsgList.addAll( msgList );
            Collections.sort(mMsgList, mComparator);
            notifyDataSetChanged();
        }
    }

    public List<ChatMessage> getMsgList() {
        return mMsgList;
    }

    private Comparator<ChatMessage> mComparator = new Comparator<ChatMessage>() {
        @Override
        public int compare(ChatMessage lhs, ChatMessage rhs) {
            // Compares instead of subtracting, which gives ascending sent time with ties equal to
            // 0.
            return lhs.getSentTime() > rhs.getSentTime() ? 1 : lhs.getSentTime() < rhs.getSentTime() ? -1 : 0;
        }
    };

    private MessageViewCache mMessageViewCache = new MessageViewCache();

    public MessageViewCache getMessageViewCache() {
        return mMessageViewCache;
    }

    @Override
	public int getCount() {
		return mMsgList!=null?mMsgList.size():0;
	}

	@Override
	public Object getItem(int position) {
		
		return mMsgList!=null?mMsgList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View itemView = convertView;
		
		if(itemView==null){
			// The inflated root must be a MessageListItem, because it is cast to one below.
			itemView = mInflater.inflate(R.layout.vt_item_message_list_item, null);
		}
		
		final ChatMessage msg = mMsgList.get(position);

		MessageListItem msgItem = (MessageListItem)itemView;

        msgItem.setHostFragment( hostFragment );

		// show the time stamp only when more than five minutes passed since the previous message
		if(position == 0) {
            msg.isShowTimeStamp = true;
        } else {
            ChatMessage preMsg = mMsgList.get(position - 1);
            // This relies on the list being sorted: a 240000 ms (4 minute) gap hides the stamp,
            // and exactly 300000 ms shows it because the test is strict.
            if ((msg.getSentTime() - preMsg.getSentTime()) < 1000 * 60 * 5) {
                msg.isShowTimeStamp = false;
            } else {
                msg.isShowTimeStamp = true;
            }
        }

        msgItem.setAdapterAndInflater( this, mInflater );
		msgItem.bindView(mMsgList, msg,mImgWorker);

        // Rows whose message type is 6 get no avatar click handler.
        if(msg.getMsgType() != 6){
            ImageView avatar = msgItem.getAvatarIv();
            avatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps that CommonUtils counts as a fast double click are dropped.
                    if(CommonUtils.isFastDoubleClick()){
                        return;
                    }

                    if (msg.isInbound()) {
                        mClickAvatarListener.clickAvatar(msg.getSender(), msg.getBuddyType());
                    } else {
                        // For outbound messages MyInfoFragment is added to
                        // flyt_fragment_container, but only when the host activity is a
                        // FragmentActivity.
                        if (getActivity() instanceof FragmentActivity) {
                            FragmentNaviUtils.addFragment((FragmentActivity) getActivity(), R.id.flyt_fragment_container, MyInfoFragment.class, null, true, true, true);
                        }
                    }
                }
            });
        }

		return msgItem;
	}
	public Activity getActivity() {
		return mAct;
	}

}
