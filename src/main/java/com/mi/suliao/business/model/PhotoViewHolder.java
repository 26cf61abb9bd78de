/*
 * Binds a photo chat message into a reused list-row holder. processView sets the sender label,
 * sizes and loads the first attachment's image, and shows a cover that reflects the upload state
 * found in a shared map keyed by message id. The owner supplies that map and the listener list
 * through setUploadPhotoPercentMap and setDataChangeListener. Tapping a failed cover asks the
 * listeners to restart the upload, and tapping the image opens a viewer over all photo messages of
 * the list copied at the last bind.
 */
package com.mi.suliao.business.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mi.suliao.R;
import com.mi.suliao.business.activity.ImageViewAndDownloadActivity;
import com.mi.suliao.business.adapter.ListImageViewDataApapter;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.LimitedAvatarFilter;
import com.mi.suliao.business.utils.StatisticWorkerKey;
import com.mi.suliao.business.utils.StatisticsWorker;
import com.mi.suliao.business.view.ChatListView;
import com.mi.suliao.business.view.ComposeFileImage;
import com.mi.suliao.business.view.ComposeHttpImage;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.log.VoipLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoViewHolder extends TalkInfoBaseItem {
    private String TAG = "PhotoViewHolder";
    private Context mContext;
    /**
     * Copy of the list given at the last bind; the image click handler reads it later, so it
     * reflects that bind rather than later changes to the caller's list.
     */
    private ArrayList<ChatMessage> msgList = new ArrayList<ChatMessage>();
    private ArrayList<ChatMessage> bigPhotoList = new ArrayList<ChatMessage>();
    private int currentPosition = 0;
    private Map<Long, PhotoUploadItem> uploadPhotoPercentMap = new HashMap<Long, PhotoUploadItem>();
    private Drawable mCoverBackground;

    /**
     * Replaced as a whole by setDataChangeListener; the retry click synchronizes on whichever list
     * object is stored when it runs.
     */
    protected List<ChatListView.ChatViewDataChangeListener> chatViewDataChangeListenerList = new ArrayList<ChatListView.ChatViewDataChangeListener>();

    @Override
    public void processView(Context context, final ChatMessage chat, Map<String, User> groupMemberHashMap,
            final Map<String, Integer> idToColorMap, final ArrayList<ChatMessage> list, final ImageWorker imgWorker,
            final int position) {
        // Visibility is reset before the null check, so even an early return leaves the row in
        // photo layout.
        textCover.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);

        if (context == null || chat == null || imgWorker == null || list == null) {
            return;
        }
        msgList.clear();
        msgList.addAll(list);
        mContext = context;

        PhotoUploadItem photoUploadItem = null;
        if (uploadPhotoPercentMap != null) {
            photoUploadItem = uploadPhotoPercentMap.get(chat.getMsgId());
        }
        // A new holder binds each time while the view is reused, so the layout's background is
        // kept on the view itself before the failure branch first replaces it.
        if (textCover.getTag() == null) {
            textCover.setTag(textCover.getBackground());
        }
        mCoverBackground = (Drawable) textCover.getTag();
        // No entry for this message id means there is no upload to show, so the cover is hidden
        // and the plain image shows.
        if (photoUploadItem == null) {
            textCover.setVisibility(View.GONE);
        } else {
            textCover.setVisibility(View.VISIBLE);
            if (photoUploadItem.getStatus() == PhotoUploadItem.UpdatePhotoStatus.process) {
                textCover.setBackgroundDrawable(mCoverBackground);
                // Clearing the click listener matters because the reused view may still carry a
                // retry listener from an earlier failed bind.
                textCover.setOnClickListener(null);
                textCover.setText(photoUploadItem.getUploadPercent() + "%");
            } else if (photoUploadItem.getStatus() == PhotoUploadItem.UpdatePhotoStatus.success) {
                textCover.setBackgroundDrawable(mCoverBackground);
                textCover.setOnClickListener(null);
                textCover.setText(photoUploadItem.getUploadPercent() + "%");
                VoipLog.d(TAG, "PhotoViewHolder item upload success");
            } else if (photoUploadItem.getStatus() == PhotoUploadItem.UpdatePhotoStatus.failture) {
                textCover.setText("");
                textCover.setBackgroundResource(R.drawable.photo_upload_failture_bg);
                // For each registered listener, hides the cover and asks that listener to restart
                // the upload with the message and its attachments; with an empty list the click
                // does nothing.
                textCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        synchronized (chatViewDataChangeListenerList) {
                            for (ChatListView.ChatViewDataChangeListener listener : chatViewDataChangeListenerList) {
                                view.setVisibility(View.GONE);
                                listener.onStartUploadPhoto(chat, chat.getContents());
                            }
                        }
                    }
                });
            }
        }

        // The message must carry at least one attachment, since get(0) is read without a size
        // check.
        List<Attachment> attachmentList = chat.getContents();
        nameTv.setVisibility(View.VISIBLE);
        setName(chat, groupMemberHashMap, idToColorMap);
        setImageView(imgWorker, chat, attachmentList.get(0), imageView, position);
    }

    /**
     * A sender with a mapped color gets that color with the flag true, an unmapped sender gets
     * flag false and its id, and with no map the id is passed with flag true. The label is the
     * own-account string for the current user, otherwise the member's display name, so
     * groupMemberHashMap must be non-null for other senders.
     */
    private void setName(ChatMessage chat, Map<String, User> groupMemberHashMap, Map<String, Integer> idToColorIdMap) {
        if (idToColorIdMap != null) {
            if (idToColorIdMap.get(String.valueOf(chat.getSender())) != null) {
                nameTv.setDrawSideLine(true, idToColorIdMap.get(String.valueOf(chat.getSender())));
            } else {
                nameTv.setDrawSideLine(false, chat.getSender());
                VoipLog.d(TAG, "start colorToIdMap sender = " + chat.getSender());
            }
        } else {
            nameTv.setDrawSideLine(true, chat.getSender());
        }

        if (chat.getSender() == VTAccountManager.getInstance().getVoipIdAsLong()) {
            nameTv.setText(GlobalData.app().getString(R.string.chat_me) + ":");
        } else {
            User user = groupMemberHashMap.get(String.valueOf(chat.getSender()));
            if (user != null && !TextUtils.isEmpty(user.getDisplayName())) {
                nameTv.setText(user.getDisplayName() + ":");
            } else {
                nameTv.setText("");
                VoipLog.e(TAG + ", setName user not in groupMemberHashMap,senderId:" + chat.getSender());
            }
        }

    }

    /**
     * Fits an attachment into a box whose longer side is DEFAULT_MAX_SIZE, keeping the aspect
     * ratio and raising the shorter side to at least DEFAULT_MIN_SIZE; squares get MAX on both
     * sides. For 400x200 the width is MAX and the height is MAX*200/400, half of MAX, unless that
     * falls below MIN.
     */
    public static int[] calculateSize(int attWidth, int attHeight) {
        int dw = 0;
        int dh = 0;
        if (attWidth > attHeight) {
            dw = LimitedAvatarFilter.DEFAULT_MAX_SIZE;
            dh = (int) (dw * attHeight * 1.0 / attWidth);
            if (dh < LimitedAvatarFilter.DEFAULT_MIN_SIZE)
                dh = LimitedAvatarFilter.DEFAULT_MIN_SIZE;
        } else if (attWidth < attHeight) {
            dh = LimitedAvatarFilter.DEFAULT_MAX_SIZE;
            dw = (int) (dh * attWidth * 1.0 / attHeight);
            if (dw < LimitedAvatarFilter.DEFAULT_MIN_SIZE)
                dw = LimitedAvatarFilter.DEFAULT_MIN_SIZE;
        } else {
            dw = LimitedAvatarFilter.DEFAULT_MAX_SIZE;
            dh = LimitedAvatarFilter.DEFAULT_MAX_SIZE;
        }
        int[] sizes = {
                dw, dh
        };
        return sizes;
    }

    /**
     * Keeps the width at fixWidth and scales the height by the aspect ratio, clamped to
     * [minHeight, maxHeight]. For 300x600 with fixWidth 200, min 100 and max 300, the height is
     * 200*600/300 = 400, which is clamped to 300, giving {200, 300}. If attWidth is 0, the double
     * division gives infinity or NaN, which casts to Integer.MAX_VALUE or 0 before the clamp.
     */
    public static int[] calculateSize(int attWidth, int attHeight, int fixWidth, int minHeight, int maxHeight) {
        int dw = fixWidth;
        int dh = (int) (dw * attHeight * 1.0 / attWidth);

        if (dh < minHeight)
            dh = minHeight;
        else if (dh > maxHeight)
            dh = maxHeight;

        int[] sizes = {
                dw, dh
        };
        return sizes;
    }

    private void setImageView(ImageWorker imageWorker, final ChatMessage chat, final Attachment att, ImageView imgView,
            final int position) {
        // Cancelling the pending load before clearing the bitmap keeps a load started for this
        // view's previous message from landing on the new one.
        imageWorker.cancel(imgView);
        imgView.setImageBitmap(null);

        if (att != null) {
        ViewGroup.LayoutParams lp = imgView.getLayoutParams();
        int[] size = calculateSize(att.width, att.height);
        lp.width = size[0];
        lp.height = size[1];
        imgView.setLayoutParams(lp);
        // The cover gets the same layout params as the image, so the percent or failure overlay
        // matches the photo's size.
        textCover.setLayoutParams(lp);
            // A local copy that still exists on disk is preferred; otherwise the image is fetched
            // over HTTP using the attachment and message id.
            if (!TextUtils.isEmpty(att.localPath) && new File(att.localPath).exists()) {
                ComposeFileImage img = new ComposeFileImage(att.localPath, imgView.getMeasuredWidth(),
                        imgView.getMeasuredHeight(), att.url);
                imageWorker.loadImage(img, imgView);
            } else {
                ComposeHttpImage hi = new ComposeHttpImage(att, chat.getMsgId(), true);
                hi.getFromHttp = true;
                imageWorker.loadImage(hi, imgView);
            }

            imgView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.T1_BTN_PIC, 1L);
                    bigPhotoList.clear();
                    // Counts the photo messages before the tapped position to get its index among
                    // photos. For types [2,1,2,2] tapped at position 3, bigPhotoList holds
                    // positions 0, 2 and 3, and currentPosition becomes 2.
                    currentPosition = 0;
                    for (int k = 0; k < msgList.size(); k++) {
                        ChatMessage tempChat = msgList.get(k);
                        // message type 2: photo message
                        if (tempChat.getMsgType() == 2) {
                            bigPhotoList.add(tempChat);
                            if (k < position) {
                                currentPosition++;
                            }
                        }
                    }
                    ListImageViewDataApapter adapter = new ListImageViewDataApapter(bigPhotoList, currentPosition);
                    // mContext must be an Activity here, since it is cast to start the viewer with
                    // the photo list and start index.
                    Intent open = new Intent(mContext, ImageViewAndDownloadActivity.class);
                    open.putExtra("ext_data_adapter", adapter);
                    open.putExtra("extra_source", 2);
                    ((Activity) mContext).startActivity(open);
                }
            });

        } else {
            VoipLog.w("ChatViewDataAdater chat.getFirstContent() is null!");
        }
    }

    @Override
    public void setDataChangeListener(List<ChatListView.ChatViewDataChangeListener> chatViewDataChangeListeners) {
        // Stores the caller's list object itself, so later additions by the caller reach the retry
        // handler.
        chatViewDataChangeListenerList = chatViewDataChangeListeners;
    }

    @Override
    public void setUploadPhotoPercentMap(Map<Long, PhotoUploadItem> photoUploadItemMap) {
        // Stores the shared map itself; entries the owner writes into it show on the next bind of
        // that message.
        uploadPhotoPercentMap = photoUploadItemMap;
    }
}
