/*
 * Drives password sign-in on SignInActivity against the stub account and messaging servers. Each
 * test first gives a number an account and then clears the local account. It types the number and
 * taps the ticket button, which opens a password dialog instead of asking for a code. nextDialog
 * pumps the main looper while background requests finish, so dialogs raised after network replies
 * get shown. One test checks that a wrong password leaves an error dialog and no activated
 * account. The other sets a password on the set-password screen and checks that signing in with it
 * restores the same voip id.
 */
package com.mi.suliao.business.activity;

import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mi.suliao.R;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.stub.server.MessagingServer;
import com.xiaomi.accountsdk.account.XMPassport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Password sign-in of a number that has an account already. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    /** Runs the main looper until a new dialog shows, while background work goes on. */
    private static AlertDialog nextDialog(AlertDialog previous) throws InterruptedException {
        // The 10-second deadline bounds the wait; the assertion in the loop fails the test instead
        // of looping forever when no new dialog appears.
        long end = System.currentTimeMillis() + 10000;
        // A dialog counts only if it differs from previous and is showing, so passing the password
        // dialog makes the loop wait for the error dialog raised after it.
        while (ShadowAlertDialog.getLatestAlertDialog() == null || ShadowAlertDialog.getLatestAlertDialog() == previous
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            assertTrue("no dialog", System.currentTimeMillis() < end);
            // Sleeping gives background threads time to answer before the looper is idled to run
            // what they posted.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        String phone = "13712340001";
        XMPassport.getRegisterVerifyCode(phone);
        XMPassport.regByPhone(phone, "right-password", XMPassport.lastVerifyCode(phone));
        // Clearing the local account after registering leaves the number known to the server but
        // not signed in here, which is what makes the ticket tap ask for a password.
        VTAccountManager.getInstance().clearAccount();

        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        ((EditText) activity.findViewById(R.id.codecphoneinput)).setText(phone);
        activity.findViewById(R.id.tv_get_ticket).performClick();
        // the number has an account: a password is asked for instead of a code
        AlertDialog passwordDialog = nextDialog(null);
        ((EditText) passwordDialog.findViewById(R.id.passwordcode)).setText("wrong-password");
        passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog error = nextDialog(passwordDialog);
        assertNotSame(passwordDialog, error);
        assertEquals(activity.getString(2131427948), shadowOf(error).getMessage().toString());
        assertFalse(activity.isFinishing());
        assertFalse(VTAccountManager.getInstance().hasActivated());
    }

    @Test
    public void passwordSetOnTheSetPasswordScreenSignsIn() throws Exception {
        String phone = "13712340002";
        XMPassport.getRegisterVerifyCode(phone);
        // the code screen hands the number and its checked code to the set-password screen
        SignInSetPasswordActivity set = Robolectric.buildActivity(SignInSetPasswordActivity.class, new Intent()
                .putExtra("phone_number", phone).putExtra("verify_code", XMPassport.lastVerifyCode(phone))).setup().get();
        ((CheckBox) set.findViewById(R.id.signin_setpassword_check)).setChecked(true);
        ((EditText) set.findViewById(R.id.sign_up_setpassword_input)).setText("abcd1234");
        set.findViewById(R.id.signin_setpassword_signup_button).performClick();
        waitFor(VTAccountManager.getInstance()::hasActivated);
        // The voip id from the sign-up is kept before the account is cleared, so the later
        // password sign-in can be compared with it.
        long voipId = VTAccountManager.getInstance().getVoipIdAsLong();
        VTAccountManager.getInstance().clearAccount();

        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        ((EditText) activity.findViewById(R.id.codecphoneinput)).setText(phone);
        activity.findViewById(R.id.tv_get_ticket).performClick();
        AlertDialog passwordDialog = nextDialog(null);
        ((EditText) passwordDialog.findViewById(R.id.passwordcode)).setText("abcd1234");
        passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(VTAccountManager.getInstance()::hasActivated);
        assertEquals(voipId, VTAccountManager.getInstance().getVoipIdAsLong());
        // the same account as the number's SMS sign-up, which names it in the global form
        assertEquals(voipId, MessagingServer.get().addUser("+86" + phone));
    }
}
