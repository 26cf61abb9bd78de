// Stand-in for the Agora SDK's video canvas: the view that shows one user's video.
package io.agoravoice.voiceengine;

import android.view.View;

public class VideoCanvas {
    public View view;
    public int renderMode;
    /** 0 for the local user. */
    public int uid;

    public VideoCanvas(View view) {
        this(view, 1, 0);
    }

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
