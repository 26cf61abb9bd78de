/*
 * Base for the chat row holders. initHolder looks up the name, text, image and cover views from a
 * row layout, and subclasses override processView and the two setter hooks, which do nothing here.
 * initHolder must run before processView, since the subclasses use these fields without a null
 * check.
 */
package com.mi.suliao.business.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.mi.suliao.R;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.view.ChatListView;
import com.mi.suliao.business.view.DrawSideLineTextView;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.MLTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TalkInfoBaseItem {
	public DrawSideLineTextView nameTv;
	public DrawSideLineTextView textView;
	public ImageView imageView;
	
	public boolean isAnimationing = false;
	public MLTextView textCover;
	/**
	 * Expects a row layout that contains all four ids; a missing id leaves its field null.
	 */
	public void initHolder(View v) {
	    nameTv = (DrawSideLineTextView) v.findViewById(R.id.tv_name);
	    textView = (DrawSideLineTextView) v.findViewById(R.id.tv_text);
	    imageView = (ImageView) v.findViewById(R.id.img_image);
	    textCover = (MLTextView) v.findViewById(R.id.tv_text_cover);
	}
	
	public void setDataChangeListener(List<ChatListView.ChatViewDataChangeListener> chatViewDataChangeListeners) {
	}

    public void setUploadPhotoPercentMap(Map<Long, PhotoUploadItem> photoUploadItemMap){

    }

    public void processView(Context context,ChatMessage item, Map<String, User> groupMemberHashMap, Map<String, Integer> colorToId,ArrayList<ChatMessage> list,ImageWorker worker,int position) {
	}
}
