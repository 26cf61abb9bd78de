/*
 * Owns one Agora audio engine and the callback handler wired into it. init must run first: it
 * creates the handler or swaps the listener on the existing one, then creates the engine. The
 * engine is built only once and keeps that same handler, so later init calls redirect events
 * without rebuilding it.
 */
package com.mi.suliao.agora;

import android.text.TextUtils;

import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.log.VoipLog;

import io.agoravoice.voiceengine.xm.AgoraAudioXM;

public class AgoraSdkManager {

    private AgoraAudioXM mNative=null;
    private AgoraCallbackHandler mAgoraCallbackHandler = null;
    private String mKey="YOUR_AGORA_VENDOR_KEY";

    public void init(AgoraCallbackHandler.AgoraCallBack mAgoraCallBack){
        if(mAgoraCallbackHandler==null){
            mAgoraCallbackHandler = new AgoraCallbackHandler(mAgoraCallBack);
        } else {
            mAgoraCallbackHandler.setAgoraCallBack(mAgoraCallBack);
        }
        createAudioSDKInstance();
    }

    public synchronized void createAudioSDKInstance(){
        if(mNative==null) {
            mNative = new AgoraAudioXM(VTalkApplication.getInstance(), mAgoraCallbackHandler, true);
        }
    }
    public AgoraAudioXM getAgoraAudio(){
        return mNative;
    }

    public AgoraCallbackHandler getMediaHandlerMgr(){
        return mAgoraCallbackHandler;
    }

    /**
     * An empty or null channel name is only logged. Otherwise the engine is created on demand
     * before joining with the stored key, the name, the extra info and the uid.
     */
    public void joinChannel(String channelName, String info, int uid) {
        if(!TextUtils.isEmpty(channelName)) {
            VoipLog.v("ONENIGHT", "AgoraSdkManager joinChannel roomId=" + channelName + ",extraInfo=" + info + ",uuid=" + uid);
            createAudioSDKInstance();
            mNative.joinChannel(mKey, channelName, info, uid);
        } else {
            VoipLog.v("ONENIGHT", "joinChannel roomId is Empty!");
        }
    }
}
