/*
 * Backs a list view of conversation threads. setThreadList copies the given threads and sorts
 * them, and getView builds each row from the Thread at that position. getView reuses rows through
 * a ViewHolder stored under the layout id tag and clears it first, then fills the unread badge,
 * time, send-failure icon, name, avatar and summary. The name, avatar and summary depend on the
 * buddy type: 0 is a user, 1 is a group and 101 is a stranger. setImageWorker must be called
 * before any user or group row is bound, because avatar loading goes through mImageWorker. Group
 * rows record their target id in an LRU cache that getLRUCache exposes.
 */
package com.mi.suliao.business.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.AvatarBmpCache;
import com.mi.suliao.business.cache.GroupCache;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.ThreadDao;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.database.pojo.Group;
import com.mi.suliao.business.database.pojo.Thread;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.utils.AvatarUtils;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.utils.LRUCache;
import com.mi.suliao.business.utils.RoundAvatarFilter;
import com.mi.suliao.business.view.GroupAvatarImage;
import com.mi.suliao.business.view.HttpImage;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.controller.CallStateManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ThreadListAdapter extends BaseAdapter {

	/**
	 * Owned by the adapter and refilled in place by setThreadList, so it keeps the order produced
	 * by Thread's natural ordering.
	 */
	private List<Thread> mThreadList = new ArrayList<Thread>();

	private LayoutInflater mInflater;

	private String mSearchKey;
	/**
	 * Passed to highlightKeyword as the set of terms to mark in the name, only while mSearchKey is
	 * non-empty.
	 */
	private CharSequence[] mSearchKeyAry;

	private OnClickArrowBtnListener mOnClickArrowBtnListener;

	private Activity mActivity;
	
	/**
	 * Created with capacity 20 and keyed by thread target id; getView puts each bound group's
	 * target with a null value.
	 */
	private LRUCache<Long, Object> mLRUCache = new LRUCache<Long, Object>(20);

	public ThreadListAdapter(Activity context) {
		mActivity = context;
		mInflater = LayoutInflater.from(context);
	}

	private ImageWorker mImageWorker;
	private AvatarBmpCache mAvatarBmpCache;
	public void setOnClickArrowBtnListener(OnClickArrowBtnListener listener) {
		mOnClickArrowBtnListener = listener;
	}

	public interface OnClickArrowBtnListener {
	}

	/**
	 * getView reads mImageWorker without a null check for buddy types 0 and 1, so this must run
	 * before such rows are shown.
	 */
	public void setImageWorker(ImageWorker imageWorker, AvatarBmpCache avatarBmpCache){
		mImageWorker = imageWorker;
		mAvatarBmpCache = avatarBmpCache;
	}

	/**
	 * Clears and copies instead of keeping the caller's collection, so later changes to that
	 * collection don't reach the list until the next call; it sorts, then notifies so the view
	 * rebinds.
	 */
	public void setThreadList(Collection<Thread> threadList) {
		if (mThreadList != null) {
			mThreadList.clear();
			mThreadList.addAll(threadList);
			Collections.sort(mThreadList);
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return (mThreadList == null) ? 0 : mThreadList.size();
	}

	@Override
	public Object getItem(int position) {
		return (mThreadList == null) ? null : mThreadList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever a re-sort moves a thread.
		return position;
	}

	public LRUCache<Long, Object> getLRUCache(){
		return mLRUCache;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Guards against a stale position after the list shrank; the recycled view, possibly null,
		// is handed back unchanged.
		if (position >= getCount())
			return convertView;

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.message_summary_item, null);
			viewHolder = new ViewHolder();
			viewHolder.rootView = (RelativeLayout) convertView.findViewById(R.id.Layout);
			viewHolder.avatar = (ImageView) convertView.findViewById(R.id.summaryIm);
			viewHolder.timeStamp = (TextView) convertView.findViewById(R.id.sent_time);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.summary = (TextView) convertView.findViewById(R.id.message);
			viewHolder.alert = (RelativeLayout) convertView.findViewById(R.id.alert);
			viewHolder.alert_count = (TextView) convertView.findViewById(R.id.alert_count);
			viewHolder.sendStatusIv = (ImageView) convertView.findViewById(R.id.phone_status);
			// The holder is stored under the layout id key so that the plain setTag(threadData)
			// below does not overwrite it.
			convertView.setTag(R.layout.message_summary_item, viewHolder);
		}

		viewHolder = (ViewHolder) convertView.getTag(R.layout.message_summary_item);
		// A recycled row still shows the previous thread's text, avatar and visible icons, so
		// everything is cleared before only the parts that apply are turned on again.
		resetViewHolder(viewHolder);

		Thread threadData = (Thread) getItem(position);
		// Code holding the row view can get its Thread back through the untagged getTag().
		convertView.setTag(threadData);

		String name = "";
		if (threadData.getUnreadCount() > 0) {
			viewHolder.alert.setVisibility(View.VISIBLE);
			viewHolder.alert_count.setText(String.valueOf(threadData.getUnreadCount()));
		}
		ChatMessage msg = null;
		if (threadData.getLastMsg() != null && threadData.getLastMsg().getMessage() != null) {
			msg = threadData.getLastMsg().getMessage();
			if (msg != null) {
				viewHolder.timeStamp.setText(threadData.getLastMsg().getMessage().getFormattedTime(false));

				// The failure icon is shown only for an outbound video or audio message whose send
				// failed.
				if (!msg.isInbound() && msg.isSendFailed() && (msg.isVideoMessage() || msg.isAudioMessage())) {
					viewHolder.sendStatusIv.setVisibility(View.VISIBLE);
				}
			}
		}

		if (threadData.getBuddyType() == 0) {
			// The user cache is tried first, then the user embedded in the thread; if both are
			// null, the name stays empty and no avatar is loaded.
			User info = UserCache.getInstance().getUserByVoipIdOnlyInCache(threadData.getTarget());
			if (info == null) {
				info = threadData.getTargetUser();
			}
			if (info != null) {
				if (TextUtils.isEmpty(info.getDisplayName())) {
					name = GlobalData.app().getString(R.string.userDetail_title);
				} else {
					name = info.getDisplayName();
				}
				// Cancels any load still pending into this recycled ImageView so an older row's
				// avatar cannot arrive after this one is set.
				mImageWorker.cancel(viewHolder.avatar);
				if (!TextUtils.isEmpty(info.getAvatarUrl())) {
					// The 320 thumbnail URL is derived from the avatar URL, and the full URL goes
					// in as the second argument; the result is drawn through a round filter.
					final HttpImage hi = new HttpImage(AvatarUtils.getAvatarThumbnailUrl_320(info
							.getAvatarUrl()), info.getAvatarUrl());
					hi.filter = new RoundAvatarFilter();
					hi.loadingBitmap = mImageWorker.avatarBmpCache
							.getDefaultLoadingBmp();
					mImageWorker.loadImage(hi, viewHolder.avatar);
				} else {
					viewHolder.avatar.setImageBitmap(mImageWorker.avatarBmpCache
							.getDefaultLoadingBmp());
				}
			}
		} else if (threadData.getBuddyType() == 1) {
			Group group = GroupCache.getInstance().getGroupByVoipIdOnlyInCache(threadData.getTarget());
			if (group == null) {
				// Same lookup order as for users; an empty group name falls back to the group's
				// default name.
				group = threadData.getTargeGroup();
			}
			if (group != null) {
				if (!TextUtils.isEmpty(group.getName())) {
					name = group.getName();
				} else {
					name = (group.getDefaultGroupName());
				}
				GroupAvatarImage gi = new GroupAvatarImage(group);
				gi.loadingBitmap = mImageWorker.avatarBmpCache.getGroupDefaultLoadingBmp();
				mImageWorker.loadImage(gi, viewHolder.avatar);
				mLRUCache.put(threadData.getTarget(), null);

				// The main activity may not exist yet, in which case only the call state decides
				// whether the group shows as speaking.
				MiVTalkMainActivity.GroupStatus groupStatus = null;
				if (MiVTalkMainActivity.getsInstance() != null) {
					groupStatus = MiVTalkMainActivity.getsInstance().getGroupStatusMap().get(threadData.getTarget());
				}
				// A speaking group shows the whole "saying" text highlighted in orange in place of
				// the last message summary.
				if ( CallStateManager.getsInstance().isGroupSpeaking(group.getVoipID()) || ( groupStatus != null && groupStatus.status == 1 ) ) {

					CommonUtils.highlightKeyword(viewHolder.summary,
							GlobalData.app().getString(R.string.s_group_chat_state_saying),
							GlobalData.app().getString(R.string.s_group_chat_state_saying), mActivity.getResources().getColor(R.color.orange_color));

				} else if (msg != null) {
					viewHolder.summary.setText(msg.generateMessageSummary());
				}
			}
		} else if (threadData.getBuddyType() == 101) {
			// Stranger rows get a fixed title and avatar; their summary is filled only by the
			// block below, and only when the last message has buddy type 0.
			name = mActivity.getString(R.string.stranger_title);
			viewHolder.avatar.setImageResource(R.drawable.user_none);
		}

		//对方正在说话
		if (msg != null && msg.getBuddyType() == 0 ) {
			// This runs after the group branch and can overwrite its summary. The prefix depends
			// on whether the call was placed by us (getIsCallOut) or received, and the whole
			// string is highlighted.
			if (CallStateManager.getsInstance().isSpeaking(msg.getTarget())) {

				StringBuilder sb = new StringBuilder();
				if (CallStateManager.getsInstance().getIsCallOut()) {
					sb.append(GlobalData.app().getString(R.string.voip_tips_someone_initiate_call, "")).append(" ");
				} else {
					sb.append(GlobalData.app().getString(R.string.voip_tips_someone_request_talk, "")).append(" ");
				}
				sb.append(GlobalData.app().getString(R.string.s_did_talking));
				CommonUtils.highlightKeyword(viewHolder.summary, sb.toString(), sb.toString(), (mActivity.getResources().getColor(R.color.orange_color)));
			} else {
				// A type 6 message with a sender id of zero or below has its summary wrapped in
				// the initiate-call text; every other message shows its plain summary.
				if (msg.getMsgType() == 6 && msg.getSender() <= 0) {
					viewHolder.summary.setText(GlobalData.app().getString(R.string.voip_tips_someone_initiate_call, msg.generateMessageSummary()));
				} else {
					viewHolder.summary.setText(msg.generateMessageSummary());
				}
			} 
		}

		// The text is truncated at the end to a width of 183.33 dp, measured with the name view's
		// own paint so the cut matches the rendered font. Highlighting is then applied to the
		// truncated text.
		name = TextUtils.ellipsize(name, viewHolder.name.getPaint(), DisplayUtils.dip2px(183.33f), TextUtils.TruncateAt.END)
				.toString();
		if (!TextUtils.isEmpty(mSearchKey)) {
			CommonUtils.highlightKeyword(viewHolder.name, name, mSearchKeyAry, mActivity.getResources().getColor(
					R.color.search_key_base_color), true, true);
		} else {
			viewHolder.name.setText(name);
		}
		// The background is looked up in ThreadDao on every bind by target and buddy type: set-top
		// threads get a fixed drawable, all others the selector.
		if(ThreadDao.getInstance().isThreadSetTopByTarget(threadData.getTarget(),threadData.getBuddyType())){
			viewHolder.rootView.setBackgroundResource(R.drawable.common_hasread_btn_down_again);
		}else{
			viewHolder.rootView.setBackgroundResource(R.drawable.common_hasread_selector);
		}
		return convertView;
	}

	/**
	 * Holds the row's child views so findViewById runs only once per inflated row.
	 */
	static class ViewHolder {
		public ImageView avatar;
		public RelativeLayout alert;
		public TextView timeStamp;
		public TextView name;
		public RelativeLayout rootView;
		public TextView summary;
		public TextView alert_count;
		public ImageView sendStatusIv;

	}

	/**
	 * Restores the defaults every bind relies on: empty texts, no avatar, no time click listener,
	 * and the badge and failure icon hidden.
	 */
	static void resetViewHolder(ViewHolder holder) {
		holder.name.setText("");
		holder.summary.setText("");
		holder.avatar.setImageDrawable(null);
		holder.timeStamp.setText("");
		holder.timeStamp.setOnClickListener(null);
		holder.alert.setVisibility(View.GONE);
		holder.sendStatusIv.setVisibility(View.GONE);
	}

}
