/*
 * Lets the user pick several friends from a searchable, letter-indexed list and returns them to
 * the caller. onCreate reads the "filterUsers" exclusion list and the "maxChoosedUsers" cap
 * (default 3). It then runs FetchUsersQueryTask, which loads every friend from UserCache off the
 * main thread, drops excluded ids and entries whose phone number contains the account's own
 * number, sorts them and builds the first-letter index shown in the floating header. Typing in the
 * search header waits 300 ms through mHandler before search() queries SearchUserDao in a second
 * AsyncTask, and notifyAdapter() uses mCurrentSearchKey to decide which of the two lists the
 * adapter shows. Selection callbacks from the adapter drive a bottom PopupWindow holding a row of
 * avatar slots and the confirm button that returns "selectedUsers" with RESULT_OK.
 */
package com.mi.suliao.business.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.adapter.ChooseMultiUsersAdapter;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.SearchUserDao;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.manager.ImageCacheManager;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.RoundAvatarFilter;
import com.mi.suliao.business.view.HttpImage;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.VoipTitleBar;
import com.mi.suliao.business.view.listview.IndexableListView;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.pinyin.PinyinUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChooseMultiUserActivity extends BaseActivity implements TextWatcher, View.OnClickListener, AbsListView.OnScrollListener,
        ChooseMultiUsersAdapter.OnChooseItemListener {

    /**
     * The running search task, kept so that a newer keystroke or a cleared field can cancel it
     * before its results arrive.
     */
    private AsyncTask<Void, Void, ArrayList<User>> mQueryTask;
    /**
     * Results of the latest search; set to null while a search runs, and shown only while
     * mCurrentSearchKey is non-empty.
     */
    private ArrayList<User> mSearchedResultList;
    /**
     * Full friend list from the last finished FetchUsersQueryTask; it stays null until the first
     * load completes, and startSearch checks that to decide whether the loading footer may be
     * hidden.
     */
    private ArrayList<User> mAllFriendUsers;
    private ChooseMultiUsersAdapter mAdapter;
    private ViewGroup mEmptyFooterView;
    private TextView mNoSearchTv;
    private View mLoadingFooterView;
    private TextView mFloatingIndex;
    private IndexableListView mListView;
    private ImageView mClearBtn;
    private EditText mSearchEditText;
    private View mSearchArea;
    private VoipTitleBar mTitleBar;
    private View mEmptyPopUp;
    private View mPopupView;
    private TextView mConfirmButton;
    private PopupWindow mPopupWindow;
    private HorizontalScrollView mHorizontalScrollView;
    private LinearLayout mHorizontalLayout;
    private RelativeLayout mLayout;
    /**
     * The "empty_offset" view inside the popup; made visible when the popup content is built and
     * hidden again in hidePopupView.
     */
    private View mSelected;
    private boolean mLayoutInited;

    /**
     * Holds dp only until onCreate converts it to pixels; afterwards it is the slot width used for
     * the avatar slots and for the strip scroll step.
     */
    private int mImageAvatarInHorizontalLayoutWidth = 37; // dp
    private int mImageAvatarInHorizontalPadding = 17; // dp

    private final int MSG_START_SEARCH = 0;
    /**
     * Key of the last search started; empty means the full list is shown. It starts null, and
     * TextUtils.equals(null, "a") is false, so the first non-empty key always schedules a search.
     */
    private String mCurrentSearchKey;
    /**
     * Set in onPreExecute of FetchUsersQueryTask and cleared in its onPostExecute, but only when
     * the result is non-null.
     */
    private volatile boolean mIsLoading = false;
    /**
     * Records that refreshData was called while a load was running, so exactly one more load
     * follows it however many calls arrived meanwhile.
     */
    private volatile boolean mPendingNewQuery = false;
    /**
     * One upper-cased first letter per row of mAllFriendUsers, in the same order; it is replaced
     * as a whole when a load finishes and is read by onScroll.
     */
    private ArrayList<String> mIndex = new ArrayList<String>();
    /**
     * Voip id strings to leave out of both the full list and search results; replaced from the
     * intent and may be null there, which both filters check.
     */
    private ArrayList<String> mBlackListUsers = new ArrayList<String>();

    private ImageWorker mImageWorker;

    private int mMaxChoosedUsers;


    /**
     * Runs the debounced search; it reads the field when the message fires, not when it was
     * scheduled, so the latest text is used.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_SEARCH:
                    search(getSearchKeyWord());
                    break;
            }
        }
    };

    /**
     * Section 0 is the search symbol standing for the header, followed by A to Z and '#', 28
     * sections in all.
     */
    private SectionIndexer mSectionIndexer = new SectionIndexer() {

        @Override
        public Object[] getSections() {
            String[] temp = new String[("搜"
                    + "ABCDEFGHIJKLMNOPQRSTUVWXYZ#")
                    .length()];
            for (int i = 0; i < ("搜"
                    + "ABCDEFGHIJKLMNOPQRSTUVWXYZ#")
                    .length(); i++) {
                temp[i] = String.valueOf(("搜"
                        + "ABCDEFGHIJKLMNOPQRSTUVWXYZ#")
                        .charAt(i));
            }
            return temp;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Header rows return their own position, so with the single search header row 0 maps
            // to section 0.
            if (position >= mListView.getHeaderViewsCount()) {

                if (mAdapter.getUserList() != null && !mAdapter.getUserList().isEmpty()) {
                    int realPos = position - mListView.getHeaderViewsCount();
                    User user = mAdapter.getUserList().get(realPos);
                    String firstLetter = String.valueOf(PinyinUtils.getFirstLetterByName(user.getName()));
                    // The offset of one for the search symbol shifts letters up, e.g. a name
                    // starting with B gives section 2.
                    return ("搜" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                            + "#").indexOf(firstLetter);
                }
                return 0;
            }
            return position;
        }

        @Override
        public int getPositionForSection(int section) {
            if (mAdapter.getUserList() != null) {
                // Walks from the requested section down toward 0, so a letter with no users falls
                // back to the nearest earlier letter that has one. For example, asking for D (4)
                // with no C or D names but some B names stops at i = 2 and returns the first B
                // row. Reaching i = 0 returns 0, the top of the list.
                for (int i = section; i >= 0; i--) {
                    if (i == 0) {
                        return i;
                    }
                    for (int j = 0; j < mAdapter.getUserList().size(); j++) {
                        User user = mAdapter.getUserList().get(j);
                        char firstLetter = PinyinUtils.getFirstLetterByName(user.getName());
                        String firstLetterStr = String.valueOf(firstLetter);
                        if (String.valueOf(("搜" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                                + "#").charAt(i))
                                .equalsIgnoreCase(firstLetterStr)) {
                            // Adds the header count to turn an adapter index into a list position.
                            return j + mListView.getHeaderViewsCount();
                        }
                    }
                }
            }
            return 0;
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vtalk_search_clear_btn:{
                // Clearing the text triggers afterTextChanged, which takes the empty-key branch of
                // startSearch and restores the full list.
                mSearchEditText.setText("");
                break;
            }
            case R.id.vtalk_search_input: {
                mSearchEditText.requestFocus();
                break;
            }
            case R.id.confirm_choose: {
                Intent intent = new Intent();
                // The adapter's current selection is handed back under "selectedUsers"; the back
                // button in the title bar returns RESULT_CANCELED instead.
                intent.putParcelableArrayListExtra("selectedUsers", mAdapter.getSelectedUsers());
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
        }
    }

    @Override
    public String getTag() {
        return "ChooseMultiUserActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_multiuser_layout);
        mLayout = (RelativeLayout) findViewById(R.id.choose_multiuser_layout);
        // Null when the caller passed no list; both filters guard against that.
        mBlackListUsers = getIntent().getStringArrayListExtra("filterUsers");
        mMaxChoosedUsers = getIntent().getIntExtra("maxChoosedUsers", 3);
        // Both sizes are converted from dp to pixels once here, so later uses must not convert
        // them again.
        mImageAvatarInHorizontalLayoutWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, mImageAvatarInHorizontalLayoutWidth, this.getResources().getDisplayMetrics());
        mImageAvatarInHorizontalPadding = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, mImageAvatarInHorizontalPadding, this.getResources().getDisplayMetrics());
        // Registration lets onEvent receive user cache changes; onDestroy unregisters.
        EventBus.getDefault().register(this);

        mImageWorker = new ImageWorker(this);
        mImageWorker.setImageCache(ImageCacheManager.get(this, "common_image_cache_2"));
        closeOptionsMenu();
        mTitleBar = (VoipTitleBar) findViewById(R.id.title_bar);
        mTitleBar.setBackBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is a separate window, so it is dismissed before the activity finishes.
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                setResult(Activity.RESULT_CANCELED);
                finish();

            }
        });
        mTitleBar.setTitle(R.string.title_choose_users);
        mTitleBar.getRightImageBtn().setVisibility(View.GONE);

        mEmptyPopUp = findViewById(R.id.empty_popup);
        mEmptyPopUp.setVisibility(View.GONE);
        mFloatingIndex = (TextView) findViewById(R.id.tv_float_index);

        // The search box is a list header, so it scrolls with the list, and every position
        // calculation above subtracts or adds the header count.
        View headerView = LayoutInflater.from(this).inflate(
                R.layout.vtalk_contact_list_search_header, null);
        mSearchEditText = (EditText) headerView.findViewById(R.id.vtalk_search_input);
        mSearchEditText.addTextChangedListener(this);
        mSearchEditText.setOnClickListener(this);
        mClearBtn = (ImageView) headerView.findViewById(R.id.vtalk_search_clear_btn);
        mClearBtn.setOnClickListener(this);
        mClearBtn.setVisibility(View.GONE);
        mNoSearchTv = (TextView) headerView.findViewById(R.id.no_search_user_tv);
        mNoSearchTv.setVisibility(View.GONE);
        mSearchArea = headerView.findViewById(R.id.vtalk_call_list_search_layout);

        // One footer holds both the loading spinner and the "no friend" empty state; each is
        // toggled on its own.
        View footerView = LayoutInflater.from(this).inflate(R.layout.vtalk_contact_list_footer, null);
        mLoadingFooterView = footerView.findViewById(R.id.vtalk_contact_list_footer_loading_view);
        mLoadingFooterView.setVisibility(View.GONE);

        mEmptyFooterView = (ViewGroup) footerView.findViewById(R.id.vtalk_contact_list_empty_view);
        TextView empty = (TextView)mEmptyFooterView.findViewById(R.id.empty_popup);
        empty.setText(getString(R.string.no_friend));
        empty.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
                R.drawable.set_status_nodata_icon), null, null);
        mListView = (IndexableListView) findViewById(R.id.choose_multiuser_list);
        mListView.setDivider(null);
        mListView.setOnScrollListener(this);
        mListView.addHeaderView(headerView);
        mListView.addFooterView(footerView);
        // Touching the list drops focus from the search box and hides the keyboard.
        mListView.setOnTouchFocusClearListener(new IndexableListView.OnTouchEventFocusListener() {
            @Override
            public void onTouchClearFocus() {
                forceLoseEditTextFocus();
            }
        });
        mAdapter = new ChooseMultiUsersAdapter(this);
        mAdapter.setImageWorker(mImageWorker, mImageWorker.avatarBmpCache);
        mAdapter.setOnChooseItemListener(this);
        mAdapter.setMaxChoosed(mMaxChoosedUsers);
        mListView.setSectionIndexer(mSectionIndexer);
        mListView.enableHighlightIndexBar(true);
        // The adapter handles row clicks itself and reports selection changes back through
        // onChooseItem and onAntiChooseItem.
        mListView.setOnItemClickListener(mAdapter);
        mListView.setAdapter(mAdapter);
        refreshData();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit goes through startSearch, which handles debouncing and the empty-field case.
        startSearch();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        forceLoseEditTextFocus();
        // Image loading pauses during a fling and resumes for any other state, including idle and
        // touch scrolling.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
            mImageWorker.pause();
        else
            mImageWorker.resume();
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            View focusView = getCurrentFocus();

            if (focusView != null) {
                focusView.clearFocus();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int headerCount = mListView.getHeaderViewsCount();
        // While the header is visible there is no friend row on top, so the floating letter is
        // hidden. Otherwise, with one header and firstVisibleItem 5, the letter is mIndex[4]. Rows
        // beyond mIndex, such as the footer, leave the letter unchanged.
        if (firstVisibleItem < headerCount) {
            mFloatingIndex.setVisibility(View.GONE);
        } else {
            firstVisibleItem = firstVisibleItem - headerCount;
            if (firstVisibleItem >= mIndex.size() || TextUtils.isEmpty(mIndex.get(firstVisibleItem)))
                return;
            mFloatingIndex.setVisibility(View.VISIBLE);
            mFloatingIndex.setText(mIndex.get(firstVisibleItem));
        }
    }

    private void showPopupView() {
        // The content is inflated once and filled with mMaxChoosedUsers free slots;
        // mHorizontalLayout and mConfirmButton exist only after this runs.
        if (mPopupView == null) {
            mPopupView = LayoutInflater.from(this).inflate(R.layout.horizontal_view, null);
            mSelected = mPopupView.findViewById(R.id.empty_offset);
            mSelected.setVisibility(View.VISIBLE);
            mHorizontalScrollView = (HorizontalScrollView) mPopupView.findViewById(R.id.horizontal_view);
            mConfirmButton = (TextView) mPopupView.findViewById(R.id.confirm_choose);
            mConfirmButton.setOnClickListener(this);
            mHorizontalLayout = (LinearLayout) mPopupView.findViewById(R.id.horizontal_view_layout);
            initLayout();
            mSelected.setVisibility(View.VISIBLE);
        }
        // A window is only created and shown when none exists, so repeated calls while it is
        // showing change nothing.
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(mPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            mLayout = (RelativeLayout) findViewById(R.id.choose_multiuser_layout);
            mPopupWindow.showAtLocation(mLayout,
                    Gravity.BOTTOM,
                    0, 0);
            mEmptyPopUp.setVisibility(View.VISIBLE);
        }
    }

    private void hidePopupView() {
        mEmptyPopUp.setVisibility(View.GONE);
        // Dropping mPopupView makes the next showPopupView inflate fresh content with all slots
        // free, and the list gets its full height back.
        if (mPopupView != null) {
            mSelected.setVisibility(View.GONE);
            mPopupView = null;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            mListView.setLayoutParams(layoutParams);
        }
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    @Override
    public void onChooseItem(User user) {
        if (mAdapter != null) {
            List<User> users = mAdapter.getSelectedUsers();
            if (users.isEmpty()) {
                hidePopupView();
            } else {
                showPopupView();
                mConfirmButton.setEnabled(true);
                mConfirmButton.setText(getString(R.string.confirm, users.size()));
                // 300 ms later the strip scrolls right by one slot (avatar width plus gap),
                // bringing the newest avatar into view.
                GlobalData.globalUIHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mHorizontalScrollView.scrollBy(mImageAvatarInHorizontalLayoutWidth + mImageAvatarInHorizontalPadding, 0);
                    }
                }, 300);
                setPlaceholderImageView(user);
            }
            forceLoseEditTextFocus();
        }

    }


    @Override
    public void onAntiChooseItem(User user) {
        if (mAdapter != null) {
            List<User> users = mAdapter.getSelectedUsers();
            // The slot is cleared before the empty check; if the selection is now empty,
            // hidePopupView then discards the whole row anyway.
            clearPlaceholderImageView(user);
            forceLoseEditTextFocus();
            if (users.isEmpty()) {
                hidePopupView();
            } else {
                showPopupView();
                mConfirmButton.setEnabled(true);
                mConfirmButton.setText(getString(R.string.confirm, users.size()));
            }
        }
    }

    private void initLayout() {
        // One free slot per allowed selection, so at most mMaxChoosedUsers avatars can be shown.
        for (int i = 0; i < mMaxChoosedUsers; i++) {
            addPlaceholderImageView(i);
        }
    }
    private void addPlaceholderImageView(int pos) {
        ImageView imageView = new ImageView(this);
        // A null tag marks a free slot; a filled slot holds its User as the tag.
        imageView.setTag(null);
        imageView.setImageResource(R.drawable.round_photo_cover);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mImageAvatarInHorizontalLayoutWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        // Every slot except the first gets a left gap, keeping the row flush on the left.
        if (pos != 0) {
            layoutParams.setMargins(mImageAvatarInHorizontalPadding, 0, 0, 0);
        }
        mHorizontalLayout.addView(imageView, pos, layoutParams);
    }

    private void setPlaceholderImageView(User user) {
        int childCount = mHorizontalLayout.getChildCount();
        ImageView emptyPlaceholder = null;
        // Filled slots always form a prefix of the row, because filling takes the first free slot
        // and clearing appends a new free slot at the end. That is why stopping at the first free
        // slot cannot miss a slot that already holds this user.
        for (int i = 0; i < childCount; i++) {
            ImageView imageView = (ImageView) mHorizontalLayout.getChildAt(i);
            if (imageView.getTag() == null) {
                emptyPlaceholder = imageView;
                break;
            } else {
                if (imageView.getTag().equals(user)) {
                    return;
                }
            }
        }
        VoipLog.d("setPlaceholderImageView emptyPlaceholder == " + emptyPlaceholder);
        // When every slot is already filled, nothing is shown for this user.
        if (emptyPlaceholder != null) {
            emptyPlaceholder.setTag(user);
            if (!TextUtils.isEmpty(user.getAvatarUrl())) {
                HttpImage hi = new HttpImage(user.getAvatarUrl());
                hi.filter = new RoundAvatarFilter();
                hi.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
                mImageWorker.loadImage(hi, emptyPlaceholder);
            } else {
                emptyPlaceholder.setImageResource(R.drawable.default_avatar);
            }
            // Tapping an avatar hands its user back to the adapter's changeSeletedState.
            emptyPlaceholder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User user = (User)v.getTag();
                    mAdapter.changeSeletedState(user);
                }
            });
        }
    }
    private void clearPlaceholderImageView(User user) {
        int childCount = mHorizontalLayout.getChildCount();
        ImageView targetPlaceholder = null;
        // removePos is never changed from 0, so after any removal the new first slot has its left
        // margin reset.
        int removePos = 0;
        for (int i = 0; i < childCount; i++) {
            ImageView imageView = (ImageView) mHorizontalLayout.getChildAt(i);
            if (imageView.getTag() != null && imageView.getTag().equals(user)) {
                targetPlaceholder = imageView;
                removePos = 0;
                break;
            }
        }
        VoipLog.d("clearPlaceholderImageView targetPlaceholder == " + targetPlaceholder);
        if (targetPlaceholder != null) {
            // Example with three slots [A, B, free]: removing A leaves [B, free], B's margin is
            // zeroed, and a free slot is appended at index 2 with a left gap, giving [B, free,
            // free].
            mHorizontalLayout.removeView(targetPlaceholder);
            if (removePos == 0) {
                View firstChild = mHorizontalLayout.getChildAt(0);
                if (firstChild != null && firstChild.getLayoutParams() != null) {
                    LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) firstChild.getLayoutParams();
                    layoutParam.setMargins(0, 0, 0, 0);
                }
            }
            addPlaceholderImageView(mHorizontalLayout.getChildCount());
        }
    }

    private void forceLoseEditTextFocus() {
        mSearchEditText.clearFocus();
        //close the input method
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is only asked to hide when the input method reports that it is active.
        boolean isOpen = imm.isActive();
        if (isOpen) {
            imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    private void refreshData() {
        // Only one load runs at a time; a request made during a load is deferred until that load
        // finishes.
        if (mIsLoading)
            mPendingNewQuery = true;
        else
            AsyncTaskUtils.exe(new FetchUsersQueryTask());
    }

    public void onEvent(VtalkEvent.UserCacheChangeEvent event) {
        // Removing before posting merges bursts of cache events into one refresh, which runs on
        // the global UI handler where AsyncTask has to be started.
        GlobalData.globalUIHandler.removeCallbacks(mRefreshTask);
        GlobalData.globalUIHandler.post(mRefreshTask);
    }

    private Runnable mRefreshTask = new Runnable() {
        @Override
        public void run() {
            refreshData();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The popup window is dismissed here as well, and the image worker is stopped so no
        // further loads go into this activity's views.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        mImageWorker.stop();
    }

    private String getSearchKeyWord() {
        // Trimmed, so text made only of spaces counts as empty.
        return mSearchEditText.getText().toString().trim();
    }

    private void startSearch() {
        String searchKey = getSearchKeyWord();
        // An empty key cancels any pending debounced search and any running query, then shows the
        // full list with the index bar.
        if (TextUtils.isEmpty(searchKey)) {
            mHandler.removeMessages(MSG_START_SEARCH);
            cancelQueryTask();
            if (mAllFriendUsers != null) {
                // The loading footer stays visible if the first full load is still in progress.
                mLoadingFooterView.setVisibility(View.GONE);
            }
            mCurrentSearchKey = "";
            mNoSearchTv.setVisibility(View.GONE);
            mClearBtn.setVisibility(View.GONE);
            mListView.showIndexBar();
            mAdapter.setSearchKey(mCurrentSearchKey);
            notifyAdapter();
        } else if (!TextUtils.equals(mCurrentSearchKey, searchKey)) {
            mListView.hideIndexBar();
            mClearBtn.setVisibility(View.VISIBLE);
            Message message = mHandler.obtainMessage();
            message.what = MSG_START_SEARCH;
            mHandler.sendMessageDelayed(message, 300);
        }
    }

    private void search(final String keyword) {
        // The key is set before the task runs, so notifyAdapter already points at
        // mSearchedResultList, which onPreExecute sets to null until results arrive.
        cancelQueryTask();
        mCurrentSearchKey = keyword;
        mAdapter.setSearchKey(mCurrentSearchKey);
        mQueryTask = new AsyncTask<Void, Void, ArrayList<User>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mNoSearchTv.setVisibility(View.GONE);
                mSearchedResultList = null;
                mLoadingFooterView.setVisibility(View.VISIBLE);
            }

            @Override
            protected ArrayList<User> doInBackground(Void... params) {
                Set<Integer> userTypes = new HashSet<Integer>();
                userTypes.add(2);
                // The query is limited to user type 2 and the given keyword.
                ArrayList<User> list = SearchUserDao.getInstance().query(keyword, userTypes);
                ArrayList<User> ret = new ArrayList<User>();
                String myPhoneNumber = VTAccountManager.getInstance().getPhoneNumber();
                for (User u : list) {
                    if (u == null)
                        continue;
                    // Applies the same exclusions as FetchUsersQueryTask: the account's own number
                    // and voip ids in mBlackListUsers.
                    if (u.getPhoneNumber() == null || !u.getPhoneNumber().contains(myPhoneNumber)) {
                        if (mBlackListUsers != null && mBlackListUsers.contains(u.getVoipIDAsString())) {
                            continue;
                        }
                        ret.add(u);
                    }
                }
                Collections.sort(ret, new Comparator<User>() {
                    @Override
					public int compare(User lhs, User rhs) {
                        return UserCache.compareUser(lhs, rhs);
                    }
                });
                return ret;
            }

            @Override
            protected void onPostExecute(ArrayList<User> result) {
                super.onPostExecute(result);
                mLoadingFooterView.setVisibility(View.GONE);
                mSearchedResultList = result;
                notifyAdapter();
                if (result == null || result.isEmpty()) {
                    mNoSearchTv.setVisibility(View.VISIBLE);
                    // The empty-result message shows the keyword highlighted in light red.
                    CommonUtils.highlightKeyword(
                            mNoSearchTv, getString(R.string.no_search_result, keyword), keyword,
                            getResources().getColor(R.color.light_red));
                }
            }

        };
        AsyncTaskUtils.exe(mQueryTask);
    }

    private void notifyAdapter() {
        // The adapter shows the full list for an empty key and the search results otherwise;
        // either may be null before its task finishes.
        if (TextUtils.isEmpty(mCurrentSearchKey)) {
            mAdapter.setUserList(mAllFriendUsers);
        } else {
            mAdapter.setUserList(mSearchedResultList);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void cancelQueryTask() {
        // Only a task in the RUNNING state is cancelled; a task that is still pending or already
        // finished is left alone.
        if (mQueryTask != null && mQueryTask.getStatus() == AsyncTask.Status.RUNNING) {
            mQueryTask.cancel(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back exits when the search field has text, is not focused, or the popup row was never
        // built; an empty, focused field only moves focus to the row.
        if (!TextUtils.isEmpty(mSearchEditText.getText().toString()) || !mSearchEditText.isFocused() || mHorizontalLayout == null) {
            super.onBackPressed();
        } else {
            mHorizontalLayout.requestFocus();
        }
    }


    private class FetchUsersQueryTask extends AsyncTask<Boolean, ArrayList<User>, ArrayList<User>> {

        /**
         * Each task builds its own index, so a half-built one never replaces mIndex while the list
         * still shows older data.
         */
        private ArrayList<String> mFetchedIndex = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
            mIsLoading = true;
            // The loading footer appears only for the first load; later reloads keep the current
            // list on screen.
            if (mAllFriendUsers == null) {
                mLoadingFooterView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<User> doInBackground(Boolean... booleans) {
            String myPhoneNumber = VTAccountManager.getInstance().getPhoneNumber();
            ArrayList<User> userList = UserCache.getInstance().getAllFirendUser();
            if (userList != null && !userList.isEmpty()) {
                for (int i = 0; i < userList.size(); i++) {
                    User user = userList.get(i);
                    boolean block = false;
                    block = (mBlackListUsers != null && mBlackListUsers.contains(user.getVoipIDAsString()));
                    if (block || (user.getPhoneNumber() != null && user.getPhoneNumber().contains(myPhoneNumber))) {
                        // Stepping i back after a removal makes the loop check the element that
                        // moved into slot i.
                        userList.remove(i);
                        i--;
                    }
                }
            }
            Collections.sort(userList, new Comparator<User>() {
                @Override
				public int compare(User lhs, User rhs) {
                    return UserCache.compareUser(lhs, rhs);
                }
            });
            // One letter per user, taken after sorting and upper-cased, so mIndex[k] matches list
            // row k.
            for (User user : userList) {
                char letter = PinyinUtils.getFirstLetterByName(
                        user.getDisplayName());
                mFetchedIndex.add(String.valueOf(letter).toUpperCase());
            }
            return userList;
        }

        @Override
        protected void onPostExecute(ArrayList<User> result) {
            if (result != null) {
                // mIsLoading is cleared only here, inside the non-null branch.
                mIsLoading = false;
                mLoadingFooterView.setVisibility(View.GONE);
                mAllFriendUsers = result;
                mIndex = mFetchedIndex;
                // With no friends the search area and index bar are hidden and the "no friend"
                // footer is shown.
                if (mAllFriendUsers == null || mAllFriendUsers.size() <= 0) {
                    mEmptyFooterView.setVisibility(View.VISIBLE);
                    mListView.hideIndexBar();
                    mSearchArea.setVisibility(View.GONE);
                } else {
                    mEmptyFooterView.setVisibility(View.GONE);
                    mListView.showIndexBar();
                    mSearchArea.setVisibility(View.VISIBLE);
                }
                if (mAdapter != null) {
                    notifyAdapter();
                }
                // Runs the one load that was requested while this one was running.
                if (mPendingNewQuery) {
                    mPendingNewQuery = false;
                    refreshData();
                }
            }
        }
    }
}
