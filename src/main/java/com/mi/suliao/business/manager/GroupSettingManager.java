package com.mi.suliao.business.manager;

import android.os.AsyncTask;

import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.utils.RestApiCallUtils;
import com.mi.suliao.group.GroupSettingClientAdapter;

import java.util.List;

/**
 * Group settings requests to the server, off the UI thread. Renaming and leaving report back to
 * their delegate on the UI thread, with their type: TYPE_UPDATE_NAME with the new name,
 * TYPE_LEAVE with the group id.
 */
public class GroupSettingManager {
    public static final int TYPE_UPDATE_NAME = 1;
    public static final int TYPE_LEAVE = 2;

    public interface GroupSettingDelegate {
        void onTaskExecuteSuccess(int type, Object arg);

        void onTaskExecuteFailed(int type, Object arg);
    }

    public static void updateGroupName(GroupSettingDelegate delegate, final long groupId, final String name) {
        run(delegate, TYPE_UPDATE_NAME, name, new Request() {
            @Override
            public RestApiCallUtils.ServerResponse send() {
                return GroupSettingClientAdapter.getInstance().updateGroupSync(groupId, name);
            }
        });
    }

    public static void leaveGroup(GroupSettingDelegate delegate, final long groupId) {
        run(delegate, TYPE_LEAVE, groupId, new Request() {
            @Override
            public RestApiCallUtils.ServerResponse send() {
                return GroupSettingClientAdapter.getInstance().leaveGroupMembersSync(groupId);
            }
        });
    }

    /** Refreshes the group's name, size and capacity in the database; sync runs it on this thread. */
    public static void getGroupBasicInfo(final long groupId, boolean sync) {
        Runnable query = new Runnable() {
            @Override
            public void run() {
                GroupSettingClientAdapter.getInstance().queryGroupBasicInfoSync(groupId);
            }
        };
        if (sync) {
            query.run();
        } else {
            ThreadPool.runOnPool(query);
        }
    }

    /** Fetches the groups into the database, on the calling (worker) thread. */
    public static void queryGroupsInfo(List<Long> groupIds) {
        GroupSettingClientAdapter.getInstance().queryGroupsSync(groupIds);
    }

    private interface Request {
        RestApiCallUtils.ServerResponse send();
    }

    private static void run(final GroupSettingDelegate delegate, final int type, final Object successArg,
            final Request request) {
        AsyncTaskUtils.exe(new AsyncTask<Void, Void, RestApiCallUtils.ServerResponse>() {
            @Override
            protected RestApiCallUtils.ServerResponse doInBackground(Void... params) {
                return request.send();
            }

            @Override
            protected void onPostExecute(RestApiCallUtils.ServerResponse response) {
                if (delegate == null) {
                    return;
                }
                if (response != null && response.mSucceed) {
                    delegate.onTaskExecuteSuccess(type, successArg);
                } else {
                    delegate.onTaskExecuteFailed(type, response == null ? null : response.mMessage);
                }
            }
        });
    }
}
