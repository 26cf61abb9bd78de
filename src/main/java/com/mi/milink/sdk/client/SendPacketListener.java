package com.mi.milink.sdk.client;

import com.mi.milink.sdk.aidl.PacketData;

/**
 * mns service 远程调用packet发送回调接口
 */
public interface SendPacketListener {

	/**
	 * 发送数据包有回调时回调
	 * 
	 * @param pack
	 *            数据包
	 */
	public void onResponse(PacketData pack);


	/**
	 * 发送数据包失败时回调
	 * 
	 * @param errCode
	 *            错误码
	 */
	public void onFailed(int errCode);

}
