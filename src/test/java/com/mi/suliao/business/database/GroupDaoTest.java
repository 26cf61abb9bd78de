/*
 * Runs a group row through GroupDao's insert, update, rename and delete while a listener counts
 * change notifications, and checks that GroupCache follows the database. The counter is a
 * one-element array so the anonymous listener can increment it. The finally block removes the
 * listener from the singleton dao so it does not outlive the test.
 */
package com.mi.suliao.business.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.GroupCache;
import com.mi.suliao.business.database.pojo.Group;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class GroupDaoTest {

    @Test
    public void insertUpdateQueryDelete() {
        GlobalData.initialize(RuntimeEnvironment.getApplication());
        final int[] changes = new int[1];
        DatabaseDataChangeListener listener = new DatabaseDataChangeListener() {
            @Override
            public void onDatabaseDataChanged(int type, HashSet<String> changedIdSet) {
                changes[0]++;
            }
        };
        GroupDao dao = GroupDao.getInstance();
        dao.addDatabaseDataChangeListener(listener);
        try {
            Group group = new Group();
            group.setVoipID(7001);
            group.setName("team");
            group.setGroupMemberVuidList(Arrays.asList(11L, 12L));
            assertEquals(1, dao.insert(group));
            assertEquals(1, changes[0]);

            Group stored = dao.getGroupByGroupId(7001);
            assertEquals("team", stored.getName());
            // The member id list survives the round trip through the row in the same order.
            assertEquals(Arrays.asList(11L, 12L), stored.getGroupMemberVuidList());

            // Writing the same group again updates its row instead of adding one.
            group.setName("team 2");
            dao.update(group);
            assertEquals(1, dao.getAllGroups().size());
            assertEquals("team 2", dao.getGroupByGroupId(7001).getName());

            dao.updateGroupNameByGroupId(7001, "renamed");
            assertEquals("renamed", dao.getGroupByGroupId(7001).getName());
            // The rename reaches the cache as well as the row, so cache readers see the new name
            // without a query.
            assertEquals("renamed", GroupCache.getInstance().getGroupByVoipIdOnlyInCache(7001).getName());
            // Insert, update and rename each raised one notification, giving 3.
            assertEquals(3, changes[0]);

            dao.deleteGroupByGroupId(7001);
            assertNull(dao.getGroupByGroupId(7001));
            assertNull(GroupCache.getInstance().getGroupByVoipIdOnlyInCache(7001));
            // The delete raises the fourth notification.
            assertEquals(4, changes[0]);
        } finally {
            dao.removeDatabaseDataChangeListener(listener);
        }
    }
}
