package com.mi.suliao.business.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.mi.milink.sdk.account.MiAccountManager;
import com.mi.suliao.R;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.activity.LoginActivity;
import com.mi.suliao.business.activity.SetAvatarActivity;
import com.mi.suliao.business.database.VoipAccountDao;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.stub.server.MessagingServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Sign-up by phone number: the number, Next, the SMS verify code, the account. */
@RunWith(RobolectricTestRunner.class)
public class GetVoipTicketFragmentTest {
    private static final String PHONE = "13912345678";
    private LoginActivity login;

    @Before
    public void enterPhoneNumber() {
        // the account and the connection outlive a test: log off as the settings screen does
        // (the adapter is made by the packet service the app starts; Robolectric runs no service)
        VTAccountManager.getInstance().clearAccount();
        VTAccountManager.getInstance().recordMyAccount();
        MiLinkClientAdapter.getsInstance().getMilinkclient().logoff();
        login = Robolectric.setupActivity(LoginActivity.class);
        EditText phone = (EditText) login.findViewById(R.id.phone_num_input);
        for (char c : PHONE.toCharArray()) {
            phone.append(String.valueOf(c));
        }
        assertEquals("139 1234 5678", phone.getText().toString());
        login.findViewById(R.id.get_ticket_button).performClick();
        until(() -> login.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof VerifyVoipTicketFragment);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    private static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void smsCodeFillsItselfAndActivatesTheAccount() {
        String code = MessagingServer.get().lastVerifyCode(PHONE);
        EditText codeInput = (EditText) login.findViewById(R.id.verify_voip_ticket_et);
        // the text comes a moment after the answer and fills the code field
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(code, codeInput.getText().toString());
        until(() -> shadowOf(login).peekNextStartedActivityForResult() != null);

        VTAccountManager account = VTAccountManager.getInstance();
        assertTrue(account.hasActivated());
        long voipId = MessagingServer.get().addUser("+86" + PHONE);
        assertEquals(voipId, account.getVoipIdAsLong());
        assertTrue(VoipAccountDao.getInstance().getAllVoipAccounts().stream()
                .anyMatch(a -> a.getVoipId() == voipId && PHONE.equals(a.getPhoneNumber())));
        // a new account has no avatar yet: login goes on to set one
        Intent avatar = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(SetAvatarActivity.class.getName(), avatar.getComponent().getClassName());
        // skipping the avatar still opens the main screen
        shadowOf(login).receiveResult(avatar, Activity.RESULT_CANCELED, null);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MiVTalkMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // the new account's connection logs in
        until(() -> MiLinkClientAdapter.getsInstance().getMilinkclient().isMiLinkLogined()
                && String.valueOf(voipId).equals(MiAccountManager.getInstance().getUserId()));
    }

    @Test
    public void wrongCodeIsRefusedOnTheCodeScreen() {
        String code = MessagingServer.get().lastVerifyCode(PHONE);
        String wrong = code.equals("000000") ? "111111" : "000000";
        EditText codeInput = (EditText) login.findViewById(R.id.verify_voip_ticket_et);
        codeInput.setText(wrong);
        assertFalse(codeInput.isEnabled());
        until(codeInput::isEnabled);
        shadowOf(Looper.getMainLooper()).idle();

        // the server's refusal, not the text of a request that got no answer
        String error = ShadowToast.getTextOfLatestToast();
        assertFalse(TextUtils.isEmpty(error));
        assertNotEquals(login.getString(R.string.getvoipid_fail), error);
        assertTrue(login.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof VerifyVoipTicketFragment);
        assertFalse(VTAccountManager.getInstance().hasActivated());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void resendIsHeldWhileTheNewCodeIsFetched() {
        // the text with the code never comes, which is why the user asks again
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        for (BroadcastReceiver r : shadowOf(login.getApplication()).getReceiversForIntent(sms)) {
            login.getApplication().unregisterReceiver(r);
        }
        View resend = login.findViewById(R.id.verify_phone_verify_code_btn);
        // the resend link shows once the 30 s countdown has run out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.VISIBLE, resend.getVisibility());
        assertTrue(resend.isEnabled());

        resend.performClick();
        // a second tap must not send another request while this one runs
        assertFalse(resend.isEnabled());
        until(() -> resend.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_checking_countdown).getVisibility());
    }
}
