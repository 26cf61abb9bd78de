/*
 * Shows the intercept threads stored by InterceptThreadDao as a sorted ListView, with one footer
 * that switches between a loading view and an empty message. Every reload runs through
 * startQueryForAll, which starts a background AsyncQueryTask; DAO change callbacks and
 * UserCacheChangeEvent both trigger it, and the mIsLoading and mPendingNewQuery flags merge
 * overlapping requests into at most one follow-up query. Tapping a row opens ContactDetailFragment
 * for the thread's target user. A long press shows a menu with two call options and a third
 * action, which either removes a type 0x402 user and linked friends through BlackListManager or
 * opens the system add-contact screen.
 */
package com.mi.suliao.business.fragment;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.adapter.InterceptListAdapter;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.DatabaseDataChangeListener;
import com.mi.suliao.business.database.InterceptThreadDao;
import com.mi.suliao.business.database.UserDao;
import com.mi.suliao.business.database.pojo.InterceptThread;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.VoipTitleBar;
import com.mi.suliao.business.view.dialog.V6AlertDialog;
import com.mi.suliao.chat.ChatManager;
import com.mi.suliao.controller.MakeCallController;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.user.BlackListManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class InterceptListFragment extends BaseTabHostFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private final String TAG = InterceptListFragment.class.getSimpleName();
    private ImageWorker mImageWorker;

    private VoipTitleBar mTitleBar;
    private ListView mListView;
    private ViewGroup mEmptyFooterView;
    private ViewGroup mLoadingFooterView;
    private InterceptListAdapter mAdapter;

    /**
     * Stays null until the first query finishes, and onPreExecute uses that null to show the
     * loading footer only on the first load, so later reloads keep the old rows visible.
     */
    private ArrayList<InterceptThread> mInterceptThreadList;

    /**
     * Together these flags mean startQueryForAll starts a new task only when no query is running;
     * any number of calls made during a query collapse into one pending flag and so into one extra
     * query.
     */
    private volatile boolean mIsLoading;
    private volatile boolean mPendingNewQuery;
    /**
     * Any change reloads the whole list; the type and the set of changed ids are ignored.
     */
    private DatabaseDataChangeListener mDatabaseDataChangeListener = new DatabaseDataChangeListener() {

        @Override
        public void onDatabaseDataChanged(int type, HashSet<String> changedIdSet) {
            startQueryForAll();

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image worker must be set here because onActivityCreated hands it and its avatar
        // cache to the adapter.
        mImageWorker = MiVTalkMainActivity.getsInstance().getImageWorker();
        VoipLog.v(TAG + " onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the two registrations made in createView.
        EventBus.getDefault().unregister(this);
        InterceptThreadDao.getInstance().removeDatabaseDataChangeListener(mDatabaseDataChangeListener);
    }

    /**
     * EventBus calls this because the fragment registers itself in createView; rows show target
     * users, so a user cache change reloads the list.
     */
    public void onEvent(VtalkEvent.UserCacheChangeEvent event) {
        startQueryForAll();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {

        // Both the loading and the empty indicator live in one footer, so they appear as the last
        // list row and only their visibility is switched.
        View footerView = inflater.inflate(R.layout.contact_list_tail_vtalk6, null);
        mLoadingFooterView = (ViewGroup) footerView.findViewById(R.id.loading_ll);
        mEmptyFooterView = (ViewGroup) footerView.findViewById(R.id.empty_ll);
        TextView empty = (TextView) mEmptyFooterView.findViewById(R.id.btn_empty);
        empty.setText(getString(R.string.there_is_no_record));
        empty.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        View view = inflater.inflate(R.layout.intercept_list_layout, container, false);
        view.setOnClickListener(null);
        // Returning true consumes touches that reach the root, so they don't pass through to views
        // beneath this fragment; the list still gets touches inside its own bounds first.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mTitleBar = (VoipTitleBar) view.findViewById(R.id.contacts_title_bar);
        mListView = (ListView) view.findViewById(R.id.list);
        mListView.addFooterView(footerView);
        mListView.setDivider(null);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);


        setHasOptionsMenu(false);

        mTitleBar.setTitle(R.string.intercept_title);
        mTitleBar.setBackBtnOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                // Disabling the back button after the pop keeps a second quick tap from popping
                // another fragment.
                mTitleBar.setEnableBackButton(false);
            }
        });
        TextView rightTopBar = mTitleBar.getRightTextBtn();
        rightTopBar.setVisibility(View.VISIBLE);
        rightTopBar.setText(getString(R.string.clear_title));
        rightTopBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showClearDialog();
            }
        });
        // Listeners are registered before the first query, so a change during that load sets the
        // pending flag and triggers a follow-up query.
        EventBus.getDefault().register(this);
        InterceptThreadDao.getInstance().addDatabaseDataChangeListener(mDatabaseDataChangeListener);
        ChatManager.getInstance().sendSyncUnreadThreadRequestAsync(2);

        startQueryForAll();
        return view;
    }

    private void showClearDialog() {
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setMessage(2131427474);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list isn't changed here; it reloads only if the DAO reports the deletion to
                // mDatabaseDataChangeListener.
                InterceptThreadDao.getInstance().deleteAllInterceptThread();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        final V6AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new InterceptListAdapter(getActivity());
        mAdapter.setImageWorker(mImageWorker, mImageWorker.avatarBmpCache);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps that come too soon after the last one are dropped.
        if (CommonUtils.isFastDoubleClick()) {
            return;
        }
        // The row's InterceptThread comes from the view tag; a view with no tag, such as the
        // footer, gives null and the tap is ignored.
        InterceptThread interceptThread = (InterceptThread) view.getTag();
        if (interceptThread != null) {
            //跳转到联系人界面
            User user = interceptThread.getTargetUser();
            if (user != null) {
                // The final flag is true only when the host activity's class is exactly
                // MiVTalkMainActivity; a subclass gets false.
                if (getActivity().getClass().equals(MiVTalkMainActivity.class)) {
                    ContactDetailFragment.openContactDetailFragment(getActivity(), user.getVoipID(), user.getBuddyType(), user.getLocalContactId(), user.getPhoneNumber(), user.getType(), true);
                } else {
                    ContactDetailFragment.openContactDetailFragment(getActivity(), user.getVoipID(), user.getBuddyType(), user.getLocalContactId(), user.getPhoneNumber(), user.getType(), false);
                }
            }
        }

    }

    private void startQueryForAll() {
        // A running query records the request instead of starting a second task; onPostExecute
        // then runs one more query.
        if (mIsLoading) {
            mPendingNewQuery = true;
            return;
        }
        //TODO MAKE SURE IT THREAD SAFE
        AsyncTaskUtils.exe(new AsyncQueryTask());
    }


    private class AsyncQueryTask extends AsyncTask<Void, Void, ArrayList<InterceptThread>> {

        @Override
        protected void onPreExecute() {
            // Set in onPreExecute on the UI thread, before the background work begins.
            mIsLoading = true;
            if (mInterceptThreadList == null) {
                mLoadingFooterView.setVisibility(View.VISIBLE);
                mEmptyFooterView.setVisibility(View.GONE);
            }
        }

        @Override
        protected ArrayList<InterceptThread> doInBackground(Void... params) {

            // The code returned by ps is passed to pe once the query is done.
            int code = VoipLog.ps("Intercept Thread List Query");
            ArrayList<InterceptThread> interceptThreadList = new ArrayList<InterceptThread>();
            InterceptThread interceptThread = null;
            Cursor c = null;
            try {
                c = InterceptThreadDao.getInstance().query(InterceptThreadDao.FULL_PROJECTION, null, null, null);
                // A null or empty cursor leaves the list empty, so the result is never null.
                if (c != null && c.moveToFirst()) {
                    do {
                        interceptThread = new InterceptThread(c);
                        interceptThreadList.add(interceptThread);
                    } while (c.moveToNext());
                }
                if (interceptThreadList != null && !interceptThreadList.isEmpty()) {
                    // Order comes from InterceptThread's natural ordering.
                    Collections.sort(interceptThreadList);
                }
            } finally {
                // The cursor is closed even if building an InterceptThread throws; the exception
                // still propagates.
                if (c != null) {
                    c.close();
                }
            }

            VoipLog.pe(code);
            return interceptThreadList;
        }

        @Override
        protected void onPostExecute(ArrayList<InterceptThread> result) {
            // Without an activity the views and adapter may be gone, so the result is dropped.
            if (isDetached() || getActivity() == null) {
                return;
            }
            mIsLoading = false;
            mInterceptThreadList = result;
            notifyAdapter();
            mLoadingFooterView.setVisibility(View.GONE);
            // The follow-up query starts only after mIsLoading is cleared; otherwise
            // startQueryForAll would just set the pending flag again. For example, two DAO changes
            // during one load give exactly one more query.
            if (mPendingNewQuery) {
                mPendingNewQuery = false;
                startQueryForAll();
            }
            // Because doInBackground never returns null, this check in practice shows the empty
            // message when there are zero rows.
            if (mInterceptThreadList == null || mInterceptThreadList.isEmpty()) {
                mEmptyFooterView.setVisibility(View.VISIBLE);
            } else {
                mEmptyFooterView.setVisibility(View.GONE);
            }
        }

    }

    private void notifyAdapter() {
        mAdapter.setInterceptThreadList(mInterceptThreadList);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final InterceptThread interceptThread = (InterceptThread) view.getTag();
        if (interceptThread != null) {
            // Menu index 0 calls with true, index 1 calls with false, and index 2 is the third
            // action handled in the listener below.
            String[] items = getResources().getStringArray(R.array.call_menu);
            // The cached user is preferred; the thread's own target user is the fallback.
            User user = UserCache.getInstance().getUserByVoipIdOnlyInCache(interceptThread.getTarget());
            if (user == null) {
                user = interceptThread.getTargetUser();
            }
            if (user != null) {
                final User finalUser = user;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                MakeCallController.callToUser(finalUser, true, getActivity());
                                break;
                            case 1:
                                MakeCallController.callToUser(finalUser, false, getActivity());
                                break;
                            case 2:
                                // Both tests together match only a type of exactly 0x402: 0x402 &
                                // 0x400 gives 0x400 and 0x402 ^ 0x400 gives 2, while 0x403 gives 3
                                // and fails. This matches the menu label test further down.
                                if ((finalUser.getType() & 0x400) == 0x400 && (finalUser.getType() ^ 0x400) == 2) {
                                    List<User> detailUserList = new ArrayList<User>();
                                    detailUserList.add(finalUser);

                                    // Other friends with the same local contact id but a different
                                    // VoipID are added, so every entry of that local contact goes
                                    // in the same delete request.
                                    List<User> lst = UserCache.getInstance().getAllFirendUser();
                                    for (User u : lst) {

                                        if (u.getLocalContactId() == finalUser.getLocalContactId() &&
                                                u.getVoipID() != finalUser.getVoipID()) {
                                            detailUserList.add(u);
                                        }

                                    }


                                    AsyncTaskUtils.exe(new AsyncDeleteBlackListTask(), detailUserList);
                                } else {

                                    // Any other type opens the system add-contact screen prefilled
                                    // with the user's phone number.
                                    CommonUtils.startSystemAddContact(getActivity(), finalUser.getPhoneNumber());
                                }
                                break;
                        }
                    }
                };

                // The dialog title is the user's name passed through the phone number formatter.
                String name = VTPhoneNumUtils.formatPhoneNum(user.getName());

                // Type 0x402 keeps call_menu but relabels the third item, a plain type 2 switches
                // to stranger_menu, and every other type keeps call_menu unchanged.
                if ((user.getType() & 0x400) == 0x400) {
                    if ((user.getType() ^ 0x400) == 2)
                        items[2] = getResources().getString(R.string.move_out_blacklist);
                } else if (user.getType() == 2)
                    items = getResources().getStringArray(R.array.stranger_menu);

                V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
                builder.setItems(items, listener).setTitle(name).show();
            }
        }
        // Returning true consumes the long press, so the item click doesn't also fire.
        return true;
    }

    private class AsyncDeleteBlackListTask extends AsyncTask<List<User>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(List<User>... params) {

            int code = VoipLog.ps("Add Black List");
            List<Long> deleteUserVuids = new ArrayList<Long>();
            // params[0] is the user list passed to AsyncTaskUtils.exe.
            for (User user : params[0]) {
                deleteUserVuids.add(user.getVoipID());
            }

            // The blocking server call runs here on the background thread.
            boolean result = BlackListManager.getInstance().deleteBlackListSync(deleteUserVuids);
            VoipLog.pe(code);
            if (result) {
                List<User> users = new ArrayList<User>();
                for (User user : params[0]) {
                    // Masking clears the 0x400 bit on entries that have it, turning 0x402 into 2. The
                    // local user rows are rewritten only after the server call reports success.
                    user.setType(user.getType() & ~0x400);
                    users.add(user);
                }
                // 数据库中去除BlockType
                UserDao.getInstance().bulkInsert(users);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The toast uses the application context, so it still works if the fragment has been
            // detached.
            if (result)
                ToastUtils.showToast(GlobalData.app(), GlobalData.app().getString(R.string.move_out_blacklist_success));
            else ToastUtils.showToast(GlobalData.app(), GlobalData.app().getString(R.string.black_right_line));

        }
    }
}
