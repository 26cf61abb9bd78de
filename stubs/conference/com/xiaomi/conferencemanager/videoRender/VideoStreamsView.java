// Stand-in for the conference engine SDK's video renderer: a plain SurfaceView that remembers
// the stream (uid) bound to it; no frames are drawn.
package com.xiaomi.conferencemanager.videoRender;

import android.content.Context;
import android.view.SurfaceView;

public class VideoStreamsView extends SurfaceView {
    private String mStreamUid;

    public VideoStreamsView(Context context) {
        super(context);
    }

    public String getStreamUid() {
        return mStreamUid;
    }

    public void setStreamUid(String uid) {
        mStreamUid = uid;
    }
}
