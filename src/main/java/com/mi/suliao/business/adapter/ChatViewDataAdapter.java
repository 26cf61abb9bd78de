/*
 * Feeds a chat ListView with messages ordered by seq and then by sent time. Each row gets a holder
 * chosen by message type: 2 gets a photo holder and 1 gets a text holder. The constructor creates
 * an ImageWorker on the shared "common_image_cache_2" cache and installs a scroll listener that
 * pauses image loading during a fling. setCallToUsers builds a uid-to-index map that is passed to
 * every holder together with the members map. Upload percentages and change listeners are kept
 * here and handed to each photo holder.
 */
package com.mi.suliao.business.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.mi.suliao.R;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.manager.ImageCacheManager;
import com.mi.suliao.business.model.PhotoUploadItem;
import com.mi.suliao.business.model.PhotoViewHolder;
import com.mi.suliao.business.model.TalkInfoBaseItem;
import com.mi.suliao.business.model.TextViewHolder;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.view.ChatListView;
import com.mi.suliao.business.view.ImageWorker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatViewDataAdapter extends BaseAdapter {
	/**
	 * 80 dp converted to pixels once, when the class is initialised.
	 */
	public static final int IMG_WIDTH = DisplayUtils.dip2px(80);

	private String TAG = "ChatViewDataAdapter";

	private ArrayList<ChatMessage> msgList = new ArrayList<ChatMessage>();
	/**
	 * Never replaced: setUploadPhotoPercentMap refills this same instance, which is the one handed
	 * to every photo holder.
	 */
	private Map<Long, PhotoUploadItem> uploadPhotoPercentMap = new HashMap<Long, PhotoUploadItem>();

	/**
	 * add and remove lock on this list; getView passes the list itself to each photo holder.
	 */
	protected final List<ChatListView.ChatViewDataChangeListener> chatViewDataChangeListenerList = new ArrayList<ChatListView.ChatViewDataChangeListener>();
	private LayoutInflater mInflater;
	private Context mContext;

	private ImageWorker mImageWorker;
	private Map<String, User> groupMembersHashMapmap;
	/**
	 * Maps each uid to its index in the key-sorted member list; processView receives it.
	 */
	private Map<String, Integer> mapToColorId = new HashMap<String, Integer>();
	public ListView chatListView;
	/**
	 * Updated by the scroll listener to the first visible position.
	 */
	private int currentViewId = 0;
	private int disableViewCount = 0;

	// messages without a seq come last, ordered by sent time; the rest are ordered by seq
	private Comparator<ChatMessage> mComparator = new Comparator<ChatMessage>() {

		@Override
		public int compare(ChatMessage lhs,  ChatMessage rhs) {
			// For example, messages with seq 0 (t=10), seq 3 and seq 1 sort as seq 1, seq 3, then
			// the seq 0 message; two seq 0 messages are ordered by sent time.
			return lhs.getSeq() != 0 && rhs.getSeq() == 0
					? -1
					: lhs.getSeq() == 0 && rhs.getSeq() != 0
					? 1
					: lhs.getSeq() == 0 && rhs.getSeq() == 0
					? (lhs.getSentTime() > rhs.getSentTime()
					? 1
					: lhs.getSentTime() < rhs.getSentTime()
					? -1
					: 0)
					: (lhs.getSeq() > rhs.getSeq()
					? 1
					: lhs.getSeq() < rhs.getSeq()
					? -1
					: 0);
		}
	};

	/**
	 * Registers its own scroll listener on listView, which replaces any listener set there before.
	 */
	public ChatViewDataAdapter( Context context, ListView listView, boolean isGroup) {
		this.mInflater = LayoutInflater.from(context);
		this.mContext = context;
		mImageWorker = new ImageWorker(mContext);
		mImageWorker.setImageCache(ImageCacheManager.get(mContext, "common_image_cache_2"));
		this.chatListView = listView;
		initListener();
	}

	public void setCallToUsers(Map<String, User> callToUsers){
		groupMembersHashMapmap = callToUsers;
		// callToUsers must not be null, because the color map reads its entrySet.
		setUidToColorMap(groupMembersHashMapmap);
	}

	private void initListener(){
		chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loading is paused only during a fling and resumes on idle or touch scrolling.
				if(scrollState == SCROLL_STATE_FLING) {
					mImageWorker.pause();
				} else {
					mImageWorker.resume();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				currentViewId = firstVisibleItem;
			}
		});
	}
	
	public void addDataChangeListener(ChatListView.ChatViewDataChangeListener chatViewDataChangeListener){
		if (chatViewDataChangeListener != null) {
			synchronized (chatViewDataChangeListenerList) {
				chatViewDataChangeListenerList.add(chatViewDataChangeListener);
			}
		}
	}

	public void removeDataChangeListener(ChatListView.ChatViewDataChangeListener chatViewDataChangeListener){
		if (chatViewDataChangeListener != null) {
			synchronized (chatViewDataChangeListenerList) {
				chatViewDataChangeListenerList.remove(chatViewDataChangeListener);
			}
		}
	}

	public void setTalkViewData(Collection<ChatMessage> list) {
		// list must not be null; the contents are replaced, re-sorted and then refreshed.
		msgList.clear();
		msgList.addAll(list);
		Collections.sort(msgList, mComparator);
        notifyDataSetChanged();
	}

	public void moveToFirstItem() {
		if (chatListView.getCount() > 0) {
			chatListView.setSelection(0);
		}
	}

	public void setUploadPhotoPercentMap(Map<Long, PhotoUploadItem> percentMap) {
		// percentMap must not be null; no refresh is triggered, so the new values show when rows
		// are next bound.
		if (this.uploadPhotoPercentMap != null) {
			this.uploadPhotoPercentMap.clear();
			this.uploadPhotoPercentMap.putAll(percentMap);
		}
	}
	
	public void setUidToColorMap(Map<String, User> callToUsers){
		List<Map.Entry<String,User>> userIdList = 
				new ArrayList<Map.Entry<String,User>>(callToUsers.entrySet());
		
		Collections.sort(userIdList, new Comparator<Map.Entry<String, User>>() {
			public int compare(Map.Entry<String, User> uid_one, Map.Entry<String, User> uid_two) {
				// Keys are ordered as strings, so "9", "10" and "2" map to 0 for "10", 1 for "2"
				// and 2 for "9"; keys from an earlier call stay in the map unless they are
				// overwritten.
				return uid_one.getKey().toString().compareTo(uid_two.getKey());
			}
		});
		
		for(int i=0;i<userIdList.size();i++){
			mapToColorId.put(userIdList.get(i).getKey(), i);
		}
	}

	public int getCount() {
		return msgList.size();
	}

	public Object getItem(int i) {
		return msgList.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// With an empty list, convertView is returned unchanged, which may be null.
		if (msgList.size() > 0) {
			ChatMessage chat = msgList.get(position);
			TalkInfoBaseItem holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.vt_item_chat_adapter, null);
				holder = new TalkInfoBaseItem();
				convertView.setTag(holder);
			} else {
				holder = (TalkInfoBaseItem) convertView.getTag();
			}

			// Types 2 and 1 get a new holder on every bind, which is not stored as the tag; other
			// types use the TalkInfoBaseItem kept in the row's tag.
			if(chat.getMsgType() == 2) {
				holder = new PhotoViewHolder();
				if (this.chatViewDataChangeListenerList != null) {
					((PhotoViewHolder) holder).setDataChangeListener(chatViewDataChangeListenerList);
				}
				((PhotoViewHolder) holder).setUploadPhotoPercentMap(uploadPhotoPercentMap);
			} else if (chat.getMsgType() == 1) {
				holder = new TextViewHolder();
			}

			if(holder != null) {
				// initHolder attaches the holder to the row's views before processView fills them
				// for this position.
				holder.initHolder(convertView);
				holder.processView(mContext, chat, groupMembersHashMapmap,
						mapToColorId, msgList, mImageWorker, position);
			} else {
				Log.d(TAG,"tuning test holder ==  null");
			}

		}
		return convertView;
	}

	public interface OnImaLoadCallback {
		public void onDownloadSucc(Bitmap bitmap, String attURL, ImageView img);
	}
}
