// Stand-in for the MiLink SDK: one packet of the long connection (command, protobuf body, sequence
// number, response code, push flag), parcelable because the app passes lists of them in intents.
package com.mi.milink.sdk.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class PacketData implements Parcelable {
    private String command;
    private byte[] data;
    private int seqNo;
    private int mnsCode;
    private boolean isPushPacket;
    private boolean needCached;

    public PacketData() {
    }

    public String getCommand() { return command; }
    public void setCommand(String command) { this.command = command; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
    public int getSeqNo() { return seqNo; }
    public void setSeqNo(int seqNo) { this.seqNo = seqNo; }
    /** The connection's response code: 0 when the server handled the packet. */
    public int getMnsCode() { return mnsCode; }
    public void setMnsCode(int mnsCode) { this.mnsCode = mnsCode; }
    public boolean isPushPacket() { return isPushPacket; }
    public void setIsPushPacket(boolean isPushPacket) { this.isPushPacket = isPushPacket; }
    /** Whether the service keeps the packet to resend it once connected. */
    public boolean isNeedCached() { return needCached; }
    public void setNeedCached(boolean needCached) { this.needCached = needCached; }

    @Override
    public String toString() {
        return "PacketData[command=" + command + ", seqNo=" + seqNo + ", mnsCode=" + mnsCode + ", push=" + isPushPacket
                + ", dataLength=" + (data == null ? 0 : data.length) + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(command);
        dest.writeByteArray(data);
        dest.writeInt(seqNo);
        dest.writeInt(mnsCode);
        dest.writeInt(isPushPacket ? 1 : 0);
        dest.writeInt(needCached ? 1 : 0);
    }

    public static final Creator<PacketData> CREATOR = new Creator<PacketData>() {
        @Override
        public PacketData createFromParcel(Parcel in) {
            PacketData p = new PacketData();
            p.command = in.readString();
            p.data = in.createByteArray();
            p.seqNo = in.readInt();
            p.mnsCode = in.readInt();
            p.isPushPacket = in.readInt() != 0;
            p.needCached = in.readInt() != 0;
            return p;
        }

        @Override
        public PacketData[] newArray(int size) {
            return new PacketData[size];
        }
    };
}
