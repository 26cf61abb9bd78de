/*
 * Shows the user's friend list as an alphabetically indexed list, with a search box in a list
 * header and status rows in a list footer. AsyncQueryTask loads, sorts and de-duplicates friends
 * from UserCache into mUserList and builds the parallel letter list mIndex. Typing in the box is
 * debounced through MyHanlder into search(), which fills mSearchedResultList in the background.
 * notifyAdapter hands whichever list matches mCurrentSearchKey to the adapter. The footer is
 * rebuilt by updateFooterView into one of four states: no permission, loading, empty, or normal.
 * That rebuild runs after each reload, on black list size results and whenever the search key is
 * cleared.
 */
package com.mi.suliao.business.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.adapter.ContactListAdapter;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.SearchUserDao;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.PermissionManager;
import com.mi.suliao.business.utils.RoundAvatarFilter;
import com.mi.suliao.business.utils.StatisticWorkerKey;
import com.mi.suliao.business.utils.StatisticsWorker;
import com.mi.suliao.business.view.HttpImage;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.VoipTabHost;
import com.mi.suliao.business.view.listview.IndexableListView;
import com.mi.suliao.contacts.ContactsManager;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.pinyin.PinyinUtils;
import com.mi.suliao.preference.BlackListPreference;
import com.mi.suliao.user.BlackListManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Serves as the text watcher, click listener, scroll listener and item click listener for its own
 * views, so those callbacks below all act on this fragment's shared fields.
 */
public class ContactsListFragment extends BaseTabHostFragment implements TextWatcher, OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private final String TAG = ContactsListFragment.class.getSimpleName();

    private LinearLayout mFooterView;

    private IndexableListView mContactListView;

    private View mSearchAreaView;

    private EditText mSearchInputText;

    private ImageView mClearBtn;

    private TextView mNoSearchTv;

    private ImageWorker mImageWorker;

    /**
     * First letters of mUserList in the same order, one per user, so mIndex.get(i) labels row i of
     * the unfiltered list; it is replaced wholesale by each finished AsyncQueryTask.
     */
    private ArrayList<String> mIndex = new ArrayList<String>();

    private ContactListAdapter mAdapter;

    /**
     * Set to true while the list is flinging, and to false on every other scroll state.
     */
    private boolean mIsFling = false;

    /**
     * True from AsyncQueryTask.onPreExecute until its onPostExecute, so refreshData never starts a
     * second reload while one is running.
     */
    private volatile boolean mIsLoading = false;

    /**
     * Records that a reload was requested while one was running; the running task's onPostExecute
     * then starts exactly one more, however many requests came in.
     */
    private volatile boolean mPendingNewQuery = false;

    private MyHanlder mHandler = new MyHanlder();

    /**
     * Message what 0 is the debounced search: it reads the box text at delivery time, not at
     * posting time, so the latest text after a typing pause is searched.
     */
    private class MyHanlder extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    search(getSearchKeyWord());
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Retries the contacts upload after the user is sent to the permission screen. With permission
     * it uploads and switches the footer to the normal state. Without it, the runnable reposts
     * itself 3000 ms later while mUploadNum is not negative. Starting from 3, the checks see 3, 2,
     * 1 and 0 and repost, and the check that sees -1 stops.
     */
    private Runnable mUpLoadRunnable = new Runnable() {
        @Override
        public void run() {
            if (PermissionManager.getInstance().checkReadContacts(getActivity())) {
                VoipLog.v("contactListFragment:checkNeedUpload");
                ContactsManager.getInstance().checkNeedUpload();
                hasPermissionUpdateView();
            } else if (mUploadNum >= 0) {
                mUploadNum--;
                // Removing before posting keeps at most one pending copy of this runnable on the
                // shared UI handler.
                GlobalData.globalUIHandler.removeCallbacks(mUpLoadRunnable);
                GlobalData.globalUIHandler.postDelayed(mUpLoadRunnable, 3000);
            }
        }
    };

    /**
     * 尝试上传3次
     */
    private int mUploadNum = 3;

    private TextView mFloatingIndex;

    /**
     * Takes the activity-wide image worker so avatars in this list share its bitmap cache and its
     * pause/resume state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageWorker = MiVTalkMainActivity.getsInstance().getImageWorker();

        VoipLog.v(TAG + " onCreate()");
    }

    /**
     * Builds the list with its header (search box, no-result text, own-profile row) and its footer
     * (loading, empty, permission and summary rows). It then wires the section indexer and
     * listeners, registers for events and starts the first load. All footer fields must be
     * assigned before refreshData runs, because its onPreExecute calls updateFooterView, which
     * touches them.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.contact_list_layout, container, false);
        mContactListView = (IndexableListView) view.findViewById(R.id.contact_list_view);

        // A null divider removes the separator lines between rows.
        mContactListView.setDivider(null);

        mFloatingIndex = (TextView) view.findViewById(R.id.row_index_tv);

        setHasOptionsMenu(false);
        mAdapter = new ContactListAdapter(getActivity());
        mAdapter.setImageWorker(mImageWorker, mImageWorker.avatarBmpCache);
        mFooterView = (LinearLayout) inflater.inflate(R.layout.contacts_list_footer_view_layout, null);
        View headerView = inflater.inflate(R.layout.contact_list_header_view_layout, null);

        mSearchAreaView = headerView.findViewById(R.id.search_area);
        mSearchInputText = (EditText) headerView.findViewById(R.id.search_name_input_box);
        mSearchInputText.addTextChangedListener(this);
        mSearchInputText.setOnClickListener(this);
        mSearchInputText.setHint(R.string.search_input_hint);

        mClearBtn = (ImageView) headerView.findViewById(R.id.search_clear_btn);
        mClearBtn.setOnClickListener(this);
        mNoSearchTv = (TextView) headerView.findViewById(R.id.no_search_result_tv);
        mNoSearchTv.setVisibility(View.GONE);
        mClearBtn.setVisibility(View.GONE);

        meArea = headerView.findViewById(R.id.contact_list_my_layout);

        mLoadingFooterView = (ViewGroup) mFooterView.findViewById(R.id.loading_search_result_area);
        mLoadingFooterView.setVisibility(View.GONE);

        mEmptyFooterView = (ViewGroup) mFooterView.findViewById(R.id.contact_list_other_function_layout);
        TextView empty = (TextView) mEmptyFooterView.findViewById(R.id.contact_list_faik_tip);
        empty.setText(getString(R.string.default_empty_contact_list_msg));
        empty.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.bg_search_empty),
                null, null);

        // Header and footer are added before setAdapter; older ListView versions reject
        // addHeaderView after an adapter is set. Because of the header, list positions are offset
        // from adapter indices by getHeaderViewsCount().
        mContactListView.addHeaderView(headerView);
        mContactListView.addFooterView(mFooterView);

        mContactListView.setSectionIndexer(mSectionIndexer);
        mContactListView.enableHighlightIndexBar(true);
        mContactListView.setOnItemClickListener(this);
        mContactListView.setOnScrollListener(this);
        mContactListView.setAdapter(mAdapter);

        // Touching the list clears focus from the search box and hides the keyboard.
        mContactListView.setOnTouchFocusClearListener(new IndexableListView.OnTouchEventFocusListener() {
            @Override
            public void onTouchClearFocus() {
                hideSoftInput();
            }
        });

        mShowLocalContact = (ViewGroup) mFooterView.findViewById(R.id.show_local_contact_list);
        mShowBlackContact = (ViewGroup) mFooterView.findViewById(R.id.show_black_contact_list);
        mContactsEmptyPrompt = (ViewGroup) mFooterView.findViewById(R.id.contact_list_empty_prompt_view);

        mCount = (TextView) mFooterView.findViewById(R.id.send_sms_invite_count);
        mShowIndex = (TextView) mFooterView.findViewById(R.id.row_index_tv);

        // Registration here is matched by the unregister in onDestroy; the black list size task
        // also runs once per view creation.
        EventBus.getDefault().register(this);
        AsyncTaskUtils.exe(new AsyncGetBlackListSizeTask());

        refreshData();

        return view;
    }

    /**
     * Counts each time the tab becomes visible.
     */
    @Override
    public void onResume() {
        super.onResume();

        StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                "ac_button_times", StatisticWorkerKey.C1_VIEW, 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The upload runnable sits on the global UI handler, which outlives this fragment, so it
        // is removed here to stop it from calling into a destroyed fragment.
        GlobalData.globalUIHandler.removeCallbacks(mUpLoadRunnable);
        EventBus.getDefault().unregister(this);
    }

    /**
     * greenrobot's plain onEvent runs on the posting thread, so the reload is handed to the UI
     * handler. Removing it first collapses a burst of cache changes into one pending refresh.
     */
    public void onEvent(VtalkEvent.UserCacheChangeEvent event) {
        VoipLog.v(TAG + " onEvent(UserCacheChangeEvent)");

        GlobalData.globalUIHandler.removeCallbacks(mRefreshTask);
        GlobalData.globalUIHandler.post(mRefreshTask);
    }

    /**
     * On scroll state 1 from the tab host, the list is told it is not indexing, provided the list
     * view already exists.
     */
    public void onEventMainThread(VoipTabHost.PageScrollStateChangeEvent event) {
        if (event != null && event.getScrollState() == 1 && mContactListView != null) {
            mContactListView.setIsIndexingIsFalse();
        }
    }

    /**
     * Chooses the footer state. With an empty search key it shows the permission prompt, but only
     * when contacts permission is missing and the adapter list is non-null and empty. Otherwise it
     * goes through updateLoadingView. With an active key it defers to startSearch, which reposts a
     * search only if the box text differs from mCurrentSearchKey.
     */
    private void updateFooterView() {
        // mCurrentSearchKey starts as null, which TextUtils.isEmpty treats the same as "".
        if (TextUtils.isEmpty(mCurrentSearchKey)) {
            if (!PermissionManager.getInstance().checkReadContacts(GlobalData.app())
                    && mAdapter.getUserList() != null && mAdapter.getUserList().isEmpty()) {
                noPermissionUpdateView();
            } else {
                updateLoadingView();
            }
        } else {
            startSearch();
        }
    }

    /**
     * Hides every list-related row, including the search area and own-profile row, and turns the
     * prompt area into a tappable "give permission" control with no loading image.
     */
    private void noPermissionUpdateView() {
        mShowLocalContact.setVisibility(View.GONE);
        mShowBlackContact.setVisibility(View.GONE);
        mCount.setVisibility(View.GONE);
        mShowIndex.setVisibility(View.GONE);
        mContactListView.hideIndexBar();
        mEmptyFooterView.setVisibility(View.GONE);
        mContactsEmptyPrompt.setVisibility(View.VISIBLE);
        mSearchAreaView.setVisibility(View.GONE);
        meArea.setVisibility(View.GONE);
        View permission = mFooterView.findViewById(R.id.get_contact_permission_area);
        TextView givePermission = (TextView) mFooterView.findViewById(R.id.give_contact_permission_text);
        givePermission.setText(R.string.give_contact_permission_tip_no_loading);
        ImageView loadingImage = (ImageView) mFooterView.findViewById(R.id.get_contact_permission_image);
        loadingImage.setVisibility(View.GONE);
        givePermission.setTextColor(getResources().getColor(R.color.accent_color_default));
        // A tap without permission opens the permission screen and restarts the upload retry with
        // a fresh counter of 3 and a 3000 ms delay. With permission already granted it goes
        // straight to the normal footer state.
        permission.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                        "ac_button_times", StatisticWorkerKey.C1_BTN_GET_CONTACT_ACCESS, 1);
                if (!PermissionManager.getInstance().checkReadContacts(getActivity())) {
                    PermissionManager.startPermissionManager(getActivity());
                    mUploadNum = 3;
                    GlobalData.globalUIHandler.removeCallbacks(mUpLoadRunnable);
                    GlobalData.globalUIHandler.postDelayed(mUpLoadRunnable, 3000);
                } else {
                    hasPermissionUpdateView();
                }
            }
        });
    }

    /**
     * While the adapter has no list, the prompt area shows loading text with its image and is not
     * clickable. mUserList stays null until the first AsyncQueryTask finishes. Once a list exists,
     * this falls through to hasPermissionUpdateView.
     */
    public void updateLoadingView() {
        if (mAdapter.getUserList() == null) {
            mShowLocalContact.setVisibility(View.GONE);
            mShowBlackContact.setVisibility(View.GONE);
            mCount.setVisibility(View.GONE);
            mShowIndex.setVisibility(View.GONE);
            mContactListView.hideIndexBar();
            mContactsEmptyPrompt.setVisibility(View.VISIBLE);
            mSearchAreaView.setVisibility(View.GONE);
            meArea.setVisibility(View.GONE);
            mEmptyFooterView.setVisibility(View.GONE);
            View permission = mFooterView.findViewById(R.id.get_contact_permission_area);
            TextView givePermission = (TextView) mFooterView.findViewById(R.id.give_contact_permission_text);
            givePermission.setText(R.string.loading_contants);
            ImageView loadingImage = (ImageView) mFooterView.findViewById(R.id.get_contact_permission_image);
            loadingImage.setVisibility(View.VISIBLE);
            givePermission.setTextColor(getResources().getColor(R.color.black_50));
            permission.setOnClickListener(null);
        } else {
            hasPermissionUpdateView();
        }
    }

    /**
     * Chooses between the empty state and the normal state from mUserList, the cache count of type
     * 1 (shown as the local row) and the black list count. The empty state appears only when all
     * three are empty or zero.
     */
    public void hasPermissionUpdateView() {
        int localCount = UserCache.getInstance().getCountByType(1);
        int blackCount = UserCache.getInstance().getCountByType(1024);
        // The displayed black count is the larger of the cache count and the stored preference
        // size. For example, cache 2 and preference 5 give 5.
        if (blackCount < BlackListPreference.getBlackListSize()) {
            blackCount = BlackListPreference.getBlackListSize();
        }
        if ((mUserList == null || mUserList.isEmpty()) && localCount == 0 && blackCount == 0) {
            mSearchAreaView.setVisibility(View.GONE);
            meArea.setVisibility(View.GONE);
            mEmptyFooterView.setVisibility(View.VISIBLE);
            mShowLocalContact.setVisibility(View.GONE);
            mShowBlackContact.setVisibility(View.GONE);
            mCount.setVisibility(View.GONE);
            mShowIndex.setVisibility(View.GONE);
            mContactListView.hideIndexBar();
            mContactsEmptyPrompt.setVisibility(View.GONE);
        } else {
            // In the normal state the row click listeners are re-created on each call. They
            // replace the earlier ones and do not stack.
            mSearchAreaView.setVisibility(View.VISIBLE);
            meArea.setVisibility(View.VISIBLE);
            mEmptyFooterView.setVisibility(View.GONE);
            mContactListView.showIndexBar();
            mContactsEmptyPrompt.setVisibility(View.GONE);
            mShowIndex.setVisibility(View.VISIBLE);
            mShowLocalContact.setVisibility(View.VISIBLE);
            setAvatar((ImageView) meArea.findViewById(R.id.image));
            meArea.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    FragmentNaviUtils.addFragment(getActivity(), R.id.full_screen_frag_container, MyInfoFragment.class,
                            null, true, true, true);

                }
            });
            ((ImageView) mShowLocalContact.findViewById(R.id.image)).setImageResource(R.drawable.contact_local);
            ((TextView) mShowLocalContact.findViewById(R.id.hint_description)).setText(getString(
                    R.string.send_sms_invite_count, localCount));
            mShowLocalContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!CommonUtils.isFastDoubleClick()) {
                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                                "ac_button_times", StatisticWorkerKey.C1_BTN_UNACTIVE, 1);
                        FragmentNaviUtils.addFragment(getActivity(), R.id.full_screen_frag_container,
                                LocalContactsFragment.class, null, true, true, true);
                    }
                }
            });

            // 黑名单
            if (blackCount > 0) {
                mShowBlackContact.setVisibility(View.VISIBLE);
                ((ImageView) mShowBlackContact.findViewById(R.id.image)).setImageResource(R.drawable.contact_black);
                ((TextView) mShowBlackContact.findViewById(R.id.hint_description)).setText(getString(
                        R.string.black_list_tip, blackCount));
                mShowBlackContact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!CommonUtils.isFastDoubleClick()) {
                            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                                    "ac_button_times", StatisticWorkerKey.C1_BTN_BLACK, 1);
                            FragmentNaviUtils.addFragment(getActivity(), R.id.full_screen_frag_container,
                                    BlackListFragment.class, null, true, true, true);
                        }
                    }
                });
            } else {
                mShowBlackContact.setVisibility(View.GONE);
            }

            // For example, 10 loaded friends and 4 local contacts give a count of 14. A null
            // mUserList counts as 0, and the count row is hidden when the total is 0.
            int friendCount = (mUserList == null ? 0 : mUserList.size()) + localCount;

            // Clears any click listener on the count row, leaving it display-only.
            mCount.setOnClickListener(null);
            if (friendCount > 0) {
                mCount.setVisibility(View.VISIBLE);
                mCount.setText(getString(R.string.mi_contact_count, friendCount));
            } else {
                mCount.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Loads the account avatar through the shared image worker with a round filter and the cache's
     * default loading bitmap. Without an avatar URL it shows the default avatar drawable.
     */
    private void setAvatar(ImageView photoView) {
        String myAvatar = VTAccountManager.getInstance().getAvatarUrl();
        if (!TextUtils.isEmpty(myAvatar)) {
            HttpImage hi = new HttpImage(myAvatar);
            hi.filter = new RoundAvatarFilter();
            hi.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
            mImageWorker.loadImage(hi, photoView);
        } else {
            photoView.setImageResource(R.drawable.mini_avatar_default);
        }
    }

    /**
     * Used when a search starts, so only header search views and results stay visible. The search
     * area itself is left visible so the user can keep typing.
     */
    public void hideFooterView() {
        mShowLocalContact.setVisibility(View.GONE);
        mShowBlackContact.setVisibility(View.GONE);
        mCount.setVisibility(View.GONE);
        mShowIndex.setVisibility(View.GONE);
        mContactListView.hideIndexBar();
        mContactsEmptyPrompt.setVisibility(View.GONE);
        mEmptyFooterView.setVisibility(View.GONE);
        meArea.setVisibility(View.GONE);
    }

    /**
     * Kept as a field so onEvent can remove a pending copy before posting a new one.
     */
    private Runnable mRefreshTask = new Runnable() {
        @Override
        public void run() {
            refreshData();
        }
    };

    /**
     * Coalesces reloads: while a query runs, the request only sets the pending flag.
     */
    private void refreshData() {
        if (mIsLoading) {
            mPendingNewQuery = true;
        } else {
            AsyncTaskUtils.exe(new AsyncQueryTask());
        }
    }

    /**
     * Hides the keyboard even for ignored taps, and drops fast repeated taps. The User is read
     * from the row's view tag, and a null tag is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        hideSoftInput();
        if (CommonUtils.isFastDoubleClick()) {
            return;
        }
        StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                "ac_button_times", StatisticWorkerKey.C1_BTN_USER_INFO_TOC2, 1);
        User user = (User) view.getTag();
        if (user != null) {
            ContactDetailFragment.openContactDetailFragment(getActivity(), user.getVoipID(), user.getBuddyType(),
                    user.getLocalContactId(), user.getPhoneNumber(), user.getType(), true);
        }
    }

    /**
     * Clearing focus first also makes onBackPressed's focus test false.
     */
    private void hideSoftInput() {
        mSearchInputText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchInputText.getWindowToken(), 0);
    }

    /**
     * Any scroll hides the keyboard. Image loading is paused during a fling and resumed for idle
     * or touch scrolling, so avatars are not fetched for rows that pass by quickly.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        hideSoftInput();
        if (scrollState == SCROLL_STATE_FLING) {
            mIsFling = true;
            mImageWorker.pause();
        } else {
            mIsFling = false;
            mImageWorker.resume();
        }
    }

    /**
     * The floating letter tracks the first visible row, and only for the unfiltered list, since
     * mIndex matches mUserList and not search results.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (TextUtils.isEmpty(mCurrentSearchKey)) {
            final int headerViewCount = mContactListView.getHeaderViewsCount();
            if ((firstVisibleItem) < headerViewCount) {
                mFloatingIndex.setVisibility(View.GONE);
            } else {
                // Converts the list position to an index into mIndex. For example, with one header
                // and firstVisibleItem 6, pos is 5. Positions past mIndex, such as footer rows, or
                // an empty letter leave the floating label as it was.
                int pos = firstVisibleItem - headerViewCount;
                if (pos < mIndex.size() && !TextUtils.isEmpty(mIndex.get(pos))) {
                    mFloatingIndex.setVisibility(View.VISIBLE);
                    mFloatingIndex.setText(mIndex.get(pos));
                }
            }
        }
    }

    private TextView mCount;

    private TextView mShowIndex;

    private ViewGroup mShowLocalContact;

    private ViewGroup mShowBlackContact;

    private ViewGroup mContactsEmptyPrompt;

    /**
     * The current search task, kept so a newer search or a cleared box can cancel it.
     */
    private AsyncTask<Void, Void, ArrayList<User>> mQueryTask;

    /**
     * The key whose results are shown. It is set when a debounced search actually starts, not on
     * each keystroke, so it can lag behind the box text by up to 300 ms.
     */
    private String mCurrentSearchKey;

    private View meArea;

    /**
     * Result of the latest finished search. It is reset to null when a new search starts.
     */
    private ArrayList<User> mSearchedResultList;

    /**
     * Sorted, de-duplicated friend list from the latest reload. It is null before the first reload
     * finishes.
     */
    private ArrayList<User> mUserList;

    private ViewGroup mLoadingFooterView;

    private ViewGroup mEmptyFooterView;

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    /**
     * Every edit, including setText("") from the clear button, goes through startSearch.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        startSearch();
    }

    /**
     * Tapping the box focuses it and is counted. The clear button empties the box, which triggers
     * afterTextChanged and the empty-key branch of startSearch.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search_name_input_box:
                mSearchInputText.requestFocus();
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                        "ac_button_times", StatisticWorkerKey.C1_BTN_SEARCH_BAR, 1);
                break;
            case R.id.search_clear_btn:
                mSearchInputText.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * Trimmed, so input of only spaces counts as empty and ends the search.
     */
    private String getSearchKeyWord() {
        return mSearchInputText.getText().toString().trim();
    }

    /**
     * Any pending debounced search is dropped first. An empty keyword ends search mode
     * immediately: it cancels the task, restores the full list and footer, and hides the clear
     * button and no-result text. A new non-empty keyword hides the footer and schedules search 300
     * ms later. A keyword equal to mCurrentSearchKey changes nothing beyond dropping the pending
     * message.
     */
    private void startSearch() {
        mHandler.removeMessages(0);
        String keyword = getSearchKeyWord();
        if (TextUtils.isEmpty(keyword)) {
            // stop search
            cancelQueryTask();
            mLoadingFooterView.setVisibility(View.GONE);
            mCurrentSearchKey = "";
            mNoSearchTv.setVisibility(View.GONE);
            mClearBtn.setVisibility(View.GONE);
            updateFooterView();
            mAdapter.setSearchKey(mCurrentSearchKey);
            notifyAdapter();
        } else if (!TextUtils.equals(mCurrentSearchKey, keyword)) {
            mClearBtn.setVisibility(View.VISIBLE);
            hideFooterView();
            Message message = mHandler.obtainMessage();
            message.what = 0;
            mHandler.sendMessageDelayed(message, 300);
        }
    }

    /**
     * Any running search is cancelled before the key changes, so a stale task cannot overwrite the
     * newer key's results. The key is set on the adapter before results arrive.
     */
    private void search(final String keyword) {
        cancelQueryTask();
        mCurrentSearchKey = keyword;
        mAdapter.setSearchKey(mCurrentSearchKey);
        // onPreExecute and onPostExecute run on the main thread and touch views. Only
        // doInBackground runs off it.
        mQueryTask = new AsyncTask<Void, Void, ArrayList<User>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mNoSearchTv.setVisibility(View.GONE);
                mSearchedResultList = null;
                mLoadingFooterView.setVisibility(View.VISIBLE);
            }

            @Override
            protected ArrayList<User> doInBackground(Void... voids) {
                // Results put type 2 users first, then keep UserCache.compareUser order within
                // each group.
                ArrayList<User> list = SearchUserDao.getInstance().query(keyword);
                Collections.sort(list, new Comparator<User>() {

                    @Override
                    public int compare(User u1, User u2) {
                        if (u1.getType() == 2 && u2.getType() != 2) {
                            return -1;
                        } else if (u1.getType() != 2
                                && u2.getType() == 2) {
                            return 1;
                        }
                        return UserCache.compareUser(u1, u2);
                    }
                });

                // Drops users whose phone number contains the account's own number. It keeps the
                // first user seen for each positive local contact id, and keeps every user whose
                // id is 0 or less. For example, two matches with local id 7 keep only the first
                // one after sorting.
                ArrayList<User> mergeList = new ArrayList<>();
                HashSet<Long> rawIdSet = new HashSet<Long>();
                String myPhoneNumber = VTAccountManager.getInstance().getPhoneNumber();
                for (User u : list) {
                    if (u != null && (u.getPhoneNumber() == null || !u.getPhoneNumber().contains(myPhoneNumber))) {
                        if (u.getLocalContactId() > 0) {
                            if (!rawIdSet.contains(u.getLocalContactId())) {
                                mergeList.add(u);
                                rawIdSet.add(u.getLocalContactId());
                            }
                        } else {
                            mergeList.add(u);
                        }
                    }
                }

                rawIdSet.clear();
                list.clear();
                return mergeList;
            }

            @Override
            protected void onPostExecute(ArrayList<User> users) {
                super.onPostExecute(users);
                // The loader is hidden and results are shown even when empty. The no-result text
                // then highlights the searched keyword.
                mLoadingFooterView.setVisibility(View.GONE);
                mSearchedResultList = users;
                // update view
                notifyAdapter();
                if (users == null || users.isEmpty()) {
                    mNoSearchTv.setVisibility(View.VISIBLE);
                    CommonUtils.highlightKeyword(mNoSearchTv, getString(R.string.search_no_result, keyword), keyword,
                            getResources().getColor(R.color.accent_color_default));
                }
            }
        };
        AsyncTaskUtils.exe(mQueryTask);
    }

    /**
     * Only a task in RUNNING status is cancelled. cancel(true) may interrupt its thread, and
     * AsyncTask then skips onPostExecute for it.
     */
    private void cancelQueryTask() {
        if (mQueryTask != null && mQueryTask.getStatus() == AsyncTask.Status.RUNNING) {
            mQueryTask.cancel(true);
        }
    }

    /**
     * The single place the adapter's list is chosen: mUserList with no key, mSearchedResultList
     * with one. Either may be null.
     */
    private void notifyAdapter() {
        if (TextUtils.isEmpty(mCurrentSearchKey)) {
            mAdapter.setUserList(mUserList);
        } else {
            mAdapter.setUserList(mSearchedResultList);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sections are the characters of one fixed string of 29 characters: one escaped character at
     * index 0, then A to Z at indices 1 to 26, then '#' and '!'.
     */
    private SectionIndexer mSectionIndexer = new SectionIndexer() {
        @Override
        public Object[] getSections() {
            String[] sections = new String["\u641cABCDEFGHIJKLMNOPQRSTUVWXYZ#!".length()];
            for (int i = 0; i < "\u641cABCDEFGHIJKLMNOPQRSTUVWXYZ#!".length(); i++) {
                sections[i] = String.valueOf("\u641cABCDEFGHIJKLMNOPQRSTUVWXYZ#!".charAt(i));
            }
            return sections;
        }

        // Finds the list position for a tapped section. It scans the adapter list for the first
        // user whose name's first letter matches the section, case-insensitively, and adds the
        // header count. If no user matches, it tries each earlier section. Section 0 maps to
        // position 0. For example, tapping C (index 3) with no C names but the first B name at
        // index 5 and one header returns 6.
        @Override
        public int getPositionForSection(int sectionIndex) {
            int result = 0;

            if (mAdapter.getUserList() != null) {
                // The scan starts at the tapped section and moves downward, so a letter with no
                // users jumps to the nearest earlier letter that has some.
                for (int i = sectionIndex; i >= 0; i--) {
                    // indexbar位置
                    if (i == 0) {
                        result = i;
                        break;
                    }

                    // 定位 section info header
                    for (int pos = 0; pos < mAdapter.getUserList().size(); pos++) {
                        User user = mAdapter.getUserList().get(pos);
                        char firstLetter = PinyinUtils.getFirstLetterByName(user.getDisplayName());

                        if (String.valueOf("\u641cABCDEFGHIJKLMNOPQRSTUVWXYZ#!".charAt(i)).equalsIgnoreCase(
                                String.valueOf(firstLetter))) {
                            // 使用headerView
                            result = pos + mContactListView.getHeaderViewsCount();
                            return result;
                        }
                    }

                }
            }
            return result;
        }

        // Header positions are returned unchanged. Other positions map through the user's first
        // letter to its index in the section string, and indexOf gives -1 for a letter not in the
        // string. An empty or null adapter list gives section 0.
        @Override
        public int getSectionForPosition(int position) {
            int result = position;

            if (position >= mContactListView.getHeaderViewsCount()) {
                if (mAdapter.getUserList() != null && !mAdapter.getUserList().isEmpty()) {
                    User user = mAdapter.getUserList().get(position - mContactListView.getHeaderViewsCount());
                    char firstLetter = PinyinUtils.getFirstLetterByName(user.getDisplayName());
                    int section = "\u641cABCDEFGHIJKLMNOPQRSTUVWXYZ#!".indexOf(firstLetter);
                    result = section;
                } else {
                    result = 0;
                }
            }
            return result;
        }
    };

    /**
     * Reloads the friend list off the main thread. It sorts the list, keeps one user per positive
     * local contact id (the newest by recent contact time), restores compareUser order and builds
     * the matching first-letter index. Each task owns its own mResultIndex, which becomes mIndex
     * when the task finishes.
     */
    private class AsyncQueryTask extends AsyncTask<Boolean, ArrayList<User>, ArrayList<User>> {
        /**
         * Built in doInBackground and only handed to the fragment in onPostExecute, so mIndex is
         * never seen half-filled.
         */
        private ArrayList<String> mResultIndex = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
            mIsLoading = true;
            updateFooterView();
        }

        /**
         * The first sort by compareUser is followed by a second sort by local contact id.
         * Collections.sort is stable, so users with the same id and the same recent contact time
         * keep their compareUser order.
         */
        @Override
        protected ArrayList<User> doInBackground(Boolean... aBoolean) {
            final int id = VoipLog.ps(TAG + " AsyncQueryTask ");

            String myPhoneNumber = VTAccountManager.getInstance().getPhoneNumber();

            ArrayList<User> userList = UserCache.getInstance().getAllFirendUser();
            Collections.sort(userList, new Comparator<User>() {
                @Override
                public int compare(User u1, User u2) {
                    return UserCache.compareUser(u1, u2);
                }
            });

            // This comparator groups users by local contact id, newer recent-contact time first,
            // so the first entry kept for each id is the newest. The deduplicated list is put
            // back in compareUser order afterwards.
            Collections.sort(userList, new Comparator<User>() {
                @Override
                public int compare(User u1, User u2) {
                    int result = 0;
                    if (u1.getLocalContactId() != u2.getLocalContactId()) {
                        return u1.getLocalContactId() < u2.getLocalContactId() ? -1 : 1;
                    }
                    // 同一个本地联系人
                    if (u1.getLocalContactId() == u2.getLocalContactId()) {
                        if (u1.getRecentContactTime() > u2.getRecentContactTime()) {
                            result = -1;
                        } else if (u1.getRecentContactTime() != u2.getRecentContactTime()) {
                            result = 1;
                        }
                    }
                    return result;
                }
            });

            // 本地联系人去重
            if (userList != null && !userList.isEmpty()) {
                // Uses the same rule as search results: skip own-number entries, keep the first
                // user for each positive local contact id, keep all others.
                ArrayList<User> mergeList = new ArrayList<>();
                HashSet<Long> rawIdSet = new HashSet<Long>();
                for (User u : userList) {
                    if (u != null && (u.getPhoneNumber() == null || !u.getPhoneNumber().contains(myPhoneNumber))) {
                        if (u.getLocalContactId() > 0) {
                            if (!rawIdSet.contains(u.getLocalContactId())) {
                                mergeList.add(u);
                                rawIdSet.add(u.getLocalContactId());
                            }
                        } else {
                            mergeList.add(u);
                        }
                    }
                }
                rawIdSet.clear();
                userList = mergeList;
                // Re-sorting after de-duplication undoes the grouping by local contact id, giving
                // the display order that mIndex must follow.
                Collections.sort(userList, new Comparator<User>() {
                    @Override
                    public int compare(User u1, User u2) {
                        return UserCache.compareUser(u1, u2);
                    }
                });
            }

            // 拼音索引
            mResultIndex.clear();
            // One upper-cased letter per user, in list order, so mResultIndex.get(i) labels
            // userList.get(i).
            for (User user : userList) {
                char letter = PinyinUtils.getFirstLetterByName(user.getDisplayName());
                mResultIndex.add(String.valueOf(letter).toUpperCase());
            }
            VoipLog.pe(id);
            return userList;
        }

        /**
         * mIsLoading is cleared before the detach check, so a task finishing after the fragment is
         * gone does not block later reloads. A pending reload request is served after the view has
         * been updated.
         */
        @Override
        protected void onPostExecute(ArrayList<User> result) {
            mIsLoading = false;
            if (isDetached() || getActivity() == null) {
                return;
            }
            mUserList = result;
            mIndex = mResultIndex;
            notifyAdapter();
            updateFooterView();
            if (mPendingNewQuery) {
                mPendingNewQuery = false;
                refreshData();
            }
        }
    }

    /**
     * Reads the black list size off the main thread. A positive size is stored in preferences,
     * where hasPermissionUpdateView reads it, and the footer is refreshed; zero leaves the stored
     * size unchanged.
     */
    private class AsyncGetBlackListSizeTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            return BlackListManager.getInstance().getBlackListSizeSync();
        }

        @Override
        protected void onPostExecute(Integer size) {
            if (size > 0) {
                BlackListPreference.setBlackListSize(size);
                updateFooterView();
            }
        }
    }

    // 返回键是否收起搜索框
    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press. This happens only when the search box is empty
        // and focused, and focus moves to the list. Otherwise back is left to the caller.
        if (TextUtils.isEmpty(mSearchInputText.getText().toString()) && mSearchInputText.isFocused()) {
            mContactListView.requestFocus();
            return true;
        }
        return false;
    }
}
