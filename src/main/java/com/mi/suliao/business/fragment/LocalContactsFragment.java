/*
 * Shows local contacts that are not already friends as a letter-indexed list, loading them off the
 * main thread. createView builds the list and calls startQueryForAll, whose AsyncQueryTask reads
 * type 1 rows from UserDao, drops those whose local contact id belongs to a friend user from
 * UserCache and keeps one row per local contact id. Sorted snapshots and the final result replace
 * mUserList, which the adapter and the section indexer both read. mIsLoading and mPendingNewQuery
 * serialize loads: a request made during a load is remembered and run once that load finishes. A
 * database change listener, held from onCreate to onDestroy, triggers reloads without paging.
 */
package com.mi.suliao.business.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.DatabaseDataChangeListener;
import com.mi.suliao.business.database.UserDao;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.business.view.VoipTitleBar;
import com.mi.suliao.business.view.listview.IndexableListView;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.pinyin.PinyinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class LocalContactsFragment extends BaseTabHostFragment implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener
{
    private IndexableListView mListView;

    private LocalContactsAdapter mAdapter;

    /**
     * Sorted list on screen; null until the first snapshot or result arrives, and replaced as a
     * whole rather than edited in place.
     */
    private ArrayList<User> mUserList;

    private ViewGroup mLoadingFooterView;

    private ViewGroup mEmptyFooterView;

    /**
     * 标题栏
     */
    private VoipTitleBar mTitleBar;

    /**
     * True from onPreExecute until onPostExecute; while it is set, startQueryForAll only records
     * mPendingNewQuery instead of starting another task.
     */
    private volatile boolean mIsLoading;

    /**
     * A flag rather than a counter, so several requests made during one load collapse into a
     * single reload.
     */
    private volatile boolean mPendingNewQuery;

    private long mLastItemClickTime;

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the fragment.
     */
    private MyHandler mHandler = new MyHandler();

    /**
     * Cleared and refilled at the start of every doInBackground with the local contact ids of
     * friend users, which the query then excludes.
     */
    private ArrayList<Long> mExcludeLocalContactIdList = new ArrayList<Long>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registration lasts until onDestroy, so database changes trigger reloads for the whole
        // fragment lifetime.
        UserDao.getInstance().addDatabaseDataChangeListener(mDatabaseDataChangeListener);
    }

    @Override
    protected View createView(LayoutInflater inflater,
            ViewGroup container){
        
        mLastItemClickTime = 0;
        View currentView = inflater.inflate(R.layout.fragment_local_contacts, null);
        final View listViewFooter = inflater.inflate(R.layout.common_list_view_footer, null);
        currentView.setOnClickListener(null);
        //防止安全框架穿透，我们定义一个空的OnTouchListener，消耗掉onTouch事件
        currentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Both footers come from the one footer layout added to the list; the query task toggles
        // which of them is visible.
        mLoadingFooterView = (ViewGroup) listViewFooter.findViewById(R.id.foot_loading);
        mEmptyFooterView = (ViewGroup) listViewFooter.findViewById(R.id.foot_empty);
        TextView emptyTip = (TextView) mEmptyFooterView
                .findViewById(R.id.empty_tip_textview);
        emptyTip.setText(getString(R.string.local_contact_empty_text));
        emptyTip.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.voip_contacts_img_add_no_contact), null,
                null);
        mTitleBar = (VoipTitleBar) currentView.findViewById(R.id.voip_local_contact_titleBar);
        mListView = (IndexableListView) currentView.findViewById(R.id.indexlistview);
        // The footer is added before setAdapter, which older ListView versions require.
        mListView.addFooterView(listViewFooter);
        mTitleBar.setTitle(R.string.local_contact);
        mTitleBar.setBackBtnOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                mTitleBar.setEnableBackButton(false);
            }
        });
        mListView.setDivider(null);
        setHasOptionsMenu(false);
        mAdapter = new LocalContactsAdapter(getActivity());
        // The indexer reads mUserList directly; onPostExecute later shows or hides the index bar
        // depending on whether the list is empty.
        mListView.setSectionIndexer(mSectionIndexer);
        mListView.enableHighlightIndexBar(true);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // The first load pages, so partial snapshots appear while the cursor is still being read.
        startQueryForAll(true);
        return currentView;
    }

    /**
     * Starts a background load, or only marks one as pending if a load is already running;
     * isNeedPaging decides whether partial results are published on the way.
     */
    public void startQueryForAll(boolean isNeedPaging)
    {
        if (mIsLoading)
        {
            mPendingNewQuery = true;
            return;
        }
        // The flag travels as the single varargs element that doInBackground reads as
        // queryTypes[0].
        final Boolean[] queryType = new Boolean[1];
        queryType[0] = isNeedPaging;
        AsyncTaskUtils.exe(new AsyncQueryTask(), queryType);
    }

    private class AsyncQueryTask extends AsyncTask<Boolean, ArrayList<User>, ArrayList<User>>
    {
        /**
         * Overwritten from the task argument in doInBackground; the initial value only matters
         * before that.
         */
        boolean isNeedPaging = true;

        int code;

        @Override
        protected void onPreExecute()
        {
            mIsLoading = true;
            // The token returned here is passed back to VoipLog.pe in onPostExecute to close the
            // same measurement.
            code = VoipLog.ps("localContact List Query");
            // The loading footer is shown only on the first load; later reloads keep the previous
            // list visible until new data arrives.
            if (mUserList == null)
            {
                mLoadingFooterView.setVisibility(View.VISIBLE);
                mEmptyFooterView.setVisibility(View.GONE);
            }
        }

        @Override
        protected ArrayList<User> doInBackground(Boolean... queryTypes)
        {
            HashSet<Long> localContactIdHashSet = new HashSet<Long>();
            mExcludeLocalContactIdList.clear();
            ArrayList<User> userlist = UserCache.getInstance().getAllFirendUser();
            for (User user : userlist)
            {
                mExcludeLocalContactIdList.add(user.getLocalContactId());
            }
            isNeedPaging = queryTypes[0];
            ArrayList<User> result = new ArrayList<User>();
            Cursor allCursor = null;
            try
            {
                StringBuilder localContactId = new StringBuilder();
                // With friend ids 3 and 7 joined by commas, the full selection reads type=1 AND
                // local_contact_id NOT IN (3,7).
                localContactId.append("local_contact_id").append(" NOT IN ")
                        .append("(").append(StringUtils.join(mExcludeLocalContactIdList, ","))
                        .append(")");
                StringBuilder selection = new StringBuilder();
                selection.append("type").append("=")
                        .append(1).append(" AND ").append(localContactId);
                int num = 1;
                allCursor = UserDao.getInstance().query(UserDao.FULL_PROJECTION,
                        selection.toString(), null, null);
                if (allCursor != null && allCursor.moveToFirst())
                {
                    do
                    {
                        User user = new User(allCursor);
                        // HashSet.add returns false for an id already seen, so only the first row
                        // per local contact id is kept.
                        if (localContactIdHashSet.add(user.getLocalContactId()))
                        {
                            result.add(user);
                            if (isNeedPaging)
                            {
                                // num starts at 1 and doubles after each publish, so snapshots go
                                // out at sizes 5, 10, 20, 40, 80 and so on, getting rarer as the
                                // list grows.
                                if (result.size() % (num * 5) == 0)
                                {
                                    num = 2 * num;
                                    // A copy is published because this thread keeps appending to
                                    // result while the main thread uses the snapshot.
                                    publishProgress(new ArrayList<User>(result));
                                }
                            }
                        }
                    } while (allCursor.moveToNext());
                }
            } finally
            {
                if (allCursor != null)
                {
                    allCursor.close();
                }
            }
            // The complete list is returned whether or not paging was used, and onPostExecute
            // replaces any snapshot with it.
            return result;
        }

        @Override
        protected void onProgressUpdate(ArrayList<User>... values)
        {
            // The background thread publishes a snapshot of its list, which is copied before
            // sorting and handing it to the adapter.
            ArrayList<User> result = new ArrayList<User>(values[0]);
            // Sorted with the same comparator as the final result, so the order does not jump when
            // the full list arrives.
            Collections.sort(result, new Comparator<User>()
            {
                @Override
                public int compare(User user1, User user2)
                {
                    return UserCache.compareUser(user1, user2);
                }
            });
            mUserList = result;
            notifyAdapter();
        }

        @Override
        protected void onPostExecute(ArrayList<User> result)
        {
            VoipLog.pe(code);
            if (result != null)
            {
                // Cleared before the pending check below, so the startQueryForAll call there
                // starts a task instead of being deferred again.
                mIsLoading = false;
                Collections.sort(result, new Comparator<User>()
                {
                    @Override
                    public int compare(User user1, User user2)
                    {
                        return UserCache.compareUser(user1, user2);
                    }
                });
                mUserList = result;
                notifyAdapter();
                mLoadingFooterView.setVisibility(View.GONE);
                // An empty result hides the index bar and shows the empty-state footer in place of
                // list rows.
                if (mUserList == null || mUserList.isEmpty())
                {
                    mListView.hideIndexBar();
                    mEmptyFooterView.setVisibility(View.VISIBLE);
                } else
                {
                    mListView.showIndexBar();
                    mEmptyFooterView.setVisibility(View.GONE);
                }
                if (mPendingNewQuery)
                {
                    mPendingNewQuery = false;
                    // A reload that was requested during this load runs now, without paging.
                    startQueryForAll(false);
                }
            }
        }
    }

    /**
     * Posts a what=0 message instead of calling the adapter directly; MyHandler runs
     * notifyDataSetChanged on its looper thread.
     */
    protected void notifyAdapter()
    {
        mHandler.sendEmptyMessage(0);
    }

    private class MyHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Clicks that CommonUtils reports as fast repeats are ignored, so the detail screen is not
        // opened twice.
        if (!CommonUtils.isFastDoubleClick())
        {
            // getView stores each row's User as the view's plain tag; a row with no User tag is
            // ignored.
            User user = (User) view.getTag();
            if (user != null)
            {
                ContactDetailFragment.openContactDetailFragment(getActivity(), user.getVoipID(),
                        user.getBuddyType(), user.getLocalContactId(), user.getPhoneNumber(),
                        user.getType(), true);
            }
        }
    }

    private class LocalContactsAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public LocalContactsAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return mUserList == null ? 0 : mUserList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mUserList == null ? null : mUserList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are plain positions, so they change whenever mUserList is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Positions at or past getCount return convertView untouched.
            if (position < getCount())
            {
                if (convertView == null)
                {
                    convertView = mInflater.inflate(R.layout.contact_list_item_normal, null);
                    TextView textView = (TextView) convertView
                            .findViewById(R.id.contact_list_item_name);
                    // A keyed tag caches the name TextView, leaving the plain tag free for the
                    // User that onItemClick reads.
                    convertView.setTag(R.layout.contact_list_item_normal, textView);
                }
                TextView textView = (TextView) convertView
                        .getTag(R.layout.contact_list_item_normal);
                // Text is reset first so a recycled row whose item is null does not show the
                // previous contact's name.
                textView.setText("");
                User user = (User) getItem(position);
                if (user != null)
                {
                    convertView.setTag(user);
                    textView.setText(VTPhoneNumUtils.formatPhoneNum(user.getName()));
                }
            }
            return convertView;
        }
    }

    /**
     * 构建一个SectionIndexer对象，用来建立联系人列表的字母索引
     */
    private SectionIndexer mSectionIndexer = new SectionIndexer()
    {
        // SectionID索引值
        final String mSections = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

        @Override
        public Object[] getSections()
        {
            // Returns 27 single-character sections, A to Z followed by #.
            String[] sections = new String[mSections.length()];
            for (int i = 0; i < mSections.length(); i++)
            {
                sections[i] = String.valueOf(mSections.charAt(i));
            }
            return sections;
        }

        @Override
        public int getPositionForSection(int sectionIndex)
        {
            if (mUserList != null)
            {
                // Walks back from the requested letter to the nearest one that has a contact. For
                // example, with no C names but a B name at index 4 and no headers, section C
                // returns 4. Section 0 returns 0 without scanning.
                for (int i = sectionIndex; i >= 0; i--)
                {
                    if (i == 0)
                    {
                        return i;
                    }
                    for (int j = 0; j < mUserList.size(); j++)
                    {
                        User user = mUserList.get(j);
                        char firstChar = PinyinUtils.getFirstLetterByName(user.getName());
                        if (String.valueOf(mSections.charAt(i)).equalsIgnoreCase(
                                String.valueOf(firstChar)))
                        {
                            // Header rows come before list items, so their count is added to turn
                            // the list index into a ListView position.
                            return j + mListView.getHeaderViewsCount();
                        }
                    }
                }
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position)
        {
            // Positions inside the header area are returned unchanged as section numbers.
            if (position >= mListView.getHeaderViewsCount())
            {
                if (mUserList == null || mUserList.isEmpty())
                {
                    return 0;
                }
                User user = mUserList.get(position - mListView.getHeaderViewsCount());
                char firstChar = PinyinUtils.getFirstLetterByName(user.getName());
                // Returns -1 when the pinyin first letter is not one of the 27 section characters.
                return mSections.indexOf(firstChar);
            }
            return position;
        }
    };

    /**
     * 监听是否滚动
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount)
    {
    }

    private DatabaseDataChangeListener mDatabaseDataChangeListener = new DatabaseDataChangeListener() {
        @Override
        public void onDatabaseDataChanged(int uriType, HashSet<String> idSet) {
            // Any data change reloads without paging; if a load is running, it only marks a reload
            // as pending.
            startQueryForAll(false);
        }
    };
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no reloads are triggered for a destroyed
        // fragment.
        UserDao.getInstance().removeDatabaseDataChangeListener(mDatabaseDataChangeListener);
    }
    
}
