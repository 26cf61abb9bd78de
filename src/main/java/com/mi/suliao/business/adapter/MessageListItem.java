/*
 * Renders one chat message as a row and handles taps on its content. The adapter must call
 * setAdapterAndInflater before bindView, because content views come from the adapter's message
 * view cache, and onFinishInflate must already have found the fixed child views. Each bindView
 * call first resets the row. It then shows or hides the timestamp and branches on the message
 * type: a centered call-log line, or a bubble with avatar whose sides follow the message
 * direction, filled with audio or video content. Audio taps play a local file through the shared
 * AudioTalkMediaPlayer, or start a download whose success callback plays the file on the UI thread
 * if the row still shows that message.
 */
package com.mi.suliao.business.adapter;

import com.mi.suliao.R;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.suliao.business.activity.VideoPlayActivity;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.cache.AvatarDataCache;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.database.ChatMessageDao;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.model.PhotoViewHolder;
import com.mi.suliao.business.utils.AttachmentUtils;
import com.mi.suliao.business.utils.AvatarUtils;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.utils.RoundAvatarFilter;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.ComposeFileImage;
import com.mi.suliao.business.view.ComposeHttpImage;
import com.mi.suliao.business.view.HttpImage;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.dialog.V6AlertDialog;
import com.mi.suliao.chat.ChatManager;
import com.mi.suliao.common.ComposeImageFilter;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.log.VoipLog;
import com.xiaomi.channel.common.audio.AudioTalkMediaPlayer;

import java.io.File;
import java.util.List;

/**
 * Implements DownloadCallback so that an audio download started by tapping this row reports back
 * to the same row, which then decides whether to play the result.
 */
public class MessageListItem extends RelativeLayout implements AttachmentUtils.DownloadCallback {
    private TextView mTimeStampTv;
    private FrameLayout mContentArea;
    private ImageView mMsgStatusIv;
    private ImageView mMsgSendStatusIv;
    private ImageView mAvatarIv;
    /**
     * Message currently bound to the row. The click listeners and dialogs read this field when
     * they fire, not when they were created, so they act on whatever message the row shows at that
     * moment.
     */
    ChatMessage mChatMsg;
    /**
     * Background of the speaker icon in the current audio bubble. bindAudioView and the playback
     * callbacks start it, and stop it back on its first frame.
     */
    private AnimationDrawable mSpeakerDrawable;
    /**
     * Set from the shared player instance in playVoice; the playback callbacks use it to
     * unregister themselves.
     */
    private AudioTalkMediaPlayer mPlayer = null;
    private BaseMessageListAdapter mAdapter;
    private ImageWorker mImageWorker;
    private LayoutInflater mInflater;
    /**
     * onDownloadSuccess plays a downloaded file only while this is non-null and not detached, so
     * rows that never receive a host fragment ignore finished downloads.
     */
    private Fragment hostFragment;
    /**
     * Message whose audio download was last started from this row; on success its id is compared
     * with the current message to detect that the row was rebound meanwhile.
     */
    private ChatMessage mDownloadMsg;

    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHostFragment(Fragment context) {
        hostFragment = context;
    }

    @Override
    protected void onFinishInflate() {
        // The child lookups below need the row to be inflated from a layout containing these ids;
        // reset and every bind method dereference them without null checks.
        super.onFinishInflate();
        mTimeStampTv = (TextView) findViewById(R.id.voip_chat_details_listitem_timestamp);
        mAvatarIv = (ImageView) findViewById(R.id.voip_chat_details_listitem_avatar);
        mContentArea = (FrameLayout) findViewById(R.id.voip_chat_details_listitem_content);
        mMsgStatusIv = (ImageView) findViewById(R.id.voip_chat_details_listitem_status);
        mMsgSendStatusIv = (ImageView) findViewById(R.id.voip_chat_details_listitem_resend_status);
    }

    /**
     * msgList is only used to tell whether msg is the last element, which enables the live-call
     * text for call logs; with five messages and msg at index 4, indexOf gives 4 == 5 - 1. A null
     * msg only logs a warning and leaves the row's earlier content in place.
     */
    public void bindView(List<ChatMessage> msgList, ChatMessage msg, ImageWorker imageWorker) {
        if (msg != null) {
            mChatMsg = msg;
            mImageWorker = imageWorker;
            // Clearing first removes the content views, background and click listeners left by the
            // message this row showed before.
            reset();
            String url = AvatarDataCache.getInstance().getAvatarUrlByVoipId(mChatMsg.getSender());
            if(mChatMsg.isShowTimeStamp) {
                mTimeStampTv.setVisibility(View.VISIBLE);
                mTimeStampTv.setText(mChatMsg.getFormattedTime(true));
                mTimeStampTv.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                mTimeStampTv.setVisibility(View.GONE);
            }

            // Passing isLast means only the final entry of the list can show the in-progress call
            // text instead of the stored summary.
            if(msg.getMsgType() == 6) {
                if(msgList.indexOf(msg) == msgList.size() - 1) {
                    bindCallLogView(true);
                } else {
                    bindCallLogView(false);
                }
            } else if(msg.getMsgType() == 2) {
                // currently don't handle
            } else {
                // Layout runs before the bind methods because it sets the content area's params
                // and, for type 3, its bubble background; the bind methods then add the child
                // view. Types other than 3 and 4 get the avatar and positioning but an empty
                // content area.
                updateLayout(mChatMsg.isInbound(), mChatMsg.getMsgType());
                loadAvatar(url, mAvatarIv);
                switch(msg.getMsgType()) {
                case 3:
                    bindAudioView();
                    break;
                case 4:
                    bindVideoView();
                    break;
                }
            }
        } else {
            VoipLog.w("MessageListItem bindView msg is null!");
        }
    }

    /**
     * Avatar visibility and all layout params are left alone here; the later layout and bind steps
     * set them for each message type.
     */
    void reset() {
        mMsgStatusIv.setVisibility(View.GONE);
        mTimeStampTv.setVisibility(View.GONE);
        mContentArea.removeAllViews();
        mContentArea.setBackgroundDrawable(null);
        mContentArea.setOnClickListener(null);
        mMsgSendStatusIv.setVisibility(View.GONE);
        mMsgSendStatusIv.setOnClickListener(null);
    }

    // update the relative position
    private void updateLayout(boolean isInbound, int msgType) {
        // Avatar and content get newly built params on every call, so rules from an earlier
        // binding in the other direction cannot pile up on them.
        RelativeLayout.LayoutParams avatarParams = null;
        int marginTop = getResources().getDimensionPixelSize(R.dimen.conversation_layout_margin_top);
        int size = getResources().getDimensionPixelSize(R.dimen.conversation_layout_avatar_size);

        if(avatarParams == null) {
            avatarParams = new RelativeLayout.LayoutParams(size, size);
            int marginLeftAndRight = getResources().getDimensionPixelSize(R.dimen.conversation_layout_margin_left_and_right);
            avatarParams.setMargins(marginLeftAndRight, marginTop, marginLeftAndRight, 0);
        }
        LayoutParams contentParams = null;

        if (contentParams == null) {
            contentParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            contentParams.topMargin = marginTop;
            contentParams.addRule(RelativeLayout.BELOW, R.id.voip_chat_details_listitem_timestamp);
        }

        // The status icon keeps reusing its existing params, so each branch below clears the
        // opposite side's rule by setting it to 0 before adding its own.
        LayoutParams statusIvParams = (LayoutParams) mMsgStatusIv.getLayoutParams();
        if (statusIvParams == null) {
            statusIvParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, size);
            statusIvParams.addRule(RelativeLayout.BELOW, R.id.voip_chat_details_listitem_timestamp);
            statusIvParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }

        // Inbound: avatar at the left edge, bottom-aligned with the content bubble; content to the
        // right of the avatar; status icon to the right of the content.
        if (isInbound) {
            avatarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            avatarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            avatarParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.voip_chat_details_listitem_content);

            contentParams.addRule(RelativeLayout.RIGHT_OF, R.id.voip_chat_details_listitem_avatar);
            statusIvParams.addRule(RelativeLayout.LEFT_OF, 0);
            statusIvParams.addRule(RelativeLayout.RIGHT_OF, R.id.voip_chat_details_listitem_content);
            // Only type 3 gets a bubble background from this method; video rows draw their
            // background through the image filter built with getBgResId.
            if(msgType == 3) {
                mContentArea.setBackgroundDrawable(getResources().getDrawable(R.drawable.right_listitem_bg));
            }
        } else {
            // Outbound mirrors the inbound case: avatar at the right edge, content to its left and
            // status icon to the left of the content.
            avatarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            avatarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            contentParams.addRule(RelativeLayout.LEFT_OF, R.id.voip_chat_details_listitem_avatar);
            statusIvParams.addRule(RelativeLayout.RIGHT_OF, 0);
            statusIvParams.addRule(RelativeLayout.LEFT_OF, R.id.voip_chat_details_listitem_content);
            if(msgType == 3) {
                mContentArea.setBackgroundDrawable(getResources().getDrawable(R.drawable.left_listitem_bg));
            }
        }

        // The new params take effect only here, when applied to each child, which triggers a
        // relayout of the row.
        mAvatarIv.setLayoutParams(avatarParams);
        mContentArea.setLayoutParams(contentParams);
        mMsgStatusIv.setLayoutParams(statusIvParams);
    }

    /**
     * Delegates to the adapter's view cache, so mAdapter and mInflater must already be set. The
     * returned view is searched by the bind methods for their child widgets.
     */
    private View addViewToContentArea(int layoutResId, ViewGroup contentArea) {
        return mAdapter.getMessageViewCache().addMsgView(mInflater, layoutResId, contentArea);
    }

    /**
     * Call-log rows hide the avatar and center the content under the timestamp. The status icons
     * stay as reset left them.
     */
    private void bindCallLogView(boolean isLast) {
        mAvatarIv.setVisibility(View.GONE);

        RelativeLayout.LayoutParams contentParams = null;
        if (contentParams == null) {
            contentParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        contentParams.addRule(RelativeLayout.BELOW, R.id.voip_chat_details_listitem_timestamp);
        contentParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        contentParams.addRule(RelativeLayout.BELOW, R.id.voip_chat_details_listitem_timestamp);
        int marginTop = getResources().getDimensionPixelSize(R.dimen.conversation_layout_margin_top);
        contentParams.topMargin = marginTop;

        mContentArea.setLayoutParams(contentParams);
        TextView description = (TextView) addViewToContentArea(R.layout.chat_calllog_item_description,
                mContentArea);

        int iconResId = -1;
        // The live text needs both the last position and a call state that reports speaking with
        // this message's target. Each direction string is formatted with an empty argument, then a
        // space and the speaking string are appended.
        if(isLast && CallStateManager.getsInstance().isSpeaking(mChatMsg.getTarget())) {
            StringBuilder sb = new StringBuilder();
            if(CallStateManager.getsInstance().getIsCallOut()) {
                sb.append(GlobalData.app().getString(R.string.call_from, "")).append(" ");
            } else {
                sb.append(GlobalData.app().getString(R.string.call_to, "")).append(" ");
            }
            sb.append(GlobalData.app().getString(R.string.speaking));
            description.setText(sb.toString());
        } else {
            description.setText(mChatMsg.generateMessageSummary());
        }
        // For inbound entries the first attachment's height value selects the icon: 1 gives the
        // missed icon, any other value the outbound one. getFirstContent must return a non-null
        // attachment for inbound call-log messages, or this line throws.
        if(mChatMsg.isInbound()) {
            if(mChatMsg.getFirstContent().height == 1) {
                iconResId = R.drawable.chat_calllog_missed_icon;
            } else {
                iconResId = R.drawable.chat_calllog_outbound_icon;
            }
        } else {
            iconResId = R.drawable.chat_calllog_inbound_icon;
        }
        // The icon is drawn left of the text with a 5 dp gap converted to pixels for the current
        // screen density.
        if (iconResId > 0) {
            Drawable leftDrawable = getResources().getDrawable(iconResId);
            description.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
            description.setCompoundDrawablePadding(DisplayUtils.dip2px(5));
        }
    }

    /**
     * The resend icon is shown only for outbound messages that failed to send. Every other case
     * hides it and drops its listener, so a row bound earlier to a failed message keeps no stale
     * handler. The dialog is built on the application's current activity rather than on this
     * view's context.
     */
    private void setResendView() {
        if(!mChatMsg.isInbound()) {
            if(mChatMsg.isSendFailed()) {
                mMsgSendStatusIv.setVisibility(View.VISIBLE);
                mMsgSendStatusIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(VTalkApplication.getInstance().getCurrentActivity());
                        builder.setMessage(R.string.msg_resend_confirm);
                        builder.setPositiveButton(R.string.resend, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Hiding the icon first prevents a second resend from the same row
                                // while this one is underway; it comes back only on a later bind
                                // that still sees a failed status.
                                mMsgSendStatusIv.setVisibility(View.GONE);
                                mMsgSendStatusIv.setOnClickListener(null);
                                switch(mChatMsg.getMsgType()) {
                                case 3:
                                    // An empty url on the first attachment means the audio never
                                    // reached the server, so it is uploaded again. Otherwise only
                                    // the message itself is resent, on a pool thread to keep that
                                    // work off the UI thread. With no attachments nothing is
                                    // resent, though the icon is already hidden.
                                    List<Attachment> audioContents = mChatMsg.getContents();
                                    if(audioContents != null && audioContents.size() > 0) {
                                        Attachment attachment = audioContents.get(0);
                                        if(TextUtils.isEmpty(attachment.url)) {
                                            // start uploading
                                            ChatManager.getInstance().startUploadAudioMessage(mChatMsg);
                                        } else {
                                            // send message directly
                                            ThreadPool.runOnPool(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ChatManager.getInstance().sendChatMessage(mChatMsg);
                                                }
                                            });
                                        }
                                    }
                                    break;
                                case 4:
                                    // Video needs at least two attachments, and a missing url on
                                    // either of the first two triggers a full re-upload. For
                                    // example, a thumbnail with a url and a video without one go
                                    // through startUploadVideoMessage; with both urls present only
                                    // the message is sent.
                                    List<Attachment> videoContents = mChatMsg.getContents();
                                    if(videoContents != null && videoContents.size() > 1) {
                                        if(TextUtils.isEmpty(videoContents.get(0).url) || TextUtils.isEmpty(videoContents.get(1).url)) {
                                            // start uploading
                                            ChatManager.getInstance().startUploadVideoMessage(mChatMsg);
                                        } else {
                                            // send message directly
                                            ThreadPool.runOnPool(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ChatManager.getInstance().sendChatMessage(mChatMsg);
                                                }
                                            });
                                        }
                                    }
                                    break;
                               }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        V6AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            } else {
                mMsgSendStatusIv.setVisibility(View.GONE);
                mMsgSendStatusIv.setOnClickListener(null);
            }
        } else {
            mMsgSendStatusIv.setVisibility(View.GONE);
            mMsgSendStatusIv.setOnClickListener(null);
        }
        VoipLog.v("MessageInfo current message is failed to send out" + mChatMsg.isSendFailed() + " and the status");
    }

    /**
     * Inbound audio uses its own layout and shows the status icon while the audio is unread;
     * outbound audio uses the outbound layout. The resend icon is set after the content view is
     * added.
     */
    private void bindAudioView() {
        View audioContainer = null;
        if (mChatMsg.isInbound()) {
            audioContainer = addViewToContentArea(R.layout.chat_audio_item, mContentArea);
            if (!mChatMsg.isAudioRead()) {
                mMsgStatusIv.setVisibility(View.VISIBLE);
            }
        } else {
            audioContainer = addViewToContentArea(R.layout.chat_audio_item_outbound, mContentArea);
        }
        setResendView();
        final TextView audioLengthText = (TextView) audioContainer.findViewById(R.id.voip_chat_audio_item_length);
        final ImageView animIv = (ImageView) audioContainer.findViewById(R.id.voip_chat_audio_item_anim_speaker);
        // The cast assumes the speaker icon's background in both audio layouts is an
        // AnimationDrawable.
        mSpeakerDrawable = (AnimationDrawable) animIv.getBackground();

        // The tag holds the path last played from this cached view. Removing the callback
        // registered for that path stops playback events for an earlier message from driving this
        // bubble's animation.
        if (animIv.getTag() != null) {
            String filePath = String.valueOf(animIv.getTag());
            if(!TextUtils.isEmpty(filePath)) {
                AudioTalkMediaPlayer.getInstance(GlobalData.app()).removeCallBack(filePath);
            }
        }

        final Attachment att = mChatMsg.getFirstContent();

        if(att != null) {
            // Durations below 1 display as 1, so 0 shows "1" and 7 shows "7".
            audioLengthText.setText(att.duration < 1 ? "1" : "" + att.duration);
            // If the shared player is already playing this message's file, for example when the
            // row is bound again during playback, the animation is restarted to match.
            if (!TextUtils.isEmpty(att.localPath)
                    && AudioTalkMediaPlayer.getInstance(GlobalData.app()).isPlaying(att.localPath)) {
                VoipLog.d("MessageListItem, bindAudioView isPlaying filePath="+att.localPath);
                if (mSpeakerDrawable != null && !mSpeakerDrawable.isRunning()) {
                    VoipLog.d("MediaPlayCallBack mSpeakerDrawable.start()!");
                    mSpeakerDrawable.start();
                }
            }

            // Taps are refused with a toast while the call state is not idle. Otherwise an
            // existing local file is played at once, and a missing path or deleted file leads to a
            // download into a new .spx path with this row as the callback.
            mContentArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!CallStateManager.getsInstance().isIdle()) {
                        ToastUtils.showToast(GlobalData.app(), R.string.chat_playback_error_in_call);
                    } else {
                        boolean canPlayLocalFile = false;
                        // first check whether the local file still exist
                        if(!TextUtils.isEmpty(att.localPath)) {
                            File file = new File(att.localPath);
                            if(file.exists()) {
                                animIv.setTag(att.localPath);
                                playVoice(att.localPath);
                                canPlayLocalFile = true;
                            }
                        }
                        if(!canPlayLocalFile) {
                            // download the audio file
                            mDownloadMsg = mChatMsg;
                            AttachmentUtils.downloadAttachment(mChatMsg, att, AttachmentUtils.newFilePath(".spx"),
                                    MessageListItem.this);
                        }
                    }
                }
            });

        }
    }

    /**
     * Picks the bubble background drawn by the video thumbnail's image filter, by message
     * direction.
     */
    private int getBgResId() {
        return mChatMsg.isInbound() ? R.drawable.chat_video_bg_inbound : R.drawable.chat_video_bg_outbound;
    }

    /**
     * The pending load on the reused thumbnail view is cancelled and its bitmap cleared, so the
     * previous message's image cannot appear or arrive late in this row.
     */
    private void bindVideoView() {
        setResendView();
        View videoContainer = addViewToContentArea(R.layout.chat_video_item, mContentArea);
        final ImageView imgView = (ImageView) videoContainer.findViewById(R.id.chat_video_item_thumbnail_iv);
        mImageWorker.cancel(imgView);
        imgView.setImageBitmap(null);
        ViewGroup.LayoutParams lp = imgView.getLayoutParams();

        Attachment attThumbnail = null;
        final List<Attachment> contents = mChatMsg.getContents();
        if(contents != null) {
            // The loop keeps the last image attachment it sees as the thumbnail; the logging shows
            // each attachment's path, url, duration and kind.
            for(Attachment att : contents) {
                if(att.isImage()) {
                    attThumbnail = att;
                }
                VoipLog.v("BindVideoView att localPath = " + att.localPath);
                VoipLog.v("BindVideoView att url =" + att.url);
                VoipLog.v("BindVideoView att duration = " + att.duration);
                VoipLog.v("BindVideoView att is image = " + att.isImage());
            }
        } else {
            VoipLog.e("MessageListItem bindVideoView contents is null!");
        }

        int width = getResources().getDimensionPixelSize(R.dimen.chat_video_thumbnail_normal_width);
        int maxHeight = getResources().getDimensionPixelSize(R.dimen.chat_video_thumbnail_max_height);
        int minHeight = getResources().getDimensionPixelSize(R.dimen.chat_video_thumbnail_min_height);
        // With a thumbnail, its stored dimensions are fitted by calculateSize using the normal
        // width and the min and max heights. Without one the view takes the normal width and the
        // maximum height.
        if(attThumbnail != null) {
            int [] size = PhotoViewHolder.calculateSize(attThumbnail.width, attThumbnail.height, width, minHeight, maxHeight);
            lp.width = size[0];
            lp.height = size[1];
        } else {
            lp.width = width;
            lp.height = maxHeight;
        }

        imgView.setLayoutParams(lp);
        int bgResId = getBgResId();
        if(attThumbnail != null) {
            // A thumbnail file still on disk is loaded locally; otherwise it is fetched over http.
            // Both requests get the computed layout size and a filter built from the direction's
            // bubble background. Without a thumbnail nothing is loaded and the cleared view stays
            // empty.
            if (!TextUtils.isEmpty(attThumbnail.localPath) && new File(attThumbnail.localPath).exists()) {
                ComposeFileImage img = new ComposeFileImage(attThumbnail.localPath, imgView.getMeasuredWidth(), imgView.getMeasuredHeight(), attThumbnail.url);
                img.width = lp.width;
                img.height = lp.height;
                img.filter = new ComposeImageFilter(bgResId, mChatMsg.isInbound(), 1.0f);
                mImageWorker.loadImage(img, imgView);
            } else {
                ComposeHttpImage hi = new ComposeHttpImage(attThumbnail, mChatMsg.getMsgId(), true);
                hi.width = lp.width;
                hi.height = lp.height;
                hi.getFromHttp = true;
                hi.filter = new ComposeImageFilter(bgResId, mChatMsg.isInbound(), 1.0f);
                mImageWorker.loadImage(hi, imgView);
            }
        }


        // Taps need an idle call state. Only a message holding at least one video attachment opens
        // the player; the whole message is passed as an extra.
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!CallStateManager.getsInstance().isIdle()) {
                    ToastUtils.showToast(GlobalData.app(), R.string.chat_playback_error_in_call);
                } else {
                    Attachment video = null;
                    if(contents != null) {
                        for(Attachment att : contents) {
                            if(att.isVideo()) {
                                video = att;
                            }
                        }
                    }
                    if(video != null) {
                        Intent intent = new Intent(getContext(), VideoPlayActivity.class);
                        intent.putExtra("extra_message", mChatMsg);
                        intent.putExtra("msg_id", 0);
                        // NEW_TASK is set because getContext may not be an Activity, and starting
                        // an activity from another context requires this flag.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }
                }


            }
        });
    }

    /**
     * A non-empty url is loaded as a round-filtered 320 thumbnail, with the default bitmap shown
     * while it loads. An empty url shows the default bitmap directly. Both paths make the avatar
     * visible, undoing the call-log branch's GONE.
     */
    private void loadAvatar(String avatarUrl, ImageView avatar) {
        avatar.setVisibility(View.VISIBLE);
        if(!TextUtils.isEmpty(avatarUrl)) {
            HttpImage hi = new HttpImage(AvatarUtils.getAvatarThumbnailUrl_320(avatarUrl), avatarUrl);
            hi.filter = new RoundAvatarFilter();
            hi.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
            mImageWorker.loadImage(hi, avatar);
        } else {
            avatar.setImageBitmap(mImageWorker.avatarBmpCache.getDefaultLoadingBmp());
        }
    }

    public ImageView getAvatarIv() {
        return mAvatarIv;
    }

    /**
     * Must be called before bindView; every bind method that adds content reaches the adapter's
     * view cache through these two fields.
     */
    public void setAdapterAndInflater(BaseMessageListAdapter adapter, LayoutInflater inflater) {
        mAdapter = adapter;
        mInflater = inflater;
    }

    private void playVoice(final String localPath) {
        // set as audio read
        if(!mChatMsg.isAudioRead()) {
            // The status changes in memory first so the row is correct at once, and the insert
            // writes the whole message back on a pool thread.
            mChatMsg.setMsgStatus(8);
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    ChatMessageDao.getInstance().insert(mChatMsg);
                }
            });
        }
        // Hiding the unread marker here covers both local playback and playback after a download.
        mMsgStatusIv.setVisibility(View.GONE);

        // Tapping the file that is playing stops it. Any other file stops current playback, and
        // the play list is cleared so only this one file is queued before playNext starts it.
        mPlayer = AudioTalkMediaPlayer.getInstance(GlobalData.app());
        if (!TextUtils.isEmpty(localPath)) {
            mPlayer.clearPlayList();
            if (mPlayer.isPlaying(localPath)) {
                mPlayer.stop();
            } else {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.resume();
                mPlayer.addToPlayList(1L, 1L, 10, localPath, "", null, false);
                // The callback is keyed by path, which lets bindAudioView remove it later by the
                // path stored in the speaker icon's tag.
                mPlayer.addCallBack(localPath, new AudioTalkMediaPlayer.MediaPlayCallBack(localPath) {
                    @Override
                    public void onStoped() {
                        // Posting runs the drawable changes on the view's UI thread. Stopping
                        // resets the animation to its first frame, and the callback removes itself
                        // so a finished playback leaves nothing registered.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                VoipLog.d("MediaPlayCallBack onStoped!");
                                if (mSpeakerDrawable != null && mSpeakerDrawable.isRunning()) {
                                    mSpeakerDrawable.stop();
                                    mSpeakerDrawable.selectDrawable(0);
                                }
                                mPlayer.removeCallBack(getFilePath());
                            }
                        });
                    }

                    @Override
                    public void onStarted() {
                        // The speaker animation starts 500 ms after playback reports it has
                        // started.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                VoipLog.d("MediaPlayCallBack onStart()!");
                                if (mSpeakerDrawable != null && !mSpeakerDrawable.isRunning()) {
                                    VoipLog.d("MediaPlayCallBack mSpeakerDrawable.start()!");
                                    mSpeakerDrawable.start();
                                }
                            }
                        }, 500);
                    }
                });
                mPlayer.playNext();
            }
        }
    }

    @Override
    public void onDownloadSuccess(final String result) {
       // A null or detached host fragment drops the result, so audio downloaded after the screen
       // closes is never played. The result is taken as the local path to play.
       if(hostFragment != null && !hostFragment.isDetached()) {
           ThreadPool.runOnUi(new Runnable() {
               @Override
               public void run() {
                   // Plays only while this row still shows the message whose download finished.
                   if(mDownloadMsg.getMsgId() == mChatMsg.getMsgId()) {
                       playVoice(result);
                   }
               }
           });
       }
    }

    @Override
    public void onDownloadFailed(String result) {
        // do nothing
    }
}
