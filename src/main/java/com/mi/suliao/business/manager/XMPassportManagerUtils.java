/*
 * Thin static wrappers over XMPassport phone registration: request a verify code for a number,
 * check that code, then register the number with a password and the code. Each passes its
 * arguments straight through and lets the SDK's exceptions reach the caller.
 */
package com.mi.suliao.business.manager;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.exception.RegisteredPhoneException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.io.IOException;

public class XMPassportManagerUtils {

	   public static void getSignInTicketByPhoneNumber(String phoneNumber)
	            throws IOException, AccessDeniedException, AuthenticationFailureException,
	            InvalidResponseException, RegisteredPhoneException {
	        // Requests a registration verify code; callers must also handle
	        // RegisteredPhoneException here.
	        XMPassport.getRegisterVerifyCode(phoneNumber);
	    }

	    public static void checkSignInTicket(String phoneNumber, String verifyCode)
	            throws IOException, AccessDeniedException, AuthenticationFailureException,
	            InvalidResponseException {
	        XMPassport.checkRegisterVerifyCode(phoneNumber, verifyCode);
	    }

	    public static void signInSetPassword(String phoneNumber, String verifyCode, String password)
	            throws IOException, InvalidResponseException {
	        // The SDK takes the password before the verify code, the reverse of this method's
	        // parameter order.
	        XMPassport.regByPhone(phoneNumber, password, verifyCode);
	    }
	
}
