/*
 * Wraps a single image URL as a one-item data source for the image viewer activity, giving it a
 * JPG attachment at index 0.
 */
package com.mi.suliao.business.adapter;

import com.mi.suliao.business.activity.ImageViewAndDownloadActivity;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.data.ImageViewData;

import java.util.ArrayList;

public class UserProfileImageViewDataAdapter extends ImageViewAndDownloadActivity.ImageViewDataAdapter {
    private ArrayList<ImageViewData> mDataList = new ArrayList<ImageViewData>();
    private int mCurrentSelection;

    public UserProfileImageViewDataAdapter(String url) {
        Attachment att = new Attachment();
        att.url = url;
        att.mimeType = "image/JPG";
        ImageViewData data = new ImageViewData(att);
        mDataList.add(data);
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public ImageViewData getData(int position) {
        // An out-of-range index returns null instead of throwing.
        if (position >= 0 && position < mDataList.size()) {
            return mDataList.get(position);
        }
        return null;
    }

    @Override
    public int getDefaultSelection() {
        // The field is never assigned, so this returns Java's default of 0, which is the only
        // item.
        return mCurrentSelection;
    }
}
