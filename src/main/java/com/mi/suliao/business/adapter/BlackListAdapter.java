/*
 * Lists users, each row showing a round avatar and a formatted name, with a divider on every row
 * except the last. The list comes from setUserList and the image loader from setImageWorker.
 * setImageWorker must be called before rows with users are bound, because getView uses the worker
 * and the avatar cache without checks. Recycled rows are reset first, then filled from the User at
 * that position.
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
import com.mi.suliao.business.cache.AvatarBmpCache;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.utils.AvatarUtils;
import com.mi.suliao.business.utils.RoundAvatarFilter;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.business.view.HttpImage;
import com.mi.suliao.business.view.ImageWorker;

import java.util.ArrayList;

public class BlackListAdapter extends BaseAdapter {

    private ArrayList<User> mUserList;
    private ImageWorker mImageWorker;
    private AvatarBmpCache mAvatarBmpCache;
    private LayoutInflater mInflater;
    /**
     * Stored under the layout id as a keyed tag, so the plain tag stays free for the row's User.
     */
    static class ViewHolder {
        public ImageView avatar;
        public TextView name;
        public View line;
    }

    public BlackListAdapter(Context context){
        mInflater = LayoutInflater.from(context);
    }

    public void setImageWorker(ImageWorker imageWorker, AvatarBmpCache avatarBmpCache){
        mImageWorker = imageWorker;
        mAvatarBmpCache = avatarBmpCache;
    }

    public void setUserList(ArrayList<User> users){
        // Stores the caller's list reference without calling notifyDataSetChanged, so the caller
        // must trigger the refresh.
        mUserList = users;
    }

    @Override
    public int getCount() {
        return mUserList==null?0: mUserList.size();
    }

    @Override
    public Object getItem(int i) {
        return mUserList==null?null:mUserList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        // Positions at or past getCount return convertView unchanged, which may be null.
        if( position < getCount() ) {
            if(convertView ==null){
                convertView = mInflater.inflate(R.layout.vt_item_blacklist_adapter, null);
                ViewHolder hold = new ViewHolder();
                hold.avatar = (ImageView) convertView.findViewById(R.id.iv_blacklist_avatar);
                hold.name = (TextView) convertView.findViewById(R.id.tv_blacklist_name);
                hold.line = convertView.findViewById(R.id.blacklist_item_line);
                convertView.setTag(R.layout.vt_item_blacklist_adapter, hold);
            }

            ViewHolder hold = (ViewHolder) convertView.getTag(R.layout.vt_item_blacklist_adapter);
            // A recycled row may still hold the previous user's name, avatar or hidden divider, so
            // it is cleared before it is filled.
            resetViewHolder(hold);

            User user = (User) getItem(position);
            // The plain tag now holds this row's User, separate from the keyed ViewHolder.
            convertView.setTag(user);
            if (user != null) {
                // Only the last row hides its divider; resetViewHolder makes it visible again when
                // the row is reused.
                if(position == getCount() -1){
                    hold.line.setVisibility(View.GONE);
                }
                hold.name.setText(VTPhoneNumUtils.formatPhoneNum(user.getName()));
                // Cancels any load still pending for this ImageView so that an earlier user's
                // avatar cannot land on a recycled row.
                mImageWorker.cancel( hold.avatar );
                if (!TextUtils.isEmpty(user.getAvatarUrl())) {
                    // Loads the 320 thumbnail URL, with the full URL passed as the second
                    // argument, through a round filter, and shows the cache's default loading
                    // bitmap until it arrives.
                    HttpImage hi = new HttpImage(
                            AvatarUtils.getAvatarThumbnailUrl_320(user.getAvatarUrl()),
                            user.getAvatarUrl());
                    hi.filter = new RoundAvatarFilter();
                    hi.loadingBitmap = mAvatarBmpCache.getDefaultLoadingBmp();
                    mImageWorker.loadImage(hi, hold.avatar);
                } else {
                    // Users without an avatar URL get the bundled default picture instead of a
                    // network load.
                    hold.avatar.setImageResource(R.drawable.pic_listimg_default_inbyme);
                }
            }
        }


        return convertView;
    }

    static void resetViewHolder(ViewHolder hold){
        hold.name.setText("");
        hold.avatar.setImageDrawable(null);
        hold.line.setVisibility(View.VISIBLE);
    }
}
