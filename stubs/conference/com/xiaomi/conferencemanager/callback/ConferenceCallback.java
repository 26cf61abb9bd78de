// Stand-in for the conference engine SDK's event listener, as ConferenceManager calls it.
package com.xiaomi.conferencemanager.callback;

import com.xiaomi.conferencemanager.ConferenceManager;
import com.xiaomi.conferencemanager.Model.MonitorData;

public interface ConferenceCallback {
    void onLoad(boolean success);

    /** Another member (uid) is in the room. */
    void onJoin(String uid);

    /** Another member (uid) left the room. */
    void onLeave(String uid);

    void onError(String msg, ConferenceManager.EngineErrorTypeT type);

    /** The other member of a one-to-one room left. */
    void onCallEnded();

    void onRemoteVidStreamCreated(String uid);

    void onRemoteVidStreamRemoved(String uid);

    void onRemoteVidResize(String uid, int width, int height);

    void onStartCamera();

    void onStopCamera();

    void onLocalVidStreamActive();

    void onLocalVidStreamDeactive();

    void OnSelectionChanged(String[] uids);

    void onReflectorDown();

    void onAccessServerError(int errorCode);

    void onConferenceJoined();

    void onConferenceLeaved();

    void onGetFirstVideoSample();

    void onGetFirstAudioSample();

    void onGetBestConnectionTime(int time, int success, MonitorData.Type type);
}
