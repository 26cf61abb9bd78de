/*
 * Lists the users whose type value is at least 1024 in UserDao, with a footer that shows either a
 * loading spinner or an empty-list message. Creating the view registers a database change
 * listener, runs a first local query and starts a background pull through BlackListManager that
 * starts itself again while the sync call returns true. Queries are serialized by mIsLoading and
 * mPendingNewQuery: a query asked for while one is running is remembered and started after the
 * running one delivers its result. Each result replaces mUserList and goes to the adapter built in
 * onActivityCreated. Tapping a row opens the contact detail screen for the User held in that row's
 * tag.
 */
package com.mi.suliao.business.fragment;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.adapter.BlackListAdapter;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.DatabaseDataChangeListener;
import com.mi.suliao.business.database.UserDao;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.VoipTitleBar;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.user.BlackListManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class BlackListFragment extends BaseTabHostFragment implements AdapterView.OnItemClickListener {

    private final String TAG = BlackListFragment.class.getSimpleName();

    private ArrayList<User> mUserList;
    private VoipTitleBar mTitleBar;
    private BlackListAdapter mAdapter;

    private ListView mListView;
    private ViewGroup mLoadingFooterView;
    private ViewGroup mEmptyFooterView;

    /**
     * Both flags are written on the main thread. mIsLoading is set in onPreExecute and cleared in
     * onPostExecute. mPendingNewQuery records a request that arrived while a query was running.
     */
    private volatile boolean mIsLoading;
    private volatile boolean mPendingNewQuery;

    private ImageWorker mImageWorker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter created in onActivityCreated uses this worker and its avatar bitmap cache.
        mImageWorker = MiVTalkMainActivity.getsInstance().getImageWorker();
        VoipLog.v(TAG + " onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added in createView, so database changes after destroy no longer
        // start queries.
        UserDao.getInstance().removeDatabaseDataChangeListener(this.mDatabaseDataChangeListener);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // The footer is inflated without a parent and holds two groups: the loading spinner and
        // the empty message. The query task switches between them.
        View footerView = inflater.inflate(R.layout.pin_list_footer, null);
        mLoadingFooterView = (ViewGroup) footerView.findViewById(R.id.loading_progress);
        mEmptyFooterView = (ViewGroup) footerView.findViewById(R.id.load_failed);

        TextView empty = (TextView) mEmptyFooterView.findViewById(R.id.text);
        empty.setText(getString(R.string.no_blacklist));
        empty.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.img_empty_blacklist), null, null);


        View view = inflater.inflate(R.layout.vt_blacklist_activity, container, false);
        mTitleBar = (VoipTitleBar) view.findViewById(R.id.top_bar);
        mListView = (ListView) view.findViewById(R.id.content_list);
        // The footer is added here, before onActivityCreated sets the adapter, because older
        // platform versions reject addFooterView after setAdapter.
        mListView.addFooterView(footerView);
        mListView.setDivider(null);
        mListView.setOnItemClickListener(this);

        setHasOptionsMenu(false);

        mTitleBar.setTitle(R.string.title_blacklist);
        mTitleBar.setBackBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                // Disabling back after the pop keeps a second quick tap from popping another
                // fragment.
                mTitleBar.setEnableBackButton(false);
            }
        });

        ImageView rightTopBar = mTitleBar.getRightImageBtn();
        rightTopBar.setVisibility(View.VISIBLE);
        rightTopBar.setImageResource(R.drawable.actionbar_block);
        rightTopBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add InterceptListFragment
                if (!CommonUtils.isFastDoubleClick()) {
                    // The fast double click guard keeps rapid taps from stacking the screen twice.
                    FragmentNaviUtils.addFragment(getActivity(), R.id.mi_content,
                            InterceptListFragment.class, null, true, true, true);
                }
            }
        });


        // The listener is registered before the first query, so changes that arrive while it runs
        // set the pending flag. The query result is delivered on the main thread after
        // onActivityCreated has created mAdapter, which notifyAdapter needs.
        UserDao.getInstance().addDatabaseDataChangeListener(this.mDatabaseDataChangeListener);
        startQueryForAll();
        AsyncTaskUtils.exe(new AsyncPullBlackListTask());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new BlackListAdapter(getActivity());
        mAdapter.setImageWorker(mImageWorker, mImageWorker.avatarBmpCache);  //use avatar bmp for contact icon
        mListView.setAdapter(mAdapter);

    }

    /**
     * Each run calls getBlackListSync on a background thread. When it returns true, onPostExecute
     * starts a new task, so the pull repeats until the call returns false.
     */
    private class AsyncPullBlackListTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return BlackListManager.getInstance().getBlackListSync();
        }

        @Override
        protected void onPostExecute(Boolean hasMore) {
            if (hasMore) {
                AsyncTaskUtils.exe(new AsyncPullBlackListTask());
            }
        }
    }

    /**
     * Passes the current list to the adapter and redraws. mAdapter must already exist.
     */
    private void notifyAdapter() {
        mAdapter.setUserList(mUserList);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * When a query is running, this only sets the pending flag, and that query's onPostExecute
     * starts one fresh query. For example, three change events during one query lead to a single
     * follow-up query, not three.
     */
    private void startQueryForAll() {
        if (mIsLoading) {
            mPendingNewQuery = true;
        } else {
            AsyncTaskUtils.exe(new AsyncQueryTask());
        }
    }

    private class AsyncQueryTask extends AsyncTask<Void, Void, ArrayList<User>> {
        @Override
        protected void onPreExecute() {
            // This is set in onPreExecute, which AsyncTask runs at once on the calling main
            // thread. Any startQueryForAll call after this point is deferred instead of starting a
            // parallel query.
            mIsLoading = true;
            // The spinner appears only on the first load. Later reloads keep the current list
            // visible.
            if (mUserList == null) {
                mLoadingFooterView.setVisibility(View.VISIBLE);
                mEmptyFooterView.setVisibility(View.GONE);
            }
        }

        @Override
        protected ArrayList<User> doInBackground(Void... params) {
            int code = VoipLog.ps("Black List Query");
            ArrayList<User> userList = new ArrayList<User>();
            Cursor c = null;
            try {
                StringBuilder selection = new StringBuilder();
                selection.append("type").append(">=").append(1024);

                c = UserDao.getInstance().query(UserDao.FULL_PROJECTION, selection.toString(), null, null);

                // An empty cursor fails moveToFirst, so the list stays empty and the merge step
                // below is skipped.
                if (c != null && c.moveToFirst()) {
                    do {
                        User user = new User(c);
                        userList.add(user);
                    } while (c.moveToNext());
                }

                // Used below to drop entries whose phone number contains the account's own number.
                final String myPhoneNumber = VTAccountManager.getInstance().getPhoneNumber();
                Collections.sort(userList, new Comparator<User>() {
                    @Override
                    public int compare(User lhs, User rhs) {
                        return UserCache.compareUser(lhs, rhs);
                    }
                });
                // Collections.sort is stable, so this second sort orders by local contact id
                // ascending. Within one id it puts the most recent contact time first, and any
                // remaining ties keep the UserCache order from the first sort.
                Collections.sort(userList, new Comparator<User>() {
                    @Override
                    public int compare(User user, User user2) {
                        int order = 0;
                        if (user.getLocalContactId() == user2.getLocalContactId()) {
                            if (user.getRecentContactTime() > user2.getRecentContactTime()) {
                                order = -1;
                            } else if (user.getRecentContactTime() == user2.getRecentContactTime()) {
                                order = 0;
                            } else {
                                order = 1;
                            }
                        } else {
                            order = user.getLocalContactId() < user2.getLocalContactId() ? -1 : 1;
                        }
                        return order;
                    }
                });

                // Keeps only the first user for each positive local contact id, which after the
                // sort is the one contacted most recently. For example, entries with id 7 and
                // times 100 and 200 reduce to the one with time 200. Users with an id of zero or
                // less are all kept.
                if (!userList.isEmpty()) {
                    ArrayList<User> mergeList = new ArrayList<User>();
                    HashSet<Long> rawIdSet = new HashSet<Long>();
                    for (User u : userList) {
                        if (u == null) {
                            continue;
                        }
                        if (u.getPhoneNumber() != null && u.getPhoneNumber().contains(myPhoneNumber)) {
                            continue;
                        }
                        if (u.getLocalContactId() > 0) {
                            if (!rawIdSet.contains(u.getLocalContactId())) {
                                mergeList.add(u);
                                rawIdSet.add(u.getLocalContactId());
                            }
                        } else {
                            mergeList.add(u);
                        }
                    }
                    rawIdSet.clear();
                    userList = mergeList;
                    // After the merge, the list is sorted back into UserCache order for display.
                    Collections.sort(userList, new Comparator<User>() {
                        @Override
                        public int compare(User lhs, User rhs) {
                            return UserCache.compareUser(lhs, rhs);
                        }
                    });
                }
            } finally {
                // The finally block closes the cursor even when the query, a sort or the merge
                // throws.
                if (c != null) {
                    c.close();
                }
            }
            VoipLog.pe(code);
            return userList;
        }

        @Override
        protected void onPostExecute(ArrayList<User> result) {
            // The flag is cleared before the detach check, so a fragment that is gone does not
            // leave later requests deferred for good.
            mIsLoading = false;
            if (isDetached() || getActivity() == null) {
                return;
            }

            // A null result from a task would also show the empty footer below.
            mUserList = result;
            notifyAdapter();
            mLoadingFooterView.setVisibility(View.GONE);

            // mIsLoading is already false here, so this call starts the deferred query right away
            // instead of flagging it again.
            if (mPendingNewQuery) {
                mPendingNewQuery = false;
                startQueryForAll();
            }

            if (mUserList == null || mUserList.isEmpty()) {
                mEmptyFooterView.setVisibility(View.VISIBLE);
            } else {
                mEmptyFooterView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Every change notification starts a full requery, whatever its type or changed ids.
     */
    private DatabaseDataChangeListener mDatabaseDataChangeListener = new DatabaseDataChangeListener() {

        @Override
        public void onDatabaseDataChanged(int type, HashSet<String> changedIdSet) {
            startQueryForAll();
        }

    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!CommonUtils.isFastDoubleClick()) {
            // The User comes from the row view's tag. A row whose tag is null, such as a click
            // made within the double click window, opens nothing.
            User user = (User) view.getTag();
            if (user != null) {
                ContactDetailFragment.openContactDetailFragment(getActivity(), user.getVoipID(), user.getBuddyType(),
                        user.getLocalContactId(), user.getPhoneNumber(), user.getType(), true);
            }
        }
    }

}
