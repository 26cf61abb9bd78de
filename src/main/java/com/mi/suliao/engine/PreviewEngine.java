/*
 * Runs a local camera preview through its own ConferenceManager. Almost every ConferenceManager
 * call is posted to the static GalileoEngine.mEngineWorker, which is created here if it does not
 * yet exist, so the work runs in posting order behind the init task queued by the constructor. The
 * exception is createRender in bindView, which runs on the caller's thread. Adding or removing
 * views happens on the caller's thread or is handed to the UI thread with ThreadPool.runOnUi.
 * mRenderMap records each render bound to a stream, and unBindAllRender and destroy walk it to
 * unbind and destroy those renders. Camera start and stop callbacks are re-posted on EventBus as
 * ConferenceCallBackEvent codes 200 and 201.
 */
package com.mi.suliao.engine;

import android.app.Activity;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.log.VoipLog;
import com.xiaomi.conferencemanager.ConferenceManager;
import com.xiaomi.conferencemanager.Model.MonitorData;
import com.xiaomi.conferencemanager.callback.ConferenceCallback;
import com.xiaomi.conferencemanager.videoRender.VideoStreamsView;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 预览窗口引擎，
 */
public class PreviewEngine {
    /**
     * destroy() sets this to null on the worker, which is why each posted task checks it again
     * before use.
     */
    private ConferenceManager mConferenceManager;
    /**
     * Set by the posted startCamera task and cleared by stopCamera and destroy; destroy only stops
     * the camera when this is true.
     */
    private boolean mHasStartCamera = false;
    /**
     * Maps each render created by bindView to the uid it was recorded under, either the given vid
     * or the local voip id when vid was empty; entries are added and removed only inside tasks on
     * the worker.
     */
    private ConcurrentHashMap<VideoStreamsView, String> mRenderMap = new ConcurrentHashMap<>();

    private int mLastOrientation = -1;

    public PreviewEngine(final Activity act){
        VoipLog.w("PreviewEngine()");
        // The worker is a shared static; whichever of this class or GalileoEngine runs first
        // creates it, and both then post to the same queue.
        if (GalileoEngine.mEngineWorker == null) {
            GalileoEngine.mEngineWorker = new EngineWorker();
        }
        mConferenceManager = new ConferenceManager();
        // Init is posted rather than run inline, so the manager object exists right away but is
        // only initialised once the worker reaches this task.
        GalileoEngine.mEngineWorker.post(new Runnable() {
            @Override
            public void run() {
                mConferenceManager.init(act, VTAccountManager.getInstance().getVoipId(), mLocalEngineCallback, 10003);
                mConferenceManager.enableRotation(false);
                EnginePluginManager.getInstance().registerVideoPreviewFilter();
            }
        });
    }

    /**
     * Sizes the layout, clears its views, posts removal of any render already bound to vid,
     * creates a new width×height render on the caller's thread, adds it to the layout, then posts
     * its binding. Both posts share one queue, so the old render is destroyed before the new one
     * is bound.
     */
    public void bindView(final RelativeLayout layout, final String vid, final int width, final int height, final boolean isTop){
        ViewGroup.LayoutParams lp = layout.getLayoutParams();
        if(lp != null){
            lp.width = width;
            lp.height = height;
        }
        // A null or empty vid stands for the local user, for example "" becomes the local voip id;
        // only the map value uses this, while getRender and bindRenderWithStream still receive vid
        // unchanged.
        String uid = TextUtils.isEmpty(vid) ? VTAccountManager.getInstance().getVoipId() : vid;
        if (mConferenceManager != null){
            if (layout != null) {
                layout.removeAllViews();
            }
            // Looks up any render already bound to the same vid and unbinds and destroys it, so
            // repeated bindView calls for one stream do not leave renders behind.
            GalileoEngine.mEngineWorker.post(new Runnable() {
                public void run() {
                    if(mConferenceManager != null){
                        VideoStreamsView render = mConferenceManager.getRender(vid);
                        if(render != null){
                            mConferenceManager.unbindRenderWithStream(render);
                            mConferenceManager.destroyRender(render);
                            if(mRenderMap.containsKey(render)){
                                mRenderMap.remove(render);
                            }
                        }
                    }
                }
            });
            Point point = new Point(width, height);
            final VideoStreamsView render = mConferenceManager.createRender(point);
            if (render != null) {
                render.setVisibility(View.VISIBLE);
                layout.addView(render, new RelativeLayout.LayoutParams(width, height));
                // For a top view, the render is asked to draw as a media overlay and the layout is
                // raised above its siblings.
                if (isTop){
                    render.setZOrderMediaOverlay(true);
                    layout.bringToFront();
                }
                if(TextUtils.isEmpty(vid)){
                }

                // The requested size is stored on the layout under resource ids, so other code can
                // read it back from the view.
                layout.setTag(R.id.LayoutWidth, width);
                layout.setTag(R.id.LayoutHeight, height);

                final String rUid = uid;
                // Posted after the removal task above, so this render is bound only after any
                // previous render for vid has been destroyed.
                GalileoEngine.mEngineWorker.post(new Runnable() {
                    public void run() {
                        if(mConferenceManager != null){
                            mConferenceManager.bindRenderWithStream(render, vid);
                            mRenderMap.put(render, rUid);
                        }
                    }
                });
            }
        }
    }

    /**
     * Does nothing if the worker was never created. On the worker, each render is unbound and
     * destroyed straight away while its removal from the parent is queued to the UI thread, so a
     * view can still be attached briefly after it is destroyed.
     */
    public void unBindAllRender(){
        if(GalileoEngine.mEngineWorker != null){
            GalileoEngine.mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if(mRenderMap.size() > 0 && mConferenceManager != null){
                        for (VideoStreamsView s : mRenderMap.keySet()){
                            // The parent is read on the worker before the UI task runs, so the UI
                            // task removes the view from the parent it had at this moment.
                            final ViewGroup parent = (ViewGroup) s.getParent();
                            final VideoStreamsView r = s;
                            // views may only be removed on the UI thread
                            ThreadPool.runOnUi(new Runnable() {
                                public void run() {
                                    if (parent != null){
                                        parent.removeView(r);
                                    }
                                }
                            });
                            mConferenceManager.unbindRenderWithStream(s);
                            mConferenceManager.destroyRender(s);
                        }
                        mRenderMap.clear();
                    }
                }
            });
        }
    }

    /**
     * Teardown order on the worker: stop the camera if it was started, unbind and destroy each
     * mapped render, destroy the manager, set it to null, then run callBack on the UI thread.
     * Render views are not removed from their parents here.
     */
    public void destroy(final boolean isReset, final Runnable callBack){
        GalileoEngine.mEngineWorker.post(new Runnable() {
            public void run() {
                VoipLog.w("previewEngine:stopCamera ");
                if(mHasStartCamera && mConferenceManager != null){
                    mConferenceManager.stopCamera();
                    mHasStartCamera = false;
                }
                if(mRenderMap.size() > 0 && mConferenceManager != null){
                    for(VideoStreamsView s : mRenderMap.keySet()){
                        ViewGroup parent = (ViewGroup) s.getParent();
                        mConferenceManager.unbindRenderWithStream(s);
                        mConferenceManager.destroyRender(s);
                    }
                    mRenderMap.clear();
                }
                VoipLog.w("previewEngine:destroy start ");
                if(mConferenceManager != null){
                    mConferenceManager.destroy();
                }
                VoipLog.w("previewEnginedestroy end ");
                // After this, every later posted task sees null and returns without doing
                // anything, so calls made after destroy are ignored.
                mConferenceManager = null;
                // callBack runs only after teardown has finished, so the caller can rely on the
                // manager already being destroyed.
                if(callBack != null){
                    ThreadPool.runOnUi(callBack);
                }
            }
        });
    }

    /**
     * The null check is made twice: once here on the caller's thread, and again in the task,
     * because a destroy queued earlier may set the manager to null before this task runs.
     * mHasStartCamera is set before startCamera returns and stays true even when it returns false.
     */
    public void startCamera(){
        if(mConferenceManager != null){
            GalileoEngine.mEngineWorker.post(new Runnable() {
                public void run() {
                    VoipLog.w("previewEngine:startCamera" );
                    if(mConferenceManager == null){ return; }
                    mHasStartCamera = true;
                    boolean isSuc = mConferenceManager.startCamera();
                    if(!isSuc){

                    }
                }
            });

        }
    }

    /**
     * Unlike startCamera, this checks the worker rather than the manager before posting, and the
     * manager is checked only inside the task.
     */
    public void stopCamera(){
        if(GalileoEngine.mEngineWorker != null){
            GalileoEngine.mEngineWorker.post(new Runnable() {
                public void run() {
                    if(mConferenceManager != null){
                        VoipLog.w("previewEngine:stopCamera" );
                        mConferenceManager.stopCamera();
                        mHasStartCamera = false;
                    }
                }
            });
        }
    }


    /**
     * Passed to init in the constructor; only onLoad, onStartCamera and onStopCamera do anything,
     * and the other callbacks are empty.
     */
    private ConferenceCallback mLocalEngineCallback = new ConferenceCallback() {
        @Override
        public void onLoad(boolean isSuc) {
            VoipLog.w("previewEngine mConferenceCallback onLoad isLoadSuccess=" + isSuc);
            if(!isSuc){
                // A failed load is only reported with a toast; nothing here stops later calls from
                // being posted to the manager.
                ToastUtils.showToast(GlobalData.app(), "引擎初始化失败！");
            }
        }


        @Override
        public void onJoin(String ip) {

        }

        @Override
        public void onError(String ip, ConferenceManager.EngineErrorTypeT engineErrorTypeT) {

        }

        @Override
        public void onLeave(String s) {

        }

        @Override
        public void onCallEnded() {

        }

        @Override
        public void onRemoteVidStreamCreated(String s) {

        }

        @Override
        public void onRemoteVidStreamRemoved(String s) {

        }

        @Override
        public void onRemoteVidResize(String s, int i, int i1) {

        }

        @Override
        public void onStartCamera() {
            // Code 200 tells EventBus subscribers that the preview camera started.
            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(200, null));
            VoipLog.d("previewEngine" , "onStartCamera");
        }

        @Override
        public void onStopCamera() {
            // Code 201 tells EventBus subscribers that the preview camera stopped.
            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(201, null));
            VoipLog.d("previewEngine" , "onStopCamera");
        }

        @Override
        public void onLocalVidStreamActive() {

        }

        @Override
        public void onLocalVidStreamDeactive() {

        }

        @Override
        public void OnSelectionChanged(String[] strings) {

        }

        @Override
        public void onReflectorDown() {

        }

        @Override
        public void onAccessServerError(int i) {

        }

        @Override
        public void onConferenceJoined() {

        }

        @Override
        public void onConferenceLeaved() {

        }

        @Override
        public void onGetFirstVideoSample() {

        }

        @Override
        public void onGetFirstAudioSample() {

        }

        @Override
        public void onGetBestConnectionTime(int i, int i1, MonitorData.Type type) {

        }
    };


}
