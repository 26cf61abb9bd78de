/*
 * Keeps the signed-in user's VoIP account for the app as a single shared instance. An in-memory
 * VoipAccount is loaded from and saved to VoipAccountDao, and a device system account is looked up
 * through AccountManager. The usual order is: sign on, either by password or through the system
 * account, to get a service token and security value; then call one of the activate methods, which
 * registers the phone number with the server, stores the returned VoIP id and icon, and writes the
 * account to the database. refreshToken renews the tokens later, and a small set of flags lives in
 * the "on_user_info" SharedPreferences file.
 */
package com.mi.suliao.business.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.mi.suliao.business.MyCameraActivity;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.database.VoipAccountDao;
import com.mi.suliao.business.database.pojo.VoipAccount;
import com.mi.suliao.business.utils.DecriptHandlerUtils;
import com.mi.suliao.business.utils.DeviceUtils;
import com.mi.suliao.business.utils.HttpUtils;
import com.mi.suliao.business.utils.RestApiCallUtils.ServerResponse;
import com.mi.suliao.business.utils.StringUtils;
import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.NeedNotificationException;
import com.xiaomi.accountsdk.account.exception.NeedVerificationException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.request.SimpleRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VTAccountManager {
	/**
	 * Created lazily by getInstance. The constructor runs loginInit, so the system account is
	 * looked up the first time the instance is requested.
	 */
	private static VTAccountManager sInstance = null;
	private boolean isNewUser;
	private AccountManager mAccountManager;
	/**
	 * Set to true only by loginInit, when at least one system account of the queried type exists.
	 * Nothing in the shown code resets it.
	 */
	private boolean mIsSystemSignedOn = false;
	/**
	 * Set by a successful activation or by setNeedSetAvatar. needSetAvatar reports it only while
	 * the account still has no icon.
	 */
	private boolean mNeedSetAvatar = false;
	private Account mXiaomiAccount;
	/**
	 * In-memory account that the getters and setters work on. initMyAccount replaces it with the
	 * stored row, and recordMyAccount and deleteMyAccount write it back.
	 */
	private VoipAccount mAccount = new VoipAccount();
	private static final String HAS_SEND_BARRAGE = "has_send_barrage";
	private static final String ACCOUNT_IS_CLOSED = "account_is_closed";
	private static final String NEED_SHOW_TUTORIAL = "need_show_tutorial";
	private static final String LAST_CHECK_TIME = "last_update_time";
	
	private VTAccountManager() {
		loginInit();
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance, and so run loginInit
	 * only once.
	 */
	public static synchronized VTAccountManager getInstance() {
		if (sInstance == null) {
			sInstance = new VTAccountManager();
		}
		return sInstance;
	}

	public String getCountryCode() {
		return mAccount.getCountryCode();
	}
	
	public void setCountryCode(String code) {
		mAccount.setCountryCode(code);
	}
	
	public String getVoipId() {
		return String.valueOf(mAccount.getVoipId());
	}
	
	public void setVoipId(long nVoipId) {
		mAccount.setVoipId(nVoipId);
	}
	
	/**
	 * The narrowing cast keeps only the low 32 bits of the long id.
	 */
	public int getVoipIdAsInt() {
		return (int)mAccount.getVoipId();
	}
	
	public long getVoipIdAsLong() {
		return mAccount.getVoipId();
	}
	
	public String getSystemMiId() {
		// Returns an empty string when loginInit found no system account.
		return mXiaomiAccount == null ? "" : mXiaomiAccount.name;
	}
	
	public String getPhoneNumber() {
		return (mAccount != null && mAccount.getPhoneNumber() != null) ? mAccount.getPhoneNumber() : "";
	}
	
	public void setPhoneNumber(String phoneNumber) {
		mAccount.setPhoneNumber(phoneNumber);
	}
	
	public String getMiId() {
		return mAccount.getMiId();
	}

	public String getAvatarUrl() {
		return (mAccount != null && mAccount.getUserIcon() != null) ? mAccount.getUserIcon() : "";
	}
	
	public void setAvatarUrl(String userIcon) {
		mAccount.setUserIcon(userIcon);
	}
	
	public String getServiceToken() {
		return (mAccount != null && mAccount.getServiceToken() != null) ? mAccount.getServiceToken() : "";
	}
	
	public void setVoipAndSecurityAndServiceToken(long nVoipId, String strSecurity, String strToken) {
		mAccount.setVoipAndSecurityAndServiceToken(nVoipId, strSecurity, strToken);
	}
	
	public String getSecurity() {
		return mAccount.getSecurity();
	}

	public boolean hasActivated() {
		return mAccount.isHasActivated();
	}
	
	public void setActivated(boolean hasActived) {
		mAccount.setHasActivated(hasActived);
	}

	public boolean hasAvatar() {
		return !TextUtils.isEmpty(mAccount.getUserIcon());
	}

	public boolean needSetAvatar() {
		return mNeedSetAvatar && !hasAvatar();
	}

	public void initMyAccount() {
		List<VoipAccount> allVoipAccounts = VoipAccountDao.getInstance().getAllVoipAccounts();
		// Takes the first stored row only. With an empty table it starts from a blank account, so
		// later setters never see null.
		mAccount = allVoipAccounts.size() == 0 ? new VoipAccount() : allVoipAccounts.get(0);
	}

	public void recordMyAccount() {
		VoipAccountDao.getInstance().insert(mAccount);
	}

	public boolean deleteMyAccount() {
		// The in-memory fields are cleared only when the database delete reports success, so both
		// stay in step.
		boolean bret = VoipAccountDao.getInstance().deleteAccount(mAccount);
		if (bret) {
			mAccount.clearAccount();
		}
		
		return bret;
	}
	
	public ServerResponse signOnByPassWord(Activity activity, String username, String password) {
		// Both flags are reset first, so a sign-on that fails leaves the account neither signed on
		// nor activated. Only the activate methods set them back to true.
		mAccount.setHasActivated(false);
		mAccount.setHasSignedOn(false);
		
		ServerResponse ret = takeTokenByPassword(activity, username, password);
        
		return ret;
	}
	
	public boolean signOnBySystem(Activity activity) {
		mAccount.setHasActivated(false);
		mAccount.setHasSignedOn(false);
		
		boolean ret = takeSystemToken(activity);
		
		return ret;
	}
	
	public boolean refreshToken() {
		boolean bRet = true;
		
		// An empty pass token marks a system-account sign-on, because takeSystemToken stores "".
		// The cached system token is invalidated first, in the same "serviceToken,security" form
		// that getSystemToken splits; without this step AccountManager could hand back the same
		// stale token.
		if (TextUtils.isEmpty(mAccount.getPassToken())) {
			mAccountManager.invalidateAuthToken("com.xiaomi", getAuthToken(mAccount.getServiceToken(), mAccount.getSecurity()));
			bRet = takeSystemToken(null);
		} else {
			bRet = takeTokenByPassToken();
		}
		
		return bRet;
	}
	
	private ServerResponse takeTokenByPassword(Activity activity, String username, String password) {
		ServerResponse response = new ServerResponse();
		AccountInfo accountInfo = null;
		
		try {
			// Every caught exception leaves accountInfo null, so the result is failure. Where a
			// catch sets a message, it is a string resource shown to the user.
			accountInfo = XMPassport.loginByPassword(username, "shtapi", DeviceUtils.getDeviceId(), password, "", "", null, true);
		} catch (InvalidCredentialException e) {
			response.mMessage = StringUtils.getString(2131427948);
		} catch (InvalidUserNameException e) {
			response.mMessage = StringUtils.getString(2131427948);
		} catch (NeedVerificationException e) {
			
		} catch (NeedCaptchaException e) {
			response.mMessage = StringUtils.getString(2131427948);
		} catch (InvalidResponseException e) {
			response.mMessage = StringUtils.getString(2131427944);
		} catch (IOException e) {
			response.mMessage = StringUtils.getString(2131427944);
		} catch (AccessDeniedException e) {
			response.mMessage = StringUtils.getString(2131427948);
		} catch (AuthenticationFailureException e) {
			response.mMessage = StringUtils.getString(2131427948);
		} catch (NeedNotificationException e) {
			response.mMessage = StringUtils.getString(2131427945);
			// The server asked the user to visit a notification page, so the URL is opened in a
			// viewer activity through ACTION_VIEW.
			Uri uri = Uri.parse(e.getNotificationUrl());
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		
		if (accountInfo == null) {
			response.mSucceed = false;
		} else {
			// The pass token is stored as well, so a later refreshToken takes the pass-token path
			// rather than the system-account path.
			mAccount.setPassToken(accountInfo.getPassToken());
			mAccount.setServiceToken(accountInfo.getServiceToken());
			mAccount.setMiId(accountInfo.getUserId());
			mAccount.setSecurity(accountInfo.getSecurity());
			response.mSucceed = true;
		}
		
		return response;
	}
	
	private boolean takeTokenByPassToken() {
		AccountInfo accountInfo = null;
		boolean bRet = true;
		
		try {
			// Uses the stored Mi id and pass token. On success only the service token and the
			// security value are replaced.
			accountInfo = XMPassport.loginByPassToken(mAccount.getMiId(), "shtapi", DeviceUtils.getDeviceId(), mAccount.getPassToken());
		} catch (InvalidCredentialException e) {
			
		} catch (InvalidUserNameException e) {

		} catch (InvalidResponseException e) {

		} catch (IOException e) {

		} catch (AccessDeniedException e) {

		} catch (AuthenticationFailureException e) {

		}
		
		if (accountInfo == null) {
			bRet = false;
		} else { 
			mAccount.setServiceToken(accountInfo.getServiceToken());
			mAccount.setSecurity(accountInfo.getSecurity());
			bRet = true;
		}
		
		return bRet;
	}
	
	private boolean takeSystemToken(Activity activity) {
		// The token comes back split as [serviceToken, security], or null on any failure.
		String[] serviceTokens = getSystemToken(activity, "shtapi");
		boolean bRet = false;
		
		if (serviceTokens != null) {
			// The Mi id comes from the system account's name. The pass token is cleared so that
			// refreshToken knows to use the system account again.
			mAccount.setMiId(mXiaomiAccount.name);
			mAccount.setServiceToken(serviceTokens[0]);
			mAccount.setSecurity(serviceTokens[1]);
			mAccount.setPassToken("");
			bRet = true;
		}
		
		return bRet;
	}
	
	/**
	 * Rebuilds the exact string that AccountManager cached, for example "tok" and "sec" give
	 * "tok,sec", so that invalidateAuthToken matches it.
	 */
	private String getAuthToken(String serviceToken, String security) {
		return serviceToken + "," + security;
	}
	
	private String[] getSystemToken(Activity activity, String serviceId) {
		AccountManagerFuture<Bundle> future;
		String[] serviceTokens = null;
		
		if (activity != null) {
			// With an activity, the authenticator can start any sign-in screen it needs from that
			// activity. Without one, the notifyAuthFailure=false overload is used, and a case that
			// needs the user returns no token, so the result is null.
			future = mAccountManager.getAuthToken(mXiaomiAccount, serviceId, null, activity, null, null);
		} else {
			future = mAccountManager.getAuthToken(mXiaomiAccount, serviceId, null, false, null, null);
		}
		
		if (future != null) {
			String authToken = null;
			
			try {
				// getResult blocks until the authenticator answers, so callers have to run this
				// off the main thread. A cancel, an authenticator error or an IO failure leaves
				// authToken null.
				authToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
			} catch (OperationCanceledException e) {
			} catch (AuthenticatorException e) {
			} catch (IOException e) {
			}
			
			// The system auth token has the form "serviceToken,security"
			if (!TextUtils.isEmpty(authToken)) {
				String[] splitAuthToken = authToken.split(",");
				// Only exactly two parts are accepted. For example "a,b" gives {"a","b"}, while
				// "a,b,c" has three parts, and "a," has one part because split drops trailing
				// empty strings; both are rejected.
				if (splitAuthToken != null && splitAuthToken.length == 2) {
					serviceTokens = splitAuthToken;
				}
			}
		}
		
		return serviceTokens;
	}
	
	
	/**
	 * Public, so it can be called again to pick up a system account that was added after the
	 * instance was created. When several accounts of the type exist, only the first one is used.
	 */
	public void loginInit() {
		mAccountManager = AccountManager.get(VTalkApplication.getInstance().getApplicationContext());
		Account accounts[] = mAccountManager.getAccountsByType("com.xiaomi");
    	if (accounts != null && accounts.length > 0) {
    		mXiaomiAccount = accounts[0];
    		mIsSystemSignedOn = true;
    	}
	}
	
	public void startMainActivity(Context context) {
		Intent activeIntent = new Intent(context, MyCameraActivity.class);
		// NEW_TASK together with CLEAR_TASK finishes the whole existing task, so Back cannot
		// return to the sign-in screens.
		activeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(activeIntent);
	}
	
	/**
	 * Sends the signed-on Mi id, the phone number and its SHA-1 digest to the server registration
	 * endpoint. This variant sends no verification values.
	 */
	public ServerResponse activateAccountFromSignIn(String phoneNumber) {
		ServerResponse response = new ServerResponse();
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		SimpleRequest.MapContent result = null;
		
		pairs.add(new BasicNameValuePair("xiaomiId", mAccount.getMiId()));
		pairs.add(new BasicNameValuePair("phoneNum", phoneNumber));
		pairs.add(new BasicNameValuePair("pns", DecriptHandlerUtils.getSHA1Digest(phoneNumber)));
		
		// Each of these exceptions leaves result null, which is reported as a failure with a
		// generic string resource.
		try {
			result = HttpUtils.doV4Get("https://api.service.example/ucenter/safe/v2/registFromPassport", pairs);
		} catch (IOException e1) {
			
		} catch (CipherException e1) {

		} catch (AccessDeniedException e1) {

		} catch (InvalidResponseException e1) {

		} catch (AuthenticationFailureException e1) {
			
		}
		
		if (result == null) {
			response.mSucceed = false;
			response.mMessage = StringUtils.getString(2131427345);
		} else {
			// An errorCode key that is missing defaults to 0, so it counts as failure just like
			// any code other than 200. The message then comes from the server's "msg" field and
			// may be null.
			if (HttpUtils.getInteger(result, "errorCode", 0) != 200) {
				response.mSucceed = false;
				response.mMessage = HttpUtils.getString(result, "msg", null);
			} else {
				mNeedSetAvatar = true;
				mAccount.setHasSignedOn(true);
				mAccount.setHasActivated(true);
				mAccount.setUserIcon(HttpUtils.getString(result, "icon", null));
				mAccount.setPhoneNumber(phoneNumber);
				// A missing "vuid" is stored as -1.
				mAccount.setVoipId(HttpUtils.getLong(result, "vuid", -1L));
				// The account is written to the database only after every field has been set from
				// the server response.
				recordMyAccount();
				response.mSucceed = true;
			}
		}
		
		return response;		
	}
	
	public ServerResponse activateAccountFromSignOn(String phoneNumber, String verifyCode, String verifyToken) {
		ServerResponse response = new ServerResponse();
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		SimpleRequest.MapContent result = null;
		
		pairs.add(new BasicNameValuePair("xiaomiId", mAccount.getMiId()));
		pairs.add(new BasicNameValuePair("phoneNum", phoneNumber));
		pairs.add(new BasicNameValuePair("pns", DecriptHandlerUtils.getSHA1Digest(phoneNumber)));
		
		// A verification code takes priority over a verification token. If both are empty, neither
		// is sent and the server decides the outcome.
		if (!TextUtils.isEmpty(verifyCode)) {
			pairs.add(new BasicNameValuePair("verifyCode", verifyCode));			
		} else if (!TextUtils.isEmpty(verifyToken)) {
			pairs.add(new BasicNameValuePair("verifyToken", verifyToken));			
		}
		
		try {
			result = HttpUtils.doV4Get("https://api.service.example/ucenter/safe/v2/registFromLogin", pairs);
		} catch (IOException e1) {
			
		} catch (CipherException e1) {

		} catch (AccessDeniedException e1) {

		} catch (InvalidResponseException e1) {

		} catch (AuthenticationFailureException e1) {
			
		}
		
		if (result == null) {
			response.mSucceed = false;
			response.mMessage = StringUtils.getString(2131427345);
		} else {
			if (HttpUtils.getInteger(result, "errorCode", 0) != 200) {
				response.mSucceed = false;
				response.mMessage = HttpUtils.getString(result, "msg", null);
			} else {
				mNeedSetAvatar = true;
				mAccount.setHasSignedOn(true);
				mAccount.setHasActivated(true);
				mAccount.setUserIcon(HttpUtils.getString(result, "icon", null));
				mAccount.setPhoneNumber(phoneNumber);
				mAccount.setVoipId(HttpUtils.getLong(result, "vuid", -1L));
				recordMyAccount();
				response.mSucceed = true;
			}
		}
		
		return response;
	}
	
    public String  getXiaomiAccountAsatarurl(){
    	String strAvatarurl = "";
    	try { 
    		// With no system account, mXiaomiAccount is null and getUserData throws
    		// IllegalArgumentException, which gives "". If the key was never set, getUserData
    		// returns null and that null is passed on.
    		strAvatarurl =  mAccountManager.getUserData(mXiaomiAccount, "acc_avatar_url");
    	    
    	} catch (IllegalArgumentException e) {
    		e.printStackTrace();
    		return "";
    	} catch (RuntimeException e) {
    		e.printStackTrace();
    		return "";
    	}
    	return strAvatarurl;
    }
	
	public void setNeedSetAvatar(boolean needSet) {
		this.mNeedSetAvatar = needSet;
	}
	
	public void clearAccount(){
		// Only the in-memory fields are cleared. The database row stays until deleteMyAccount
		// runs.
		if (mAccount != null) {
			mAccount.clearAccount();
		}
		
	}

	public boolean isNewUser() {
		return isNewUser;
	}

	public void setNewUser(boolean isNewUser) {
		this.isNewUser = isNewUser;
	}
	
	public boolean hasSendBarrage() {
		
        // All five flag methods share the private "on_user_info" file. Each writer uses commit,
        // which writes to disk before returning.
        SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext().getSharedPreferences("on_user_info", Context.MODE_PRIVATE);
        boolean flag = pref.getBoolean(HAS_SEND_BARRAGE, false); 
		return flag;
	}
	
	public void recordSendBarrage() {
		
        SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext().getSharedPreferences("on_user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(HAS_SEND_BARRAGE, true);
        editor.commit();
	}
	
	public boolean isAccountClosed() {
		
        SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext().getSharedPreferences("on_user_info", Context.MODE_PRIVATE);
        boolean flag = pref.getBoolean(ACCOUNT_IS_CLOSED, false); 
		return flag;
	}
	
	public void setIsAccountClosed(boolean isClosed) {
        SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext().getSharedPreferences("on_user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(ACCOUNT_IS_CLOSED, isClosed);
        editor.commit();
	}
	
	public long getLastCheckAccountStatusTime() {
		
        SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext().getSharedPreferences("on_user_info", Context.MODE_PRIVATE);
        long lastTime = pref.getLong(LAST_CHECK_TIME, 0); 
		return lastTime;
	}
	
	public void setLastCheckAccountStatusTime(long lastTime) {
        SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext().getSharedPreferences("on_user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(LAST_CHECK_TIME, lastTime);
        editor.commit();
	}
	
	public boolean shouldCheckAccountStatus() {
		long lastUpdate = getLastCheckAccountStatusTime();
		long currentTime = System.currentTimeMillis();
		
		// The threshold is 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes. If the time was
		// never recorded, lastUpdate is 0, so the check is due at once.
		if(currentTime - lastUpdate > 30 * 60 * 1000) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean shouldShowTutorial() {
		
        SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext().getSharedPreferences("on_user_info", Context.MODE_PRIVATE);
        // Defaults to true, so the tutorial shows until setDisableShowTutorial has run once.
        boolean flag = pref.getBoolean(NEED_SHOW_TUTORIAL, true); 
		return flag;
	}

	public void setDisableShowTutorial() {
        SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext().getSharedPreferences("on_user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(NEED_SHOW_TUTORIAL, false);
        editor.commit();
	}
}
