/*
 * Binds a list of User objects to the rows of a multi-select contact list and keeps a capped set
 * of chosen users. getView fills each row from mUserList. It shows a letter header wherever the
 * Pinyin first letter of the name changes, and it highlights the search key when one is set. It
 * also picks the check image from the selection state and the cap. Tapping either the row or its
 * check image goes through changeSeletedState, which updates mSelectedUsers, notifies the listener
 * and redraws every row. setImageWorker must be called before any row with a user is shown,
 * because getView uses both objects without null checks.
 */
package com.mi.suliao.business.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.AvatarBmpCache;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.utils.AvatarUtils;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.RoundAvatarFilter;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.business.view.HttpImage;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.pinyin.PinyinUtils;

import java.util.ArrayList;
import java.util.List;

public class ChooseMultiUsersAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private LayoutInflater mInflater;
	private Activity mActivity;
	private ImageWorker mImageWorker;
	private AvatarBmpCache mAvatarBmpCache;
	private ArrayList<User> mUserList;
	/**
	 * Holds users in the order they were chosen; contains and remove match entries by User.equals.
	 */
	private ArrayList<User> mSelectedUsers = new ArrayList<User>();
	/**
	 * Stays 0 until setMaxChoosed is called, and with 0 no user can ever be added.
	 */
	private int mMaxChoosedUsers;

	private OnChooseItemListener mOnChooseItemListener = null;
	private String mSearchKey;
	/**
	 * Array form of mSearchKey built by CommonUtils.getCharSequenceArray, passed as-is to
	 * highlightKeyword.
	 */
	private CharSequence[] mSearchKeyAry;

	public ChooseMultiUsersAdapter(Activity activity) {
		super();
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
	}

	/**
	 * Does not refresh the list, so the caller must call notifyDataSetChanged for rows to pick up
	 * the new key.
	 */
	public void setSearchKey(String key){
		mSearchKey = key;
		mSearchKeyAry = CommonUtils.getCharSequenceArray(key);
	}

	public void setImageWorker(ImageWorker imageWorker, AvatarBmpCache avatarBmpCache) {
		mImageWorker = imageWorker;
		mAvatarBmpCache = avatarBmpCache;
	}
	
	public void setMaxChoosed(int num) {
		mMaxChoosedUsers = num;
	}

	/**
	 * Keeps the caller's list by reference, so later edits to it need another
	 * notifyDataSetChanged.
	 */
	public void setUserList(ArrayList<User> list) {
		mUserList = list;
		notifyDataSetChanged();
	}

	public void setOnChooseItemListener(OnChooseItemListener listener) {
		this.mOnChooseItemListener = listener;
	}
	
	public List<User> getUserList() {
		return mUserList;
	}

	/**
	 * Returns the live selection list, and any change a caller makes to it alters the check state
	 * drawn on the next refresh.
	 */
	public ArrayList<User> getSelectedUsers() {
		return mSelectedUsers;
	}

	@Override
	public int getCount() {
		return mUserList == null ? 0 : mUserList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The holder goes under a keyed tag (the same number passed to inflate), which leaves the
		// plain tag free for the User that onItemClick reads.
		if (convertView == null) {
			convertView = mInflater.inflate(2130903066, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.selected = (ImageView) convertView.findViewById(R.id.selected);
			viewHolder.firstLetterIndex = (TextView) convertView.findViewById(R.id.first_letter_index);
			viewHolder.line = convertView.findViewById(R.id.line);
			convertView.setTag(2130903066, viewHolder);
		}

		final ViewHolder holder = (ViewHolder) convertView.getTag(2130903066);
		// Recycled views keep the previous row's header, text and images, so every field is reset
		// before binding.
		resetViewHolder(holder);

		final User user = (User) getItem(position);
		convertView.setTag(user);

		if (user != null) {
            char letter = PinyinUtils.getFirstLetterByName(user.getName());

			// Headers assume the list is sorted by first letter: names starting A, A, B get
			// headers only on rows 0 and 2.
			if (position == 0) {
				holder.firstLetterIndex.setVisibility(View.VISIBLE);
				holder.firstLetterIndex.setText(String.valueOf(letter).toUpperCase());
			} else {
				User lastUser = (User) getItem(position - 1);
				if (lastUser != null) {
					if (letter != PinyinUtils.getFirstLetterByName(lastUser.getName())) {
						holder.firstLetterIndex.setVisibility(View.VISIBLE);
						holder.firstLetterIndex.setText(String.valueOf(letter).toUpperCase());
					}
				}
			}

			// Without a search key the raw name is shown through the phone formatter, and with a
			// key the display name is highlighted instead.
			if (TextUtils.isEmpty(mSearchKey)) {
				holder.name.setText(VTPhoneNumUtils.formatPhoneNum(user.getName()));
			} else {
				CommonUtils.highlightKeyword(holder.name, user.getDisplayName(), mSearchKeyAry,
						mActivity.getResources().getColor(2131230819), true, true);
			}

			// Cancels any load still pending for this recycled ImageView, so a late avatar from an
			// earlier user cannot land here.
			mImageWorker.cancel(holder.avatar);
			if (!TextUtils.isEmpty(user.getAvatarUrl())) {
				HttpImage hi = new HttpImage(AvatarUtils.getAvatarThumbnailUrl_320(user.getAvatarUrl()), user.getAvatarUrl());
				hi.filter = new RoundAvatarFilter();
				hi.loadingBitmap = mAvatarBmpCache.getDefaultLoadingBmp();
				mImageWorker.loadImage(hi, holder.avatar);
			}
			else {
				holder.avatar.setImageResource(2130837819);
			}

			// There are three states: selected, unselected with the cap reached (for example max 3
			// with 3 chosen), and unselected but choosable.
			if (!mSelectedUsers.contains(user)) {
				if (mSelectedUsers.size() >= mMaxChoosedUsers) {
					holder.selected.setImageResource(2130837766);
				} else {
					holder.selected.setImageResource(2130837767);
				}
			} else {
				holder.selected.setImageResource(2130837769);
			}

			// Each bind attaches a fresh listener that captures this row's user.
			holder.selected.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					changeSeletedState(user);
				}

			});
		}

		return convertView;
	}

	@Override
	public Object getItem(int position) {
		return mUserList == null ? null : mUserList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private void resetViewHolder(ViewHolder viewHolder) {
		viewHolder.avatar.setImageDrawable(null);
		viewHolder.name.setText("");
		viewHolder.selected.setImageResource(2130837768);
		viewHolder.firstLetterIndex.setVisibility(View.GONE);
		viewHolder.line.setVisibility(View.VISIBLE);
	}

	/**
	 * Both callbacks run after mSelectedUsers has changed and before the list is redrawn.
	 */
	public static interface OnChooseItemListener {
		void onChooseItem(User user);

		void onAntiChooseItem(User user);
	}

	private static class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView firstLetterIndex;
		ImageView selected;
		View line;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Relies on getView having stored the row's User as the view's plain tag.
		User user = (User)view.getTag();
		this.changeSeletedState(user);
	}
	
	/**
	 * Removing is always allowed. Adding when the size already equals the cap only shows a toast
	 * with mMaxChoosedUsers formatted in, and it changes nothing.
	 */
	public void changeSeletedState(User user) {
		if (mSelectedUsers.contains(user)) {
			mSelectedUsers.remove(user);

			if (mOnChooseItemListener != null) {
				mOnChooseItemListener.onAntiChooseItem(user);
			}
			notifyDataSetChanged();
		} else {
			if (mSelectedUsers.size() >= mMaxChoosedUsers) {
				ToastUtils.showToast(GlobalData.app().getApplicationContext(), String.format(GlobalData.app().getResources().getString(
						2131427898), mMaxChoosedUsers));
			} else {
				mSelectedUsers.add(user);

				if (mOnChooseItemListener != null) {
					mOnChooseItemListener.onChooseItem(user);
				}
				notifyDataSetChanged();
			}
		}
	}
}
