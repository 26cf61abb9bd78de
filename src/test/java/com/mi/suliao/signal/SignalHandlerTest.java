/*
 * Tests incoming signalling. The stub server calls or group-calls the signed-in user, and the
 * app's handling moves CallStateManager into RINGING or GROUP_RING, then on to a started call.
 * Missed and busy calls must be logged, and a push older than the server's last ones must not
 * change a group call's members. Every test waits for isIdle after its last call ends, since calls
 * is a singleton shared with later tests.
 */
package com.mi.suliao.signal;

import static com.mi.suliao.SignedInApp.waitFor;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import android.database.Cursor;
import android.os.Vibrator;
import android.view.ViewGroup;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.R;
import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.MyCameraActivity;
import com.mi.suliao.business.database.CallLogDao;
import com.mi.suliao.business.database.ThreadDao;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.view.SingleCallView;
import com.mi.suliao.controller.CallState;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.controller.MakeCallController;
import com.mi.suliao.proto.SignalProto;
import com.mi.suliao.stub.server.MessagingServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalHandlerTest {
    @Rule
    public final SignedInApp app = new SignedInApp();
    private final MessagingServer server = MessagingServer.get();
    private final CallStateManager calls = CallStateManager.getsInstance();

    @Test
    public void invitePushOpensTheCallScreenAndItsAnswerConnects() {
        MyCameraActivity activity = app.signIn("+8613900000201");
        long user2 = server.addUser("+8613900000202");

        // server.call returns the room id. Waiting on the room as well as the state ties the
        // ringing to this call.
        long room = server.call(user2, VTAccountManager.getInstance().getVoipIdAsLong(), false);
        waitFor(() -> calls.getCallState() == CallState.RINGING && calls.getRoomId() == room);
        waitFor(() -> {
            ViewGroup callRoot = activity.findViewById(R.id.id_call_view_root);
            // The call root must hold exactly one child, the single call view.
            return callRoot != null && callRoot.getChildCount() == 1 && callRoot.getChildAt(0) instanceof SingleCallView;
        });
        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
        // Clicking use_select_sim answers here, as the wait for SPEAKING shows.
        activity.findViewById(R.id.use_select_sim).performClick();
        waitFor(() -> calls.getCallState() == CallState.SPEAKING);
        // hasMeJoined shows this side has joined the media engine, not just changed state.
        assertTrue(calls.getEnginAdapter().hasMeJoined());

        server.hangUp(user2, room);
        waitFor(calls::isIdle);
    }

    @Test
    public void groupCallFromAMemberRingsAndIsLoggedAnswered() {
        MyCameraActivity activity = app.signIn("+8613900000221");
        long me = VTAccountManager.getInstance().getVoipIdAsLong();
        long user2 = server.addUser("+8613900000222");
        long group = server.createGroup(user2, me, server.addUser("+8613900000223"));

        // groupCall returns the room id, which for a group call is the group's id.
        assertEquals(group, server.groupCall(user2, group, false));
        waitFor(() -> calls.getCallState() == CallState.GROUP_RING && calls.getRoomId() == group);
        // The call is answered through the controller, without the call screen's buttons.
        MakeCallController.acceptCall(false);
        // the caller's phone is in the media room: the engine counts the call as started
        waitFor(() -> calls.getEnginAdapter() != null && calls.getEnginAdapter().hasStarted());
        MakeCallController.cancelGroupCall(true);

        waitFor(calls::isIdle);
        // The expected text joins the two resources with a space. endsWith leaves any leading part
        // of the summary out of the check.
        String ended = activity.getString(R.string.call_log_group_call) + " " + activity.getString(R.string.call_log_group_ended);
        waitFor(() -> ThreadDao.getInstance().getThreadByTarget(group, 1).getLastMsg().getMessage().generateMessageSummary().endsWith(ended));
    }

    @Test
    public void callsNotAnsweredAreLoggedAsMissed() {
        app.signIn("+8613900000211");
        long me = VTAccountManager.getInstance().getVoipIdAsLong();
        long user2 = server.addUser("+8613900000212");
        long user3 = server.addUser("+8613900000213");

        // the caller gives up while the phone rings
        long room = server.call(user2, me, false);
        waitFor(() -> calls.getCallState() == CallState.RINGING);
        server.hangUp(user2, room);
        waitFor(calls::isIdle);
        // a second caller while talking is answered busy
        long talk = server.call(user3, me, false);
        waitFor(() -> calls.getCallState() == CallState.RINGING);
        MakeCallController.acceptCall(false);
        waitFor(() -> calls.getCallState() == CallState.SPEAKING);
        // user 2 calls again during the talk, this time passing true.
        server.call(user2, me, true);

        waitFor(() -> {
            try (Cursor c = CallLogDao.getInstance().query(null, "voip_id=? AND call_type=0 AND call_state=1",
                    new String[] {String.valueOf(user2)}, null)) {
                // Both calls from user 2, the abandoned one and the one during the talk, must
                // match this selection: exactly two rows.
                return c.getCount() == 2;
            }
        });
        // The busy call must not take over the room being talked in.
        assertEquals(talk, calls.getRoomId());
        server.hangUp(user3, talk);
        waitFor(calls::isIdle);
    }

    @Test
    public void aStalePushDoesNotReplaceTheGroupCallsMembers() {
        app.signIn("+8613900000231");
        long me = VTAccountManager.getInstance().getVoipIdAsLong();
        long user2 = server.addUser("+8613900000232");
        long user3 = server.addUser("+8613900000233");
        long user4 = server.addUser("+8613900000234");
        long group = server.createGroup(user2, me, user3);
        assertEquals(group, server.groupCall(user2, group, false));
        waitFor(() -> calls.getCallState() == CallState.GROUP_RING && calls.getRoomId() == group);
        MakeCallController.acceptCall(false);
        waitFor(() -> calls.isGroupTalk() && calls.getEnginAdapter() != null && calls.getEnginAdapter().hasStarted());
        // A snapshot of member ids taken before the push, to compare against afterwards.
        List<Long> members = calls.getJoinedUsers().stream().map(u -> u.getVoipID()).collect(Collectors.toList());

        // a push older than the server's last ones, adding user4 to the call
        SignalProto.SignalPush.Builder push = SignalProto.SignalPush.newBuilder().setSignalSeq("stale-push-1").setNeedAck(false)
                .setAction(SignalProto.SignalAction.INVITE).setGroupInviteType(4).setRoomId(group).setFromVuid(user2).setTimestamp(1);
        for (long m : new long[] {user2, me, user3, user4}) {
            push.addMembers(SignalProto.User.newBuilder().setVuid(m).setAccountId(String.valueOf(m)).setConnStatus(2));
        }
        PacketData packet = new PacketData();
        packet.setCommand("on.signal.group_invite");
        packet.setIsPushPacket(true);
        packet.setData(push.build().toByteArray());
        // The packet goes straight to the handler, without passing through the connection.
        new SignalHandler().processPacketData(packet);
        AtomicBoolean handled = new AtomicBoolean();
        // The handled flag is set by a task posted after the push. The wait relies on the worker
        // running posted tasks in order, so the push's work is done once the flag is set.
        SignalSenderWorker.getInstance().post(() -> handled.set(true));
        waitFor(handled::get);
        List<Long> after = calls.getJoinedUsers().stream().map(u -> u.getVoipID()).collect(Collectors.toList());

        MakeCallController.cancelGroupCall(true);
        waitFor(calls::isIdle);
        // The comparison runs after the call is cancelled, so a failure still leaves the shared
        // call state idle.
        assertEquals(members, after);
    }
}
