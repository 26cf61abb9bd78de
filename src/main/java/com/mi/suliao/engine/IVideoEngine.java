/*
 * Declares what a call engine must offer: joining and leaving a room, camera, mute and speaker
 * control, placing and removing remote video views, network and power hints, bitrate figures and
 * status checks. It holds no state or behavior of its own, so each implementation decides how
 * these calls reach its engine.
 */
package com.mi.suliao.engine;

import android.widget.RelativeLayout;

import java.util.List;

/**
 * 定义接口
 * 
 * 
 */

public interface IVideoEngine {
    void joinRoom();

    void leaveRoom();

    Object getOutVideoStat();

    void switchRenderWithUid(String fromUid, String toUid);

    /**
     * 设置前后摄像头
     */
    void switchCamera();

    void startCamera();

    void stopCamera();

    void muteAudio();

    void unMuteAudio();

    void muteVideo();

    void unMuteVideo();

    void stopVideo();

    void startVideo();

    void destroy(boolean isCallReset);

    void onSpeaking();

    /**
     * Pairs with removeViewOfUid, which takes the same container and a uid. The two trailing
     * booleans are passed through, and nothing here fixes their meaning.
     */
    void showVideoOfUid(RelativeLayout remoteContainer, String uid, int leftHeight,
            int leftPadding, boolean reserved, boolean reservedFlag);

    void removeViewOfUid(RelativeLayout remoteContainer, String remoteUid);

    void setPowerStatus(int powerType, boolean isPlugged);

    void setSpeaker(boolean isSpeaker);

    void setSpeakerForce(boolean isSpeaker);

    String getBitRate();

    int getVideoBitrateLimit();

    void setLocalNetWork(String localNetWork);

    void setRemoteNetWork(String remoteNetWork);

    String getPendingRemoteUid();

    List<String> getGroupPendingRemoteUid();

    boolean hasMeJoined();

    boolean getHasLoad();

    boolean checkStartVideoStatus();

    void unBindAllRender();

    boolean isError();

    boolean isMuteVideo();

    boolean isMuteAudio();

    void setOrientation(int from);

    boolean isLocalCreated();

    boolean hasStarted();

    void playWaitingTone();
}
