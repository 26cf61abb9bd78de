/*
 * Walks one account through a group's life against the stub messaging server. Another user creates
 * the group with it, the app loads the group into its database, renames it, leaves it, then tries
 * to rename it again. GroupSettingManager reports each asynchronous call through one delegate,
 * which appends {success, type, arg} to a list. Each step therefore waits for the list to grow by
 * one and reads the newest entry. The steps must run in this order, because each relies on the
 * server and database state the previous one left.
 */
package com.mi.suliao.business.manager;

import static com.mi.suliao.SignedInApp.offMain;
import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.database.GroupDao;
import com.mi.suliao.business.database.GroupMemberDao;
import com.mi.suliao.stub.server.MessagingServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupSettingManagerTest {

    @Test
    public void renameThenLeave() throws Exception {
        // the account saved as login saves it, MiLink logged in with it
        long me = SignedInApp.signInAccount("+8613800000701");

        // user 2 makes a group with me; the app fetches its groups (off the main thread) into the database
        long user2 = MessagingServer.get().addUser("+8613800000702");
        long groupId = MessagingServer.get().createGroup(user2, me);
        // queryGroupsInfo runs through offMain, and the next line reads the member rows at once
        // with no wait.
        offMain(() -> GroupSettingManager.queryGroupsInfo(Collections.singletonList(groupId)));
        assertEquals(2, GroupMemberDao.getInstance().getGroupMembersFromGroup(groupId).size());

        // Shared by both callbacks and the test's waits. Each entry is {succeeded, task type,
        // callback argument}.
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
        // On a successful rename, the callback argument is the new name.
        assertEquals("Weekend", results.get(0)[2]);
        // the server holds the new name: the group's basic info reads it back
        GroupSettingManager.getGroupBasicInfo(groupId, false);
        waitFor(() -> "Weekend".equals(GroupDao.getInstance().getGroupByGroupId(groupId).getName()));

        GroupSettingManager.leaveGroup(delegate, groupId);
        waitFor(() -> results.size() == 2);
        assertEquals(true, results.get(1)[0]);
        // For leaving, the callback argument is the group id.
        assertEquals(groupId, results.get(1)[2]);
        // Leaving removes the group row and, as checked next, every member row of that group.
        assertNull(GroupDao.getInstance().getGroupByGroupId(groupId));
        assertEquals(0, GroupMemberDao.getInstance().getGroupMembersFromGroup(groupId).size());

        // no longer a member: the server refuses a rename
        GroupSettingManager.updateGroupName(delegate, groupId, "Again");
        waitFor(() -> results.size() == 3);
        assertEquals(false, results.get(2)[0]);
        // The failure names the rename task type, so a caller can tell which operation failed.
        assertEquals(GroupSettingManager.TYPE_UPDATE_NAME, results.get(2)[1]);
    }
}
