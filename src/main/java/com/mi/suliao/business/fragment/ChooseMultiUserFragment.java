/*
 * Shows the user's friends in an alphabetically indexed list with a search box, lets the user pick
 * up to a maximum number of them, and hands the picks back through a FragmentDataListener.
 * createView reads the arguments, builds the list and calls refreshData, whose FetchUsersQueryTask
 * filters, sorts and letter-indexes the friends in the background. Typing goes through
 * startSearch, a 300 ms delayed handler message and search, which runs a separate query task.
 * notifyAdapter picks the full list or the search result depending on mCurrentSearchKey. Adapter
 * selection callbacks open or close a bottom popup strip of avatar slots, and cache-change events
 * trigger a reload.
 */
package com.mi.suliao.business.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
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
import com.mi.suliao.business.utils.FragmentNaviUtils;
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

/**
 * Acts as its own text watcher, click, scroll and adapter-choice listener, so every one of these
 * callbacks runs on the UI thread against the shared fields below.
 */
public class ChooseMultiUserFragment extends VoipBaseFragment
        implements TextWatcher, View.OnClickListener,
        AbsListView.OnScrollListener, ChooseMultiUsersAdapter.OnChooseItemListener, FragmentListener {
    /**
     * The only message code mHandler handles; it carries the delayed search that startSearch
     * schedules.
     */
    private final int MSG_START_SEARCH = 0;
    /**
     * Set only by initDataResult; it is echoed back unchanged in every onFragmentResult call so
     * the receiver can tell which request finished.
     */
    private int mRequestCode;
    private FragmentDataListener mDataListener;
    private View mRootView;
    private RelativeLayout mLayout;
    private VoipTitleBar mTitleBar;
    private EditText mSearchEditText;
    private ImageView mClearBtn;
    private TextView mNoSearchTv;
    private IndexableListView mListView;
    /**
     * Made visible while the bottom popup is shown and hidden again by hidePopupView.
     */
    private View mEmptyPopUp;
    private View mLoadingFooterView;
    private ViewGroup mEmptyFooterView;
    private View mSearchArea;

    private ChooseMultiUsersAdapter mAdapter;

    private ImageWorker mImageWorker;

    /**
     * The filtered and sorted friend list from the last finished load; it stays null until the
     * first load completes, which is how onPreExecute decides whether to show the loading footer.
     */
    private ArrayList<User> mAllFriendUsers;

    /**
     * Uppercase first letter of each user, kept parallel to mAllFriendUsers so that index i is the
     * letter of user i; onScroll reads it by list position.
     */
    private ArrayList<String> mIndex = new ArrayList<String>();

    /**
     * The keyword of the last search started; null or empty means the full friend list is on
     * screen.
     */
    private String mCurrentSearchKey;

    private TextView mFloatingIndex;

    /**
     * Result of the latest search; search sets it to null when it starts and fills it when the
     * query task finishes.
     */
    private ArrayList<User> mSearchedResultList;

    /**
     * The current search task, kept so a newer search or a cleared box can cancel it.
     */
    private AsyncTask<Void, Void, ArrayList<User>> mQueryTask;

    /**
     * Together with mPendingNewQuery this merges reload requests: a request made during a load
     * only sets the pending flag, and the running load then starts exactly one more.
     */
    private volatile boolean mIsLoading = false;

    private volatile boolean mPendingNewQuery = false;

    private boolean mLayoutInited = false;

    /**
     * Comes from the "maxChoosedUsers" argument (3 if absent) and is also the number of avatar
     * slots in the popup strip.
     */
    private int mMaxChoosedUsers;

    /**
     * Holds dp until createView converts it to pixels in place; for example 37 dp on a density-2.0
     * screen becomes 74 px.
     */
    private int mImageAvatarInHorizontalLayoutWidth = 37;

    private int mImageAvatarInHorizontalPadding = 17;

    private HorizontalScrollView mHorizontalScrollView;

    private LinearLayout mHorizontalLayout;

    private TextView mConfirmButton;

    private PopupWindow mPopupWindow;

    private View mPopupView;

    private View mSelected;

    /**
     * Voip IDs excluded from both the full list and search results; createView replaces it with
     * the "filterUsers" argument, which may be null, and both filters check for that.
     */
    private ArrayList<String> mBlackListUsers = new ArrayList<String>();

    /**
     * Reads the search box text when the message is delivered, not when it was sent, so a delayed
     * search always uses the latest text.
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

    private SectionIndexer mSectionIndexer = new SectionIndexer() {

        @Override
        public Object[] getSections() {
            // One section per character of the section string, so a section number is simply a
            // character position in that string.
            String[] sections = new String[new String("搜ABCDEFGHIJKLMNOPQRSTUVWXYZ#").length()];
            for (int i = 0; i < new String("搜ABCDEFGHIJKLMNOPQRSTUVWXYZ#").length(); i++)
                sections[i] = String.valueOf(new String("搜ABCDEFGHIJKLMNOPQRSTUVWXYZ#").charAt(i));
            return sections;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            if (mAdapter.getUserList() != null) {
                for (int i = sectionIndex; i >= 0; i--) {
                    if (i == 0) {
                        return i;
                    }
                    for (int j = 0; j < mAdapter.getUserList().size(); j++) {
                        User user = mAdapter.getUserList().get(j);
                        char firstLetter = PinyinUtils.getFirstLetterByName(user.getName());

                        if (String.valueOf(new String("搜ABCDEFGHIJKLMNOPQRSTUVWXYZ#").charAt(i)).equalsIgnoreCase(
                                String.valueOf(firstLetter))) {
                            return j + mListView.getHeaderViewsCount();
                        }
                    }
                }
            }
            return 0;

        }

        @Override
        public int getSectionForPosition(int position) {
            if (position >= mListView.getHeaderViewsCount()) {
                if (mAdapter.getUserList() != null && !mAdapter.getUserList().isEmpty()) {
                    User user = mAdapter.getUserList().get(position - mListView.getHeaderViewsCount());
                    char firstLetter = PinyinUtils.getFirstLetterByName(user.getName());
                    return new String("搜ABCDEFGHIJKLMNOPQRSTUVWXYZ#").indexOf(firstLetter);
                } else {
                    return 0;
                }
            } else {
                return position;
            }

        }

    };

    /**
     * Must be called before the user confirms or goes back; without it no result is delivered,
     * although the fragment still pops itself.
     */
    public void initDataResult(int requestCode, FragmentDataListener listener) {
        mRequestCode = requestCode;
        mDataListener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.editSearch:
                mSearchEditText.requestFocus();
                break;
            case R.id.clear_btn:
                mSearchEditText.setText("");
                break;
            // Sends the adapter's selected users under "selectedUsers" with RESULT_OK and then
            // pops the fragment; the case falls through into default, which does nothing.
            case R.id.confirm_button: {
                if (mDataListener != null) {
                    Bundle data = new Bundle();
                    data.putParcelableArrayList("selectedUsers", mAdapter.getSelectedUsers());
                    mDataListener.onFragmentResult(mRequestCode, Activity.RESULT_OK, data);
                }
                finish();
            }
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // Currently in a layout without a container, so no
            // reason to create our view.
            return null;
        }
        mRootView = inflater.inflate(R.layout.fragment_choose_multi_users, container, false);
        createView();

        blockEvent(mRootView);

        // Registered here and unregistered in onDestroy, so onEvent only reloads while the
        // fragment exists.
        EventBus.getDefault().register(this);
        return mRootView;
    }

    @SuppressLint("InflateParams")
    public void createView() {
        mLayout = (RelativeLayout)mRootView.findViewById(R.id.rl_root);

        // Relies on getArguments() being non-null; the fragment has to be created with an
        // arguments bundle.
        mBlackListUsers = getArguments().getStringArrayList("filterUsers");

        mMaxChoosedUsers = getArguments().getInt("maxChoosedUsers", 3);

        mImageAvatarInHorizontalLayoutWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mImageAvatarInHorizontalLayoutWidth, getResources().getDisplayMetrics());
        mImageAvatarInHorizontalPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mImageAvatarInHorizontalPadding, getResources().getDisplayMetrics());

        mImageWorker = new ImageWorker(getActivity());
        mImageWorker.setImageCache(ImageCacheManager.get(getActivity(), "common_image_cache_2"));
        getActivity().closeOptionsMenu();
        mTitleBar = (VoipTitleBar)mRootView.findViewById(R.id.title_bar);
        // Going back hides the keyboard, dismisses the popup so it does not outlive the fragment,
        // reports RESULT_CANCELED with null data, and pops.
        mTitleBar.setBackBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forceLoseEditTextFocus();
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                if (mDataListener != null) {
                    mDataListener.onFragmentResult(mRequestCode, Activity.RESULT_CANCELED, null);
                }
                finish();
            }
        });
        int resId = R.string.choose_multi_users_title_text;
        mTitleBar.setTitle(resId);
        mTitleBar.getRightImageBtn().setVisibility(View.GONE);

        mEmptyPopUp = mRootView.findViewById(R.id.empty);
        mEmptyPopUp.setVisibility(View.GONE);

        // The search header is added as a list header, so it scrolls with the rows and counts in
        // getHeaderViewsCount, the offset that the indexer and onScroll subtract.
        View searchHeader = LayoutInflater.from(getActivity()).inflate(R.layout.search_edit_text, null);
        mSearchEditText = (EditText)searchHeader.findViewById(R.id.editSearch);
        mSearchEditText.addTextChangedListener(this);
        mSearchEditText.setOnClickListener(this);

        mClearBtn = (ImageView)searchHeader.findViewById(R.id.clear_btn);
        mClearBtn.setOnClickListener(this);
        mClearBtn.setVisibility(View.GONE);
        mNoSearchTv = (TextView)searchHeader.findViewById(R.id.no_search_tv);
        mNoSearchTv.setVisibility(View.GONE);
        mSearchArea = searchHeader.findViewById(R.id.btnSearch);
        // A single footer holds both the loading view and the empty-state view; they are only
        // shown or hidden, never removed.
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null);
        mLoadingFooterView = footerView.findViewById(R.id.loading_familiar_search);
        mLoadingFooterView.setVisibility(View.GONE);

        mEmptyFooterView = (ViewGroup)footerView.findViewById(R.id.rl_empty);
        TextView textView = (TextView)mEmptyFooterView.findViewById(R.id.empty);
        textView.setText(getString(R.string.empty_invite_friend_tips));
        Drawable top = getResources().getDrawable(R.drawable.ic_new_tips);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);

        mListView = (IndexableListView)mRootView.findViewById(R.id.list_view);
        mListView.setDivider(null);
        mListView.setOnScrollListener(this);
        mListView.addHeaderView(searchHeader);
        mListView.addFooterView(footerView);
        mListView.setOnTouchFocusClearListener(new IndexableListView.OnTouchEventFocusListener() {

            @Override
            public void onTouchClearFocus() {
                forceLoseEditTextFocus();
            }

        });
        mFloatingIndex = (TextView)mRootView.findViewById(R.id.tv_float_index);
        mAdapter = new ChooseMultiUsersAdapter(getActivity());
        mAdapter.setImageWorker(mImageWorker, mImageWorker.avatarBmpCache);
        mAdapter.setOnChooseItemListener(this);
        mAdapter.setMaxChoosed(mMaxChoosedUsers);
        mListView.setSectionIndexer(mSectionIndexer);
        mListView.enableHighlightIndexBar(true);
        // The adapter handles row clicks itself and reports selection changes back through
        // onChooseItem and onAntiChooseItem.
        mListView.setOnItemClickListener(mAdapter);
        mListView.setAdapter(mAdapter);
        // Starts the first load; later loads come from cache-change events.
        refreshData();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit goes through startSearch, which decides whether to clear the search or
        // schedule a delayed one.
        startSearch();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        forceLoseEditTextFocus();
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            mImageWorker.pause();
        } else {
            mImageWorker.resume();
        }
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            View v = getActivity().getCurrentFocus();
            if (v != null) {
                v.clearFocus();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (TextUtils.isEmpty(mCurrentSearchKey)) {
            int headerCount = mListView.getHeaderViewsCount();
            if (firstVisibleItem < headerCount) {
                mFloatingIndex.setVisibility(View.GONE);
            } else {
                int pos = firstVisibleItem - headerCount;
                if (mIndex.size() > pos && !TextUtils.isEmpty(mIndex.get(pos))) {
                    mFloatingIndex.setVisibility(View.VISIBLE);
                    mFloatingIndex.setText(mIndex.get(pos));
                }
            }
        }
    }

    /**
     * 显示底部的选框
     */
    private void showPopupView() {
        // The popup content is built only when mPopupView is null; hidePopupView nulls it, so the
        // next selection rebuilds the strip with fresh empty slots from initLayout.
        if (mPopupView == null) {
            mPopupView = LayoutInflater.from(getActivity()).inflate(R.layout.config_timing_message_bottom, null);
            mSelected = mPopupView.findViewById(R.id.bg_selected);
            mSelected.setVisibility(View.VISIBLE);
            mHorizontalScrollView = (HorizontalScrollView)mPopupView.findViewById(R.id.scroll_view);
            mConfirmButton = (TextView)mPopupView.findViewById(R.id.confirm_button);
            mConfirmButton.setOnClickListener(this);
            mHorizontalLayout = (LinearLayout)mPopupView.findViewById(R.id.horizontal_layout);
            initLayout();
            mSelected.setVisibility(View.VISIBLE);
        }
        // Created and shown once per show cycle; later calls while it exists only refresh the
        // confirm button from the callers.
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(mPopupView,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED); // 软键盘不会挡着popupwindow
            mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            mLayout = (RelativeLayout)mRootView.findViewById(R.id.rl_root);
            View parent = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_choose_multi_users, null);
            mPopupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            // Shown alongside the popup and hidden again in hidePopupView.
            mEmptyPopUp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏底部的选框
     */
    private void hidePopupView() {
        // Besides closing the popup, this puts the list height back to MATCH_PARENT and drops the
        // strip view so it is rebuilt on the next selection.
        mEmptyPopUp.setVisibility(View.GONE);
        if (mPopupView != null) {
            mSelected.setVisibility(View.GONE);
            mPopupView = null;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mListView.getLayoutParams();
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
                mConfirmButton.setText(getString(R.string.confirm_multi_text, users.size()));
                GlobalData.globalUIHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mHorizontalScrollView.scrollBy(mImageAvatarInHorizontalLayoutWidth
                                + mImageAvatarInHorizontalPadding, 0);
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
            clearPlaceholderImageView(user);
            forceLoseEditTextFocus();
            if (users.isEmpty()) {
                hidePopupView();
            } else {
                showPopupView();
                mConfirmButton.setEnabled(true);
                mConfirmButton.setText(getString(R.string.confirm_multi_text, users.size()));
            }
        }
    }

    /**
     * Creates one empty slot for each allowed selection, so the strip always holds
     * mMaxChoosedUsers slots.
     */
    private void initLayout() {
        for (int i = 0; i < mMaxChoosedUsers; i++) {
            addPlaceholderImageView(i);
        }

    }

    /**
     * 增加一个空的占位imageview
     * 
     * @param pos
     */
    private void addPlaceholderImageView(int pos) {
        // A null tag marks a slot as empty; setPlaceholderImageView and clearPlaceholderImageView
        // both depend on this.
        ImageView imageview = new ImageView(getActivity());
        imageview.setTag(null);
        imageview.setImageResource(R.drawable.default_avatar);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                mImageAvatarInHorizontalLayoutWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        // Each slot except the first gets a left margin so that avatars are spaced by the padding.
        if (pos != 0) {
            param.setMargins(mImageAvatarInHorizontalPadding, 0, 0, 0);
        }
        mHorizontalLayout.addView(imageview, pos, param);
    }

    /**
     * 在第一个空的占位imageview上显示用户头像
     * 
     * @param user
     */
    private void setPlaceholderImageView(User user) {
        // Scans the slots left to right. It returns early if the user already sits in a filled
        // slot before the first empty one; otherwise it uses the first empty slot. When every slot
        // is filled, nothing changes. Matching uses User.equals on the tag.
        int count = mHorizontalLayout.getChildCount();
        ImageView emptyPlaceholder = null;
        for (int i = 0; i < count; i++) {
            ImageView current = (ImageView)mHorizontalLayout.getChildAt(i);
            if (current.getTag() != null) {
                if (current.getTag().equals(user)) {
                    return;
                }
            } else {
                emptyPlaceholder = current;
                break;
            }
        }
        VoipLog.d("setPlaceholderImageView emptyPlaceholder == " + emptyPlaceholder);
        if (emptyPlaceholder != null) {
            emptyPlaceholder.setTag(user);
            if (!TextUtils.isEmpty(user.getAvatarUrl())) {
                HttpImage hi = new HttpImage(user.getAvatarUrl());
                hi.filter = new RoundAvatarFilter();
                hi.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
                mImageWorker.loadImage(hi, emptyPlaceholder);
            } else {
                emptyPlaceholder.setImageResource(R.drawable.default_avatar_round);
            }
            // Tapping a filled avatar toggles that user in the adapter, which then calls
            // onAntiChooseItem and frees this slot.
            emptyPlaceholder.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    User chooseUser = (User)v.getTag();
                    mAdapter.changeSeletedState(chooseUser);
                }
            });
        }
    }

    /**
     * 清除某个占位的图片
     * 
     * @param user
     */
    private void clearPlaceholderImageView(User user) {
        // Finds the slot tagged with the user, removes it, clears the left margin of whatever slot
        // is now first, and appends a new empty slot at the end. This keeps the slot count
        // constant and filled slots packed to the left. Example: [A, B, empty] minus A gives [B,
        // empty, empty], with B's margin set to zero.
        int count = mHorizontalLayout.getChildCount();
        ImageView targetPlaceholder = null;
        int removePos = 0;
        for (int i = 0; i < count; i++) {
            ImageView current = (ImageView)mHorizontalLayout.getChildAt(i);
            if (current.getTag() != null) {
                if (current.getTag().equals(user)) {
                    targetPlaceholder = current;
                    removePos = 0;
                    break;
                }
            }
        }
        VoipLog.d("clearPlaceholderImageView targetPlaceholder == " + targetPlaceholder);
        if (targetPlaceholder != null) {
            mHorizontalLayout.removeView(targetPlaceholder);
            if (removePos == 0) {
                View headView = mHorizontalLayout.getChildAt(0);
                if (headView != null) {
                    if (headView.getLayoutParams() != null) {
                        LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams)headView.getLayoutParams();
                        layoutParam.setMargins(0, 0, 0, 0);
                    }
                }
            }
            // Appending at childCount (never 0 at this point) gives the new slot the usual left
            // margin.
            addPlaceholderImageView(mHorizontalLayout.getChildCount());
        }
    }

    /**
     * 强制让搜索输入框失去焦点
     */
    private void forceLoseEditTextFocus() {
        // Clears focus and hides the soft keyboard only when the input method manager reports
        // itself active.
        mSearchEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isOpen = imm.isActive();
        if (isOpen) {
            imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Background load of the friend list. The index built in doInBackground is passed to the UI
     * thread through mNewIndex and published together with the list in onPostExecute.
     */
    private class FetchUsersQueryTask extends AsyncTask<Boolean, ArrayList<User>, ArrayList<User>> {
        private ArrayList<String> mNewIndex;

        /**
         * The loading footer appears only before the first load, so later reloads keep the current
         * list on screen.
         */
        protected void onPreExecute() {
            mIsLoading = true;
            if (mAllFriendUsers == null) {
                mLoadingFooterView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<User> doInBackground(Boolean... booleans) {
            //remove ourself's phone number
            String contactPhoneNumber = VTAccountManager.getInstance().getPhoneNumber();
            ArrayList<User> userList = UserCache.getInstance().getAllFirendUser();
            if (userList != null && !userList.isEmpty()) {
                // i advances only when nothing was removed, because removing shifts the next user
                // into slot i. Example: removing index 1 of [a, b, c] leaves c at index 1, which
                // is checked next.
                for (int i = 0; i < userList.size();) {
                    User user = userList.get(i);
                    if ((mBlackListUsers != null && mBlackListUsers.contains(user.getVoipIDAsString()))
                            || (user.getPhoneNumber() != null && user.getPhoneNumber().contains(contactPhoneNumber))) {
                        userList.remove(i);
                    } else {
                        i++;
                    }
                }
            }
            Collections.sort(userList, new Comparator<User>() {
                @Override
                public int compare(User lhs, User rhs) {
                    return UserCache.compareUser(lhs, rhs);
                }
            });
            // Built after sorting so that each letter sits at the same position as its user.
            ArrayList<String> index = new ArrayList<String>();
            for (User user : userList) {
                char firstLetter = PinyinUtils.getFirstLetterByName(user.getDisplayName());
                index.add(String.valueOf(firstLetter).toUpperCase());
            }
            mNewIndex = index;
            return userList;
        }

        @Override
        protected void onPostExecute(ArrayList<User> result) {
            if (result != null) {
                // The loading flag and index are updated before the detach check, so a later
                // refreshData is not blocked even when the view has gone.
                mIsLoading = false;
                mIndex = mNewIndex;
                if (isDetached() || getActivity() == null) {
                    return;
                }
                mLoadingFooterView.setVisibility(View.GONE);
                mAllFriendUsers = result;
                // An empty list hides the index bar and the search area and shows the empty-invite
                // tip instead.
                if (mAllFriendUsers == null || mAllFriendUsers.size() <= 0) {
                    mEmptyFooterView.setVisibility(View.VISIBLE);
                    mListView.hideIndexBar();
                    mSearchArea.setVisibility(View.GONE);
                } else {
                    mEmptyFooterView.setVisibility(View.GONE);
                    mListView.showIndexBar();
                    mSearchArea.setVisibility(View.VISIBLE);
                }
                // notifyAdapter shows the new list only if no search is active; otherwise it is
                // stored and used once the search is cleared.
                if (mAdapter != null)
                    notifyAdapter();
                // Runs the single reload that was requested while this load was in progress.
                if (mPendingNewQuery) {
                    mPendingNewQuery = false;
                    refreshData();
                }
            }
        }
    }

    /**
     * Starts a load now, or marks one as pending if a load is already running; several requests
     * during one load collapse into one follow-up.
     */
    private void refreshData() {
        if (mIsLoading) {
            mPendingNewQuery = true;
        } else {
            AsyncTaskUtils.exe(new FetchUsersQueryTask());
        }
    }

    /**
     * A single shared instance, so removeCallbacks in onEvent can drop a refresh that is already
     * queued.
     */
    private final Runnable mRefreshTask = new Runnable() {
        @Override
        public void run() {
            refreshData();
        }
    };

    public void onEvent(VtalkEvent.UserCacheChangeEvent actionEvent) {
        // A burst of cache-change events leaves at most one queued refresh, which then runs on the
        // UI handler.
        GlobalData.globalUIHandler.removeCallbacks(mRefreshTask);
        GlobalData.globalUIHandler.post(mRefreshTask);
    }

    public void onDestroy() {
        super.onDestroy();
        // Ends event delivery and dismisses a still-showing popup, because the popup window is not
        // part of the fragment's view.
        EventBus.getDefault().unregister(this);
        if (mPopupWindow != null && mPopupWindow.isShowing())
            mPopupWindow.dismiss();
        mImageWorker.stop();
    }

    private String getSearchKeyWord() {
        return mSearchEditText.getText().toString().trim();
    }

    /**
     * An empty keyword cancels the scheduled message and any running query, resets the key to ""
     * and shows the full list with its index bar. A new non-empty keyword hides the index bar and
     * schedules the search 300 ms later. A keyword equal to the current search does nothing.
     */
    private void startSearch() {
        final String keyword = getSearchKeyWord();
        if (TextUtils.isEmpty(keyword)) {
            mHandler.removeMessages(MSG_START_SEARCH);
            cancelQueryTask();
            if (mAllFriendUsers != null) {
                mLoadingFooterView.setVisibility(View.GONE);
            }
            mCurrentSearchKey = "";
            mNoSearchTv.setVisibility(View.GONE);
            mClearBtn.setVisibility(View.GONE);
            mListView.showIndexBar();
            mAdapter.setSearchKey(mCurrentSearchKey);
            notifyAdapter();
        } else if (!TextUtils.equals(mCurrentSearchKey, keyword)) {
            mListView.hideIndexBar();
            mClearBtn.setVisibility(View.VISIBLE);
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_START_SEARCH;
            mHandler.sendMessageDelayed(msg, 300L);
        }
    }

    private void search(final String keyword) {
        // Sets the key before the query finishes, so any notifyAdapter in between shows
        // mSearchedResultList, which is null until results arrive.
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
                //search friends
                Set<Integer> userTypes = new HashSet<Integer>();
                userTypes.add(2);
                ArrayList<User> list = SearchUserDao.getInstance().query(keyword, userTypes);

                //remove ourself's phone number
                ArrayList<User> userList = new ArrayList<User>();
                String contactPhoneNumber = VTAccountManager.getInstance().getPhoneNumber();
                for (User u : list) {
                    if (u != null) {
                        // The same filters as the full load: null entries, the user's own number
                        // (by substring) and the filter list are skipped.
                        if (u.getPhoneNumber() == null || !u.getPhoneNumber().contains(contactPhoneNumber)) {
                            if (mBlackListUsers == null || !mBlackListUsers.contains(u.getVoipIDAsString())) {
                                userList.add(u);
                            }
                        }
                    }
                }

                Collections.sort(userList, new Comparator<User>() {
                    @Override
                    public int compare(User lhs, User rhs) {
                        return UserCache.compareUser(lhs, rhs);
                    }
                });
                return userList;
            }

            @Override
            protected void onPostExecute(ArrayList<User> result) {
                super.onPostExecute(result);
                mLoadingFooterView.setVisibility(View.GONE);
                mSearchedResultList = result;

                notifyAdapter();
                if (result == null || result.isEmpty()) {
                    mNoSearchTv.setVisibility(View.VISIBLE);
                    CommonUtils.highlightKeyword(mNoSearchTv, getString(R.string.no_towho_search_result, keyword),
                            keyword, getResources().getColor(R.color.blue_light));
                }
            }
        };
        AsyncTaskUtils.exe(mQueryTask);
    }

    private void notifyAdapter() {
        // This is the single place that decides which list the adapter shows; every load and
        // search end goes through it.
        if (TextUtils.isEmpty(mCurrentSearchKey)) {
            mAdapter.setUserList(mAllFriendUsers);
        } else {
            mAdapter.setUserList(mSearchedResultList);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void cancelQueryTask() {
        // Only a running task is cancelled; one that is still queued is left alone.
        if (mQueryTask != null && mQueryTask.getStatus() == AsyncTask.Status.RUNNING) {
            mQueryTask.cancel(true);
        }
    }

    private void finish() {
        FragmentNaviUtils.popFragmentFromStack(getActivity());
    }

    @Override
    public boolean onBackPressed() {
        if (TextUtils.isEmpty(mSearchEditText.getText().toString()) && mSearchEditText.isFocused()
                && mHorizontalLayout != null) {
            mHorizontalLayout.requestFocus();
            return true;
        }
        return false;
    }

    @Override
    public boolean onHomePressed() {
        return false;
    }

}
