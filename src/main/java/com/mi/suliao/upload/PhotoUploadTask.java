/*
 * Tracks the upload of the images attached to one chat message and, once every image has reached
 * the cloud store, saves the message with its attachment list and sends it. startUploadTask hands
 * each attachment to UploadFileLoader with its own callback. Those callbacks share a per-call map
 * of pending attachment ids, and the last success passes control to checkIsUploaded on the thread
 * pool and then to sendUrlInfo. Progress and failure states live in photoUploadPercent, keyed by
 * message id, and each change is pushed to the single registered listener through
 * updateChatViewData.
 */
package com.mi.suliao.upload;

import com.ksyun.ks3.exception.Ks3Error;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.database.ChatMessageDao;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.model.PhotoUploadItem;
import com.mi.suliao.business.view.ArcProgressView;
import com.mi.suliao.chat.ChatManager;
import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;

public class PhotoUploadTask
{
    private String TAG = "PhotoUploadTask";
    private static PhotoUploadTask photoUploadTask = null;

    private PhotoUploadTask()
    {

    }

    public static PhotoUploadTask getInstance()
    {
        // Lazily created singleton: the field is checked once outside the class lock and again
        // inside it, so two racing callers do not both build an instance.
        if (photoUploadTask == null)
        {
            synchronized (PhotoUploadTask.class)
            {
                if (photoUploadTask == null)
                {
                    photoUploadTask = new PhotoUploadTask();
                }
            }
        }
        return photoUploadTask;
    }

    public interface UpdateChatViewDataChangeListener
    {
        void chatViewDataChange(ConcurrentHashMap<Long, PhotoUploadItem> photoUploadPercent);
    }

    /**
     * Only one listener is kept, so adding another replaces the previous one.
     */
    private UpdateChatViewDataChangeListener mUpdateChatViewDataChangeListener;

    /**
     * Last whole-number percent reported. It is shared by every attachment callback of every
     * upload and is reset to zero each time startUploadTask is called.
     */
    private int foratedPercent = 0;
    /**
     * Upload state per message id. An entry appears on the first progress report or failure, and
     * the chat view reads it through the listener or getPhotoUploadPercent.
     */
    private ConcurrentHashMap<Long, PhotoUploadItem> photoUploadPercent = new ConcurrentHashMap<>();

    public void addUploadPhotoDataListener(UpdateChatViewDataChangeListener updateChatViewDataChangeListener)
    {
        mUpdateChatViewDataChangeListener = updateChatViewDataChangeListener;
    }

    public void removeUploadPhotoDataListener(UpdateChatViewDataChangeListener updateChatViewDataChangeListener)
    {
        // Clears only when the caller passes the listener currently held, so an older view
        // unregistering cannot detach a newer one.
        if (updateChatViewDataChangeListener == mUpdateChatViewDataChangeListener)
        {
            mUpdateChatViewDataChangeListener = null;
        }
    }

    /**
     * Attached to each newly created PhotoUploadItem. When the progress view reports success, the
     * message is saved and sent only if it still has a tracked entry; the entry is removed either
     * way and the view is notified.
     */
    public ArcProgressView.UpdatePhotoUploadProcessListener updatePhotoUploadProcessListener = new ArcProgressView.UpdatePhotoUploadProcessListener()
    {
        @Override
        public void updatePhotoSuccess(ChatMessage chatMessage)
        {
            if (photoUploadPercent.get(chatMessage.getMsgId()) != null)
            {
                ChatMessageDao.getInstance().update(chatMessage);
                ChatManager.getInstance().sendChatMsgAsync(chatMessage);
            }
            photoUploadPercent.remove(chatMessage.getMsgId());
            updateChatViewData();
        }
    };

    public void startUploadTask(final ChatMessage chatMessage, final List<Attachment> attachments)
    {
        foratedPercent = 0;
        final PhotoUploadItem photoUploadItem;
        // A message already tracked, for example after a failure, reuses its item and is switched
        // back to the in-progress state. A new message gets an item at 0 percent, which is not
        // stored in the map until it reports progress or fails.
        if (photoUploadPercent.get(chatMessage.getMsgId()) == null)
        {
            photoUploadItem = new PhotoUploadItem(chatMessage.getMsgId(), foratedPercent, PhotoUploadItem.UpdatePhotoStatus.process, attachments);

            photoUploadItem.setUpdatePhotoUploadProcessListener(updatePhotoUploadProcessListener);
        } else
        {
            photoUploadItem = photoUploadPercent.get(chatMessage.getMsgId());
            photoUploadItem.setStatus(PhotoUploadItem.UpdatePhotoStatus.process);
        }
        final List<Attachment> uploadedAttachments = new ArrayList<>();
//已上传成功的Attachment
        final List<Attachment> needUploadAttachments = new ArrayList<>();
//上传图片列表
        final Map<Long, Boolean> uploadingAttMap = new HashMap<>();
//图片列表的上传情况
        needUploadAttachments.addAll(attachments);
        // Every id is marked pending before any upload starts, so an early success cannot empty
        // the map while later attachments are still unregistered. Attachments that share an attId
        // collapse into one key.
        for (Attachment attachment : needUploadAttachments)
        {
            uploadingAttMap.put(attachment.attId, true);
        }
        for (final Attachment attachment : needUploadAttachments)
        {
            UploadFileLoader.getInstance().startUploadFile(attachment, new UploadCallBack(attachment)
            {
                @Override
                public void onTaskFailure(int statusCode, Ks3Error ks3Error, Header[] headers, String response, Throwable throwable)
                {
                    if (photoUploadItem != null)
                    {
                        // A failure of any one attachment marks the whole message as failed with
                        // percent -1, and stores the item so the view can show it.
                        photoUploadItem.setUploadPercent(-1);
                        photoUploadItem.setStatus(PhotoUploadItem.UpdatePhotoStatus.failture);
                        photoUploadPercent.put(chatMessage.getMsgId(), photoUploadItem);
                        updateChatViewData();
                    }
                }

                @Override
                public void onTaskSuccess(int statusCode, Header[] headers)
                {
                    VoipLog.d(TAG, "upload photo success");
                    final boolean allUploaded;
                    synchronized (uploadingAttMap)
                    {
                        uploadedAttachments.add(attachment);
                        // remove returns non-null only the first time an id succeeds, and the map
                        // is empty only after the last pending id goes. Example: with 5 and 7
                        // pending, success of 5 leaves {7} and gives false; success of 7 leaves {}
                        // and gives true. The lock stops two callbacks from both seeing an empty
                        // map.
                        allUploaded = uploadingAttMap.remove(attachment.attId) != null && uploadingAttMap.isEmpty();
                    }
                    // The progress entry is dropped on each success, not only the last one.
                    photoUploadPercent.remove(chatMessage.getMsgId());
                    if (allUploaded)
                    {
                        // Completion work runs on the pool rather than on the upload callback's
                        // thread.
                        ThreadPool.runOnPool(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                checkIsUploaded(chatMessage, uploadingAttMap, photoUploadItem, attachments, uploadedAttachments);
                            }
                        });
                    }
                }

                @Override
                public void onTaskProgress(double percent)
                {
                    // Zero and negative reports are ignored, so a reused item keeps its previous
                    // percent until real progress arrives.
                    if (percent > 0)
                    {
                        VoipLog.d(TAG, "upload photo percent :" + percent);
                        // Keeps the integer part, e.g. 42.7 becomes 42.
                        foratedPercent = percent > 0 ? (int) percent : 0;
                        photoUploadItem.setUploadPercent(foratedPercent);
                        photoUploadPercent.put(chatMessage.getMsgId(), photoUploadItem);
                        updateChatViewData();
                    }
                }
            }, 0);
        }
    }

    /**
     * Runs on the pool after the last success. It checks the pending map again, then marks the
     * item done and builds the list to send.
     */
    private void checkIsUploaded(ChatMessage chatMessage, Map<Long, Boolean> uploadAttMap, PhotoUploadItem photoUploadItem, List<Attachment> attachments, List<Attachment> uploadedAttachments)
    {
        if (uploadAttMap.size() == 0)
        {//全部上传成功
            photoUploadItem.setStatus(PhotoUploadItem.UpdatePhotoStatus.success);
            // uploadedAttachments holds only the uploaded ones; they are sent in the order they
            // were chosen.
            List<Attachment> orderedList = new ArrayList<>();
            for (Attachment attachment : attachments)
            {
                // Membership uses Attachment's equals, and attachments missing from
                // uploadedAttachments are left out of the message.
                if (uploadedAttachments.contains(attachment))
                {
                    orderedList.add(attachment);
                }
            }
            sendUrlInfo(chatMessage, photoUploadItem, orderedList);
        }
    }


    /**
     * The content is set before the save and send, so both the database row and the sent message
     * carry the uploaded attachments.
     */
    private void sendUrlInfo(ChatMessage chatMessage, PhotoUploadItem photoUploadItem, List<Attachment> attachments)
    {
        chatMessage.setContent(attachments);
        updateChatViewData();
        ChatMessageDao.getInstance().update(chatMessage);
        ChatManager.getInstance().sendChatMsgAsync(chatMessage);
    }

    /**
     * The listener receives the live map, not a copy, so later changes show through it.
     */
    private void updateChatViewData()
    {
        if (mUpdateChatViewDataChangeListener != null)
        {
            mUpdateChatViewDataChangeListener.chatViewDataChange(photoUploadPercent);
        }
    }

    /**
     * Returns the live shared map itself, so callers both see and can change the tracking state.
     */
    public ConcurrentHashMap<Long, PhotoUploadItem> getPhotoUploadPercent()
    {
        return photoUploadPercent;
    }


}
