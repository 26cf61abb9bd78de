/*
 * Runs the server steps of signing on with a phone number, each as an AsyncTask paired with a
 * 60-second CountDownTimer that animates the triggering button's label while the request is
 * pending. checkPhoneNumberSecurity asks whether the number is safe. On success it goes straight
 * to account activation in startCheckTask; otherwise it falls back to startGetTicketTask, which
 * requests a ticket and opens the verify-code input screen. startGetSignInPhoneNumber reads the
 * local number, asks the server for a recommended one and opens one of two confirmation screens.
 * Every task cancels its timer and restores the button in onPostExecute before acting on the
 * result.
 */
package com.mi.suliao.business.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.TextView;

import com.mi.suliao.business.activity.ConfirmPhoneNumberActivity;
import com.mi.suliao.business.activity.ConfirmPhoneNumberVerifyCodeInputActivity;
import com.mi.suliao.business.activity.ConfirmSuggestPhoneNumberActivity;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.RestApiCallUtils.ServerResponse;

/** Convenient method collection for sign in or sign on voip number. */

public class VoipSignInOrOnHelper {

    /**
     * When the check succeeds, the server's message becomes the verify token and an empty verify
     * code is sent, so no code entry is needed; finishAction is only used if the flow falls back
     * to requesting a ticket.
     */
    public static void checkPhoneNumberSecurity(final Context context, final TextView mGetTicketButton, final String mPhoneNumber, final String finishAction) {
        // Ticks every 500 ms for at most 60 s, about 120 ticks. Each tick picks a phase from 0 to
        // 3 for the "getting" label.
        final CountDownTimer mTimer = new CountDownTimer(60 * 1000, 500) {

            // Nothing resets the label here, so a request running past 60 s leaves the last
            // animated text showing until onPostExecute replaces it.
            @Override
            public void onFinish() {

            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Counts ticks elapsed from the remaining time. For example, 57900 ms left gives
                // leftTimes 115, timeConsumed 5 and phase 1, and 57400 ms gives 114, 6 and phase
                // 2, so the phase cycles 0–3 as time passes.
                int leftTimes = (int)(millisUntilFinished / 500);
                int timeConsumed = 120 - leftTimes;
                int remainder = (timeConsumed) % 4;
                mGetTicketButton
                        .setText(StringUtils.getGettingString(context.getString(2131427465), remainder));
            }
        };

        AsyncTask<Void, Void, ServerResponse> sendTicket = new AsyncTask<Void, Void, ServerResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The button is disabled for the whole request so repeated taps cannot start a
                // second task.
                mTimer.start();
                mGetTicketButton.setEnabled(false);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);
                // The timer is cancelled before the label is restored, so no later tick can
                // overwrite the restored text.
                mTimer.cancel();
                mGetTicketButton.setText(context.getString(2131427739));
                mGetTicketButton.setEnabled(true);
                if (result.mSucceed) {
                    // The button passed on is the same one, so the activation step animates and
                    // re-enables it in turn.
                    startCheckTask(context, mGetTicketButton, mPhoneNumber, "",  result.mMessage);
                } else {
                    startGetTicketTask(context, mGetTicketButton, mPhoneNumber, finishAction);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                return RestApiCallUtils.checkWhetherPhoneNumberIsSafe(mPhoneNumber);
            }
        };

        // AsyncTask.execute must be called on the main thread; it returns at once and the result
        // arrives in onPostExecute.
        sendTicket.execute();
    }

    /**
     * Requests a ticket, which is an SMS code per the next screen's name, for the number. On
     * success it opens the verify-code input screen with the number in the "phone_number" extra.
     * On failure it shows a toast and stays on the current screen.
     */
    public static void startGetTicketTask(final Context context, final TextView mGetTicketButton, final String mPhoneNumber, final String finishAction) {

        final CountDownTimer mTimer = new CountDownTimer(60 * 1000, 500) {

            @Override
            public void onFinish() {

            }

            @Override
            public void onTick(long millisUntilFinished) {
                int leftTimes = (int)(millisUntilFinished / 500);
                int timeConsumed = 120 - leftTimes;
                int remainder = (timeConsumed) % 4;
                mGetTicketButton
                        .setText(StringUtils.getGettingString(context.getString(2131427610), remainder));
            }
        };

        AsyncTask<Void, Void, ServerResponse> sendTicket = new AsyncTask<Void, Void, ServerResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
                mGetTicketButton.setEnabled(false);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);
                mTimer.cancel();
                mGetTicketButton.setText(context.getString(2131427739));
                mGetTicketButton.setEnabled(true);
                if (result.mSucceed) {
                    Intent intent = new Intent(context, ConfirmPhoneNumberVerifyCodeInputActivity.class);
                    intent.putExtra("phone_number", mPhoneNumber);
                    context.startActivity(intent);
                    // The finish broadcast is sent only for a non-empty action, after the next
                    // screen has been started.
                    if (!TextUtils.isEmpty(finishAction)) {
                        context.sendBroadcast(new Intent(finishAction));
                    }
                } else {
                    // Prefers the server's own message and falls back to a fixed string resource
                    // when that message is empty or null.
                    if (!TextUtils.isEmpty(result.mMessage)) {
                        ToastUtils.showToast(context, result.mMessage);
                    } else {
                        ToastUtils.showToast(context, 2131427607);
                    }
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                return RestApiCallUtils.getTicketByPhoneNumber(mPhoneNumber);
            }
        };

        sendTicket.execute();
    }

    /**
     * Activates the account using the number, the code typed by the user (or empty) and the verify
     * token. On success it hands control to VTAccountManager to open the main screen; on failure
     * the user stays put with a toast.
     */
    public static void startCheckTask(final Context context, final TextView mCheckVerifyCodeButton, final String mPhoneNumber, final String verifyCode, final String verifyToken) {

        final CountDownTimer mCheckingTimer = new CountDownTimer(60 * 1000, 500) {

            @Override
            public void onFinish() {
            }

            @Override
            public void onTick(long millisUntilFinished) {
                int leftTimes = (int)(millisUntilFinished / 500);
                int timeConsumed = 120 - leftTimes;
                int remainder = (timeConsumed) % 4;
                mCheckVerifyCodeButton
                        .setText(StringUtils.getGettingString(context.getString(2131428070), remainder));
            }
        };

        AsyncTask<Void, Void, ServerResponse> checkTask = new AsyncTask<Void, Void, ServerResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mCheckingTimer.start();
                mCheckVerifyCodeButton.setEnabled(false);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);
                mCheckingTimer.cancel();
                mCheckVerifyCodeButton.setText(context.getString(2131427739));
                mCheckVerifyCodeButton.setEnabled(true);
                if (result.mSucceed) {
                    VTAccountManager.getInstance().startMainActivity(context);
                } else {
                    if (!TextUtils.isEmpty(result.mMessage)) {
                    	ToastUtils.showToast(context, result.mMessage);
                    } else {
                        ToastUtils.showToast(context, 2131427913);
                    }
                }
            }
            
            @Override
            protected ServerResponse doInBackground(Void... params) {
                // Runs off the main thread, so the account manager call may block on the network.
                return VTAccountManager.getInstance().activateAccountFromSignOn(mPhoneNumber, verifyCode, verifyToken);
            }
        };
        
        checkTask.execute();
    }
    
    /**
     * Unlike the other methods, the button may be null here, and every use of it is guarded.
     * finishAction is accepted but not read.
     */
    public static void startGetSignInPhoneNumber(final Context context, final TextView mGetTicketButton, String finishAction) {
        
        // Read once on the calling thread before the task starts; the background step sends this
        // captured value.
        final String voipPhoneNumber = VTPhoneNumUtils.fetchLocalPhoneNumber(context);

        final CountDownTimer mTimer = new CountDownTimer(60 * 1000, 500) {
            @Override
            public void onFinish() {

            }

            @Override
            public void onTick(long millisUntilFinished) {
                int leftTimes = (int) (millisUntilFinished / 500);
                int timeConsumed = 120 - leftTimes;
                int remainder = (timeConsumed) % 4;
                if (mGetTicketButton != null) {
                    mGetTicketButton.setText(StringUtils.getGettingString(
                            context.getString(2131427605),
                            remainder));
                }
            }
        };

        AsyncTask<Void, Void, ServerResponse> sendTicket = new AsyncTask<Void, Void, ServerResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
                if (mGetTicketButton != null) {
                    mGetTicketButton.setEnabled(false);
                }
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);
                mTimer.cancel();
                if (mGetTicketButton != null) {
                    mGetTicketButton.setText(context.getString(2131427739));
                    mGetTicketButton.setEnabled(true);
                }
                // On failure, opens manual number entry with "prohibit go back" set to true. On
                // success, opens the suggestion screen with the recommended number carried in
                // result.mMessage.
                if (!result.mSucceed) {
                    Intent activeIntent = new Intent(context, ConfirmPhoneNumberActivity.class);
                    activeIntent.putExtra("prohibit go back", true);
                    context.startActivity(activeIntent);
                } else {
                    Intent activeIntent = new Intent(context, ConfirmSuggestPhoneNumberActivity.class);
                    activeIntent.putExtra("voip phone number", result.mMessage);
                    context.startActivity(activeIntent);
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                return RestApiCallUtils.getRecommendPhoneNumber(voipPhoneNumber);
            }
        };

        sendTicket.execute();
    }
    
    /**
     * Broadcasts three fixed action names, one per sign-in screen, so that any receivers
     * registered for those actions are notified together.
     */
    private static void finishAll(final Context context) {
        context.sendBroadcast(new Intent("action_finish_confirm_phone_number_activity"));
        context.sendBroadcast(new Intent("action_finish_sign_in_activity"));
        context.sendBroadcast(new Intent("action_finish_confirm_phone_number_verify_code_input_activity"));
    }
}
