/*
 * Turns one Agora session's stats into strings for tracing: a local-media JSON object, one JSON
 * object per remote uid, phone CPU and traffic lists, and an average bit rate. Both the XM stats
 * and the base stats are fetched once in the constructor, and every getter reads those fields
 * without fetching again, so newer figures need a new instance. The local and remote getters
 * return "-1" when stats are missing, and getAverageBitRate returns -1.
 */
package com.mi.suliao.agora;

import android.text.TextUtils;

import com.mi.suliao.business.manager.VTAccountManager;

import io.agoravoice.voiceengine.IAudioEventHandler;
import io.agoravoice.voiceengine.xm.AgoraAudioXM;
import io.agoravoice.voiceengine.xm.IAudioEventHandlerXM;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AgoraStatistics {
    private final String TAG = "AgoraStatistics";
    private IAudioEventHandlerXM.SessionStats AgoraSessionStatus;
    private IAudioEventHandler.SessionStats AgoraSessionBaseStatus;
    private int mAverageBitRate;

    public AgoraStatistics(AgoraAudioXM agoraAudioXM) {
        mAverageBitRate = 0;
        // AgoraSessionStatus is always null at this point because nothing else has run yet, so the
        // check in effect only guards against a null engine; with a null engine both stat fields
        // stay null.
        if (AgoraSessionStatus == null && agoraAudioXM != null) {
            AgoraSessionStatus = agoraAudioXM.getVoipStatsXM();
            AgoraSessionBaseStatus = agoraAudioXM.getVoipStats();
        }
    }

    /**
     * Builds one JSON object with the voip id, a fixed key and four comma-joined lists. For
     * example, two local entries with frame rates 15 and 30 give local_video_framerate "15,30".
     * The LinkedHashMap keeps the keys in insertion order.
     */
    public String getLocalMediaStatisticsForTrace() {
        List<String> localMediaStatusList = new ArrayList<String>();
        List<String> localVideoFrameRate = new ArrayList<String>();
        List<String> localVideoKBitRate = new ArrayList<String>();
        List<String> localVideoWidth = new ArrayList<String>();
        List<String> localVideoHeight = new ArrayList<String>();
        Map<String, String> localMediaMap = new LinkedHashMap<String, String>();
        String result;

        if (AgoraSessionStatus != null && AgoraSessionStatus.localMediaStats != null) {
            for (IAudioEventHandlerXM.LocalMediaStats localMediaStats : AgoraSessionStatus.localMediaStats) {
                // Entries without video stats are skipped for all four lists at once, so the n-th
                // value in each list comes from the same entry.
                if (localMediaStats != null && localMediaStats.video != null) {
                    localVideoFrameRate.add(String.valueOf(localMediaStats.video.frameRate));
                    localVideoKBitRate.add(String.valueOf(localMediaStats.video.KBitRate));
                    localVideoWidth.add(String.valueOf(localMediaStats.video.width));
                    localVideoHeight.add(String.valueOf(localMediaStats.video.height));
                }
            }
            localMediaMap.put("vid", VTAccountManager.getInstance().getVoipId());
            localMediaMap.put("key", "engine_agora_local_statistics");
            localMediaMap.put("local_video_framerate", TextUtils.join(",", localVideoFrameRate));
            localMediaMap.put("local_video_frameBitRate", TextUtils.join(",", localVideoKBitRate));
            localMediaMap.put("local_video_width", TextUtils.join(",", localVideoWidth));
            localMediaMap.put("local_video_height", TextUtils.join(",", localVideoHeight));

            localMediaStatusList.add(new JSONObject(localMediaMap).toString());

            // The list holds only one object here, so the join returns that object's text
            // unchanged.
            result = TextUtils.join(",", localMediaStatusList);
        }
        else {
            result = "-1";
        }
        return result;
    }

    /**
     * Emits one JSON object per remote uid and joins them with commas without enclosing brackets,
     * so two uids give "{...},{...}" and callers get a comma-separated sequence of objects. With
     * an empty map the result is an empty string rather than "-1".
     */
    public String getRemoteMediaStatisticsFortrace() {
        List<String> remoteMediaStattusList = new ArrayList<String>();
        String result;

        if (AgoraSessionStatus != null && AgoraSessionStatus.remoteMediaStats != null) {
            for (Map.Entry<Integer, ArrayList<IAudioEventHandlerXM.RemoteMediaStats>> entry : AgoraSessionStatus.remoteMediaStats.entrySet()) {
                String uid = String.valueOf(entry.getKey());
                Map<String, String> remoteMediaMap = new LinkedHashMap<String, String>();
                List<String> remoteAudioDelay = new ArrayList<String>();
                List<String> remoteAudioJitter = new ArrayList<String>();
                List<String> remoteAudioLost = new ArrayList<String>();
                List<String> remoteVideoDelay = new ArrayList<String>();
                List<String> remoteVideoJitter = new ArrayList<String>();
                List<String> remoteVideoLost = new ArrayList<String>();
                List<String> remoteVideoFrameRate = new ArrayList<String>();
                List<String> remoteVideoKBitRate = new ArrayList<String>();
                List<String> remoteVideoWidth = new ArrayList<String>();
                List<String> remoteVideoHeight = new ArrayList<String>();

                for (IAudioEventHandlerXM.RemoteMediaStats remoteMediaStats : entry.getValue()) {
                    // A stats entry counts only when both its audio and video parts are present;
                    // otherwise it is left out of every list, which keeps positions aligned across
                    // the lists.
                    if (remoteMediaStats != null && remoteMediaStats.audio != null && remoteMediaStats.video != null) {
                        remoteAudioDelay.add(String.valueOf(remoteMediaStats.audio.delay));
                        remoteAudioLost.add(String.valueOf(remoteMediaStats.audio.lost));
                        remoteVideoDelay.add(String.valueOf(remoteMediaStats.video.delay));
                        remoteVideoLost.add(String.valueOf(remoteMediaStats.video.lost));
                        remoteVideoFrameRate.add(String.valueOf(remoteMediaStats.video.frameRate));
                        remoteVideoKBitRate.add(String.valueOf(remoteMediaStats.video.KBitRate));
                        remoteVideoWidth.add(String.valueOf(remoteMediaStats.video.width));
                        remoteVideoHeight.add(String.valueOf(remoteMediaStats.video.height));
                    }
                }
                remoteMediaMap.put("vid",uid);
                remoteMediaMap.put("key", "engine_agora_remote_statistics");
                remoteMediaMap.put("remote_audio_delay",TextUtils.join(",", remoteAudioDelay));
                remoteMediaMap.put("remote_audio_jitter", TextUtils.join(",",  remoteAudioJitter));
                remoteMediaMap.put("remote_audio_lost", TextUtils.join(",",  remoteAudioLost));
                remoteMediaMap.put("remote_video_delay", TextUtils.join(",",  remoteVideoDelay));
                remoteMediaMap.put("remote_video_jitter", TextUtils.join(",",  remoteVideoJitter));
                remoteMediaMap.put("remote_video_lost", TextUtils.join(",",  remoteVideoLost));
                remoteMediaMap.put("remote_video_framerate", TextUtils.join(",",  remoteVideoFrameRate));
                remoteMediaMap.put("remote_video_kbitrate", TextUtils.join(",",  remoteVideoKBitRate));
                remoteMediaMap.put("remote_video_width", TextUtils.join(",",  remoteVideoWidth));
                remoteMediaMap.put("remote_video_height", TextUtils.join(",",  remoteVideoHeight));

                remoteMediaStattusList.add(new JSONObject(remoteMediaMap).toString());
            }
            result = TextUtils.join(",", remoteMediaStattusList);
        }
        else {
            result = "-1";
        }
        return result;
    }

    /**
     * Unlike the other getters this never returns "-1": the key is always written, and cpu_list
     * and flow_list are added only when the matching stats fields exist, so missing stats yield an
     * object with just the key.
     */
    public String getPhoneStatistics() {
        Map<String, String> phoneStatisticsMap = new LinkedHashMap<String, String>();
        List<String> folwList = new ArrayList<String>();

        phoneStatisticsMap.put("key", "engine_agora_phone_statistics");
        if (AgoraSessionStatus != null && AgoraSessionStatus.cpuUsage != null) {
            phoneStatisticsMap.put("cpu_list", TextUtils.join(",", AgoraSessionStatus.cpuUsage));
        }
        if (AgoraSessionStatus != null && AgoraSessionStatus.bytes != null) {
           phoneStatisticsMap.put("flow_list", TextUtils.join(",", AgoraSessionStatus.bytes));
        }
        folwList.add(new JSONObject(phoneStatisticsMap).toString());
        return TextUtils.join(",", folwList);
    }

    /**
     * Computes totalBytes times 8, divided by 1024, divided by totalDuration, all in integer
     * arithmetic, so the result is truncated. For example, 128000 bytes over a duration of 10
     * gives 1024000 / 1024 = 1000, then 100. The value is cached in mAverageBitRate, and -1 is
     * returned when base stats are missing or the duration is zero.
     */
    public int getAverageBitRate() {
        // a session without any elapsed duration has no average
        if (AgoraSessionBaseStatus != null && AgoraSessionBaseStatus.totalDuration != 0) {
            mAverageBitRate = AgoraSessionBaseStatus.totalBytes * 8 / 1024 / (AgoraSessionBaseStatus.totalDuration);
            return mAverageBitRate;
        }
        return  -1;
    }

}
