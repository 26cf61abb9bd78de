/*
 * Builds account protobuf requests for the login and registration flow, sends each through the
 * MiLink client with sendSync and a 30000 timeout, and turns the reply into a
 * RestApiCallUtils.ServerResponse. Each gen...Builder method fills a request builder with a
 * normalized phone number and a request id from GlobalData; the caller builds it and passes it to
 * the matching send method. Each send method starts with mSucceed false and sets it only for a
 * parsed reply with error code 0 that passes its extra checks, putting a number, token or error
 * text in mMessage. The two activation calls also write the new account into VTAccountManager on
 * success.
 */
package com.mi.suliao.login;

import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.DecriptHandlerUtils;
import com.mi.suliao.business.utils.RestApiCallUtils;
import com.mi.suliao.business.utils.RestApiCallUtils.ServerResponse;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.proto.VoipAccountManagerProto;
import com.mi.suliao.proto.VoipAccountManagerProto.IsVerifyCodeReq;
import com.mi.suliao.proto.VoipAccountManagerProto.IsVerifyCodeRsp;
import com.mi.suliao.proto.VoipAccountManagerProto.RegistFromLoginReq;
import com.mi.suliao.proto.VoipAccountManagerProto.RegistFromLoginRsp;
import com.mi.suliao.proto.VoipAccountManagerProto.RegistFromPassportReq;
import com.mi.suliao.proto.VoipAccountManagerProto.RegistFromPassportRsp;
import com.mi.suliao.proto.VoipAccountManagerProto.SendVerifyCodeReq;
import com.mi.suliao.proto.VoipAccountManagerProto.SendVerifyCodeRsp;

import java.util.List;

public class LoginClientAdapter {
	/**
	 * Created eagerly; the constructor is private, so getInstance always returns this object.
	 */
	public static final LoginClientAdapter instance = new LoginClientAdapter();
	// send sms errorcode
	private final int SEND_VERIFY_CODE_ERROR = 3103;
	/**
	 * These codes and VERIFY_CODE_ERROR are final ints set from constants, so they are constant
	 * expressions and can serve as case labels in the switches below.
	 */
	private final int SEND_SMS_OVER_LIMIT = 2136;

	// login error
	private final int VERIFY_CODE_ERROR = 2106;

	private LoginClientAdapter() {

	}

	public static LoginClientAdapter getInstance() {
		return instance;
	}

	public VoipAccountManagerProto.GetLoginPnReq.Builder genGetLoginPNReqBuilder(
			List<String> pns) {
		VoipAccountManagerProto.GetLoginPnReq.Builder builder = VoipAccountManagerProto.GetLoginPnReq.newBuilder();
		// Each number is sent in global normalized form with type set to true; an empty list
		// yields a request carrying only the request id.
		for (String pn : pns) {
			VoipAccountManagerProto.GetLoginPnReq.PhoneNum.Builder pnb = VoipAccountManagerProto.GetLoginPnReq.PhoneNum
					.newBuilder();
			pnb.setPhoneNumber(VTPhoneNumUtils.normalizeAsGloPhoneNumber(pn));
			pnb.setType(true);
			builder.addPnList(pnb);
		}
		builder.setReqId(GlobalData.getPBRid());

		return builder;
	}

	public RestApiCallUtils.ServerResponse getRecommendPN(VoipAccountManagerProto.GetLoginPnReq req) {

		PacketData data = new PacketData();
		data.setCommand("voipvuser.vuserapi.getloginpn");
		data.setData(req.toByteArray());

		RestApiCallUtils.ServerResponse result = new RestApiCallUtils.ServerResponse();
		result.mSucceed = false;

		PacketData rsp = MiLinkClientAdapter.getsInstance().getMilinkclient()
				.sendSync(data, 30000);
		if (rsp != null) {
			try {
				VoipAccountManagerProto.GetLoginPnRsp rsqData = VoipAccountManagerProto.GetLoginPnRsp
						.parseFrom(rsp.getData());
				List<VoipAccountManagerProto.GetLoginPnRsp.PhoneNum> pns = rsqData
						.getPnListList();
				// Success needs error code 0 and at least one returned number; only the first
				// number goes into mMessage.
				if (rsqData.getErrorCode() == 0 && pns != null
						&& pns.size() > 0) {
					result.mSucceed = true;
					result.mMessage = pns.get(0).getPhoneNumber();
					return result;
				}
			} catch (InvalidProtocolBufferException e) {
				VoipLog.e(null, e);
			}
		}
		// Reached on no reply, a parse failure, a nonzero error code or an empty list; shows a
		// toast, logs the request and returns mSucceed false with mMessage left unset.
		ToastUtils.showToast(VTalkApplication.getInstance(),
				"send get recommend phone number request");
		VoipLog.v("ONENIGHT", "get_recommend_phone_number_request request="
				+ req.toString());

		return result;
	}

	public IsVerifyCodeReq.Builder genGetVerifyTokenSeqBuilder(String mPhoneNumber) {
		IsVerifyCodeReq.Builder builder = VoipAccountManagerProto.IsVerifyCodeReq.newBuilder();

		String voipPhoneNumber = VTPhoneNumUtils
				.fetchLocalPhoneNumber(VTalkApplication.getInstance()
						.getApplicationContext());

		// isSim is true only when the normalized input equals the number read from the device by
		// fetchLocalPhoneNumber, while the request itself carries the global form.
		if (VTPhoneNumUtils.normalizePhoneNumber(mPhoneNumber).equals(
				voipPhoneNumber)) {
			builder.setIsSim(true);
		} else {
			builder.setIsSim(false);
		}

		builder.setReqId(GlobalData.getPBRid());
		builder.setPhoneNumber(VTPhoneNumUtils
				.normalizeAsGloPhoneNumber(mPhoneNumber));

		return builder;
	}

	public RestApiCallUtils.ServerResponse getVerifyToken(IsVerifyCodeReq req) {
		PacketData data = new PacketData();
		data.setCommand("voipvuser.vuserapi.isverifycode");
		data.setData(req.toByteArray());
		PacketData rsp = MiLinkClientAdapter.getsInstance().getMilinkclient()
				.sendSync(data, 30000);
		RestApiCallUtils.ServerResponse result = new RestApiCallUtils.ServerResponse();
		result.mSucceed = false;
		if (rsp != null) {
			try {
				IsVerifyCodeRsp rspData = IsVerifyCodeRsp.parseFrom(rsp
						.getData());
				// A zero error code with an empty token still counts as failure; on success the
				// token is returned in mMessage, the value genActivateSeqBuilder takes as
				// mVerifyToken.
				if (rspData.getErrorCode() == 0
						&& !TextUtils.isEmpty(rspData.getVerifyToken())) {
					result.mSucceed = true;
					result.mMessage = rspData.getVerifyToken();
					return result;
				}
			} catch (InvalidProtocolBufferException e) {
				VoipLog.e(null, e);
			}
		}
		ToastUtils.showToast(VTalkApplication.getInstance(),
				"send is verify code request");
		VoipLog.v("ONENIGHT", "get_login_phone_number_request request="
				+ req.toString());

		return result;

	}

	public SendVerifyCodeReq.Builder genGetActivateTicketSeqBuilder(String mPhoneNumber) {
		// The request carries only the global normalized number and a request id.
		return VoipAccountManagerProto.SendVerifyCodeReq
				.newBuilder()
				.setPhoneNumber(
						VTPhoneNumUtils
								.normalizeAsGloPhoneNumber(mPhoneNumber))
				.setReqId(GlobalData.getPBRid());
	}

	public RestApiCallUtils.ServerResponse getActivateTicket(
			SendVerifyCodeReq req) {
		PacketData data = new PacketData();
		data.setCommand("voipvuser.vuserapi.sendverifycode");
		data.setData(req.toByteArray());

		ServerResponse result = new ServerResponse();
		result.mSucceed = false;

		PacketData rsp = MiLinkClientAdapter.getsInstance().getMilinkclient()
				.sendSync(data, 30000);
		if (rsp != null) {
			try {
				SendVerifyCodeRsp response = SendVerifyCodeRsp.parseFrom(rsp
						.getData());
				int errorCode = response.getErrorCode();
				// Code 0 succeeds with mMessage unset; 2136 and 3103 map to the local over-limit
				// and too-often texts; any other code passes the server's own msg through. A
				// missing or unparsable reply leaves mSucceed false and mMessage null, and no
				// toast is shown in this method.
				switch (errorCode) {
				case 0:
					result.mSucceed = true;
					break;

				case SEND_SMS_OVER_LIMIT:
					result.mMessage = StringUtils
							.getString(R.string.register_tip_send_sms_over_limit);
					break;

				case SEND_VERIFY_CODE_ERROR:
					result.mMessage = StringUtils
							.getString(R.string.register_tip_send_sms_too_often);
					break;

				default:
					result.mMessage = response.getMsg();
					break;
				}
			} catch (InvalidProtocolBufferException e) {
				VoipLog.e(null, e);
			}
		}
		VoipLog.v("ONENIGHT", "get_verify_code_request request=" + req.toString());
		return result;
	}

	public RegistFromLoginReq.Builder genActivateSeqBuilder(String mPhoneNumber,
			String mVerifyToken, String mVerifyCode) {
		// pns is the getSHA1Digest result for the same global normalized number put in
		// phoneNumber, so both fields are built from one normalization.
		return VoipAccountManagerProto.RegistFromLoginReq
				.newBuilder()
				.setReqId(GlobalData.getPBRid())
				.setPhoneNumber(
						VTPhoneNumUtils
								.normalizeAsGloPhoneNumber(mPhoneNumber))
				.setPns(
						DecriptHandlerUtils
								.getSHA1Digest(VTPhoneNumUtils
										.normalizeAsGloPhoneNumber(mPhoneNumber)))
				.setVerifyCode(mVerifyCode).setVerifyToken(mVerifyToken);
	}

	public RestApiCallUtils.ServerResponse activateFromLogin(
			RegistFromLoginReq request) {
		PacketData data = new PacketData();
		data.setCommand("voipvuser.vuserapi.registfromlogin");
		data.setData(request.toByteArray());

		ServerResponse result = new ServerResponse();
		result.mSucceed = false;
		PacketData response = MiLinkClientAdapter.getsInstance()
				.getMilinkclient()
				.sendSync(data, 30000);
		if (response != null) {
			try {
				RegistFromLoginRsp rsp = RegistFromLoginRsp.parseFrom(response
						.getData());
				// the request carries the verify code and token, so it is not logged
				VoipLog.v("ONENIGHT", "activate_from_login_response");
				switch (rsp.getErrorCode()) {
				case 0:

					// A zero error code alone is not enough: vuid must be positive, or else the
					// server-error text is returned. The setters run before recordMyAccount, so
					// the recorded account holds the id, avatar, number and flags from this reply.
					if (rsp.getVuid() > 0) {
						VTAccountManager.getInstance().setVoipId(rsp.getVuid());
						VTAccountManager.getInstance().setAvatarUrl(
								rsp.getIcon());
						VTAccountManager.getInstance().setPhoneNumber(
								VTPhoneNumUtils.normalizePhoneNumber(rsp
										.getPhoneNumber()));
						VTAccountManager.getInstance().setActivated(true);
						VTAccountManager.getInstance().setNeedSetAvatar(true);
						VTAccountManager.getInstance().recordMyAccount();
						result.mSucceed = true;
						break;
					} else {
						result.mMessage = StringUtils
								.getString(R.string.tip_server_error);
					}
					break;
				case VERIFY_CODE_ERROR:
					result.mMessage = StringUtils
							.getString(R.string.register_error_verify_code);
					break;

				// Any other code returns failure with no message.
				default:
					break;
				}

			} catch (InvalidProtocolBufferException e) {

				VoipLog.e(null, e);
			}
		}
		VoipLog.v("ONENIGHT", "activate_from_login_request");
		return result;

	}

	/**
	 * Fills the same phone and digest fields as genActivateSeqBuilder, but with no verify code or
	 * token.
	 */
	public RegistFromPassportReq.Builder genActivateFromPassportSeqBuilder(String mPhoneNumber) {
		RegistFromPassportReq.Builder builder = VoipAccountManagerProto.RegistFromPassportReq
				.newBuilder();
		builder.setPhoneNumber(VTPhoneNumUtils
				.normalizeAsGloPhoneNumber(mPhoneNumber));
		builder.setPns(DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils
				.normalizeAsGloPhoneNumber(mPhoneNumber)));

		builder.setReqId(GlobalData.getPBRid());
		return builder;
	}

	public RestApiCallUtils.ServerResponse activateFromPassport(
			RegistFromPassportReq request) {

		PacketData data = new PacketData();
		data.setCommand("voipvuser.vuserapi.registfrompassport");
		data.setData(request.toByteArray());

		PacketData rsp = MiLinkClientAdapter.getsInstance().getMilinkclient()
				.sendSync(data, 30000);
		ServerResponse result = new ServerResponse();
		result.mSucceed = false;
		if (rsp != null) {
			try {
				RegistFromPassportRsp rspData = RegistFromPassportRsp
						.parseFrom(rsp.getData());
				// Reply handling matches activateFromLogin: a positive vuid is required on code 0,
				// 2106 maps to the verify-code error text, and other codes give no message.
				switch (rspData.getErrorCode()) {
				case 0:
					if (rspData.getVuid() > 0) {
						VTAccountManager.getInstance().setVoipId(
								rspData.getVuid());
						VTAccountManager.getInstance().setAvatarUrl(
								rspData.getIcon());
						VTAccountManager.getInstance()
								.setPhoneNumber(
										VTPhoneNumUtils
												.normalizePhoneNumber(rspData
														.getPhoneNumber()));
						VTAccountManager.getInstance().setActivated(true);
						VTAccountManager.getInstance().setNeedSetAvatar(true);
						VTAccountManager.getInstance().recordMyAccount();
						result.mSucceed = true;
						break;
					} else {
						result.mMessage = StringUtils
								.getString(R.string.tip_server_error);
					}
					break;

				case VERIFY_CODE_ERROR:
					result.mMessage = StringUtils
							.getString(R.string.register_error_verify_code);
					break;

				default:

					break;
				}
			} catch (InvalidProtocolBufferException e) {
				VoipLog.e(null, e);
			}
		}
		// The toast and the full request log run after every call, including successful ones.
		ToastUtils.showToast(VTalkApplication.getInstance(),
				"send regist from passport request");
		VoipLog.v("ONENIGHT", "activate_from_passport_request request="
				+ request.toString());
		return result;
	}
}
