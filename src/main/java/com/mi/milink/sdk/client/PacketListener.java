package com.mi.milink.sdk.client;

import com.mi.milink.sdk.aidl.PacketData;

import java.util.List;

/**
 * mns service 远程调用packet回调接口
 */
public interface PacketListener {

	/**
	 * 接收数据包回调
	 * 
	 * @param pack
	 *            数据包
	 */
	public void onReceive(List<PacketData> pack);
}
