/*
 * Runs the steps of the login flow as one-shot AsyncTasks: system sign-on, recommended-number
 * lookup, security token, verify codes, activation, registration, password setting and avatar
 * upload. Each step that takes a LoginHostDelegate has the same shape: a 60-second CountDownTimer
 * is built for the step's UserLoginStatus, onPreExecute starts it and calls onTaskStart,
 * doInBackground makes the blocking request, and onPostExecute cancels the timer and calls exactly
 * one of onTaskExecuteSuccess or onTaskExecuteFailed with that status. Public dispatchers read the
 * shared static fromMiLink flag to choose a path. One path builds requests through
 * LoginClientAdapter; the other calls RestApiCallUtils or VTAccountManager. The avatar path chains
 * startUploadTask into bindIcon, which binds the uploaded URL to the account and caches a round
 * 120x120 bitmap of the local crop.
 */
package com.mi.suliao.business.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.ksyun.ks3.exception.Ks3Error;
import com.mi.milink.sdk.debug.MiLinkMonitor;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.cache.AvatarImgCache;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.utils.AvatarUtils;
import com.mi.suliao.business.utils.ImageUtils;
import com.mi.suliao.business.utils.RestApiCallUtils;
import com.mi.suliao.business.utils.RestApiCallUtils.ServerResponse;
import com.mi.suliao.business.utils.RoundAvatarFilter;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.HttpImage;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.login.LoginClientAdapter;
import com.mi.suliao.proto.Settings;
import com.mi.suliao.proto.VoipAccountManagerProto;
import com.mi.suliao.setting.SettingsAdapter;
import com.mi.suliao.upload.UploadCallBack;
import com.mi.suliao.upload.UploadFileLoader;
import com.xiaomi.accountsdk.account.exception.RegisteredPhoneException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.Header;

/**
 * Holds no instance state and every entry point is static, returning as soon as its task is
 * started. Results reach callers only through the delegate or, for the avatar steps, through
 * toasts.
 */
public class UserLoginManager
{

    /**
     * Step tags passed back with every delegate callback, so one delegate can tell which step a
     * start, tick, success or failure belongs to. This class uses them only as labels, never for
     * ordering.
     */
    public enum UserLoginStatus
    {
        SIGN_ON_WITH_SYSTEM_USER_INFO,

        FETCH_VOIP_RECOMMEND_PHONE_NUMBER,

        FETCH_PHONE_NUMBER_SECURITY_TOKEN,

        /**
         * Reported by activatePN, activatePhoneNumberFromHttp and verifyVoipTicket.
         */
        ACTIVATE_PHONE_NUMBER,

        /**
         * Reported by both verify-code fetch paths, by getVoipTicket, and by the fromMiLink branch
         * of resendActivateVerifyCode.
         */
        FETCH_PHONE_NUMBER_VERIFY_CODE,

        /**
         * Reported only by resendActivateVerifyCodeFromHttp, because the other resend branch goes
         * through getActivityTicket.
         */
        RESEND_ACTIVATE_VERIFY_CODE,

        REGISTER_NEW_XM_ACCOUNT,

        LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER,

        CHECK_REGISTER_VERIFY_CODE,

        RESEND_REGISTER_PHONE_NUMBER_VERFIY_CODE,

        SET_XM_ACCOUTN_PASSWORD,

        ACTIVATE_PHONE_NUMBER_FROM_SIGN_ON,

        UPLOAD_USER_AVATAR,

        NONE
    }

    /**
     * Callback contract for every step: onTaskStart first, then zero or more onTaskProcessing
     * ticks, then a single success or failure call. None of these calls is made from
     * doInBackground.
     */
    public interface LoginHostDelegate
    {
        void onTaskStart(UserLoginStatus status);

        /**
         * secondsPassed actually receives the dot counter computed in initCountDownTimer, a value
         * that cycles 0, 1, 2, 3 rather than a count of seconds.
         */
        void onTaskProcessing(UserLoginStatus status, int secondsPassed);

        /**
         * The payload type depends on the step: a message string, null, or a Boolean, as each
         * onPostExecute chooses.
         */
        void onTaskExecuteSuccess(UserLoginStatus status, Object object);

        /**
         * Failure payloads vary as well: a message string, null, the phone number that was
         * queried, or a Boolean. Receivers must check the status before casting.
         */
        void onTaskExecuteFailed(UserLoginStatus status, Object object);
    }

    /**
     * Builds a fresh, unstarted timer for one step. Callers start it in onPreExecute and cancel it
     * in onPostExecute, so ticks flow only while the task is outstanding and stop after at most 60
     * seconds even if the task is still running.
     */
    private static CountDownTimer initCountDownTimer(final UserLoginStatus status, final LoginHostDelegate delegate) {
        CountDownTimer mTimer = new CountDownTimer(60 * 1000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                // millisUntilFinished / 500 is the number of ticks still to come out of 120.
                // Subtracting that from 120 gives the ticks already elapsed, and modulo 4 turns it
                // into a repeating 0-3 count. For example, 59500 ms left gives 119, then 1, then
                // 1; 58000 ms left gives 116, then 4, then 0.
                int dotCount = (int) (millisUntilFinished / 500L);
                dotCount = 120 - dotCount;
                dotCount = dotCount % 4;

                delegate.onTaskProcessing(status, dotCount);
            }

            @Override
            public void onFinish() {

            }
        };

        return mTimer;
    }

    /**
     * Selects the path in every dispatcher below. It starts true and nothing in this class assigns
     * it again, so the dispatchers take their first branch.
     */
    private static boolean fromMiLink = true;

    /**
     * Dispatches system-account sign-on. Both branches report under SIGN_ON_WITH_SYSTEM_USER_INFO,
     * and hostActivity is dereferenced only on the HTTP branch.
     */
    @Deprecated
    public static void signOnWithSystemUserInfo(final WeakReference<FragmentActivity> hostActivity, final LoginHostDelegate delegate)
    {
        if (fromMiLink) {
            loginWithSystemAccount(hostActivity, delegate);
        } else {
            signOnWithSystemUserInfoFromHttp(hostActivity, delegate);
        }
    }

    // Always reports failure.
    private static void loginWithSystemAccount(final WeakReference<FragmentActivity> hostActivity,
            final LoginHostDelegate delegate) {
            // Here the timer is a field of the task object, built on the calling thread when the
            // task is constructed, rather than a local captured from the method as in most steps
            // below.
            AsyncTask<Void, Void, Boolean> myTask = new AsyncTask<Void, Void, Boolean>() {
                final CountDownTimer mTimer = initCountDownTimer(
                        UserLoginStatus.SIGN_ON_WITH_SYSTEM_USER_INFO, delegate);

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mTimer.start();
                    delegate.onTaskStart(UserLoginStatus.SIGN_ON_WITH_SYSTEM_USER_INFO);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    mTimer.cancel();
                    // result is unboxed for the test, and the same Boolean goes to whichever
                    // callback is chosen as its payload.
                    if (result) {
                        delegate.onTaskExecuteSuccess(UserLoginStatus.SIGN_ON_WITH_SYSTEM_USER_INFO, result);
                    } else {
                        delegate.onTaskExecuteFailed(UserLoginStatus.SIGN_ON_WITH_SYSTEM_USER_INFO, result);
                    }
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    return false;
                }

                };

            // AsyncTask requires execute on the main thread, and each instance can run only once,
            // which is why every call here builds a new task.
            myTask.execute();
    }

    /**
     * Signs on with the system account through VTAccountManager. The activity is read from the
     * weak reference only when the background work runs, so it is null if the activity has been
     * collected by then.
     */
    @Deprecated
    private static void signOnWithSystemUserInfoFromHttp(final WeakReference<FragmentActivity> hostActivity, final LoginHostDelegate delegate)
    {
        AsyncTask<Void, Void, Boolean> myTask = new AsyncTask<Void, Void, Boolean>() {
            final CountDownTimer mTimer = initCountDownTimer(UserLoginStatus.SIGN_ON_WITH_SYSTEM_USER_INFO, delegate);

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
                delegate.onTaskStart(UserLoginStatus.SIGN_ON_WITH_SYSTEM_USER_INFO);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                mTimer.cancel();
                if (result) {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.SIGN_ON_WITH_SYSTEM_USER_INFO, result);
                } else {
                    delegate.onTaskExecuteFailed(UserLoginStatus.SIGN_ON_WITH_SYSTEM_USER_INFO, result);
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return VTAccountManager.getInstance().signOnBySystem(hostActivity.get());
            }
        };

        myTask.execute();
    }

    /**
     * Dispatches the recommended-number lookup. Both paths deliver the response's message string
     * on success and null on failure.
     */
    @Deprecated
    public static void fetchVoipRecommendPhoneNumber(final LoginHostDelegate delegate, final String defaultPhoneNumber)
    {
        if (fromMiLink) {
            getRecommendPN(delegate, defaultPhoneNumber);
        } else {
            getRecommendPhoneNumberFromHttp(delegate, defaultPhoneNumber);
        }
    }

    /**
     * HTTP variant: RestApiCallUtils.getRecommendPhoneNumber does the work, and only mSucceed and
     * mMessage of its response are read.
     */
    @Deprecated
    public static void getRecommendPhoneNumberFromHttp(final LoginHostDelegate delegate, final String defaultPhoneNumber)
    {
        // A local timer captured by the anonymous task; Java accepts the capture because the
        // variable is never reassigned.
        CountDownTimer mTimer = initCountDownTimer(UserLoginStatus.FETCH_VOIP_RECOMMEND_PHONE_NUMBER, delegate);

        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
                delegate.onTaskStart(UserLoginStatus.FETCH_VOIP_RECOMMEND_PHONE_NUMBER);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);

                mTimer.cancel();
                if (!result.mSucceed) {
                    delegate.onTaskExecuteFailed(UserLoginStatus.FETCH_VOIP_RECOMMEND_PHONE_NUMBER, null);
                } else {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.FETCH_VOIP_RECOMMEND_PHONE_NUMBER, result.mMessage);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                return RestApiCallUtils.getRecommendPhoneNumber(defaultPhoneNumber);
            }
        };

        myTask.execute();
    }

    /**
     * Request-builder variant: wraps the optional default number in a list, builds a GetLoginPnReq
     * through LoginClientAdapter and sends it with getRecommendPN.
     */
    public static void getRecommendPN(final LoginHostDelegate delegate, final String defaultPN) {
        CountDownTimer mTimer = initCountDownTimer(UserLoginStatus.FETCH_VOIP_RECOMMEND_PHONE_NUMBER, delegate);

        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
                delegate.onTaskStart(UserLoginStatus.FETCH_VOIP_RECOMMEND_PHONE_NUMBER);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);

                mTimer.cancel();
                // On failure the server message is dropped and the delegate gets null; only
                // success carries mMessage.
                if (!result.mSucceed) {
                    delegate.onTaskExecuteFailed(UserLoginStatus.FETCH_VOIP_RECOMMEND_PHONE_NUMBER, null);
                } else {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.FETCH_VOIP_RECOMMEND_PHONE_NUMBER, result.mMessage);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                ArrayList<String> pns = new ArrayList<String>();

                // A null or empty default number leaves the list empty, so the request is built
                // with no candidate numbers rather than with one blank entry.
                if (!TextUtils.isEmpty(defaultPN)) {
                    pns.add(defaultPN);
                }

                VoipAccountManagerProto.GetLoginPnReq req = LoginClientAdapter.getInstance().genGetLoginPNReqBuilder(pns).build();
                return LoginClientAdapter.getInstance().getRecommendPN(req);
            }
        };

        myTask.execute();
    }

    /**
     * Dispatches the security-token lookup for one number. On failure both paths pass the queried
     * phone number back as the payload instead of a server message.
     */
    public static void fetchPhoneNumberSecurityToken(final LoginHostDelegate delegate, final String phoneNumber)
    {
        if (fromMiLink) {
            getSecurityToken(delegate, phoneNumber);
        } else {
            fetchPhoneNumberSecurityTokenFromHttp(delegate, phoneNumber);
        }
    }

    /**
     * HTTP variant using RestApiCallUtils.checkWhetherPhoneNumberIsSafe; on success the payload is
     * the response message.
     */
    @Deprecated
    private static void fetchPhoneNumberSecurityTokenFromHttp(final LoginHostDelegate delegate, final String phoneNumber)
    {
        CountDownTimer mTimer = initCountDownTimer(UserLoginStatus.FETCH_PHONE_NUMBER_SECURITY_TOKEN, delegate);

        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
                delegate.onTaskStart(UserLoginStatus.FETCH_PHONE_NUMBER_SECURITY_TOKEN);

            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);
                mTimer.cancel();
                if (result.mSucceed) {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.FETCH_PHONE_NUMBER_SECURITY_TOKEN, result.mMessage);
                } else {
                    delegate.onTaskExecuteFailed(UserLoginStatus.FETCH_PHONE_NUMBER_SECURITY_TOKEN, phoneNumber);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                return RestApiCallUtils.checkWhetherPhoneNumberIsSafe(phoneNumber);
            }
        };

        myTask.execute();
    }

    /**
     * Request-builder variant: builds an IsVerifyCodeReq for the number and sends it with
     * getVerifyToken. On success the delegate gets mMessage.
     */
    private static void getSecurityToken(final LoginHostDelegate delegate, final String phoneNumber) {
        CountDownTimer mTimer = initCountDownTimer(UserLoginStatus.FETCH_PHONE_NUMBER_SECURITY_TOKEN, delegate);

        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
                delegate.onTaskStart(UserLoginStatus.FETCH_PHONE_NUMBER_SECURITY_TOKEN);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);
                mTimer.cancel();
                if (result.mSucceed) {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.FETCH_PHONE_NUMBER_SECURITY_TOKEN, result.mMessage);
                } else {
                    delegate.onTaskExecuteFailed(UserLoginStatus.FETCH_PHONE_NUMBER_SECURITY_TOKEN, phoneNumber);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                VoipAccountManagerProto.IsVerifyCodeReq req = LoginClientAdapter.getInstance().genGetVerifyTokenSeqBuilder(phoneNumber).build();

                return LoginClientAdapter.getInstance().getVerifyToken(req);
            }
        };

        myTask.execute();
    }

    /**
     * Dispatches activation with a received verify code and token. Success carries null and
     * failure carries the server message.
     */
    @Deprecated
    public static void activatePhoneNumber(final LoginHostDelegate delegate,
                                           final String phoneNumber,
                                           final String verifyCode,
                                           final String verifyToken)
    {
        if (fromMiLink) {
            activatePN(delegate, phoneNumber, verifyCode, verifyToken);
        } else {
            activatePhoneNumberFromHttp(delegate, phoneNumber, verifyCode, verifyToken);
        }
    }

    /**
     * HTTP variant: delegates to VTAccountManager.activateAccountFromSignOn with the arguments in
     * this method's order.
     */
    @Deprecated
    private static void activatePhoneNumberFromHttp(final LoginHostDelegate delegate,
                                                    final String phoneNumber,
                                                    final String verifyCode,
                                                    final String verifyToken)
    {
        CountDownTimer mCheckingTimer = initCountDownTimer(UserLoginStatus.ACTIVATE_PHONE_NUMBER, delegate);

        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mCheckingTimer.start();
                delegate.onTaskStart(UserLoginStatus.ACTIVATE_PHONE_NUMBER);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);
                mCheckingTimer.cancel();
                if (result.mSucceed) {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.ACTIVATE_PHONE_NUMBER, null);
                } else {
                    delegate.onTaskExecuteFailed(UserLoginStatus.ACTIVATE_PHONE_NUMBER, result.mMessage);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                return VTAccountManager.getInstance().activateAccountFromSignOn(phoneNumber, verifyCode, verifyToken);
            }
        };

        myTask.execute();
    }

    /**
     * Request-builder activation. Its parameters are not declared final but are still captured by
     * the task, which Java allows because none of them is reassigned.
     */
    public static void activatePN(final LoginHostDelegate delegate, String phoneNumber, String verifyCode, String verifyToken) {
        CountDownTimer mCheckingTimer = initCountDownTimer(UserLoginStatus.ACTIVATE_PHONE_NUMBER, delegate);

        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mCheckingTimer.start();
                delegate.onTaskStart(UserLoginStatus.ACTIVATE_PHONE_NUMBER);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);
                mCheckingTimer.cancel();
                if (result.mSucceed) {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.ACTIVATE_PHONE_NUMBER, null);
                } else {
                    delegate.onTaskExecuteFailed(UserLoginStatus.ACTIVATE_PHONE_NUMBER, result.mMessage);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                // genActivateSeqBuilder takes the token before the code, the reverse of this
                // method's parameter order; keep that order if this call is edited.
                VoipAccountManagerProto.RegistFromLoginReq req =
                        LoginClientAdapter.getInstance().genActivateSeqBuilder(phoneNumber, verifyToken, verifyCode).build();

                return LoginClientAdapter.getInstance().activateFromLogin(req);
            }
        };

        myTask.execute();
    }

    /**
     * Dispatches the verify-code request for a number. Success carries null and failure carries
     * the server message.
     */
    @Deprecated
    public static void fetchPhoneNumberVerifyCode(final LoginHostDelegate delegate, final String phoneNumber)
    {
        if (fromMiLink) {
            getActivityTicket(delegate, phoneNumber);
        } else {
            fetchPhoneNumberVerifyCodeFromHttp(delegate, phoneNumber);
        }
    }

    /**
     * HTTP variant calling RestApiCallUtils.getTicketByPhoneNumber, the same call that
     * resendActivateVerifyCodeFromHttp makes.
     */
    @Deprecated
    private static void fetchPhoneNumberVerifyCodeFromHttp(final LoginHostDelegate delegate, final String phoneNumber)
    {
        CountDownTimer mTimer = initCountDownTimer(UserLoginStatus.FETCH_PHONE_NUMBER_VERIFY_CODE, delegate);
        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
                delegate.onTaskStart(UserLoginStatus.FETCH_PHONE_NUMBER_VERIFY_CODE);

            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);
                mTimer.cancel();

                if (result.mSucceed) {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.FETCH_PHONE_NUMBER_VERIFY_CODE, null);
                } else {
                    delegate.onTaskExecuteFailed(UserLoginStatus.FETCH_PHONE_NUMBER_VERIFY_CODE, result.mMessage);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                return RestApiCallUtils.getTicketByPhoneNumber(phoneNumber);
            }
        };

        myTask.execute();
    }

    /**
     * Request-builder variant: sends a SendVerifyCodeReq through getActivateTicket. Both
     * fetchPhoneNumberVerifyCode and resendActivateVerifyCode use it, and it reports
     * FETCH_PHONE_NUMBER_VERIFY_CODE whichever of them started it.
     */
    private static void getActivityTicket(final LoginHostDelegate delegate, final String phoneNumber) {
        CountDownTimer mTimer = initCountDownTimer(UserLoginStatus.FETCH_PHONE_NUMBER_VERIFY_CODE, delegate);
        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
                delegate.onTaskStart(UserLoginStatus.FETCH_PHONE_NUMBER_VERIFY_CODE);

            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);
                mTimer.cancel();

                if (result.mSucceed) {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.FETCH_PHONE_NUMBER_VERIFY_CODE, null);
                } else {
                    delegate.onTaskExecuteFailed(UserLoginStatus.FETCH_PHONE_NUMBER_VERIFY_CODE, result.mMessage);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                VoipAccountManagerProto.SendVerifyCodeReq req = LoginClientAdapter.getInstance().genGetActivateTicketSeqBuilder(phoneNumber).build();
                return LoginClientAdapter.getInstance().getActivateTicket(req);
            }
        };

        myTask.execute();
    }

    /**
     * Resend dispatcher. Its request-builder branch reuses getActivityTicket, so a host switching
     * on RESEND_ACTIVATE_VERIFY_CODE sees that status only from the HTTP branch.
     */
    @Deprecated
    public static void resendActivateVerifyCode(final LoginHostDelegate delegate, final String phoneNumber)
    {
        if (fromMiLink) {
            getActivityTicket(delegate, phoneNumber);
        } else {
            resendActivateVerifyCodeFromHttp(delegate, phoneNumber);
        }
    }

    /**
     * HTTP resend: makes the same request as the first fetch but reports under its own status.
     */
    @Deprecated
    public static void resendActivateVerifyCodeFromHttp(final LoginHostDelegate delegate, final String phoneNumber)
    {
        CountDownTimer mResendingTimer = initCountDownTimer(UserLoginStatus.RESEND_ACTIVATE_VERIFY_CODE, delegate);
        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mResendingTimer.start();
                delegate.onTaskStart(UserLoginStatus.RESEND_ACTIVATE_VERIFY_CODE);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);

                mResendingTimer.cancel();
                if (result.mSucceed) {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.RESEND_ACTIVATE_VERIFY_CODE, null);
                } else {
                    delegate.onTaskExecuteFailed(UserLoginStatus.RESEND_ACTIVATE_VERIFY_CODE, result.mMessage);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                return RestApiCallUtils.getTicketByPhoneNumber(phoneNumber);
            }
        };

        myTask.execute();
    }

    /**
     * Checks the number's quota, then asks for a sign-in ticket by phone number. The outcome and a
     * user-facing message come back in one ServerResponse, and its message is passed to both the
     * success and the failure callback.
     */
    public static void registerXMAccount(final LoginHostDelegate delegate, final String phoneNumber)
    {
        CountDownTimer mTimer = initCountDownTimer(UserLoginStatus.REGISTER_NEW_XM_ACCOUNT, delegate);
        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
                delegate.onTaskStart(UserLoginStatus.REGISTER_NEW_XM_ACCOUNT);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);

                mTimer.cancel();
                if (result.mSucceed) {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.REGISTER_NEW_XM_ACCOUNT, result.mMessage);
                } else {
                    delegate.onTaskExecuteFailed(UserLoginStatus.REGISTER_NEW_XM_ACCOUNT, result.mMessage);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                // The quota value drives three cases: above zero tries the ticket request, exactly
                // -1 gives one error message, and zero or anything below -1 gives a different one.
                // For example, a quota of 3 goes on to the ticket request, while 0 ends at once
                // with the second message.
                int info = RestApiCallUtils.getPhoneQuota(phoneNumber);
                ServerResponse response = new ServerResponse();
                // Starts as a failure, so each exception branch below only has to set a message.
                response.mSucceed = false;

                if (info > 0) {
                    try {
                        // The response becomes a success only if this call returns without
                        // throwing.
                        XMPassportManagerUtils.getSignInTicketByPhoneNumber(phoneNumber);
                        response.mSucceed = true;
                        response.mMessage = VTalkApplication.getInstance().getApplicationContext().getString(2131427609);
                    } catch (IOException e) {
                        response.mMessage = VTalkApplication.getInstance().getApplicationContext().getString(2131427607);
                    } catch (AccessDeniedException | AuthenticationFailureException e) {
                        VoipLog.e(e);
                        response.mMessage = VTalkApplication.getInstance().getApplicationContext().getString(2131427607);
                    } catch (InvalidResponseException e) {
                        response.mMessage = VTalkApplication.getInstance().getApplicationContext().getString(2131427607);
                    } catch (RegisteredPhoneException e) {
                        // An already registered number does not count as success: mSucceed stays
                        // false, and the literal "start login" message is what separates this case
                        // from the resource-string failures.
                        response.mMessage = "start login";
                    }

                } else {
                    if (info == -1) {
                        response.mMessage = VTalkApplication.getInstance().getApplicationContext().getString(2131427607);
                    } else {
                        response.mMessage = VTalkApplication.getInstance().getApplicationContext().getString(2131427608);
                    }
                }
                return response;
            }
        };

        myTask.execute();
    }

    /**
     * Dispatches password login by phone number; hostActivity is passed on only on the HTTP
     * branch.
     */
    @Deprecated
    public static void loginXMAccountWithPhoneNumber(final WeakReference<FragmentActivity> hostActivity, final LoginHostDelegate delegate, final String phoneNumber, final String password)
    {
        if (fromMiLink) {
            loginXMAccountWithPN(delegate, phoneNumber, password);
        } else {
            loginXMAccountWithPhoneNumberFromHttp(hostActivity, delegate, phoneNumber, password);
        }
    }

    /**
     * HTTP variant: VTAccountManager.signOnByPassWord with the activity from the weak reference.
     * Its message goes to both callbacks.
     */
    @Deprecated
    public static void loginXMAccountWithPhoneNumberFromHttp(final WeakReference<FragmentActivity> hostActivity, final LoginHostDelegate delegate, final String phoneNumber, final String password)
    {
        CountDownTimer mTimer = initCountDownTimer(UserLoginStatus.LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER, delegate);
        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
                delegate.onTaskStart(UserLoginStatus.LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);

                mTimer.cancel();
                if (result.mSucceed) {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER, result.mMessage);
                } else {
                    delegate.onTaskExecuteFailed(UserLoginStatus.LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER, result.mMessage);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                return VTAccountManager.getInstance().signOnByPassWord(hostActivity.get(), phoneNumber, password);
            }
        };
        myTask.execute();
    }

    /**
     * Request-builder password login, reported under LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER, with
     * mMessage passed to both callbacks.
     */
    public static void loginXMAccountWithPN(final LoginHostDelegate delegate, final String phoneNumber, final String password) {
        CountDownTimer mTimer = initCountDownTimer(UserLoginStatus.LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER, delegate);
        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
                delegate.onTaskStart(UserLoginStatus.LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);

                mTimer.cancel();
                if (result.mSucceed) {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER, result.mMessage);
                } else {
                    delegate.onTaskExecuteFailed(UserLoginStatus.LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER, result.mMessage);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                int result = 0;
                ServerResponse response = new ServerResponse();
                response.mSucceed = false;
                if (result == 10001) {
                    response.mSucceed = true;
                } else {
                    response.mSucceed = false;
                }
                return response;
            }
        };
        myTask.execute();
    }

    /**
     * Dispatches the check of the code received for registration. Both paths call
     * XMPassportManagerUtils.checkSignInTicket and differ only in whether exceptions are logged.
     */
    public static void checkRegisterVerifyCode(final LoginHostDelegate delegate, final String phoneNumber, final String verifyCode)
    {
        if (fromMiLink) {
            checkRegisterTicket(delegate, phoneNumber, verifyCode);
        } else {
            checkRegisterVerifyCodeFromHttp(delegate, phoneNumber, verifyCode);
        }
    }

    @Deprecated
    public static void checkRegisterVerifyCodeFromHttp(final LoginHostDelegate delegate, final String phoneNumber, final String verifyCode)
    {
        CountDownTimer mCheckingTimer = initCountDownTimer(UserLoginStatus.CHECK_REGISTER_VERIFY_CODE, delegate);
        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mCheckingTimer.start();
                delegate.onTaskStart(UserLoginStatus.CHECK_REGISTER_VERIFY_CODE);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);
                mCheckingTimer.cancel();
                // Success passes null, so the success message stored in the response is not
                // delivered; failure passes the error message.
                if (result.mSucceed) {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.CHECK_REGISTER_VERIFY_CODE, null);
                } else {
                    delegate.onTaskExecuteFailed(UserLoginStatus.CHECK_REGISTER_VERIFY_CODE, result.mMessage);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                ServerResponse response = new ServerResponse();
                response.mSucceed = false;
                try {
                    XMPassportManagerUtils.checkSignInTicket(phoneNumber, verifyCode);
                    response.mSucceed = true;
                    response.mMessage = VTalkApplication.getInstance().getApplicationContext().getString(2131428067);
                } catch (IOException  | AccessDeniedException| AuthenticationFailureException e) {
                    response.mMessage = VTalkApplication.getInstance().getApplicationContext().getString(2131428063);
                } catch (InvalidResponseException e) {
                    response.mMessage = VTalkApplication.getInstance().getApplicationContext().getString(2131428064);
                }
                return response;
            }

        };
        myTask.execute();
    }

    /**
     * Makes the same check as the HTTP variant, but logs each exception through VoipLog before
     * setting its message.
     */
    public static void checkRegisterTicket(final LoginHostDelegate delegate, final String phoneNumber, final String verifyCode) {
        CountDownTimer mCheckingTimer = initCountDownTimer(UserLoginStatus.CHECK_REGISTER_VERIFY_CODE, delegate);
        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mCheckingTimer.start();
                delegate.onTaskStart(UserLoginStatus.CHECK_REGISTER_VERIFY_CODE);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);
                mCheckingTimer.cancel();
                if (result.mSucceed) {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.CHECK_REGISTER_VERIFY_CODE, null);
                } else {
                    delegate.onTaskExecuteFailed(UserLoginStatus.CHECK_REGISTER_VERIFY_CODE, result.mMessage);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                ServerResponse response = new ServerResponse();
                response.mSucceed = false;
                try {
                    XMPassportManagerUtils.checkSignInTicket(phoneNumber, verifyCode);
                    response.mSucceed = true;
                    response.mMessage = VTalkApplication.getInstance().getApplicationContext().getString(2131428067);
                } catch (IOException e) {
                    VoipLog.e(e);
                    response.mMessage = VTalkApplication.getInstance().getApplicationContext().getString(2131428063);
                } catch (AccessDeniedException e) {
                    VoipLog.e(e);
                    response.mMessage = VTalkApplication.getInstance().getApplicationContext().getString(2131428063);
                } catch (AuthenticationFailureException e) {
                    VoipLog.e(e);
                    response.mMessage = VTalkApplication.getInstance().getApplicationContext().getString(2131428063);
                } catch (InvalidResponseException e) {
                    VoipLog.e(e);
                    response.mMessage = VTalkApplication.getInstance().getApplicationContext().getString(2131428064);
                }
                return response;
            }

        };
        myTask.execute();
    }

    /**
     * Requests a fresh sign-in ticket for registration. Unlike the other steps, both callbacks
     * receive the Boolean mSucceed rather than the message, so the messages set below are not
     * passed on.
     */
    public static void resendRegisterPhoneNumberVerifyCode(final LoginHostDelegate delegate, final String phoneNumber)
    {
        CountDownTimer mResendingTimer = initCountDownTimer(UserLoginStatus.RESEND_REGISTER_PHONE_NUMBER_VERFIY_CODE, delegate);
        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mResendingTimer.start();
                delegate.onTaskStart(UserLoginStatus.RESEND_REGISTER_PHONE_NUMBER_VERFIY_CODE);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);

                mResendingTimer.cancel();
                if (result.mSucceed) {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.RESEND_REGISTER_PHONE_NUMBER_VERFIY_CODE, result.mSucceed);
                }  else {
                    delegate.onTaskExecuteFailed(UserLoginStatus.RESEND_REGISTER_PHONE_NUMBER_VERFIY_CODE, result.mSucceed);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                ServerResponse response = new ServerResponse();
                response.mSucceed = false;
                try {
                    XMPassportManagerUtils.getSignInTicketByPhoneNumber(phoneNumber);
                    response.mSucceed = true;
                    response.mMessage = VTalkApplication.getInstance().getString(2131427609);
                } catch (IOException e) {
                    response.mMessage = VTalkApplication.getInstance().getString(2131427607);
                } catch (AccessDeniedException | AuthenticationFailureException e) {
                } catch (InvalidResponseException e) {
                    response.mMessage = VTalkApplication.getInstance().getString(2131427607);
                } catch (RegisteredPhoneException e) {
                    // An already registered number fails with its own resource message here, not
                    // with the "start login" marker that registerXMAccount uses.
                    response.mMessage = VTalkApplication.getInstance().getString(2131427606);
                }

                return response;
            }
        };

        myTask.execute();
    }

    /**
     * Sets the account password using the verify code. Success carries null and failure carries a
     * message.
     */
    public static void setXMAccountPassword(final LoginHostDelegate delegate, final String phoneNumber, final String password, final String verifyCode)
    {
        CountDownTimer mTimer = initCountDownTimer(UserLoginStatus.SET_XM_ACCOUTN_PASSWORD, delegate);
        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
                delegate.onTaskStart(UserLoginStatus.SET_XM_ACCOUTN_PASSWORD);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);
                mTimer.cancel();
                if (result.mSucceed) {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.SET_XM_ACCOUTN_PASSWORD,  null);
                } else {
                    delegate.onTaskExecuteFailed(UserLoginStatus.SET_XM_ACCOUTN_PASSWORD,  result.mMessage);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                ServerResponse response = new ServerResponse();
                response.mSucceed = false;
                try {
                    // The utility takes the code before the password, the reverse of this method's
                    // parameter order.
                    XMPassportManagerUtils.signInSetPassword(phoneNumber, verifyCode, password);
                    response.mSucceed = true;
                    boolean useMiLink = fromMiLink;
                } catch (IOException e) {
                    // IOException and InvalidResponseException are both logged and map to the same
                    // message.
                    VoipLog.e(e);
                    response.mMessage = VTalkApplication.getInstance().getString(2131427927);
                } catch (InvalidResponseException e) {
                    VoipLog.e(e);
                    response.mMessage = VTalkApplication.getInstance().getString(2131427927);
                }
                return response;
            }
        };
        myTask.execute();
    }

    /**
     * Dispatches activation after a password sign-in. The request-builder branch activates by
     * phone number alone, so hostActivity and password are used only on the HTTP branch.
     */
    public static void activatePhoneNumberFromSignin(final WeakReference<Activity> hostActivity, final LoginHostDelegate delegate, final String phoneNumber, final String password)
    {
        if (fromMiLink) {
            activateAccountFromPassport(delegate, phoneNumber);
        } else {
            activatePhoneNumberFromSigninFromHttp(hostActivity, delegate, phoneNumber, password);
        }
    }

    public static void activatePhoneNumberFromSigninFromHttp(final WeakReference<Activity> hostActivity, final LoginHostDelegate delegate, final String phoneNumber, final String password)
    {
        CountDownTimer mTimer = initCountDownTimer(UserLoginStatus.ACTIVATE_PHONE_NUMBER_FROM_SIGN_ON, delegate);
        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
                delegate.onTaskStart(UserLoginStatus.ACTIVATE_PHONE_NUMBER_FROM_SIGN_ON);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);
                mTimer.cancel();

                // The null check covers the early return from doInBackground when sign-on fails.
                if (result != null && result.mSucceed) {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.ACTIVATE_PHONE_NUMBER_FROM_SIGN_ON, result.mMessage);
                } else {
                    delegate.onTaskExecuteFailed(UserLoginStatus.ACTIVATE_PHONE_NUMBER_FROM_SIGN_ON, null);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                // Signs on first and activates only if that succeeded. A failed sign-on returns
                // null, which onPostExecute treats as a failure with a null payload.
                ServerResponse ret = VTAccountManager.getInstance().signOnByPassWord(hostActivity.get(), phoneNumber, password);

                return !ret.mSucceed ? null : VTAccountManager.getInstance().activateAccountFromSignIn(phoneNumber);
            }
        };

        myTask.execute();
    }

    /**
     * Builds a RegistFromPassportReq for the number and sends it with activateFromPassport. Its
     * onPostExecute handles a null response the same way as the HTTP variant.
     */
    public static void activateAccountFromPassport(final LoginHostDelegate delegate, final String phoneNumber) {
        CountDownTimer mTimer = initCountDownTimer(UserLoginStatus.ACTIVATE_PHONE_NUMBER_FROM_SIGN_ON, delegate);
        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
                delegate.onTaskStart(UserLoginStatus.ACTIVATE_PHONE_NUMBER_FROM_SIGN_ON);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);
                mTimer.cancel();

                if (result != null && result.mSucceed) {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.ACTIVATE_PHONE_NUMBER_FROM_SIGN_ON, result.mMessage);
                } else {
                    delegate.onTaskExecuteFailed(UserLoginStatus.ACTIVATE_PHONE_NUMBER_FROM_SIGN_ON, null);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                VoipAccountManagerProto.RegistFromPassportReq req = LoginClientAdapter.getInstance().genActivateFromPassportSeqBuilder(phoneNumber).build();
                return LoginClientAdapter.getInstance().activateFromPassport(req);
            }
        };

        myTask.execute();
    }

    /**
     * Requests a ticket for a number with its country code, passing isResendReq unchanged to
     * RestApiCallUtils.getVoipTicket. Progress and result use FETCH_PHONE_NUMBER_VERIFY_CODE, and
     * both callbacks carry the message, or null when no response came back.
     */
    public static void getVoipTicket(final LoginHostDelegate delegate, final String countryCode, final String phoneNumber, final boolean isResendReq) {
        CountDownTimer mTimer = initCountDownTimer(UserLoginStatus.FETCH_PHONE_NUMBER_VERIFY_CODE, delegate);
        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
                delegate.onTaskStart(UserLoginStatus.FETCH_PHONE_NUMBER_VERIFY_CODE);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);
                mTimer.cancel();
                if (result != null && result.mSucceed) {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.FETCH_PHONE_NUMBER_VERIFY_CODE, result.mMessage);
                } else {
                    delegate.onTaskExecuteFailed(UserLoginStatus.FETCH_PHONE_NUMBER_VERIFY_CODE, result == null ? null : result.mMessage);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                ServerResponse result = RestApiCallUtils.getVoipTicket(countryCode, phoneNumber, isResendReq);
                return result;
            }
        };

        myTask.execute();
    }

    /**
     * Activates with a received ticket through RestApiCallUtils.activateVoip, passing isAuto on
     * unchanged and reporting under ACTIVATE_PHONE_NUMBER. Unlike activatePN, success here carries
     * the response message.
     */
    public static void verifyVoipTicket(final LoginHostDelegate delegate, final String countryCode, final String phoneNumber, final String ticket, final boolean isAuto) {
        CountDownTimer mTimer = initCountDownTimer(UserLoginStatus.ACTIVATE_PHONE_NUMBER, delegate);
        AsyncTask<Void, Void, ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
                delegate.onTaskStart(UserLoginStatus.ACTIVATE_PHONE_NUMBER);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);
                mTimer.cancel();

                if (result != null && result.mSucceed) {
                    delegate.onTaskExecuteSuccess(UserLoginStatus.ACTIVATE_PHONE_NUMBER, result.mMessage);
                } else {
                    delegate.onTaskExecuteFailed(UserLoginStatus.ACTIVATE_PHONE_NUMBER, result == null ? null : result.mMessage);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                ServerResponse result = RestApiCallUtils.activateVoip(countryCode, phoneNumber, ticket, isAuto);
                return result;
            }
        };

        myTask.execute();
    }

    /**
     * Uploads the cropped avatar and binds it once the upload reports success. There is no
     * delegate: a false result from starting the upload shows a toast, and upload outcomes are
     * only traced to MiLinkMonitor.
     */
    public static void startUploadTask(final String cropImagePath) {
        // Taken before the task is queued, so each trace spans from this call to the callback,
        // including any wait before the task runs.
        final long startTime = System.currentTimeMillis();
        AsyncTask<Void, Void, Boolean> myTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // result is what startUploadFile returned. Failures reported only through
                // onTaskFailure do not lead to this toast.
                if (!result) {
                    ToastUtils.showToast(GlobalData.app(), 2131427385);
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Final, so the callback can read the url and objectKey the attachment holds at
                // the moment onTaskSuccess runs.
                final Attachment att = new Attachment();
                att.localPath = cropImagePath;
                return UploadFileLoader.getInstance().startUploadFile(att, new UploadCallBack(att){
                    @Override
                    public void onTaskFailure(int statusCode, Ks3Error ks3Error, Header[] headers, String responseString,
                                              Throwable throwable) {
                        // Traces the upload with result code -1 and the time span since startTime,
                        // tagged with the current voip id.
                        MiLinkMonitor.getInstance().trace("ac_account", "", -1, "app_voip.user.upload.avatar", -1,
                                startTime,
                                System.currentTimeMillis(), 0, 0, 0, VTAccountManager.getInstance().getVoipId());
                    }
                    @Override
                    public void onTaskSuccess(int statusCode, Header[] headers) {
                        // The same trace with result code 0; the bind step follows only on this
                        // path.
                        MiLinkMonitor.getInstance().trace("ac_account", "", -1, "app_voip.user.upload.avatar", 0,
                                startTime,
                                System.currentTimeMillis(), 0, 0, 0, VTAccountManager.getInstance().getVoipId());
                        // Passes the attachment's url and objectKey, plus the local crop path, to
                        // bindIcon, which starts its own task.
                        UserLoginManager.bindIcon(att.url, cropImagePath, att.objectKey);
                    }
                }, 1);
            }
        };

        myTask.execute();
    }

    /**
     * Tells the server to use imageUrl as the account icon, then updates local state if that
     * worked. All of the work, toasts included, is in doInBackground, and onPostExecute is not
     * overridden.
     */
    public static void bindIcon(final String imageUrl, final String cropImagePath, final String objectKey) {
        AsyncTask<Void,Void,ServerResponse> myTask = new AsyncTask<Void, Void, ServerResponse>() {

            @Override
            protected ServerResponse doInBackground(Void... params) {
                VoipLog.v("ONENIGHT", "pull xiaomi avatar");
                // Both the timestamp and the type fields of the request are derived from objectKey
                // by AvatarUtils.
                Settings.BindIconReq req = SettingsAdapter.getInstance().genBindIconReqSeqBuilder(imageUrl, AvatarUtils
                        .getAvatarTimeStamp(objectKey), AvatarUtils.getAvatarType(objectKey));
                ServerResponse result = SettingsAdapter.getInstance().bindUserIcon(req);

                if (result.mSucceed) {
                    // With a local crop present, its round 120x120 bitmap is stored in the memory
                    // cache under the key that an HttpImage for the same URL with a
                    // RoundAvatarFilter produces. This means it is keyed the same way such an
                    // image looks itself up.
                    if (!TextUtils.isEmpty(cropImagePath)) {
                        HttpImage hi = new HttpImage(imageUrl);
                        hi.filter = new RoundAvatarFilter();
                        Bitmap bitmap = loadAvatar(cropImagePath);
                        // A crop that cannot be decoded is simply skipped, and the bind still
                        // counts as a success.
                        if (bitmap != null) {
                            bitmap = ImageUtils.getCircleBitmap(bitmap);
                            AvatarImgCache.getInstance().addBitmapToMemCache(hi.getMemCacheKey(), bitmap);
                        }
                    }

                    // The local avatar URL changes only after the server bind succeeds, and before
                    // recordMyAccount, so the saved account includes the new URL.
                    VTAccountManager.getInstance().setAvatarUrl(imageUrl);

                    // store account data
                    VTAccountManager.getInstance().recordMyAccount();

                    // The success toast uses a string resource, while the failure branch shows the
                    // server's message as it came back.
                    ToastUtils.showToast(GlobalData.app(), StringUtils.getString(2131427457));
                } else {
                    ToastUtils.showToast(GlobalData.app(), result.mMessage);
                }

                return result;
            }
        };
        myTask.execute();
    }

    /**
     * Loads the image at path as a 120x120 bitmap, or returns null if it cannot be decoded. It
     * first downsamples while decoding, then resizes to the exact size.
     */
    private static Bitmap loadAvatar(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only pass: decodeFile fills outWidth and outHeight without allocating pixels.
        // If the file cannot be decoded, both are set to -1, which leaves the factors at 0 and
        // leads to the null return below.
        opts.inJustDecodeBounds = true;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeFile(path, opts);

        int width = opts.outWidth;
        int height = opts.outHeight;

        float scaleWidth = 0.0f;
        float scaleHeight = 0.0f;
        // Both factors stay 0 when neither side exceeds 120, so small images are decoded at full
        // size and then enlarged.
        if (width > 120 || height > 120) {
            scaleWidth = (float) width / 120;
            scaleHeight = (float) height / 120;
        }

        opts.inJustDecodeBounds = false;

        // The larger factor is used so that neither decoded side ends up much above 120. For
        // example, 480x360 gives 4.0 and 3.0, so 4, and decodes to 120x90; 300x200 gives 2.5,
        // which truncates to 2 and decodes to 150x100.
        float scale = Math.max(scaleWidth, scaleHeight);
        // BitmapFactory treats a sample size of 1 or less as 1 and may round other values down to
        // a power of two, so a factor of 3 can decode like 2.
        opts.inSampleSize = (int) scale;
        Bitmap decoded = BitmapFactory.decodeFile(path, opts);
        if (decoded == null) {
            return null;
        }
        // The final resize forces exactly 120x120 without keeping the aspect ratio, so a 120x90
        // decode is stretched vertically; filtering is turned on for smoother scaling.
        return Bitmap.createScaledBitmap(decoded, 120, 120, true);
    }
}
