/*
 * Maps attachment MIME types to the integer message codes 1 (text), 2 (image), 3 (audio) and 4
 * (video), and classifies a code as image, audio or video.
 */
package com.mi.suliao.business.common;

import android.text.TextUtils;

import com.mi.suliao.business.data.Attachment;

public class MessageType {
    public static boolean isImage(int msgType) {
        // Code 5 is also treated as an image, alongside 2.
        return (2 == msgType) ||
                (5 == msgType);
    }

    public static boolean isAudio(int msgType) {
        return (3 == msgType);
    }

    public static boolean isVideo(int msgType) {
        return (4 == msgType);
    }

    /**
     * 获取当前消息的类型
     *
     * @param muliType maybe {null}
     */
    public static int getMessageType(String muliType) {
        // 1: 文本, 2: 图片, 3: 音频, 4: 视频
        int type = 1;
        // Audio is tested first, then image, then video. "image/jpeg" gives 2, while null, empty
        // or any other MIME type stays at 1.
        if (!TextUtils.isEmpty(muliType)) {
            if (Attachment.isAudioMimeType(muliType)) {
                type = 3;
            } else if (Attachment.isImageMimeType(muliType)) {
                type = 2;
            } else if (Attachment.isVideoMimeType(muliType)) {
                type = 4;
            }
        }
        return type;
    }

}
