/*
 * Wraps a VideoView with a play-button overlay for one local file or URI. initVideo loads the
 * source and registers this view as the prepared, completion and touch listener. onPrepared
 * reports size, duration and file size, then either starts playback or seeks and shows the button.
 * start, pause and completion keep isPlaying, the button and the start/pause listener in step.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.mi.suliao.R;

import java.io.File;

public class VideoPlayView extends RelativeLayout implements MediaPlayer.OnCompletionListener , MediaPlayer.OnPreparedListener,View.OnClickListener,View.OnTouchListener{
    private VideoView videoView;
    private ImageView playBtn;
    private View rootView;

    private boolean isPlaying = false;

    /**
     * Set only by the file-path initVideo; the URI variant leaves the previous value, 0 at first.
     */
    private long fileSize = 0;
    private  boolean autoStart;

    private OnVideoReadyListener listener;

    public interface OnVideoReadyListener{
        public void onVideoReady(int w,int h,int dTime,long fileSize);
    }


    public interface onStartPauseListener{
        public void onVideoStart();
        public void onVideoPause();
    }


    private onStartPauseListener startPauseListener;

    public VideoPlayView(Context context) {
        super(context);
        rootView = inflate(context, R.layout.video_play_view, this);
        videoView = (VideoView) rootView.findViewById(R.id.videoView);
        playBtn = (ImageView) rootView.findViewById(R.id.btn_play);
        playBtn.setOnClickListener(this);

    }

    public VideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rootView = inflate(context, R.layout.video_play_view, this);
        videoView = (VideoView) rootView.findViewById(R.id.videoView);
        playBtn = (ImageView) rootView.findViewById(R.id.btn_play);
        playBtn.setOnClickListener(this);
    }

    public void initVideo(String videoPath,boolean auto,OnVideoReadyListener l){
        initVideo(videoPath,auto,l,null);
    }

    public void initVideo(String videoPath,boolean auto,OnVideoReadyListener l,onStartPauseListener l2){
        autoStart = auto;
        // autoStart is updated first. An empty path or missing file then leaves the source and
        // both listeners as they were.
        if(!TextUtils.isEmpty(videoPath)){
            File file = new File(videoPath);
            if(file.exists()){
                videoView.setVideoPath(file.getAbsolutePath());
                videoView.requestFocus();
                videoView.setOnPreparedListener(this);
                videoView.setOnTouchListener(this);
                videoView.setOnCompletionListener(this);
                fileSize = file.length();
                listener = l;
                startPauseListener = l2;
            }
        }
    }

    public void initVideo(Uri videoPath,boolean auto,OnVideoReadyListener l,onStartPauseListener l2){
        autoStart = auto;
        if(videoPath != null){
            videoView.setVideoURI(videoPath);
            videoView.requestFocus();
            videoView.setOnPreparedListener(this);
            videoView.setOnTouchListener(this);
            videoView.setOnCompletionListener(this);
            listener = l;
            startPauseListener = l2;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if(listener!=null){
            listener.onVideoReady(mp.getVideoWidth(),mp.getVideoHeight(),getDuration(mp.getDuration()),fileSize);
        }
        if(!autoStart){
            // seekTo takes milliseconds, so this moves to 30 ms without starting playback.
            mp.seekTo(30);
            if(hidePlayButton){
                playBtn.setVisibility(GONE);
            }else{
                playBtn.setVisibility(VISIBLE);
            }
        }else{
            start();
        }
    }

    /**
     * Converts milliseconds to whole seconds, rounding down but never below 1. So 999 ms gives 1,
     * and 61,500 ms gives 61.
     */
    public static int getDuration(long time){
        int dTime = (int)time /1000;
        return dTime > 0 ? dTime:1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_play:
                if(!hidePlayButton){
                    start();
                }
                break;
        }
    }

    public void start(){
        videoView.start();
        playBtn.setVisibility(GONE);
        isPlaying = true;
        if(startPauseListener !=null){
            startPauseListener.onVideoStart();
        }
    }

    public void pause(){
        // The isPlaying guard keeps repeated pauses from notifying the listener more than once.
        if(isPlaying){
            isPlaying = false;
            videoView.pause();
            if(hidePlayButton){
                playBtn.setVisibility(GONE);
            }else{
                playBtn.setVisibility(VISIBLE);
            }

            if(startPauseListener !=null){
                startPauseListener.onVideoPause();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the video pauses it unless hidePlayButton is set. Returning false leaves
        // the event to the VideoView's own handling.
        if(!hidePlayButton){
            pause();
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion is reported through onVideoPause; there is no separate end callback.
        isPlaying = false;
        if(hidePlayButton){
            playBtn.setVisibility(GONE);
        }else{
            playBtn.setVisibility(VISIBLE);
        }
        if(startPauseListener !=null){
            startPauseListener.onVideoPause();
        }
    }

    public void onDestroy() {

    }

    /**
     * Toggles on isPlaying, which completion also clears, so play after the end calls start again.
     */
    public void play() {
        if (!isPlaying) {
            start();
        } else {
            pause();
        }
    }

    /**
     * Formats seconds as [h:]mm:ss, with hours unpadded and shown only when nonzero. For example,
     * 65 gives "01:05" and 3725 gives "1:02:05".
     */
    public  static   String getdisplayTime(long timeTick){
        long hour = timeTick / 3600;
        long min = (timeTick - hour * 3600) /60;
        long sec = timeTick - 3600 * hour - min * 60;

        StringBuilder displayText=new StringBuilder("");
        if(hour > 0){
            displayText.append(hour);
            displayText.append(":");
        }

        if(min < 10){
            displayText.append("0").append(min);
        }else  {
            displayText.append(min);
        }

        if(sec < 10){
            displayText.append(":0").append(sec);
        }else {
            displayText.append(":").append(sec);
        }
        return displayText.toString();
    }

    private boolean hidePlayButton=false;



    /**
     * When true, the button stays hidden after prepare, pause and completion. Button clicks and
     * video touches are also ignored.
     */
    public  void setHidePlayButton(boolean value){
        hidePlayButton=value;
    }

    /** 固定视频画面的宽和高 */
    public void fixWH(int w, int h){
        // Pins the surface buffer to w x h regardless of the view's laid-out size.
        videoView.getHolder().setFixedSize(w,h);
        videoView.getHolder().setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
    }
}
