package com.mi.suliao.controller;

import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.mi.suliao.R;
import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.MyCameraActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MakeCallControllerTest {
    @Rule
    public final SignedInApp app = new SignedInApp();
    private final MessagingServer server = MessagingServer.get();
    private final CallStateManager calls = CallStateManager.getsInstance();

    @Test
    public void callToUserTalksOnceAcceptedAndLogsTheCallOnHangUp() {
        MyCameraActivity activity = app.signIn("+8613900000101");
        long user2 = server.addUser("+8613900000102");

        MakeCallController.callToUser(UserCache.getInstance().getUserByVoipIdAndNew(user2, "+8613900000102"), false, activity);
        waitFor(() -> calls.getCallState() == CallState.INVITING);
        server.acceptCall(user2, calls.getRoomId(), false);
        waitFor(() -> calls.getCallState() == CallState.SPEAKING);
        // the callee's phone joined the media room: the engine counts the call as started
        waitFor(() -> calls.getEnginAdapter().hasStarted());
        MakeCallController.cancelCall();

        waitFor(calls::isIdle);
        waitFor(() -> {
            try (Cursor c = CallLogDao.getInstance().query(null, "voip_id=? AND call_type=1 AND call_state=2 AND end_time>0",
                    new String[] {String.valueOf(user2)}, null)) {
                return c.getCount() == 1;
            }
        });
        // the Messages list and the chat read the one call log message as answered, with its length
        String answered = activity.getString(R.string.call_log_duration) + activity.getString(R.string.duration_under_a_minute);
        waitFor(() -> answered.equals(ThreadDao.getInstance().getThreadByTarget(user2, 0).getLastMsg().getMessage().generateMessageSummary()));
        try (Cursor c = ChatMessageDao.getInstance().query(null, "target=? AND msg_type=6", new String[] {String.valueOf(user2)}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void callRefusedByTheCalleeEndsAsDeniedInTheLog() {
        MyCameraActivity activity = app.signIn("+8613900000131");
        long user2 = server.addUser("+8613900000132");

        MakeCallController.callToUser(UserCache.getInstance().getUserByVoipIdAndNew(user2, "+8613900000132"), false, activity);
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
        server.busyCall(user2, calls.getRoomId());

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
        waitFor(() -> GroupMemberDao.getInstance().getGroupMember(room, user2) != null
                && GroupMemberDao.getInstance().getGroupMember(room, user3) != null);
        assertEquals(3, calls.getJoinedUsers().size());
        for (User invited : calls.getJoinedUsers()) {
            assertEquals(invited.getVoipID() == user2 || invited.getVoipID() == user3 ? 1 : 2, invited.getOnlineStatus());
        }

        MakeCallController.cancelGroupCall(true);
        waitFor(calls::isIdle);
    }
}
