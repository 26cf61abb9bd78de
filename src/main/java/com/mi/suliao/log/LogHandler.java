/*
 * Reacts to server push packets whose command is "milink.push.uploadlog" by starting a log upload
 * task through AsyncTaskUtils. isAcceptPacket filters the packets, and processPacketData starts
 * the upload.
 */
package com.mi.suliao.log;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.business.task.UpLoadLogTask;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.milinkclient.VoipMnsPacketDispatcher;

public class LogHandler implements VoipMnsPacketDispatcher.PacketDataHandler {

    private int mUploadTimes=0;

    @Override
    public boolean processPacketData(PacketData data) {
        // At most 50 uploads are started per handler instance; later pushes are still accepted but
        // start nothing.
        if(mUploadTimes<50) {
            mUploadTimes++;
            UpLoadLogTask upLoadLogTask = new UpLoadLogTask(false,null);
            AsyncTaskUtils.exe(upLoadLogTask);
        }

        // Returns false whether or not an upload was started.
        return false;
    }

    @Override
    public boolean isAcceptPacket(PacketData data) {
        if (data != null && data.getCommand().equals("milink.push.uploadlog")) {
            return true;
        }

        return false;
    }

}
