/*
 * Flattens chat messages into one list for the image viewer, with one ImageViewData per attachment
 * in message order. Each entry is tagged with its message and message id. The selection index is
 * stored as given and returned unchanged.
 */
package com.mi.suliao.business.adapter;

import com.mi.suliao.business.activity.ImageViewAndDownloadActivity;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.data.ImageViewData;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.utils.ImageViewMemCacheKeyComputerFactory;

import java.util.ArrayList;
import java.util.List;

public class ListImageViewDataApapter extends ImageViewAndDownloadActivity.ImageViewDataAdapter {

	private ArrayList<ImageViewData> mAryData;
	/**
	 * Returned as given, with no adjustment for messages that have several or no attachments.
	 * Messages with 2 and 1 attachments yield entries 0 to 2.
	 */
	private int defaultSelection;


	public ListImageViewDataApapter(List<ChatMessage> chats, int curSelection) {
		defaultSelection = curSelection;
		mAryData = new ArrayList<ImageViewData>();
		for(ChatMessage chatMessage : chats) {
			List<Attachment> atts = chatMessage.getContents();
			for(Attachment attr : atts) {
				ImageViewData data = new ImageViewData(attr);
				data.setMsgId(chatMessage.getMsgId());
				data.setChatMessage(chatMessage);
				mAryData.add(data);
			}
		}
	}

	@Override
	public int getCount() {
		return mAryData.size();
	}

	@Override
	public ImageViewData getData(int position) {
		return mAryData.get(position);
	}

	@Override
	public String getThumbnailMemCacheKey(ImageViewData data) {
		// Every entry's thumbnail key comes from the same computer the factory returns for
		// argument 1.
		return ImageViewMemCacheKeyComputerFactory.getComputer(1).computeMemCachKey(data);
	}

	@Override
	public int getDefaultSelection() {
		return defaultSelection;
	}
	
}
