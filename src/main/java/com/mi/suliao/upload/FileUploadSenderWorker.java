/*
 * Builds a protobuf AuthRequest from the caller's upload parameters and sends it synchronously
 * over MiLink under the command "on.mfas.auth". It then decodes the reply into an AuthResponse.
 * getKs3AuthToken is the only entry point, and processPacketData turns the raw reply into a
 * response or null.
 */
package com.mi.suliao.upload;

import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.proto.AuthUploadFileProto;

public class FileUploadSenderWorker {

	/**
	 * 发送授权请求，并等待返回数据
	 *
	 * @param rid  资源id
	 */
	public static AuthUploadFileProto.AuthResponse getKs3AuthToken(long rid, String httpVerb, String contentMd5, String contentType
            , String date, String canonicalizedHeaders, String suffix, int type) {
		// Stays null, and is returned as null, when the input check fails, the send throws, or
		// processPacketData rejects the reply.
		AuthUploadFileProto.AuthResponse response = null;
		AuthUploadFileProto.AuthRequest authRequest = null;
		// Both httpVerb and date must be non-empty, or nothing is sent and null is returned.
		if (!TextUtils.isEmpty(httpVerb) && !TextUtils.isEmpty(date)) {
		    AuthUploadFileProto.AuthRequest.Builder authRequestbuilder = AuthUploadFileProto.AuthRequest.newBuilder();
		    authRequestbuilder.setRid(rid);
		    authRequestbuilder.setHttpVerb(httpVerb);
		    authRequestbuilder.setContentMd5(contentMd5);
		    authRequestbuilder.setContentType(contentType);
		    authRequestbuilder.setDate("");
		    authRequestbuilder.setCanonicalizedHeaders(canonicalizedHeaders);
		    authRequestbuilder.setSuffix(suffix);
		    // Only type 1 sets the HEAD auth type; any other value leaves the builder's default
		    // auth type.
		    if(type ==1){
		    	authRequestbuilder.setAuthType(AuthUploadFileProto.AuthType.HEAD);
		    }
		    // The request is tagged with the numeric voip id of the currently signed-in account.
		    authRequestbuilder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());
		    authRequest = authRequestbuilder.build();
			try {
			    PacketData data = new PacketData();
			    data.setCommand("on.mfas.auth");
			    data.setData(authRequest.toByteArray());
			    // Blocks the calling thread until a reply arrives or the 10000 timeout passes, so
			    // this method must not be called where blocking is not allowed.
			    PacketData authPacketData = MiLinkClientAdapter.getsInstance().sendSync(data, 10000);
			    VoipLog.v("ONENIGHT", "sendAuthRequest AuthRequest=" + authRequest.toString());
                            VoipLog.d("FileUploadSenderWorker", "发送请求数据：" + "sendAuthRequest AuthRequest=  " + authRequest.toString());
			    response = processPacketData(authPacketData);
			} catch (Exception e) {
				// Any exception from sending or parsing is only logged, and the method falls
				// through to return null.
				VoipLog.v("UFE", "sendAuthRequest AuthRequest=" + authRequest.toString() + e);
			}
		}
		return response;
	}

	/**
	 * Returns null for a null packet, an empty command, a command other than "on.mfas.auth", a
	 * parse error, or a response whose error code is non-zero.
	 */
	private static AuthUploadFileProto.AuthResponse processPacketData(PacketData data) {
		AuthUploadFileProto.AuthResponse response = null;
		if (data == null) {
			return response;
		}
		VoipLog.v("ONENIGHT", "processPacketData command=" + data.getCommand());
		String cmd = data.getCommand();
		if (TextUtils.isEmpty(cmd)) {
			return response;
		}
		if (cmd.equals("on.mfas.auth")) {
			try {
                            VoipLog.d("FileUploadSenderWorker", "服务器返回数据："+ "  " + new String(data.getData()));
                            VoipLog.d("FileUploadSenderWorker", "服务器返回数据HexString："+ "  " + StringUtils.getHexString(data.getData()));
				response = AuthUploadFileProto.AuthResponse.parseFrom(data.getData());
				// A parsed reply with any non-zero error code is discarded, so callers only ever
				// see successful responses.
				if (response.getErrorCode() != 0) {
					response = null;
				}
			} catch (InvalidProtocolBufferException e) {
				VoipLog.e(e);
			}
		} else if (cmd.equals("on.Ks3File.Reuse.Request")) {
		}
		return response;
	}

}
