/*
 * Chooses one concrete video engine when constructed, using the type reported by EngineTypeUtils,
 * and registers that type's video filter with EnginePluginManager. Every IVideoEngine call is then
 * forwarded to that engine. Each forwarding method first checks that the engine is not null. Once
 * destroy() clears it, commands do nothing and queries return fixed defaults: false, an empty
 * string, null or -1. The adapter also records when joinRoom first reached the engine and lets
 * only that first call through.
 */
package com.mi.suliao.engine;

import android.app.Activity;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * 厂商接口适配层，子Engine在此停靠
 *
 */
public class MiEngineAdapter implements IVideoEngine{
    private static String TAG = "MiEngineAdapter";
    /**
     * The single delegate that every method forwards to; it is set only in the constructor and set
     * to null by destroy(), and nothing in this class assigns it again.
     */
    private IVideoEngine mVideoEngine = null;
    /**
     * Epoch milliseconds of the first joinRoom that reached the engine; 0 means no such call yet,
     * and destroy() does not reset it.
     */
    private long joinRoomTime = 0l;
    EngineTypeUtils.EngineType mEngineType;

    /**
     * Payload posted on EventBus: PreviewEngine's camera callbacks send type 200 when the camera
     * starts and 201 when it stops, each with a null retObj.
     */
    public static class ConferenceCallBackEvent {
        public int type;
        public Object retObj;

        public ConferenceCallBackEvent(int type, Object retObj) {
            this.type = type;
            this.retObj = retObj;
        }

    }

    public MiEngineAdapter(Activity act){
        if (mVideoEngine == null) {
            mEngineType = EngineTypeUtils.getInstance().getEngine();
            // Any engine type other than MIBEVO or AGORA falls back to GalileoEngine, the same as
            // MIBEVO.
            switch (mEngineType) {
                case MIBEVO:
                    mVideoEngine = new GalileoEngine(act);
                    break;
                case AGORA:
                    mVideoEngine = new AgoraEngine(act);
                    break;
                default:
                    mVideoEngine = new GalileoEngine(act);
                    break;
            }
            // The filter is registered under the numeric type of the chosen engine, so it matches
            // whichever branch of the switch ran.
            EnginePluginManager.getInstance().registerVideoFilter(mEngineType.getEngineType());
        }
    }

    @Override
    public String getPendingRemoteUid() {
        return mVideoEngine != null ? mVideoEngine.getPendingRemoteUid() : "";
    }

    @Override
    public List<String> getGroupPendingRemoteUid(){
        // With no engine this returns null rather than an empty list, so callers must check for
        // null before iterating.
        return mVideoEngine != null ? mVideoEngine.getGroupPendingRemoteUid() : null;
    }

    @Override
    public boolean hasStarted() {
        return mVideoEngine != null ? mVideoEngine.hasStarted() : false;
    }

    @Override
    public boolean hasMeJoined() {
        return mVideoEngine != null ? mVideoEngine.hasMeJoined() : false;
    }

    @Override
    public void setOrientation(int orintation) {
        if(mVideoEngine != null){
            mVideoEngine.setOrientation(orintation);
        }
    }

    @Override
    public void muteAudio() {
        if(mVideoEngine != null){
            mVideoEngine.muteAudio();
        }
    }

    @Override
    public void muteVideo() {
        if(mVideoEngine != null){
            mVideoEngine.muteVideo();
        }
    }

    @Override
    public boolean isMuteAudio() {
        return mVideoEngine != null ? mVideoEngine.isMuteAudio() : false;
    }

    @Override
    public boolean isMuteVideo() {
        return mVideoEngine != null ? mVideoEngine.isMuteVideo() : false;
    }


    @Override
    public void unMuteAudio() {
        if (mVideoEngine != null) {
            mVideoEngine.unMuteAudio();
        }
    }

    @Override
    public boolean isLocalCreated(){
        return mVideoEngine != null ? mVideoEngine.isLocalCreated() : false;
    }

    @Override
    public void unMuteVideo() {
        if(mVideoEngine != null){
            mVideoEngine.unMuteVideo();
        }
    }

    @Override
    public void startVideo() {
        if (mVideoEngine != null) {
            mVideoEngine.startVideo();
        }
    }

    @Override
    public void stopVideo() {
        if (mVideoEngine != null) {
            mVideoEngine.stopVideo();
        }
    }

    @Override
    public void switchCamera() {
        if(mVideoEngine != null){
            mVideoEngine.switchCamera();
        }
    }

    /**
     * The timestamp is written before forwarding, so only the first call with a live engine joins;
     * a second joinRoom, even after leaveRoom, never reaches the engine.
     */
    @Override
    public void joinRoom() {
        if(mVideoEngine != null && joinRoomTime == 0) {
            joinRoomTime = System.currentTimeMillis();
            mVideoEngine.joinRoom();
        }
    }

    /**
     * Returns 0 if joinRoom never ran while an engine was present.
     */
    public long getJoinRoomTime(){
        return joinRoomTime ;
    }


    @Override
    public void leaveRoom() {
        if(mVideoEngine != null){
            mVideoEngine.leaveRoom();
        }
    }

    @Override
    public Object getOutVideoStat() {
        return mVideoEngine != null ? mVideoEngine.getOutVideoStat() : null;
    }

    @Override
    public void showVideoOfUid(RelativeLayout layout, String uid, int width, int height, boolean isTop, boolean isForce) {
        if(mVideoEngine != null){
            mVideoEngine.showVideoOfUid(layout, uid, width, height, isTop, isForce);
        }
    }

    @Override
    public void removeViewOfUid(RelativeLayout layout, String uid) {
        if(mVideoEngine != null){
            mVideoEngine.removeViewOfUid(layout, uid);
        }
    }



    @Override
    public void switchRenderWithUid(String oldUid, String newUid) {
        if (mVideoEngine != null) {
            mVideoEngine.switchRenderWithUid(oldUid, newUid);
        }
    }

    @Override
    public void setSpeaker(boolean on) {
        if(mVideoEngine != null){
            mVideoEngine.setSpeaker(on);
        }
    }

    @Override
    public void setSpeakerForce(boolean on){
        if(mVideoEngine != null){
            mVideoEngine.setSpeakerForce(on);
        }
    }

    @Override
    public void unBindAllRender(){
        if(mVideoEngine != null){
            mVideoEngine.unBindAllRender();
        }
    }

    /**
     * isReset is passed straight to the engine, and the reference is dropped even if there was
     * none, so all later calls on this adapter become no-ops.
     */
    @Override
    public void destroy(boolean isReset) {
        if(mVideoEngine != null){
            mVideoEngine.destroy(isReset);
        }
        mVideoEngine = null;
    }

    @Override
    public boolean getHasLoad() {
        return mVideoEngine != null ? mVideoEngine.getHasLoad() : false;
    }

    @Override
    public void startCamera() {
        if(mVideoEngine != null){
            mVideoEngine.startCamera();
        }
    }

    @Override
    public void stopCamera() {
        if(mVideoEngine != null){
            mVideoEngine.stopCamera();
        }
    }

    @Override
    public void playWaitingTone() {
        if(mVideoEngine != null){
            mVideoEngine.playWaitingTone();
        }
    }

    @Override
    public boolean isError() {
        return mVideoEngine != null ? mVideoEngine.isError() : false;
    }

    @Override
    public void setLocalNetWork(final String netWork) {
        if(mVideoEngine != null){
            mVideoEngine.setLocalNetWork(netWork);
        }
    }

    @Override
    public void setRemoteNetWork(final String netWork) {
        if(mVideoEngine != null){
            mVideoEngine.setRemoteNetWork(netWork);
        }
    }

    @Override
    public void setPowerStatus(int power, boolean isCharge) {
        if(mVideoEngine != null){
            mVideoEngine.setPowerStatus(power, isCharge);
        }
    }

    @Override
    public void onSpeaking() {
        if (mVideoEngine != null) {
            mVideoEngine.onSpeaking();
        }
    }

    @Override
    public boolean checkStartVideoStatus() {
        return mVideoEngine != null ? mVideoEngine.checkStartVideoStatus() : false;
    }

    @Override
    public String getBitRate() {
        return mVideoEngine != null ? mVideoEngine.getBitRate() : "";
    }

    @Override
    public int getVideoBitrateLimit() {
        // -1 stands for "no engine", unlike the other getters, which fall back to false, "" or
        // null.
        return mVideoEngine != null ? mVideoEngine.getVideoBitrateLimit() : -1;
    }

}
