/*
 * Shows the conversation list as rows from ThreadDao in a ListView, in one of two complementary
 * modes chosen by the "extra_strange_robot" argument. AsyncQueryTask loads every row on a worker
 * thread into the shared mThreadMap, filtering by buddy type and the cached user's type, while the
 * ThreadDao listener keeps that map current on inserts, updates and deletes; both hand the map's
 * values to the adapter and to updateView on the UI thread. Every redraw goes through
 * notifyAdapter and MyHandler, which throttle refreshes and hold them back while the list is
 * flinging. Group room status is requested by QueryRoomStatusTask for group ids in the adapter's
 * LRU cache, and the results land in the main activity's group status map. Listeners are
 * registered in createView (via init) and onResume, and are removed in onDestroy.
 */
package com.mi.suliao.business.fragment;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.R;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.adapter.ThreadListAdapter;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.cache.GroupCache;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.ThreadDao;
import com.mi.suliao.business.database.pojo.Group;
import com.mi.suliao.business.database.pojo.Thread;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.StatisticWorkerKey;
import com.mi.suliao.business.utils.StatisticsWorker;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.VoipTabHost;
import com.mi.suliao.business.view.VoipTitleBar;
import com.mi.suliao.business.view.dialog.V6AlertDialog;
import com.mi.suliao.common.SearchIndexItem;
import com.mi.suliao.controller.MakeCallController;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MLinkStatusObserver;
import com.mi.suliao.preference.TabUnreadPreference;
import com.mi.suliao.proto.SignalProto;
import com.mi.suliao.signal.SignalSenderWorker;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fragment is its own listener for clicks, scrolling, row taps and long presses, and for the
 * adapter's arrow button; the three TextWatcher methods are empty.
 */
public class ThreadListFragment extends BaseTabHostFragment
        implements TextWatcher, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ThreadListAdapter.OnClickArrowBtnListener {

    private static final String TAG = "ThreadListFragment";

    private static final Map<Long, SearchIndexItem> SEARCH_MAP = new ConcurrentHashMap<>();

    /**
     * Keyed by thread id. It stays null until the first AsyncQueryTask.onPreExecute creates it,
     * and the DAO callbacks return early until then. It is a ConcurrentHashMap because
     * doInBackground writes it on a worker thread while the UI thread reads its values.
     */
    private Map<String, Thread> mThreadMap;
    private VoipTitleBar mTitleBar;
    private View mSearchArea;
    private ListView mListView;

    /**
     * Recomputed from scratch on every updateView call; only normal mode publishes it to
     * TabUnreadPreference.
     */
    private int mTotalUnreadNum;
    /**
     * True from onPreExecute until onPostExecute. While it is set, startQueryForAll records
     * mPendingNewQuery instead of starting a second task, and onPostExecute then runs a single
     * follow-up query.
     */
    private volatile boolean mIsLoading = false;
    private volatile boolean mPendingNewQuery = false;
    private volatile boolean mIsNeedClear = true;
    private ThreadListAdapter mAdapter;

    /**
     * Holds the last dialog this fragment showed, so it can be dismissed when a ViewPager drag
     * starts.
     */
    private V6AlertDialog mLongClickDialog;

    private ViewGroup mLoadingFooterView, mEmptyFooterView;
    private ImageWorker mImageWorker;

    private LinearLayout mFootView;
    private MyHandler mHandler = new MyHandler();
    /**
     * Time of the last real notifyDataSetChanged; notifyAdapter uses it to decide between an
     * immediate and a delayed refresh.
     */
    private long mLastRefreshTime = 0;
    /**
     * Set while the list flings; MyHandler keeps deferring refreshes until onScrollStateChanged
     * clears it.
     */
    private boolean mIsFling = false;

    /**
     * Read once in createView from the fragment arguments; it selects which half of the thread
     * rows this instance shows.
     */
    private boolean mIsStrangerMode = false;

    private ThreadDao.ThreadChangeListener mThreadDatabaseChangeListner = new ThreadDao.ThreadChangeListener() {

        @Override
        public void onDatabaseDataChanged(int changeType, HashSet<String> changedIdSet) {
        }

        // Applies the same split as AsyncQueryTask. Stranger mode keeps only buddy type 0 threads
        // whose user is missing from UserCache or has user type 0. Normal mode keeps every other
        // thread. For example, a buddy type 1 thread enters the map in normal mode and is skipped
        // in stranger mode.
        @Override
        public void onNewOrUpdateThreadList(Collection<Thread> thread) {
            VoipLog.v(TAG, "addOrUpdateThreadDao:" + thread.size() + "  ");
            if (thread == null || thread.isEmpty()) {
                return;
            }

            // A detached fragment has no views to update, so the change is ignored; the next full
            // query picks it up.
            if (isDetached()) {
                return;
            }

            if (mThreadMap == null) {
                return;
            }

            for (Thread t : thread) {
                VoipLog.v(TAG, "thread id:" + t.getThreadId());
                if (mIsStrangerMode) {
                    if (t.getBuddyType() == 0) {
                        User user = UserCache.getInstance().getUserByVoipIdOnlyInCache(t.getTarget());
                        if (user == null || user.getType() == 0) {
                            mThreadMap.put(t.getThreadId(), t);
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                } else {
                    if (t.getBuddyType() == 0) {
                        User user = UserCache.getInstance().getUserByVoipIdOnlyInCache(t.getTarget());
                        if (user == null || user.getType() == 0) {
                            continue;
                        }
                    }
                    mThreadMap.put(t.getThreadId(), t);
                }
            }

            // The adapter and views are only touched on the UI thread, so the map's values are
            // handed over through the global UI handler.
            GlobalData.globalUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.setThreadList(mThreadMap.values());
                    updateView(mThreadMap.values());
                }
            });

        }

        // Removes the deleted ids from the map. Ids the map never held are ignored.
        @Override
        public void onDeleteThread(final Collection<Thread> thread) {
            VoipLog.v(TAG, "deleteThreads:" + thread.size() + "  ");
            if (thread == null || thread.isEmpty()) {
                return;
            }

            if (isDetached()) {
                return;
            }

            if (mThreadMap == null) {
                return;
            }

            for (Thread t : thread) {
                if (mThreadMap.containsKey(t.getThreadId())) {
                    VoipLog.v(TAG, "thread id:" + t.getThreadId());
                    mThreadMap.remove(t.getThreadId());
                }
            }


                // When the stranger-mode list becomes empty, the thread with target 101 and buddy
                // type 101 is deleted from the database as well. This runs on the pool thread
                // because it is a database write.
                ThreadPool.runOnPool(new Runnable() {

                    @Override
                    public void run() {
                        if (mThreadMap.isEmpty() && mIsStrangerMode) {
                            ThreadDao.getInstance().deleteThreadByTarget(101L, 101);
                        }
                    }
                });

            // ConcurrentHashMap.values() is a live view, not a snapshot, so the posted runnable
            // sees any later changes to the map.
            final Collection<Thread> threads= mThreadMap.values();
            GlobalData.globalUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateView(threads);
                    mAdapter.setThreadList(threads);
                }
            });
        }
    };

    /**
     * On connect, group status is refreshed after a 1000 ms delay. On disconnect, the adapter's
     * LRU cache and the activity's group status map are both cleared and the list is redrawn at
     * once, so stale room states disappear.
     */
    private MLinkStatusObserver.MLinkStatusListener mLinkStatusListener = new MLinkStatusObserver.MLinkStatusListener() {
        @Override
        public void onMLinkConnect() {
            GlobalData.globalUIHandler.postDelayed(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           updateGroupStatus();
                                                       }
                                                   }, 1000
            );
        }

        @Override
        public void onMLinkDisconnect() {
            GlobalData.globalUIHandler.post(new Runnable() {
                                                @Override
                                                public void run() {

                                                    if (mAdapter != null) {
                                                        mAdapter.getLRUCache().clear();
                                                    }
                                                    if (MiVTalkMainActivity.getsInstance() != null) {
                                                        MiVTalkMainActivity.getsInstance().getGroupStatusMap().clear();
                                                    }
                                                    notifyAdapter(true);
                                                }
                                            }
            );
        }
    };


    /**
     * Only the search row in the list header is wired to this listener; it opens
     * SearchLocalFragment.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_search_item: {
                SearchLocalFragment.openSearchLocalFragment(getActivity());
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the shared ImageWorker from the main activity instance; createView passes it to
        // the adapter, and the scroll handling pauses and resumes it.
        mImageWorker = MiVTalkMainActivity.getsInstance().getImageWorker();
    }

    /**
     * The order matters here. The stranger flag is read before changeToStrangeMode, and mTitleBar
     * must already be found. The footer and header are added before setAdapter, which older
     * ListView versions require. init runs last because the query's onPreExecute uses the footer
     * views.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        VoipLog.d(TAG, "this=" + this);
        View view = inflater.inflate(R.layout.thread_list_fragment, container, false);
        mTitleBar = (VoipTitleBar) view.findViewById(R.id.title_bar);
        mListView = (ListView) view.findViewById(R.id.thread_listview);
        mListView.setDivider(null);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        if (getArguments() != null) {
            mIsStrangerMode = getArguments().getBoolean("extra_strange_robot");
        }

        // The footer holds two views: a loading indicator shown during the first query, and an
        // empty-state tip that updateView toggles.
        mFootView = (LinearLayout) inflater.inflate(R.layout.load_more_footer_view, null);
        View head = inflater.inflate(R.layout.thread_list_head_layout, null);

        mSearchArea = head.findViewById(R.id.ll_search_item);
        mSearchArea.setOnClickListener(this);

        mLoadingFooterView = (ViewGroup) mFootView.findViewById(R.id.loading_footer);
        mEmptyFooterView = (ViewGroup) mFootView.findViewById(R.id.empty_footer);

        TextView emptyTv = (TextView) mEmptyFooterView.findViewById(R.id.txt_emptyTips);
        emptyTv.setText(getString(R.string.chat_no_content_tips));
        Drawable emptyDrawable = getResources().getDrawable(R.drawable.ic_no_pic);
        emptyTv.setCompoundDrawablesWithIntrinsicBounds(null, emptyDrawable, null, null);

        mListView.addFooterView(mFootView);
        mListView.addHeaderView(head);

        if (mIsStrangerMode) {
            changeToStrangeMode();
        }

        mAdapter = new ThreadListAdapter(getActivity());
        mAdapter.setImageWorker(mImageWorker, mImageWorker.avatarBmpCache);
        mAdapter.setOnClickArrowBtnListener(this);
        mListView.setAdapter(mAdapter);

        init();
        return view;
    }

    /**
     * Registers for EventBus events and ThreadDao changes, then starts the first query with
     * isNeedPaging true. That flag only decides whether a group status refresh is scheduled after
     * the load finishes.
     */
    public void init() {
        EventBus.getDefault().register(this);
        ThreadDao.getInstance().addDatabaseDataChangeListener(mThreadDatabaseChangeListner);
        startQueryForAll(true);
    }

    /**
     * In this mode the back button pops the fragment and then disables itself, so repeated taps
     * don't pop twice. Touches that reach the title bar itself are consumed, so they don't pass to
     * views beneath it.
     */
    private void changeToStrangeMode() {
        mTitleBar.setTitle(R.string.fake_robot_title);
        mTitleBar.setVisibility(View.VISIBLE);
        mTitleBar.setBackBtnOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentNaviUtils.popFragmentFromStack(ThreadListFragment.this.getActivity());
                mTitleBar.setEnableBackButton(false);
            }
        });

        mTitleBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // This listener is added on every resume and removed only in onDestroy.
        MLinkStatusObserver.getInstance().addMLinkStatusListener(mLinkStatusListener);

        StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                StatisticWorkerKey.D1_VIEW, 1L);
    }

    private void updateHeadView() {

    }


    /**
     * Thread filtering depends on the cached user type, so a user cache change triggers a full
     * requery. Passing false skips the delayed group status refresh.
     */
    public void onEvent(VtalkEvent.UserCacheChangeEvent event) {
        VoipLog.v(TAG, "userCache changed");
        startQueryForAll(false);
    }

    public void onEventMainThread(VtalkEvent.MilinkStatusChangeEvent event) {
    }

    /**
     * listen to PageScrollStateChangeEvent return event when ViewPager scroll state
     */
    public void onEventMainThread(VoipTabHost.PageScrollStateChangeEvent event) {
        if (event == null) {
            return;
        }

        // The long-press dialog is dismissed as soon as the tab pager starts being dragged, so it
        // is not left over another tab.
        if (event.getScrollState() == ViewPager.SCROLL_STATE_DRAGGING &&
                mLongClickDialog != null) {
            if (mLongClickDialog.isShowing()) {
                mLongClickDialog.dismiss();
                mLongClickDialog = null;
            }
        }
    }

    /**
     * Uses the throttled refresh path, so bursts of these events collapse into a few redraws.
     */
    public void onEventMainThread(VtalkEvent.RefreshThreadListEvent event) {
        if (event != null) {
            notifyAdapter(false);
        }
    }

    /**
     * Only event types 5 and 3 redraw the list; other group cache changes are ignored here.
     */
    public void onEventMainThread(VtalkEvent.GroupCacheChangeEvent event) {
        if (event != null
                && (event.getEventType() == 5
                || event.getEventType() == 3))
            notifyAdapter(false);
    }

    /**
     * Queries the room status of a single group, with the same result handling as
     * updateGroupStatus.
     */
    public void onEventMainThread(VtalkEvent.GroupStatusQueryEvent event) {
        if (event != null) {
            List<Long> queryGroupIds = new ArrayList<Long>();
            queryGroupIds.add(event.getGroupId());
            AsyncTaskUtils.exe(new QueryRoomStatusTask(queryGroupIds));
        }
    }

    /**
     * The stored status is replaced only in three cases: there is no entry, the event timestamp is
     * 0, or the event is newer. For example, with a stored timeStamp of 500, an event at 400 is
     * ignored and one at 600 is stored. The new entry always has status 0 and a null engine.
     */
    public void onEventMainThread(VtalkEvent.GroupStatusUpdateEvent event) {
        if (event != null && event.getGroupId() != 0 && MiVTalkMainActivity.getsInstance() != null) {
            if (MiVTalkMainActivity.getsInstance().getGroupStatusMap().get(event.getGroupId()) == null
                    || event.getTimeStamp() == 0 || MiVTalkMainActivity.getsInstance().getGroupStatusMap().get(event.getGroupId()).timeStamp < event.getTimeStamp()) {
                MiVTalkMainActivity.getsInstance().getGroupStatusMap().put(event.getGroupId(), new MiVTalkMainActivity.GroupStatus(event.getTimeStamp(), 0, null));
                notifyAdapter(false);
            }
        }
    }


    /**
     * Undoes what init and onResume registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ThreadDao.getInstance().removeDatabaseDataChangeListener(mThreadDatabaseChangeListner);
        EventBus.getDefault().unregister(this);

        MLinkStatusObserver.getInstance().removeMLinkStatusListener(mLinkStatusListener);
    }

    /**
     * Calls made during a load are coalesced. For example, three calls during one load cause just
     * one extra query, and that rerun always passes isNeedPaging as false.
     */
    public void startQueryForAll(boolean isNeedPaging) {
        this.mIsNeedClear = true;
        VoipLog.v(getTag() + " startQueryForAll isNeedPaging=" + isNeedPaging);
        if (mIsLoading) {
            mPendingNewQuery = true;
            return;
        }
        AsyncTaskUtils.exe(new AsyncQueryTask(), isNeedPaging);
    }

    /**
     * Pending refreshes are cancelled first, so at most one is queued. When not forced, a refresh
     * runs at once if more than 1000 ms have passed since the last one, and otherwise after 200
     * ms. For example, with the last refresh at 10000 ms, a call at 10500 waits 200 ms and a call
     * at 11200 runs immediately.
     */
    protected void notifyAdapter(boolean refreshNow) {
        mHandler.removeMessages(MyHandler.MSG_REFRESH_GRID);
        if (refreshNow) {
            mHandler.sendEmptyMessage(MyHandler.MSG_REFRESH_GRID);
        } else {
            long currentTime = System.currentTimeMillis();
            if (currentTime - mLastRefreshTime > 1000) {
                mHandler.sendEmptyMessage(MyHandler.MSG_REFRESH_GRID); //refresh now
            } else {
                mHandler.sendEmptyMessageDelayed(MyHandler.MSG_REFRESH_GRID, 200);// refresh deferred
            }
        }
    }

    /**
     * The Boolean parameter is isNeedPaging. The Integer result is the map size, which
     * onPostExecute does not use.
     */
    private class AsyncQueryTask extends AsyncTask<Boolean, Integer, Integer> {
        private int code;
        boolean isNeedPaging = true;

        @Override
        protected void onPreExecute() {
            mIsLoading = true;

            code = VoipLog.ps("Thread List Query");

            // The map is created only on the first run. Later runs reuse it without clearing it,
            // so a query adds rows and removes those that now fail the filter, but leaves entries
            // whose rows it no longer returns.
            if (mThreadMap == null) {
                mLoadingFooterView.setVisibility(View.VISIBLE);
                mEmptyFooterView.setVisibility(View.GONE);
                mThreadMap = new ConcurrentHashMap<String, Thread>();
            }
        }

        /**
         * Normal mode collects buddy type 0 threads that fail the user check into strangeList, and
         * remembers a buddy type 101 thread in robot. Stranger mode keeps only buddy type 0
         * threads with a missing or type 0 user, and removes every other row from the map.
         */
        @Override
        protected Integer doInBackground(Boolean... params) {

            isNeedPaging = params[0];
            Cursor c = null;
            Thread robot = null;
            ArrayList<Thread> strangeList = new ArrayList<Thread>();

            try {
                // With a null selection, every row of the thread table is returned.
                c = ThreadDao.getInstance().query(ThreadDao.FULL_PROJECTION, null, null, null);

                // An empty cursor fails moveToFirst, so the loop is skipped and the map keeps
                // whatever it already held.
                if (c != null && c.moveToFirst()) {
                    do {

                        Thread t = new Thread(c);
                        if (mIsStrangerMode) {
                            if (t.getBuddyType() == 0) {
                                User user = UserCache.getInstance().getUserByVoipIdOnlyInCache(t.getTarget());
                                if (user == null || user.getType() == 0) {
                                    mThreadMap.put(t.getThreadId(), t);
                                    // A continue inside this do/while still evaluates
                                    // c.moveToNext(), so no row is skipped or repeated.
                                    continue;
                                }
                            }

                            //delete from thread list
                            if (mThreadMap.containsKey(t.getThreadId())) {
                                mThreadMap.remove(t.getThreadId());
                            }
                        } else {
                            if (t.getBuddyType() == 0) {
                                User user = UserCache.getInstance().getUserByVoipIdOnlyInCache(t.getTarget());
                                if (user != null && user.getType() != 0) {
                                    mThreadMap.put(t.getThreadId(), t);
                                } else {
                                    strangeList.add(t);
                                    //delete from thread list
                                    if (mThreadMap.containsKey(t.getThreadId())) {
                                        mThreadMap.remove(t.getThreadId());
                                    }
                                    continue;
                                }
                            } else if (t.getBuddyType() == 101) {
                                robot = t;
                            }
                            mThreadMap.put(t.getThreadId(), t);
                        }

                    } while (c.moveToNext());
                }

            } finally {
                // The cursor is closed even if building a Thread from a row throws.
                if (c != null) {
                    c.close();
                }
            }

            // Only normal mode can reach either branch, because stranger mode never fills
            // strangeList or robot. If any rows were set aside, they go to updateRobot; if none
            // were set aside but a buddy type 101 thread exists, that thread is deleted.
            if (!strangeList.isEmpty()) {
                ThreadDao.getInstance().updateRobot(strangeList, true);
            } else {
                if (robot != null) {
                    ThreadDao.getInstance().deleteThreadByTarget(101L, 101);
                }
            }
            return mThreadMap.size();
        }

        @Override
        protected void onPostExecute(Integer integer) {
            VoipLog.pe(code);
            // The flag is cleared before the detach checks, so a detached fragment never leaves
            // later queries stuck behind mIsLoading.
            mIsLoading = false;

            if (isDetached()) {
                return;
            }

            if (getActivity() == null) {
                return;
            }

            if (mAdapter != null) {
                mAdapter.setThreadList(mThreadMap.values());
            }

            notifyAdapter(false);

            // Group status is queried 1000 ms after the first load, once the adapter has had time
            // to fill its LRU cache.
            if (isNeedPaging) {
                GlobalData.globalUIHandler.postDelayed(new Runnable() {
                                                           @Override
                                                           public void run() {
                                                               updateGroupStatus();
                                                           }
                                                       }, 1000
                );
            }

            mLoadingFooterView.setVisibility(View.GONE);
            updateView(mThreadMap.values());
            // Runs the single query recorded while this one was loading, with paging off.
            if (mPendingNewQuery) {
                mPendingNewQuery = false;
                startQueryForAll(false);
            }
        }
    }

    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the fragment.
     * All adapter refreshes arrive here.
     */
    private class MyHandler extends Handler {
        private static final int MSG_REFRESH_GRID = 0;
        private static final int MSG_BUILD_HEAD = 1;
        private static final int MSG_CACHE_AVATAR_ONLY = 2;

        @Override
        public void handleMessage(Message msg) {
            VoipLog.v(TAG, "receive msg");
            switch (msg.what) {
                case MSG_REFRESH_GRID:
                    // While flinging, the refresh is re-queued through notifyAdapter instead of
                    // drawn.
                    if (mIsFling) {
                        notifyAdapter(false);// decline
                    } else {
                        mAdapter.notifyDataSetChanged();
                        mLastRefreshTime = System.currentTimeMillis();
                    }
                    break;
                case MSG_BUILD_HEAD:
                    updateHeadView();
                    break;
                // This message is accepted and does nothing.
                case MSG_CACHE_AVATAR_ONLY:
                    break;
                default:
                    VoipLog.v(TAG, "handle msg");
                    break;
            }
        }
    }

    /**
     * A fling pauses image loading. Any other state, idle or touch scrolling, resumes it and
     * requests status for groups that have newly entered the adapter's LRU cache.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_FLING) {
            mIsFling = true;
            mImageWorker.pause();
        } else {
            mIsFling = false;
            mImageWorker.resume();
            updateGroupStatus();
        }
    }

    /**
     * For each group id in the adapter's LRU cache that has no entry in the status map, a
     * placeholder GroupStatus is stored first, so later calls don't request it again while the
     * query is in flight. For example, with a cache of {7, 9} and 9 already mapped, a single task
     * queries [7]. Nothing happens when the main activity instance is null.
     */
    private void updateGroupStatus() {
        if (MiVTalkMainActivity.getsInstance() != null) {
            List<Long> updateGroupIds = new ArrayList<Long>();
            for (Map.Entry<Long, Object> entry : mAdapter.getLRUCache().getAll()) {
                if (!MiVTalkMainActivity.getsInstance().getGroupStatusMap().containsKey(entry.getKey())) {
                    updateGroupIds.add(entry.getKey());
                    MiVTalkMainActivity.getsInstance().getGroupStatusMap().put(entry.getKey(), new MiVTalkMainActivity.GroupStatus());
                }
            }
            if (updateGroupIds.size() > 0) {
                AsyncTaskUtils.exe(new QueryRoomStatusTask(updateGroupIds));
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (CommonUtils.isFastDoubleClick()) {
            return;
        }

        // The clicked row's Thread is read from the view's tag. Buddy type 0 counts one statistic
        // and every other type counts the group one. Buddy type 101 opens a nested stranger-mode
        // list, and other types open the message feed for that target.
        Thread t = (Thread) view.getTag();
        if (t != null) {
            if (t.getBuddyType() == 0) {
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                        StatisticWorkerKey.D1_BTN_1V1_INFO_TO_D2, 1L);
            } else {
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                        StatisticWorkerKey.D1_BTN_GROUP_INFO_TO_D2, 1L);
            }
            if (t.getBuddyType() == 101) {
                openThreadListFragment(getActivity());
            } else {
                MessageFeedsFragment.openMessageFeedsFragment(getActivity(), t.getTarget(), t.getBuddyType());
            }
        } else {
            VoipLog.e("ThreadListFragment onItemClick thread is null");
        }
    }

    /**
     * Stacks a new instance in R.id.content with the flag that createView reads to enter stranger
     * mode.
     */
    public static void openThreadListFragment(FragmentActivity fragmentActivity) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_strange_robot", true);
        FragmentNaviUtils.addFragment(fragmentActivity, R.id.content,
                ThreadListFragment.class, bundle, true, true);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        showLongClickDialog((Thread) view.getTag());
        return true;
    }

    /**
     * The menu array is picked by buddy type and user type, and its length decides the dialog.
     * More than two items map index 1 to call, 2 to top toggle, 3 to delete and 4 to add contact,
     * while index 0 does nothing. Exactly two items map 0 to top toggle and 1 to delete. A null
     * array, as with an unknown buddy type or an unresolved user or group, goes straight to the
     * delete confirmation, possibly with an empty name.
     */
    private void showLongClickDialog(final Thread threadData) {
        if (threadData == null) {
            return;
        }

        String[] items = null;
        User user = null;
        Group group = null;
        String name = "";
        if (threadData.getBuddyType() == 0) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                    StatisticWorkerKey.D1_BTN_1V1_MENU, 1L);

            // The cached user is preferred, and the user stored on the thread is the fallback.
            user = UserCache.getInstance().getUserByVoipIdOnlyInCache(threadData.getTarget());
            if (user == null)
                user = threadData.getTargetUser();
            if (user != null) {
                name = VTPhoneNumUtils.formatPhoneNum(user.getName());
                if (user.getType() != 2) {
                    items = getResources().getStringArray(R.array.thread_list_single_long_click_items);
                } else {
                    items = getResources().getStringArray(R.array.thread_list_stranger_long_click_items);
                }
            }
        } else if (threadData.getBuddyType() == 1) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                    StatisticWorkerKey.D1_BTN_GROUP_MENU, 1L);

            group = GroupCache.getInstance().getGroupByVoipIdOnlyInCache(threadData.getTarget());
            if (group == null)
                group = threadData.getTargeGroup();
            if (group != null) {
                // An unnamed group is titled with its default group name.
                if (TextUtils.isEmpty(group.getName())) {
                    name = group.getDefaultGroupName();
                } else {
                    name = group.getName();
                }
                items = getResources().getStringArray(R.array.thread_list_stranger_long_click_items);
            }
        } else if (threadData.getBuddyType() == 101) {
            name = getResources().getString(R.string.fake_robot);
            items = getResources().getStringArray(R.array.thread_list_robot_long_click_items);
        }
        final String finalName = name;
        if (items != null && items.length > 2) {
            final User finalUser = user;
            final Group finalGroup = group;
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 1: //Call
                            if ((threadData.getBuddyType() == 0)
                                    && (threadData.getTargetUser() != null)) {
                                MakeCallController.callToUser(finalUser, false, getActivity());
                                break;
                            }
                            if (threadData.getBuddyType() == 1
                                    && (threadData.getTargeGroup() != null)) {
                                MakeCallController.callToGroup(finalGroup, false, getActivity());
                            }
                            break;
                        case 2:// Top

                            // The top state is read again at click time, not when the dialog
                            // opened, and its inverse is written.
                            ThreadDao.getInstance().setThreadSetTopStatusByTarget(!ThreadDao.getInstance().isThreadSetTopByTarget(threadData.getTarget(), threadData.getBuddyType())
                                    , threadData.getTarget(), threadData.getBuddyType());
                            break;

                        case 3: // Delete
                            showDeleteDialog(finalName, threadData.getTarget(), threadData.getBuddyType());
                            break;
                        case 4:
                            //add contacts
                            if (finalUser != null) {
                                CommonUtils.startSystemAddContact(getActivity(), finalUser.getPhoneNumber());
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            V6AlertDialog.Builder builder = new V6AlertDialog.Builder(
                    getActivity());
            builder.setTitle(finalName);
            if (ThreadDao.getInstance().isThreadSetTopByTarget(threadData.getTarget(), threadData.getBuddyType())) {
                // The label at index 2 is replaced so the entry reads as cancelling or setting
                // top, matching the current state.
                items[2] = getString(R.string.drag_drop_cancel_top);
                builder.setItems(items, onClickListener);
            } else {
                items[2] = getString(R.string.thread_set_top);
                builder.setItems(items, onClickListener);
            }
            mLongClickDialog = builder.show();
            return;
        } else if (items != null && items.length == 2) {
            V6AlertDialog.Builder builder = new V6AlertDialog.Builder(
                    getActivity());
            builder.setTitle(finalName);
            if (ThreadDao.getInstance().isThreadSetTopByTarget(threadData.getTarget(), threadData.getBuddyType())) {
                // In the two-item menu, the toggle label sits at index 0 instead.
                items[0] = getString(R.string.drag_drop_cancel_top);
            } else {
                items[0] = getString(R.string.thread_set_top);
            }

            builder.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            ThreadDao.getInstance().setThreadSetTopStatusByTarget(!ThreadDao.getInstance().isThreadSetTopByTarget(threadData.getTarget(), threadData.getBuddyType())
                                    , threadData.getTarget(), threadData.getBuddyType());
                            break;
                        case 1:
                            showDeleteDialog(finalName, threadData.getTarget(), threadData.getBuddyType());
                            break;
                        default:
                            break;
                    }
                }
            });
            mLongClickDialog = builder.show();
            return;
        } else {
            showDeleteDialog(finalName, threadData.getTarget(), threadData.getBuddyType());
        }
    }

    /**
     * The confirmed delete runs on the pool thread. This dialog changes only the database; the
     * list is not touched here.
     */
    private void showDeleteDialog(String name, final long target, final int buddyType) {
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.remove_chat, name));

        builder.setPositiveButton(R.string.remove,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ThreadPool.runOnPool(new Runnable() {
                            @Override
                            public void run() {
                                ThreadDao.getInstance().deleteThreadByTarget(target, buddyType);
                                ToastUtils.showToast(getActivity(),R.string.thread_has_been_removed);
                            }
                        });
                    }
                }
        );
        builder.setNegativeButton(R.string.cancel, null);
        mLongClickDialog = builder.show();

    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }


    /**
     * A non-empty list shows the search row and hides the empty tip, and an empty list does the
     * opposite. Unread counts are summed, for example 2 + 0 + 3 = 5. Only normal mode writes the
     * total, and only when it differs from the stored value, so a stranger-mode subset never
     * overwrites it and unchanged totals send no notification.
     */
    private void updateView(Collection<Thread> threads) {
        if (threads != null && !threads.isEmpty()) {
            mSearchArea.setVisibility(View.VISIBLE);
            mEmptyFooterView.setVisibility(View.GONE);
        } else {
            mSearchArea.setVisibility(View.GONE);
            mEmptyFooterView.setVisibility(View.VISIBLE);
        }


        mTotalUnreadNum = 0;
        for (Thread thread : threads) {
            mTotalUnreadNum += thread.getUnreadCount();
        }
        if (!mIsStrangerMode && TabUnreadPreference.getUnreadTotalNum() != mTotalUnreadNum) {
            TabUnreadPreference.setUnreadTotalNum(mTotalUnreadNum);
            TabUnreadPreference.notifyPrefChange("pref_key_unread_total_num", null);
        }
    }

    /**
     * doInBackground blocks on a synchronous room status query with a timeout argument of 30000.
     * onPostExecute runs on the UI thread and writes the results into the main activity's group
     * status map.
     */
    private class QueryRoomStatusTask extends AsyncTask<Void, Void, PacketData> {
        private List<Long> updateGroupIds;

        public QueryRoomStatusTask(List<Long> updateGroupIds) {
            this.updateGroupIds = updateGroupIds;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(PacketData rsp) {
            if (MiVTalkMainActivity.getsInstance() != null) {
                if (rsp != null) {
                    try {
                        SignalProto.SignalResponse rsqData = SignalProto.SignalResponse.parseFrom(rsp.getData());
                        VoipLog.v("query room status response = " + rsqData.toString());
                        if (rsqData.getErrorCode() == 0) {
                            //建立一个新的groupId list
                            List<Long> clearGroupIds = new ArrayList(updateGroupIds);
                            for (SignalProto.RoomStatus roomtatus : rsqData.getRoomStatusesList()) {
                                clearGroupIds.remove(roomtatus.getRoomId());
                                // A room whose stored status is newer than the response is
                                // skipped and keeps its stored status.
                                if (MiVTalkMainActivity.getsInstance().getGroupStatusMap().get(roomtatus.getRoomId()) != null
                                        && MiVTalkMainActivity.getsInstance().getGroupStatusMap().get(roomtatus.getRoomId()).timeStamp > rsqData.getTimestamp()) {
                                    continue;
                                }
                                // Status 1 needs at least one connected user and more than one
                                // connected or connecting user in total. For example, connected 1
                                // and connecting 1 gives status 1; connected 1 and connecting 0
                                // gives status 0; connected 0 and connecting 3 gives status 0.
                                if (roomtatus.getConnectedUserCount() > 0 && (roomtatus.getConnectedUserCount() + roomtatus.getConnectingUserCount() > 1)) {
                                    MiVTalkMainActivity.getsInstance().getGroupStatusMap().put(roomtatus.getRoomId(), new MiVTalkMainActivity.GroupStatus(rsqData.getTimestamp(), 1, roomtatus.getEngine()));
                                } else {
                                    MiVTalkMainActivity.getsInstance().getGroupStatusMap().put(roomtatus.getRoomId(), new MiVTalkMainActivity.GroupStatus(rsqData.getTimestamp(), 0, roomtatus.getEngine()));
                                }
                            }
                            //清除缓存
                            for (long clearGroupId : clearGroupIds) {
                                MiVTalkMainActivity.getsInstance().getGroupStatusMap().remove(clearGroupId);
                            }
                            notifyAdapter(true);
                            return;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                }
                //error clear cache
                for (long groupId : updateGroupIds) {
                    MiVTalkMainActivity.getsInstance().getGroupStatusMap().remove(groupId);
                }
                //Handle Packet Fail
                notifyAdapter(true);
            }
        }

        @Override
        protected PacketData doInBackground(Void... voids) {
            return SignalSenderWorker.getInstance().queryRoomStatusSync(updateGroupIds, 30000);
        }
    }
}
