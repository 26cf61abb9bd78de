/*
 * Runs user-profile updates on ThreadPool so callers return at once. The vuid path posts fetched
 * users as a UsersUpdateEvent on the default EventBus, then writes them through UserDao. The
 * phone-number path collects local contact numbers, fetches their profiles and updates local rows,
 * skipping calls within five minutes of the last recorded pull.
 */
package com.mi.suliao.user;

import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.database.UserDao;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.log.VoipLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户资料的更新入口，在线程池中拉取资料并写入数据库
 */
public class UserProfileManager {
    private static final UserProfileManager instance = new UserProfileManager();
    /**
     * Milliseconds of the last phone-number pull that found contacts; 0 means none yet and lets
     * the first call through.
     */
    private long mLastPullTime;
    public static final class UsersUpdateEvent {
        public List<User> users;
        public UsersUpdateEvent(List<User> users) {
            this.users = users;
        }
    }

    public static UserProfileManager getInstance() {
        return instance;
    }

    private UserProfileManager() {

    }

    public List<User> getUsersProfileSync(List<Long> vuids) {
        return null;
    }

    /**
     * 同步数据
     */
    public void postUsersUpdateRequest(final List<Long> vuids) {
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                List<User> users = getUsersProfileSync(vuids);
                // Only a non-empty result is handled, and the event goes out before the database
                // write.
                if (users != null && users.size() > 0) {
                    EventBus.getDefault().post(new UsersUpdateEvent(users));
                    UserDao.getInstance().updateUsersInfo(users);
                }
            }
        });
    }

    public List<User> getUsersProfileByPhoneNumberSync(List<String> numbers) {
        return new ArrayList<User>();
    }


    //按手机号更新本地联系人资料，两次拉取至少间隔5分钟
    public void postUserUpdateRequestByPhoneNum() {
        VoipLog.v("UserProfileManager", "mLastPullTime:" + mLastPullTime + "   interval:" + (System.currentTimeMillis() - mLastPullTime));
        // Five minutes is 300000 ms: with the last pull at t, a call at t+299999 is skipped and
        // one at t+300000 runs.
        if (mLastPullTime == 0 || System.currentTimeMillis() - mLastPullTime >= 5 * 60 * 1000) {
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    List<String> phoneNumberList = new ArrayList<String>();
                    List<User> loadUsers = UserDao.getInstance().getLocalContactUsers();
                    if(loadUsers != null && loadUsers.size() > 0 ) {
                        for (User user : loadUsers) {
                            phoneNumberList.add(user.getPhoneNumber());
                        }
                        List<User> users = getUsersProfileByPhoneNumberSync(phoneNumberList);
                        // Recorded only when contacts were found, so with none the next call is
                        // not throttled.
                        mLastPullTime = System.currentTimeMillis();
                        UserDao.getInstance().updateLocalUsersInfo(users);
                    }
                }
            });
        }
    }
}
