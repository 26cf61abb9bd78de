/*
 * Runs a local search screen in which each edit of the input field schedules a search 300 ms later
 * through a Handler, so a burst of typing yields one search for the final text. The search runs in
 * an AsyncTask. On first use it loads every conversation thread and indexes their names and phone
 * numbers into a static map, then matches threads against the key, then queries contacts, leaving
 * out one-to-one partners already matched and the account's own number. Thread matches come first
 * and contacts follow, in one list with section headers and the key highlighted. mCurrentSearchKey
 * is set on the UI thread by search() and read by the background helpers and by the adapter.
 */
package com.mi.suliao.business.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.AvatarBmpCache;
import com.mi.suliao.business.cache.GroupCache;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.SearchUserDao;
import com.mi.suliao.business.database.ThreadDao;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.database.pojo.Group;
import com.mi.suliao.business.database.pojo.Thread;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.utils.AvatarUtils;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.RoundAvatarFilter;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.business.view.GroupAvatarImage;
import com.mi.suliao.business.view.HttpImage;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.common.SearchIndexItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the fragment and as the listener for its own text edits, clicks, list scrolling and
 * row clicks.
 */
public class SearchLocalFragment extends BaseTabHostFragment implements
		TextWatcher, OnClickListener, OnScrollListener, OnItemClickListener {
	/**
	 * Holds the child views of one result row. It is stored under a keyed tag so that the row's
	 * plain tag can carry its SearchResult.
	 */
	static class ViewHolder {
		public ImageView avatar;
		public TextView name;
		public TextView summary;
		public TextView firstLetterIndex;
		public View line;
	}

	/**
	 * One result row: type 1 is a matched conversation thread and type 2 a contact. buddyType 0
	 * means a single user and 1 a group. item1 is set only for contacts, and item2 is the summary
	 * line: the last message or a formatted phone number.
	 */
	private class SearchResult {
		public int type; // 1: 消息，2：好友
		public int buddyType;
		public long voipID;
		public String item1;
		public String item2;
		public Group targetGroup;
		public User targetUser;
		public String avatarUrl;
	}

	private class SearchResultAdapter extends BaseAdapter {
		private ArrayList<SearchResult> mResultList;
		private LayoutInflater mInflater;
		private ImageWorker mImageWorker;
		private AvatarBmpCache mAvatarBmpCache;

		public SearchResultAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setImageWorker(ImageWorker imageWorker,
				AvatarBmpCache avatarBmpCache) {
			mImageWorker = imageWorker;
			mAvatarBmpCache = avatarBmpCache;
		}

		/**
		 * Passing null empties the list, because getCount then returns 0; notifyDataSetChanged
		 * redraws at once.
		 */
		public void setResultList(ArrayList<SearchResult> resultList) {
			this.mResultList = resultList;
			notifyDataSetChanged();
		}

		public ArrayList<SearchResult> getResultList() {
			return mResultList;
		}

		@Override
		public int getCount() {
			return mResultList == null ? 0 : mResultList.size();
		}

		@Override
		public Object getItem(int position) {
			return mResultList == null ? null : mResultList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions at or past getCount skip all binding and return convertView as given.
			if (position < getCount()) {
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.listitem_search_result, null);
					ViewHolder holder = new ViewHolder();
					holder.avatar = (ImageView) convertView
							.findViewById(R.id.avatar);
					holder.name = (TextView) convertView
							.findViewById(R.id.title);
					holder.summary = (TextView) convertView
							.findViewById(R.id.summary);
					holder.firstLetterIndex = (TextView) convertView
							.findViewById(R.id.index);
					holder.line = convertView.findViewById(R.id.divider_bottom);
					// Keyed by the layout id because the plain tag is overwritten below with the
					// row's SearchResult, which onItemClick reads back.
					convertView.setTag(R.layout.listitem_search_result, holder);
				}

				ViewHolder holder = (ViewHolder) convertView.getTag(R.layout.listitem_search_result);
				// Rows are recycled, so header, divider, text and image are cleared first;
				// otherwise a reused row would keep the previous row's header or hidden divider.
				resetViewHolder(holder);
				SearchResult item = (SearchResult) getItem(position);
				convertView.setTag(item);
				if (item != null) {
					// The first row gets a header for its own type. A later row gets one only
					// where its type differs from the row above, and that text is always the
					// contact header, because results list every thread before any contact. For
					// types [1,1,2], row 0 shows the message header and row 2 the contact header.
					if (position == 0) {
						holder.firstLetterIndex.setVisibility(View.VISIBLE);
						if (item.type == 1) {
							holder.firstLetterIndex.setText(GlobalData.app().getString(R.string.str_search_local_match_msg));
						} else if (item.type == 2) {
							holder.firstLetterIndex.setText(GlobalData.app().getString(R.string.str_search_local_match_person));
						}
					} else {
						SearchResult preItem = (SearchResult) getItem(position - 1);
						if (preItem != null) {
							if (item.type != preItem.type) {
								holder.firstLetterIndex.setVisibility(View.VISIBLE);
								holder.firstLetterIndex.setText(
										GlobalData.app().getString(R.string.str_search_local_match_person));
							}
						}
					}

					// Hides the bottom divider on the last row of a section; in [1,1,2] row 1
					// loses its line. The final row of the whole list keeps its line.
					if (position + 1 < getCount()) {
						SearchResult nextItem = (SearchResult) getItem(position + 1);
						if (nextItem != null) {
							if (nextItem.type != item.type) {
								holder.line.setVisibility(View.GONE);
							}
						}
					}

					if (item.type == 1) {
						
						if (item.buddyType == 0) {
							if (item.targetUser != null) {
								holder.name.setText(item.targetUser.getDisplayName());
								holder.summary.setText(item.item2);

								setAvatar(item.targetUser.getAvatarUrl(),
										holder.avatar, true);
							}
						} else if (item.buddyType == 1) {
							if (item.targetGroup != null) {
								String groupName = null;
								// A group with an empty name falls back to its default group name,
								// the same rule loadThreadData uses when indexing.
								if (!TextUtils.isEmpty(item.targetGroup.getName())) {
									groupName = item.targetGroup.getName();
								} else {
									groupName = item.targetGroup.getDefaultGroupName();
								}
								holder.name.setText(groupName);

								GroupAvatarImage groupHttpImage = new GroupAvatarImage(item.targetGroup);
								groupHttpImage.loadingBitmap = mImageWorker.avatarBmpCache
										.getGroupDefaultLoadingBmp();
								mImageWorker.loadImage(groupHttpImage, holder.avatar);
								holder.summary.setText(item.item2);
							}
						}
					} else if (item.type == 2) {
						holder.name.setText(item.item1);
						holder.summary.setText(item.item2);

						// Cancels any pending load for this recycled ImageView, so an older
						// request cannot replace the image set below.
						mImageWorker.cancel(holder.avatar);
						// 根据电话号类型处理（手机号，座机）
						if (item.item2.contains(GlobalData.app().getString(R.string.str_tele_phone, ""))) {
							setAvatar(item.avatarUrl, holder.avatar, false);
						} else {
							setAvatar(item.avatarUrl, holder.avatar, true);
						}
					}
					
					// Runs for both result types and marks mCurrentSearchKey inside the displayed
					// name in red.
					CommonUtils.highlightKeyword(holder.name, holder.name.getText(), mCurrentSearchKey,
							getResources().getColor(R.color.red));
				}
			}
			return convertView;
		}

		/**
		 * With a URL it loads the 320 thumbnail through a round filter, showing the cache's
		 * loading bitmap meanwhile. With an empty URL, isOpen chooses between two static
		 * drawables. setImageWorker must have been called first.
		 */
		private void setAvatar(String avatar, ImageView targetImg, boolean isOpen) {
			if (!TextUtils.isEmpty(avatar)) {
				HttpImage avatarImage = new HttpImage(AvatarUtils.getAvatarThumbnailUrl_320(avatar), avatar);
				avatarImage.filter = new RoundAvatarFilter();
				avatarImage.loadingBitmap = mAvatarBmpCache.getDefaultLoadingBmp();
				mImageWorker.loadImage(avatarImage, targetImg);
			} else {
				if (isOpen) {
					targetImg.setImageResource(R.drawable.im_avatar_gm_normal);
				} else {
					targetImg.setImageResource(R.drawable.im_avatar_newsfeeds);
				}
			}
		}
	}

	/**
	 * The current background search. search() replaces it and cancelQueryTask stops it.
	 */
	private AsyncTask<Void, Void, ArrayList<SearchResult>> mQueryTask;
	private ListView mResultListView;
	private SearchResultAdapter mAdapter;
	private LinearLayout mLoadingFooter;
	private ImageWorker mImageWorker;
	/**
	 * Loaded once, lazily, by the first search on the background thread, then reused by every
	 * later search of this fragment.
	 */
	private ArrayList<Thread> mThreadList;
	private String mCurrentSearchKey;
	
	private EditText mInputView;
	private TextView mNoSearchTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Takes the shared ImageWorker from the main activity's static instance, so that activity
		// must already exist.
		this.mImageWorker = MiVTalkMainActivity.getsInstance().getImageWorker();
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_search_local, container, false);
		// Root clicks reach onClick, which acts only on the clear and back ids.
		view.setOnClickListener(this);
		View btn_back = view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		mInputView = (EditText) view.findViewById(R.id.input);
		mInputView.addTextChangedListener(this);

		view.findViewById(R.id.iv_clear_input).setOnClickListener(this);
		mResultListView = (ListView) view.findViewById(R.id.result);
		mResultListView.setDivider(null);
		mResultListView.setOnItemClickListener(this);
		mResultListView.setOnScrollListener(this);
		mNoSearchTv = (TextView) view.findViewById(R.id.tv_no_search);
		mNoSearchTv.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The footer is added before setAdapter, since older ListView versions accept footers only
		// before an adapter is set.
		View footer = getLayoutInflater(savedInstanceState).inflate(R.layout.listitem_loading, null);
		mLoadingFooter = (LinearLayout) footer.findViewById(R.id.loading_footer);
		mLoadingFooter.setVisibility(View.GONE);
		mResultListView.addFooterView(footer);
		
		mAdapter = new SearchResultAdapter(getActivity());
		mAdapter.setImageWorker(mImageWorker, mImageWorker.avatarBmpCache);
		mResultListView.setAdapter(mAdapter);
		
		// Focuses the input and raises the keyboard as soon as the screen appears.
		showSoftInput();
	}

	@Override
	public void onDestroy() {
		// Drops any pending search message so the Handler cannot start a search after destruction,
		// then stops a running task.
		mHandler.removeMessages(MSG_START_SEARCH);
		cancelQueryTask();
		super.onDestroy();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable arg0) {
		// Every edit goes through startSearch, which debounces.
		startSearch();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_clear_input: {
				// Setting empty text fires afterTextChanged, which takes startSearch's empty-key
				// branch and clears the results.
				mInputView.setText("");
				break;
			}
			case R.id.btn_back: {
				hideSoftInput();
				FragmentNaviUtils.popFragmentFromStack(getActivity());
				// Disables the back button after popping so a second tap cannot pop again.
				v.setEnabled(false);
				break;
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any change in scroll state, including the start of a fling, hides the keyboard.
		hideSoftInput();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!CommonUtils.isFastDoubleClick()) {
			// The row's SearchResult comes from the view tag set in getView; a row without one is
			// ignored.
			SearchResult item = (SearchResult) view.getTag();
			hideSoftInput();
			if (item != null) {
				// Both threads and contacts open the same conversation screen, identified by
				// voipID and buddyType.
				MessageFeedsFragment.openMessageFeedsFragment(getActivity(), item.voipID, item.buddyType);
			}
		}
	}

	private void showSoftInput() {
		mInputView.setFocusable(true);
		mInputView.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mInputView, 0);
	}

	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mInputView.getWindowToken(), 0);
	}

	private String getSearchKeyWord() {
		// Normalizes the key, so "  Ab " becomes "ab"; the index matching and the highlighting
		// both see this form.
		return mInputView.getText().toString().trim().toLowerCase();
	}
	
	/**
	 * Static, so it outlives this fragment and is shared by all instances. Keys are thread target
	 * ids and values are the name and phone index built in loadThreadData. It is a concurrent map
	 * because it is written from the background task.
	 */
	private static final Map<Long, SearchIndexItem> SEARCH_MAP = new ConcurrentHashMap<Long, SearchIndexItem>();
	
	private final int MSG_START_SEARCH = 0;
	/**
	 * The Handler is built with the fragment on the UI thread, so search(), which creates and
	 * starts an AsyncTask, runs there too. It re-reads the input when it fires, not the key from
	 * when it was scheduled.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_START_SEARCH: {
					search(getSearchKeyWord());
					break;
				}
			}
		}
	};

	/**
	 * Removing pending messages first means only the last edit within 300 ms runs. Typing "a" then
	 * "ab" quickly gives one search for "ab".
	 */
	private void startSearch() {
		mHandler.removeMessages(MSG_START_SEARCH);
		String key = getSearchKeyWord();
		// An empty or whitespace-only key cancels work, hides the footer and the no-result text,
		// and clears the list right away, without the delay.
		if (TextUtils.isEmpty(key)) {
			cancelQueryTask();
			mLoadingFooter.setVisibility(View.GONE);
			mCurrentSearchKey = "";
			mNoSearchTv.setVisibility(View.GONE);
			mAdapter.setResultList(null);
		} else if (!TextUtils.equals(mCurrentSearchKey, key)) {
			Message message = mHandler.obtainMessage();
			message.what = MSG_START_SEARCH;
			mHandler.sendMessageDelayed(message, 300l);
		}
	}

	private void search(final String key) {
		cancelQueryTask();

		mCurrentSearchKey = key;
		mQueryTask = new AsyncTask<Void, Void, ArrayList<SearchResult>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mNoSearchTv.setVisibility(View.GONE);
				
				// The loading footer appears only when no results are showing; otherwise the old
				// results stay visible until the new ones arrive.
				if (mAdapter.getResultList() == null || mAdapter.getResultList().isEmpty()) {
					mLoadingFooter.setVisibility(View.VISIBLE);
				}
			}

			@Override
			protected ArrayList<SearchResult> doInBackground(Void... params) {
				ArrayList<SearchResult> resultList = new ArrayList<SearchResult>();
				if (mThreadList == null) {
					mThreadList = loadThreadData();
				}
				ArrayList<com.mi.suliao.business.database.pojo.Thread> threadList = searchThread();
				
				// Collects only one-to-one thread targets, which searchContacts uses to drop
				// contacts already listed as conversations.
				ArrayList<Long> threadVoips = new ArrayList<Long>();
				
				for (com.mi.suliao.business.database.pojo.Thread thread : threadList) {
					SearchResult resultItrm = new SearchResult();
					resultItrm.type = 1;
					resultItrm.voipID = thread.getTarget();
					resultItrm.buddyType = thread.getBuddyType();
					if (thread.getBuddyType() == 0) {
						threadVoips.add(resultItrm.voipID);
						
						// Prefers the in-memory user cache and falls back to the user stored on
						// the thread, so the name and avatar are as fresh as the cache.
						User user = UserCache.getInstance().getUserByVoipIdOnlyInCache(resultItrm.voipID);
						if (user == null) {
							user = thread.getTargetUser();
						}
						resultItrm.targetUser = user;
					} else if (thread.getBuddyType() == 1) {
						Group group = GroupCache.getInstance().getGroupByVoipIdOnlyInCache(resultItrm.voipID);
						if (group == null) {
							group = thread.getTargeGroup();
						}
						resultItrm.targetGroup = group;
					}
					
					if (thread.getLastMsg() != null && thread.getLastMsg().getMessage() != null) {
						ChatMessage chatMessage = thread.getLastMsg().getMessage();
						if (chatMessage != null) {
							// In a one-to-one thread, a last message of type 6 with a sender id of
							// zero or below has its summary wrapped in the introduction string;
							// every other message uses its plain summary.
							if (thread.getBuddyType() == 0 && chatMessage.getMsgType() == 6 && chatMessage.getSender() <= 0) {
								resultItrm.item2 = GlobalData.app().getString(R.string.str_introduced_2_connect, chatMessage.generateMessageSummary());
							} else {
								resultItrm.item2 = chatMessage.generateMessageSummary();
							}
						}
					}
					resultList.add(resultItrm);
				}

				ArrayList<User> contacts = searchContacts(threadVoips);
				for (User user : contacts) {
					SearchResult resultItrm = new SearchResult();
					resultItrm.voipID = user.getVoipID();
					resultItrm.buddyType = user.getBuddyType();
					resultItrm.type = 2;
					resultItrm.avatarUrl = user.getAvatarUrl();

					resultItrm.item1 = user.getDisplayName();
					
					// Users of type 1 get the landline template around the formatted number, which
					// is what getView later looks for.
					if (user.getType() == 1) {
						resultItrm.item2 = GlobalData.app().getString(R.string.str_tele_phone, VTPhoneNumUtils.formatPhoneNum(user.getPhoneNumber()));
					} else {
						resultItrm.item2 = VTPhoneNumUtils.formatPhoneNum(user.getPhoneNumber());
					}
					
					resultList.add(resultItrm);
				}

				return resultList;
			}

			@Override
			protected void onPostExecute(ArrayList<SearchResult> result) {
				super.onPostExecute(result);
				
				mLoadingFooter.setVisibility(View.GONE);
				
				mAdapter.setResultList(result);
				if (result == null || result.isEmpty()) {
					// Shows the no-result message with the searched key highlighted inside it.
					mNoSearchTv.setVisibility(View.VISIBLE);
					// 无匹配结果
					CommonUtils.highlightKeyword(mNoSearchTv,
							 getString(R.string.str_no_search_result, key), key,
							getResources().getColor(R.color.red));
				}
				
			}
		};
		AsyncTaskUtils.exe(mQueryTask);
	}

	private void cancelQueryTask() {
		// Cancels only while RUNNING, with interruption allowed; a finished task is left as it is.
		if (mQueryTask != null && mQueryTask.getStatus() == Status.RUNNING) {
			mQueryTask.cancel(true);
		}
	}

	/**
	 * Reads every thread row into a list. For each row it builds a search index from the group
	 * name (or the default group name) or the user's name, plus the phone number for one-to-one
	 * threads, and puts it into SEARCH_MAP under the target id, replacing any earlier entry. The
	 * cursor is closed in finally even if building a Thread throws.
	 */
	private ArrayList<Thread> loadThreadData() {
		Cursor cursor = null;
		ArrayList<Thread> list = new ArrayList<Thread>();
		try {
			cursor = ThreadDao.getInstance().query(ThreadDao.FULL_PROJECTION, null, null, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				do {
					Thread thread = new Thread(cursor);
					list.add(thread);
					SearchIndexItem indexItem = new SearchIndexItem();
					
					// 添加名字
					String name = "";
					if (thread.getTargeGroup() != null) {
						if (!TextUtils.isEmpty(thread.getTargeGroup().getName())) {
							name = thread.getTargeGroup().getName();
						} else {
							name = thread.getTargeGroup().getDefaultGroupName();
						}
					} else if (thread.getTargetUser() != null) {
						name = thread.getTargetUser().getName();
					}
					SearchIndexItem.generateSearchKeys(name, indexItem); 
					
					// 添加手机号
					if (thread.getBuddyType() == 0 && thread.getTargetUser() != null) {
						SearchIndexItem.generateSearchKeyByPhoneNum(thread.getTargetUser().getPhoneNumber(), indexItem);
					}
					
					SEARCH_MAP.put(thread.getTarget(), indexItem);
					
				} while(cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * Works in two passes: first it gathers the target ids whose index matches mCurrentSearchKey,
	 * then it keeps the threads of mThreadList with those ids. Entries in the static map from
	 * threads outside this fragment's list are therefore never returned. The kept threads are
	 * sorted by Thread's natural order.
	 */
	private ArrayList<Thread> searchThread() {
		ArrayList<Thread> resultList = new ArrayList<Thread>();
		if (SEARCH_MAP != null) {
			Set<Long> result = new HashSet<Long>();
			for (Map.Entry<Long, SearchIndexItem> entry : SEARCH_MAP.entrySet()) {
				if (entry.getValue().isMatch(mCurrentSearchKey)) {
					result.add(entry.getKey());
				}
			}
			
			if (mThreadList != null) {
				for (Thread thread : mThreadList) {
					if (result.contains(thread.getTarget())) {
						resultList.add(thread);
					}
				}
			}
		}
		Collections.sort(resultList);
		return resultList;
	}

	/**
	 * Queries users for the key with type set {2}, then sorts so that type 2 users come before
	 * others, and uses UserCache.compareUser within each group. It then drops null entries, users
	 * whose number contains the account's own number, and users already present in targets; with
	 * targets [42], a user with voipID 42 is left out.
	 */
	private ArrayList<User> searchContacts(ArrayList<Long> targets) {
		Set<Integer> userTypeList = new HashSet<Integer>();
		userTypeList.add(2);
		ArrayList<User> orgList = SearchUserDao.getInstance().query(mCurrentSearchKey, userTypeList);
		
		Collections.sort(orgList, new Comparator<User>() {

			@Override
			public int compare(User lhs, User rhs) {
				if (lhs.getType() == 2 &&
						rhs.getType() != 2) {
					return -1;
				} 
				if (lhs.getType() != 2 &&
						rhs.getType() == 2) {
					return 1;
				}
				
				return UserCache.compareUser(lhs, rhs);
			}
			
		});
		ArrayList<User> list = new ArrayList<User>();

		Set<Long> keys = new HashSet<Long>();
		
		String myPhoneNumber = VTAccountManager.getInstance().getPhoneNumber();
		
		for (User user : orgList) {
			
			if (user == null) {
				continue;
			}
			
			if (user.getPhoneNumber() != null && user.getPhoneNumber().contains(myPhoneNumber)) {
				continue;
			}

			if (targets == null || !targets.contains(user.getVoipID())) {
				list.add(user);
			}
		}
		// orgList is cleared once the kept users have been copied into the new list.
		orgList.clear();

		return list;
	}

	/**
	 * Returns a recycled row to its neutral state: empty texts, no image, header hidden and
	 * divider shown.
	 */
	static void resetViewHolder(ViewHolder holder) {
		holder.name.setText("");
		holder.summary.setText("");
		holder.avatar.setImageDrawable(null);
		holder.firstLetterIndex.setVisibility(View.GONE);
		holder.line.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds this fragment into the activity's content_layout container through the navigation
	 * helper.
	 */
	public static void openSearchLocalFragment(FragmentActivity fragmentActivity) {
		FragmentNaviUtils.addFragment(fragmentActivity, R.id.content_layout, SearchLocalFragment.class, null, 
				true, true, true);
	}
}
