/*
 * Binds users to a contact list with two row modes, chosen by whether a search key is set. Without
 * a key, rows are grouped under the uppercase Pinyin first letter of the display name, with a
 * header at each letter change. With a key, the display name is highlighted and one fixed header
 * string marks where the rows of type 2 end and other types begin. In that mode the divider is
 * also hidden on the last type-2 row before the change. setImageWorker must be called before any
 * row with a user is shown.
 */
package com.mi.suliao.business.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.mi.suliao.business.view.HttpImage;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.pinyin.PinyinUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Activity mActivity;
	private ImageWorker mImageWorker;
	private AvatarBmpCache mAvatarBmpCache;
	private ArrayList<User> mUserList;
	/**
	 * Cleared at the start of every getView call, so it holds at most the entry for the row just
	 * bound.
	 */
	private Map<Integer, String> mIndex = new HashMap<Integer, String>();
	private String mSearchKey;
	private CharSequence[] mSearchKeyAry;

	public ContactListAdapter(Activity activity) {
		super();
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
	}

	public void setImageWorker(ImageWorker imageWorker, AvatarBmpCache avatarBmpCache) {
		mImageWorker = imageWorker;
		mAvatarBmpCache = avatarBmpCache;
	}

	public void setSearchKey(String key) {
		mSearchKey = key;
		mSearchKeyAry = CommonUtils.getCharSequenceArray(key);
	}

	/**
	 * Does not call notifyDataSetChanged; the caller must refresh after setting a list.
	 */
	public void setUserList(ArrayList<User> users) {
		mUserList = users;
	}

	public ArrayList<User> getUserList() {
		return mUserList;
	}

	@Override
	public int getCount() {
		return mUserList == null ? 0 : mUserList.size();
	}

	@Override
	public Object getItem(int position) {
		return mUserList == null ? null : mUserList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// For a position outside the list, convertView is returned untouched, even when it is
		// null.
		if (position < getCount()) {
			mIndex.clear();
			if (null == convertView) {
				convertView = mInflater.inflate(2130903083, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				viewHolder.firstLetterIndex = (TextView) convertView.findViewById(R.id.first_letter_index);
				viewHolder.line = convertView.findViewById(R.id.line);
				// Keyed tag for the holder, leaving the plain tag for the User.
				convertView.setTag(2130903083, viewHolder);
			}

			final ViewHolder holder = (ViewHolder) convertView.getTag(2130903083);
			resetViewHolder(holder);

			final User user = (User) getItem(position);
			convertView.setTag(user);

			if (user != null) {
				// 如指定搜索key，使用displaceName，高亮搜索字符串
				if (TextUtils.isEmpty(mSearchKey)) {
					// 首位索引
					char letter = PinyinUtils.getFirstLetterByName(user
							.getDisplayName());
					mIndex.put(position, String.valueOf(letter).toUpperCase());

					// Example: display names Anna, Ann, Bob give letter headers on rows 0 and 2
					// only.
					if (position == 0) {
						holder.firstLetterIndex.setVisibility(View.VISIBLE);
						holder.firstLetterIndex.setText(String.valueOf(letter)
								.toUpperCase());
					} else {
						User lastUser = (User) getItem(position - 1);
						if (lastUser != null) {
							if (letter != PinyinUtils
									.getFirstLetterByName(lastUser.getDisplayName())) {
								holder.firstLetterIndex
										.setVisibility(View.VISIBLE);
								holder.firstLetterIndex.setText(String.valueOf(
										letter).toUpperCase());
							}
						}
					}

					holder.name.setText(user
							.getDisplayName());
				} else {
					// A search header appears on row 0 only if that row's type is not 2, and
					// elsewhere only where a type-2 row is followed by another type. Types 2, 2,
					// 1, 1 put one header on row 2, and types 1, 1 put it on row 0.
					if (position == 0) {
						if (user.getType() != 2) {
							holder.firstLetterIndex.setVisibility(View.VISIBLE);
							holder.firstLetterIndex.setText(GlobalData.app()
									.getString(2131427752));
						}
					} else {
						User lastUser = (User) getItem(position - 1);
						if (lastUser != null) {
							if (lastUser.getType() != user.getType() 
									&& lastUser.getType() == 2) {
								holder.firstLetterIndex
								.setVisibility(View.VISIBLE);
								holder.firstLetterIndex.setText(GlobalData.app()
										.getString(2131427752));
							}
						}
					}
					
					// With types 2, 2, 1, 1 the divider under row 1 is hidden, so the header on
					// row 2 separates the two blocks.
					if ((position + 1) < getCount()) {
						User nextUser = (User) getItem(position + 1);
						if (nextUser != null) {
							if (nextUser.getType() != user.getType()
									&& user.getType() == 2){
								holder.line.setVisibility(View.GONE);
								
							}
						}
					}
					
					CommonUtils.highlightKeyword(holder.name,
							user.getDisplayName(), mSearchKeyAry,
							mActivity.getResources().getColor(
									2131230819), true, true);
				}
				
				// Stops a pending avatar load on the recycled view before a new one starts.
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
			}
		}
		return convertView;
	}

	static void resetViewHolder(ViewHolder holder) {
		holder.name.setText("");
		holder.avatar.setImageDrawable(null);
		holder.firstLetterIndex.setVisibility(View.GONE);
		holder.line.setVisibility(View.VISIBLE);
	}

	static class ViewHolder {
		public ImageView avatar;
		public TextView name;
		public TextView firstLetterIndex;
		public View line;
	}
}
