/*
 * Tests outgoing calls made through MakeCallController against the stub server. Each test signs
 * in, adds the callees' accounts on the server and starts a call. It then plays the far side with
 * acceptCall, hangUp or busyCall and polls CallStateManager for the expected state. Outcomes are
 * checked in the call log, thread and message tables, and for group calls in group members and
 * online status. server and calls are singletons shared by all tests, so every test waits for
 * isIdle before it finishes.
 */
package com.mi.suliao.controller;

import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;

import com.mi.suliao.R;
import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.MyCameraActivity;
import com.mi.suliao.business.activity.CallFragment;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.CallLogDao;
import com.mi.suliao.business.database.ChatMessageDao;
import com.mi.suliao.business.database.GroupMemberDao;
import com.mi.suliao.business.database.ThreadDao;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.stub.server.MessagingServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MakeCallControllerTest {
    @Rule
    public final SignedInApp app = new SignedInApp();
    private final MessagingServer server = MessagingServer.get();
    private final CallStateManager calls = CallStateManager.getsInstance();

    @Test
    public void callFromTheMainScreenOpensTheCallScreenTalksAndIsLoggedOnHangUp() {
        // a new account: the camera screen opens for the call with its agreement and no preview
        SignedInApp.signInAccount("+8613900000101");
        // Unlike the other tests, this one signs in with the static helper and opens the main
        // screen itself. This lets it check that the call starts the camera screen.
        MiVTalkMainActivity main = app.open(MiVTalkMainActivity.class, null);
        long user2 = server.addUser("+8613900000102");

        MakeCallController.callToUser(UserCache.getInstance().getUserByVoipIdAndNew(user2, "+8613900000102"), false, main);
        Intent[] started = new Intent[1];
        // Once started[0] is set, the || short-circuits and getNextStartedActivity is not called
        // again. A later start therefore cannot overwrite the first one found.
        waitFor(() -> started[0] != null || (started[0] = shadowOf(main.getApplication()).getNextStartedActivity()) != null);
        assertEquals(MyCameraActivity.class.getName(), started[0].getComponent().getClassName());
        // The captured intent is passed on to open, so the camera screen gets what the controller
        // put in it.
        MyCameraActivity screen = app.open(MyCameraActivity.class, started[0]);
        waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.call_rl) instanceof CallFragment);
        waitFor(() -> calls.getCallState() == CallState.INVITING_RING);
        // The room id is read only after the ringing state, so the server accepts this call's
        // room.
        server.acceptCall(user2, calls.getRoomId(), false);
        waitFor(() -> calls.getCallState() == CallState.SPEAKING);
        // the callee's phone joined the media room: the engine counts the call as started
        waitFor(() -> calls.getEnginAdapter().hasStarted());
        // a tap on the call shows its controls
        ((ViewGroup) screen.findViewById(R.id.id_call_view_root)).getChildAt(0).performClick();
        waitFor(() -> screen.findViewById(R.id.chat_hang_down) != null);
        screen.findViewById(R.id.chat_hang_down).performClick();

        waitFor(calls::isIdle);
        waitFor(() -> {
            // Exactly one matching row is required, so a duplicate log entry fails too. end_time>0
            // requires the end time to have been written at hang-up.
            try (Cursor c = CallLogDao.getInstance().query(null, "voip_id=? AND call_type=1 AND call_state=2 AND end_time>0",
                    new String[] {String.valueOf(user2)}, null)) {
                return c.getCount() == 1;
            }
        });
        // the Messages list and the chat read the one call log message as answered, with its length
        String answered = screen.getString(R.string.call_log_duration) + screen.getString(R.string.duration_under_a_minute);
        waitFor(() -> answered.equals(ThreadDao.getInstance().getThreadByTarget(user2, 0).getLastMsg().getMessage().generateMessageSummary()));
        // Exactly one message of this type must exist for the callee, not one per state change.
        try (Cursor c = ChatMessageDao.getInstance().query(null, "target=? AND msg_type=6", new String[] {String.valueOf(user2)}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void minimizeLeavesTheCallScreenAndTheCallGoesOn() {
        MyCameraActivity screen = app.signIn("+8613900000141");
        long user2 = server.addUser("+8613900000142");
        MakeCallController.callToUser(UserCache.getInstance().getUserByVoipIdAndNew(user2, "+8613900000142"), false, screen);
        waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.call_rl) instanceof CallFragment);
        waitFor(() -> calls.getCallState() == CallState.INVITING_RING);
        server.acceptCall(user2, calls.getRoomId(), false);
        waitFor(() -> calls.getCallState() == CallState.SPEAKING);

        screen.findViewById(R.id.call_minimize_tv).performClick();
        // Minimizing only moves the task to the back. The state check after it shows the call is
        // not ended by it.
        waitFor(() -> shadowOf(screen).isTaskMovedToBack());
        assertEquals(CallState.SPEAKING, calls.getCallState());
        server.hangUp(user2, calls.getRoomId());
        waitFor(calls::isIdle);
    }

    @Test
    public void callRefusedByTheCalleeEndsAsDeniedInTheLog() {
        MyCameraActivity activity = app.signIn("+8613900000131");
        long user2 = server.addUser("+8613900000132");

        MakeCallController.callToUser(UserCache.getInstance().getUserByVoipIdAndNew(user2, "+8613900000132"), false, activity);
        // The hang-up is sent as soon as the state reads INVITING, without waiting for the ringing
        // state.
        waitFor(() -> calls.getCallState() == CallState.INVITING);
        server.hangUp(user2, calls.getRoomId());

        waitFor(calls::isIdle);
        waitFor(() -> {
            try (Cursor c = CallLogDao.getInstance().query(null, "voip_id=? AND call_type=1 AND call_state=4",
                    new String[] {String.valueOf(user2)}, null)) {
                return c.getCount() == 1;
            }
        });
    }

    @Test
    public void callToABusyUserEndsWithTheBusyResult() {
        MyCameraActivity activity = app.signIn("+8613900000111");
        long user2 = server.addUser("+8613900000112");

        MakeCallController.callToUser(UserCache.getInstance().getUserByVoipIdAndNew(user2, "+8613900000112"), true, activity);
        waitFor(() -> calls.getCallState() == CallState.INVITING);
        // This test passes true to callToUser where the others pass false.
        server.busyCall(user2, calls.getRoomId());

        // The busy result shows up as the toast text from callee_in_call, checked before the state
        // returns to idle.
        waitFor(() -> activity.getString(R.string.callee_in_call).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(calls::isIdle);
    }

    @Test
    public void callToUsersCreatesTheRoomAndInvitesBoth() {
        MyCameraActivity activity = app.signIn("+8613900000121");
        long user2 = server.addUser("+8613900000122");
        long user3 = server.addUser("+8613900000123");
        User u2 = UserCache.getInstance().getUserByVoipIdAndNew(user2, "+8613900000122");
        User u3 = UserCache.getInstance().getUserByVoipIdAndNew(user3, "+8613900000123");

        MakeCallController.callToUsers(Arrays.asList(u2, u3), false, activity);
        waitFor(() -> calls.getCallState() == CallState.GROUP_INVITING);
        long room = calls.getRoomId();
        // Both invitees must be stored as members of the room the call created, read after the
        // state reached GROUP_INVITING.
        waitFor(() -> GroupMemberDao.getInstance().getGroupMember(room, user2) != null
                && GroupMemberDao.getInstance().getGroupMember(room, user3) != null);
        // Three joined users: the two invitees and the caller.
        assertEquals(3, calls.getJoinedUsers().size());
        for (User invited : calls.getJoinedUsers()) {
            // Invitees must have online status 1 and the remaining joined user, the caller, status
            // 2.
            assertEquals(invited.getVoipID() == user2 || invited.getVoipID() == user3 ? 1 : 2, invited.getOnlineStatus());
        }

        MakeCallController.cancelGroupCall(true);
        waitFor(calls::isIdle);
    }

    @Test
    public void callToUsersDuringACallEndsThatCallAndThenInvitesThem() {
        MyCameraActivity activity = app.signIn("+8613900000151");
        long user2 = server.addUser("+8613900000152");
        long user3 = server.addUser("+8613900000153");
        long user4 = server.addUser("+8613900000154");
        MakeCallController.callToUser(UserCache.getInstance().getUserByVoipIdAndNew(user2, "+8613900000152"), false, activity);
        waitFor(() -> calls.getCallState() == CallState.INVITING_RING);
        server.acceptCall(user2, calls.getRoomId(), false);
        waitFor(() -> calls.getCallState() == CallState.SPEAKING);

        // the user agrees to end the call for the new one
        MakeCallController.callToUsers(Arrays.asList(UserCache.getInstance().getUserByVoipIdAndNew(user3, "+8613900000153"),
                UserCache.getInstance().getUserByVoipIdAndNew(user4, "+8613900000154")), false, activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> calls.getCallState() == CallState.GROUP_INVITING);
        MakeCallController.cancelGroupCall(true);
        waitFor(calls::isIdle);
    }
}
