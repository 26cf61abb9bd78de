package com.mi.suliao.business.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mi.milink.sdk.account.MiAccountManager;
import com.mi.suliao.business.database.GroupDao;
import com.mi.suliao.business.database.GroupMemberDao;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.stub.server.MessagingServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupSettingManagerTest {

    /** Runs the main looper until the condition holds, for at most 300 rounds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void renameThenLeave() throws Exception {
        // the account saved as login saves it, MiLink logged in with it
        long me = MessagingServer.get().addUser("+8613800000701");
        VTAccountManager.getInstance().setVoipAndSecurityAndServiceToken(me, "security", "token");
        VTAccountManager.getInstance().setActivated(true);
        VTAccountManager.getInstance().recordMyAccount();
        MiLinkClientAdapter.getsInstance().initCallBack();
        waitFor(() -> String.valueOf(me).equals(MiAccountManager.getInstance().getUserId())
                && MiLinkClientAdapter.getsInstance().getMilinkclient().isMiLinkLogined());

        // user 2 makes a group with me; the app fetches its groups (off the main thread) into the database
        long user2 = MessagingServer.get().addUser("+8613800000702");
        long groupId = MessagingServer.get().createGroup(user2, me);
        Future<?> fetched = Executors.newSingleThreadExecutor().submit(
                () -> GroupSettingManager.queryGroupsInfo(Collections.singletonList(groupId)));
        waitFor(fetched::isDone);
        assertEquals(2, GroupMemberDao.getInstance().getGroupMembersFromGroup(groupId).size());

        final List<Object[]> results = new ArrayList<Object[]>();
        GroupSettingManager.GroupSettingDelegate delegate = new GroupSettingManager.GroupSettingDelegate() {
            @Override
            public void onTaskExecuteSuccess(int type, Object arg) {
                results.add(new Object[] {true, type, arg});
            }

            @Override
            public void onTaskExecuteFailed(int type, Object arg) {
                results.add(new Object[] {false, type, arg});
            }
        };

        GroupSettingManager.updateGroupName(delegate, groupId, "Weekend");
        waitFor(() -> results.size() == 1);
        assertEquals(true, results.get(0)[0]);
        assertEquals("Weekend", results.get(0)[2]);
        // the server holds the new name: the group's basic info reads it back
        GroupSettingManager.getGroupBasicInfo(groupId, false);
        waitFor(() -> "Weekend".equals(GroupDao.getInstance().getGroupByGroupId(groupId).getName()));

        GroupSettingManager.leaveGroup(delegate, groupId);
        waitFor(() -> results.size() == 2);
        assertEquals(true, results.get(1)[0]);
        assertEquals(groupId, results.get(1)[2]);
        assertNull(GroupDao.getInstance().getGroupByGroupId(groupId));
        assertEquals(0, GroupMemberDao.getInstance().getGroupMembersFromGroup(groupId).size());

        // no longer a member: the server refuses a rename
        GroupSettingManager.updateGroupName(delegate, groupId, "Again");
        waitFor(() -> results.size() == 3);
        assertEquals(false, results.get(2)[0]);
        assertEquals(GroupSettingManager.TYPE_UPDATE_NAME, results.get(2)[1]);
    }
}
