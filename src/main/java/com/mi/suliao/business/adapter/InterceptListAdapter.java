/*
 * Lists InterceptThread entries. Each row shows the target user's name through the phone
 * formatter, the entry's time formatted by DateTimeUtils, and the user's round avatar or a fixed
 * image. The divider is hidden on the last row only. setImageWorker must be called before rows are
 * shown, and the caller refreshes the list after setting it.
 */
package com.mi.suliao.business.adapter;

import android.content.Context;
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
import com.mi.suliao.business.database.pojo.InterceptThread;
import com.mi.suliao.business.utils.AvatarUtils;
import com.mi.suliao.business.utils.DateTimeUtils;
import com.mi.suliao.business.utils.RoundAvatarFilter;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.business.view.HttpImage;
import com.mi.suliao.business.view.ImageWorker;

import java.util.ArrayList;

public class InterceptListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ImageWorker mImageWorker;
	private AvatarBmpCache mAvatarBmpCache;
	private ArrayList<InterceptThread> mInterceptThreadList;

	public InterceptListAdapter(Context context) {
		super();
		mInflater = LayoutInflater.from(context);
	}

	public void setImageWorker(ImageWorker iw, AvatarBmpCache abc) {
		mImageWorker = iw;
		mAvatarBmpCache = abc;
	}

	/**
	 * Keeps the list by reference and does not call notifyDataSetChanged.
	 */
	public void setInterceptThreadList(
			ArrayList<InterceptThread> interceptThreadList) {
		mInterceptThreadList = interceptThreadList;
	}

	@Override
	public int getCount() {
		return mInterceptThreadList == null ? 0 : mInterceptThreadList.size();
	}

	@Override
	public Object getItem(int position) {
		return mInterceptThreadList == null ? null : mInterceptThreadList
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// Out-of-range positions return convertView without binding it.
		if (position < getCount()) {
			if (convertView == null) {
				convertView = mInflater
						.inflate(2130903107, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.avatar = (ImageView) convertView
						.findViewById(R.id.avatar);
				viewHolder.time = (TextView) convertView.findViewById(R.id.time);
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				viewHolder.line = convertView.findViewById(R.id.line);
				convertView.setTag(2130903107, viewHolder);
			}

			final ViewHolder holder = (ViewHolder) convertView
					.getTag(2130903107);
			resetViewHolder(holder);

			InterceptThread interceptThread = (InterceptThread) getItem(position);
			convertView.setTag(interceptThread);
			if (interceptThread != null) {
				// With 4 entries, only row 3 loses its divider; resetViewHolder restores it on
				// every other row.
				if (position == getCount() - 1) {
					holder.line.setVisibility(View.GONE);
				}

				// getTargetUser is dereferenced without a check, so every entry needs a target
				// user.
				holder.name.setText(VTPhoneNumUtils.formatPhoneNum(interceptThread.getTargetUser().getName()));
				holder.time.setText(DateTimeUtils.formatTimeString(
						GlobalData.app(), interceptThread.getTime()));
				// Cancels any earlier load on the recycled avatar view before setting the new one.
				mImageWorker.cancel(holder.avatar);
				if (!TextUtils.isEmpty(interceptThread.getTargetUser().getAvatarUrl())) {
					HttpImage hi = new HttpImage(AvatarUtils.getAvatarThumbnailUrl_320(interceptThread.getTargetUser().getAvatarUrl()), interceptThread.getTargetUser().getAvatarUrl());
					hi.filter = new RoundAvatarFilter();
					hi.loadingBitmap = mAvatarBmpCache.getDefaultLoadingBmp();
					mImageWorker.loadImage(hi, holder.avatar);
				} else {
					holder.avatar.setImageResource(2130837819);
				}
			}
		}
		return convertView;
	}

	/**
	 * Clears every bound field, since recycled rows carry the previous entry's values.
	 */
	static void resetViewHolder(ViewHolder holder) {
		holder.name.setText("");
		holder.time.setText("");
		holder.avatar.setImageDrawable(null);
		holder.line.setVisibility(View.VISIBLE);
	}

	static class ViewHolder {
		public ImageView avatar;
		public TextView name;
		public TextView time;
		public View line;
	}
}
