/*
 * Shows the phone numbers of one local contact, or of one phone number, as a list with a name and
 * company header, an edit-contact footer and a title-bar popup that adds or removes the contact
 * from the blacklist. Arguments set by openContactDetailFragment pick the data source. createView
 * builds the views, registers a database listener and starts the first AsyncQueryTask through
 * refreshData. Each database change posts another refreshData to the UI thread, where the
 * mIsLoading and mPendingNewQuery flags fold a burst of changes into the running query plus one
 * follow-up. Query results replace mDetailListUsers and mOpenVoipFriends, which DetailListAdapter
 * and updateViews read, and the blacklist tasks write new type bits for that same list back to the
 * database.
 */
package com.mi.suliao.business.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.activity.ImageViewAndDownloadActivity;
import com.mi.suliao.business.adapter.UserProfileImageViewDataAdapter;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.data.ImageViewData;
import com.mi.suliao.business.database.DatabaseDataChangeListener;
import com.mi.suliao.business.database.UserDao;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.manager.ImageCacheManager;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.utils.AvatarUtils;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.PermissionManager;
import com.mi.suliao.business.utils.RoundAvatarFilter;
import com.mi.suliao.business.utils.StaticticsWorkerHelper;
import com.mi.suliao.business.utils.StatisticWorkerKey;
import com.mi.suliao.business.utils.StatisticsWorker;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.business.view.HttpImage;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.VoipTitleBar;
import com.mi.suliao.business.view.dialog.V6AlertDialog;
import com.mi.suliao.contacts.ContactsManager;
import com.mi.suliao.controller.MakeCallController;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.user.BlackListManager;
import com.mi.suliao.user.UserProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Acts as the click listener for the title menu button, the edit-contact footer and the popup's
 * blacklist row; its scroll callbacks are empty.
 */
public class ContactDetailFragment extends BaseTabHostFragment implements
        OnClickListener, OnScrollListener {
    private DetailListAdapter mAdapter;
    private long mTarget;
    private int mBuddyType;
    /**
     * Raw contact id from the arguments; above zero, the query loads every user tied to it,
     * otherwise it looks up mTelephoneNumber alone.
     */
    private long mLocalContactsId;
    private String mTelephoneNumber;
    private ListView mDetailItems;
    private VoipTitleBar mTitleBar;
    private View mFooterView;
    private TextView mBlackTip;
    private View mEditContactView;
    private TextView mName;
    private TextView mCompany;
    private PopupWindow mPopupMenu;
    private View mPopupView;
    /**
     * Sorted users from the last non-empty query; stays null until one arrives, and the adapter
     * treats null as an empty list.
     */
    private ArrayList<User> mDetailListUsers;
    /**
     * Users from mDetailListUsers with a VoIP id above zero, kept in sorted order and replaced
     * together with that list.
     */
    private ArrayList<User> mOpenVoipFriends;
    /**
     * Type bit flags passed in the arguments; the 0x400 bit drives the footer tip, the popup label
     * and which blacklist task runs, and both blacklist tasks overwrite this field.
     */
    private int mUserType;
    private ImageWorker mImageWorker;
    /**
     * Both flags are set and read only on the UI thread, through refreshData, onPreExecute and
     * onPostExecute; mPendingNewQuery records that data changed while a query was running.
     */
    private volatile boolean mIsLoading = false;
    private volatile boolean mPendingNewQuery = false;

    /**
     * Posting to the UI handler keeps refreshData, its loading flags and the AsyncTask start on
     * the main thread, whatever thread reports the change.
     */
    private DatabaseDataChangeListener mDatabaseDataChangeListener = new DatabaseDataChangeListener() {
        @Override
        public void onDatabaseDataChanged(final int type,final HashSet<String> changedIdSet) {
            GlobalData.globalUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshData();
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The worker loads the row avatars through the shared image cache named here.
        mImageWorker = new ImageWorker(getActivity());
        mImageWorker.setImageCache(ImageCacheManager.get(getActivity(), "common_image_cache_2"));
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.contact_info_fragment, container,
                false);
        view.setOnClickListener(null);
        // Consuming every touch on the root keeps taps from reaching views that lie under this
        // fragment in its container.
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mTitleBar = (VoipTitleBar) view.findViewById(R.id.topbar);
        mTitleBar.setTitle(R.string.contact_info_title);
        ImageView rightTopBar = mTitleBar.getRightImageBtn();
        rightTopBar.setVisibility(View.VISIBLE);
        rightTopBar.setImageResource(R.drawable.topbar_more_normal);
        rightTopBar.setOnClickListener(this);
        mTitleBar.setBackBtnOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                // Disabling the button after the first pop keeps a repeated tap from popping a
                // second fragment.
                mTitleBar.setEnableBackButton(false);
            }
        });

        mDetailItems = (ListView) view.findViewById(R.id.api_detail_items);
        mDetailItems.setDivider(null);
        mDetailItems.setOnScrollListener(this);

        // Without arguments these fields keep their zero and null defaults.
        if(getArguments() != null) {
            mTarget = getArguments().getLong("extra_target");
            mBuddyType = getArguments().getInt("extra_buddy_type");
            mLocalContactsId = getArguments().getLong("extra_local_contact_id");
            mTelephoneNumber = getArguments().getString("extra_telephone_number");
            mUserType = getArguments().getInt("extra_user_type");
        }

        View headerView = inflater.inflate(R.layout.api_list_vewi, null);
        mName = (TextView)headerView.findViewById(R.id.contact_info_name);
        mCompany = (TextView)headerView.findViewById(R.id.contact_info_company);
        mFooterView = inflater.inflate(R.layout.list_foot_edit_contact, null);
        mEditContactView = mFooterView.findViewById(R.id.edit_contact_info);
        mEditContactView.setOnClickListener(this);
        mBlackTip = (TextView)mFooterView.findViewById(R.id.black_tip);
        // 0x400 marks a blacklisted user
        if ((mUserType & 0x400) == 0x400) {
            mBlackTip.setVisibility(View.VISIBLE);
        } else {
            mBlackTip.setVisibility(View.GONE);
        }

        // Header and footer are added before setAdapter, which ListView requires on platform
        // versions before 4.4.
        mDetailItems.addHeaderView(headerView);
        mDetailItems.addFooterView(mFooterView);
        mAdapter = new DetailListAdapter(getActivity());
        mDetailItems.setAdapter(mAdapter);
        // The popup must exist before any title-button click reads mPopupMenu.
        initPopupMenu();
        // The first query starts here; the listener registered next keeps the list current and is
        // removed in onDestroy.
        refreshData();
        UserDao.getInstance().addDatabaseDataChangeListener(mDatabaseDataChangeListener);
        return view;
    }

    /**
     * Called only after a non-empty result, so the first user exists; after sorting it has the
     * highest type and, among equal types, the latest contact time, and its name and company fill
     * the header.
     */
    private void updateViews(){
        if (mDetailListUsers.size() > 0 && mDetailListUsers.get(0) != null) {
            mName.setText(VTPhoneNumUtils.formatPhoneNum(mDetailListUsers.get(0).getName()));
            if (TextUtils.isEmpty(mDetailListUsers.get(0).getCompany())) {
                mCompany.setVisibility(View.GONE);
            } else {
                mCompany.setVisibility(View.VISIBLE);
                mCompany.setText(mDetailListUsers.get(0).getCompany());
            }
        }

        if (mOpenVoipFriends.size() > 0){
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        VoipLog.v("pull user by phoneNum:" );
        // Each resume requests a user update by phone number and counts one view of this screen in
        // statistics.
        UserProfileManager.getInstance().postUserUpdateRequestByPhoneNum();
        StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.C2_VIEW, 1L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in createView so a destroyed fragment gets no more
        // refreshes.
        UserDao.getInstance().removeDatabaseDataChangeListener(mDatabaseDataChangeListener);
    }

    /**
     * Maps the user's phone-number type code to a label: codes 1, 2, 3 and 12 have their own
     * strings, and any other code, such as 0, gets other_type.
     */
    private String getTelephoneType(User user) {
        String temp;
        switch (user.getPhoneNumberType()) {
            case 1:
                temp = getString(R.string.network_type);
                break;
            case 2:
                temp = getString(R.string.mobile_type);
                break;
            case 3:
                temp = getString(R.string.fixedline_type);
                break;
            case 12:
                temp = getString(R.string.business_type);
                break;

            default:
                temp = getString(R.string.other_type);
                break;
        }
        return temp;
    }

    /**
     * Rows are recycled, so the texts, avatar, click listeners and divider are reset first; the
     * divider goes back to visible because getView hides it only on the last row.
     */
    static void resetViewHolder(ViewHolder vWrapper) {
        vWrapper.telephoneNumber.setText("");
        vWrapper.phoneMsg.setText("");
        vWrapper.avatar.setImageDrawable(null);
        vWrapper.avatar.setOnClickListener(null);
        vWrapper.arrowBtn.setOnClickListener(null);
        vWrapper.audioBtn.setOnClickListener(null);
        vWrapper.line.setVisibility(View.VISIBLE);
    }

    /**
     * Packs the arguments under the keys createView reads, then adds the fragment to the
     * only_container view when isInMain is true or over the activity's content view otherwise.
     */
    public static void openContactDetailFragment(FragmentActivity activity,
            long target, int buddyType, long localContactId, String telephone, int userType, boolean isInMain) {
        Bundle bundle = new Bundle();
        bundle.putLong("extra_target", target);
        bundle.putInt("extra_buddy_type", buddyType);
        bundle.putLong("extra_local_contact_id", localContactId);
        bundle.putString("extra_telephone_number", telephone);
        bundle.putInt("extra_user_type", userType);
        if (isInMain) {
            FragmentNaviUtils.addFragment(activity, R.id.only_container,
                    ContactDetailFragment.class, bundle, true, true, true);
        }else {
            FragmentNaviUtils.addFragment(activity, android.R.id.content,
                    ContactDetailFragment.class, bundle, true, true, true);
        }
    }

    /**
     * Starts a query only when none is running; otherwise it marks one as pending for
     * onPostExecute to start, so three changes during one load lead to a single extra query.
     */
    private void refreshData() {
        if (mIsLoading) {
            mPendingNewQuery = true;
        }else {
            AsyncTaskUtils.exe(new AsyncQueryTask());
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, final int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.title_right_btn: {
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.C2_BTN_TITLE_MENU, 1L);
                // The button toggles the popup: a second tap while it shows closes it.
                if (mPopupMenu.isShowing()) {
                    mPopupMenu.dismiss();
                } else {
                    // The popup drops below the title bar, shifted right by 190 dp converted to
                    // pixels; the blacklist label and listener are set each time it opens so they
                    // follow the current mUserType.
                    mPopupMenu.showAsDropDown(getView().findViewById(R.id.topbar),
                            DisplayUtils.dip2px(190), 0);
                    TextView blackTip = (TextView)mPopupView.findViewById(R.id.black_list);
                    if ((mUserType & 0x400) ==  0x400) {
                        blackTip.setText(R.string.move_from_blacklist);
                    } else {
                        blackTip.setText(R.string.add_blacklist);
                    }
                    mPopupView.findViewById(R.id.black_list_layout).setOnClickListener(this);
                }
                break;
            }
            case R.id.edit_contact_info: {
                // Without contacts read permission, a dialog offers the permission screen instead
                // of opening the editor.
                if (!PermissionManager.getInstance().checkReadContacts(getActivity())) {
                    showPermissionConfirmDialog();
                    break;
                }
                // The stored id is a raw contact id and is mapped to its contact id; a result
                // above zero opens the system editor for that contact, and zero or less opens the
                // add-contact screen prefilled with mTelephoneNumber.
                long contactId = ContactsManager.getInstance().getContactIdByRawId(mLocalContactsId, getActivity());
                if (contactId > 0) {
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.C2_BTN_EDIT_CONTACT, 1L);

                    Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("content://com.android.contacts/contacts/" + contactId));
                    startActivity(intent);
                }else {
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.C2_BTN_CREATE_CONTACT, 1L);

                    CommonUtils.startSystemAddContact(getActivity(), mTelephoneNumber);
                }
                break;
            }
            case R.id.black_list_layout:
                mPopupMenu.dismiss();
                // Before the first non-empty query there are no users to act on, so the menu just
                // closes.
                if (mDetailListUsers == null) {
                    break;
                }
                // A blacklisted contact is removed at once using every listed user's VoIP id,
                // while adding asks for confirmation first.
                if ((mUserType & 0x400) ==  0x400) {
                    List<Long> vuids = new ArrayList<Long>();
                    for (User user : mDetailListUsers) {
                        vuids.add(user.getVoipID());
                    }
                    AsyncTaskUtils.exe(new AsyncDeleteBlackListTask(), vuids);
                } else {
                    showAddToBlackListDialog();
                }
                break;
        }
    }

    /**
     * Confirming collects the VoIP id of every listed user and adds them all in one background
     * call.
     */
    private void showAddToBlackListDialog() {
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.add_blacklist_tip);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<Long> vuids = new ArrayList<Long>();
                for (User user : mDetailListUsers) {
                    vuids.add(user.getVoipID());
                }
                AsyncTaskUtils.exe(new AsyncAddBlackListTask(), vuids);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        V6AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Runs the remove call off the main thread and, on success, writes each listed user's new type
     * to the database before the UI hides the tip.
     */
    private class AsyncDeleteBlackListTask extends AsyncTask<List<Long>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(List<Long>... ids) {
            int code = VoipLog.ps("Add Black List");
            // ids[0] is the single list passed to AsyncTaskUtils.exe.
            final boolean ret = BlackListManager.getInstance().deleteBlackListSync(ids[0]);
            VoipLog.pe(code);
            if (ret) {
                List<User> items = new ArrayList<User>();
                for (User user : mDetailListUsers) {
                    // Each user's own type has the blacklist bit cleared, e.g. 0x401 becomes
                    // 0x001. mUserType ends up holding the last user's new type.
                    mUserType = user.getType() & ~0x400;
                    user.setType(mUserType);
                     items.add(user);
                }
                // Writing the users back stores the cleared bit, so later queries read them
                // without it.
                UserDao.getInstance().bulkInsert(items);

            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            // Success hides the footer tip; failure only shows the fail toast and leaves the types
            // unchanged.
            if (ret) {
                mBlackTip.setVisibility(View.GONE);
                ToastUtils.showToast(GlobalData.app(),
                        GlobalData.app().getString(R.string.move_out_blacklist_success));
            } else {
                ToastUtils.showToast(GlobalData.app(),
                        GlobalData.app().getString(R.string.fail_toast));
            }
        }
    }

    /**
     * Runs the add call off the main thread and, on success, stores the blacklisted type for every
     * listed user before the UI shows the tip.
     */
    private class AsyncAddBlackListTask extends AsyncTask<List<Long>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(List<Long>... ids) {
            int code = VoipLog.ps("Add Black List");
            final boolean ret = BlackListManager.getInstance().addBlackListSync(ids[0]);
            VoipLog.pe(code);
            if (ret) {
                List<User> items = new ArrayList<User>();
                // This task starts only from the dialog shown when the 0x400 bit of mUserType is
                // clear, so the XOR sets it, e.g. 0x001 becomes 0x401, and every listed user gets
                // that same type.
                mUserType = mUserType ^ 0x400;
                for (User user : mDetailListUsers) {
                    user.setType(mUserType);
                    items.add(user);
                }
                UserDao.getInstance().bulkInsert(items);
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            // Success shows the footer tip; failure only shows the fail toast.
            if (ret) {
                mBlackTip.setVisibility(View.VISIBLE);
                ToastUtils.showToast(GlobalData.app(),
                        GlobalData.app().getString(R.string.add_blacklist_toast));
            } else {
                ToastUtils.showToast(GlobalData.app(),
                        GlobalData.app().getString(R.string.fail_toast));
            }
        }
    }

    /**
     * Loads, sorts and filters users in the background and hands both the full list and its VoIP
     * subset to the UI thread.
     */
    private class AsyncQueryTask extends AsyncTask<Boolean, ArrayList<User>, ArrayList<User>> {
        private ArrayList<User> mQueryVoipUsers;

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before the background work starts, so refreshData calls during
            // the load only mark a pending query.
            mIsLoading = true;
        }

        @Override
        protected ArrayList<User> doInBackground(Boolean... params) {
            ArrayList<User> users = new ArrayList<User>();
            ArrayList<User> openVoipUsers = new ArrayList<User>();
            // A positive local contact id loads every user of that contact; otherwise at most one
            // user, matched by phone number, is added.
            if (mLocalContactsId > 0) {
                users = UserDao.getInstance().getUsersByLocalContactId(
                        mLocalContactsId);
            }else {
                User u = UserDao.getInstance().getUserByPhoneNumber(mTelephoneNumber);
                if (u != null) {
                    users.add(u);
                }
            }

            // A null list from getUsersByLocalContactId skips sorting and filtering and passes
            // through, and onPostExecute then ignores it.
            if (users != null) {
                // higher type first, then most recently contacted first
                Collections.sort(users, new Comparator<User>() {
                    @Override
                    public int compare(User lhs, User rhs) {
                        // Returning 1 puts lhs after rhs: types 2 and 5 give 1, so type 5 comes
                        // first; with equal types, times 100 and 200 give 1, so the later 200
                        // comes first; equal type and time give 0.
                        if (lhs.getType() <= rhs.getType()) {
                            if (lhs.getType() == rhs.getType()) {
                                if (lhs.getRecentContactTime() <= rhs.getRecentContactTime()) {
                                    if (lhs.getRecentContactTime() == rhs.getRecentContactTime()) {
                                        return 0;
                                    }
                                    return 1;
                                }
                            } else {
                                return 1;
                            }
                        }
                        return -1;
                    }
                });

                // Rows whose number contains the account's own number are dropped; i advances only
                // when a row stays, because removing shifts the next row into slot i, and each
                // kept row with a VoIP id above zero also joins the VoIP subset.
                String myPhoneNumber = VTAccountManager.getInstance().getPhoneNumber();
                for (int i = 0; i < users.size(); ) {
                    User user = users.get(i);
                    if(user.getPhoneNumber() != null
                            && user.getPhoneNumber().contains(myPhoneNumber)) {
                        users.remove(user);
                    } else {
                        if (user.getVoipID() > 0) {
                            openVoipUsers.add(user);
                        }
                        i++;
                    }
                }
            }
            // Kept with the result and published together with it in onPostExecute, so getView
            // sees the matching VoIP subset once the list updates.
            mQueryVoipUsers = openVoipUsers;
            return users;
        }

        @Override
        protected void onPostExecute(ArrayList<User> result) {
            // The loading flag is cleared first; a detached fragment, or one without an activity,
            // returns before touching views, which also drops any pending query.
            mIsLoading = false;
            if (isDetached() || getActivity() == null) {
                return;
            }else {
                // A null or empty result leaves the previous list on screen instead of clearing
                // it.
                if (result != null && !result.isEmpty()) {
                    mDetailListUsers = result;
                    mOpenVoipFriends = mQueryVoipUsers;
                    mAdapter.notifyDataSetChanged();
                    updateViews();
                }
            }
            // A change reported during this load starts one fresh query now, so the list reflects
            // it.
            if (mPendingNewQuery) {
                mPendingNewQuery = false;
                refreshData();
            }
        }
    }

    /**
     * Builds the blacklist popup once; being focusable and outside-touchable with a background
     * lets it get outside touches, and the interceptor dismisses it on ACTION_OUTSIDE.
     */
    private void initPopupMenu() {
        mPopupView = LayoutInflater.from(getActivity()).inflate(
                R.layout.detail_popup_menu, null);
        mPopupMenu = new PopupWindow(mPopupView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupMenu.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg));
        mPopupMenu.setFocusable(true);
        mPopupMenu.setTouchable(true);
        mPopupMenu.setOutsideTouchable(true);

        mPopupMenu.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mPopupMenu.dismiss();
                    return true;
                }
                return false;
            }
        });
        mPopupView.setFocusableInTouchMode(true);
    }

    /**
     * Gives the image viewer a memory-cache key built from the attachment URL with a
     * RoundAvatarFilter, the filter the list rows use for their avatars.
     */
    private static class ContactProfileMemKeyComputer extends ImageViewAndDownloadActivity.MemCacheKeyComputer {
        @Override
        public String computeMemCachKey(ImageViewData data) {
            String url = data.getAttachment().url;
            HttpImage hi = new HttpImage(url);
            hi.filter = new RoundAvatarFilter();
            String key = hi.getMemCacheKey();
            return key;
        }
    }

    /**
     * Adapts mDetailListUsers to rows; the ListView adds the header and footer itself, so
     * positions here index that list directly.
     */
    private class DetailListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public DetailListAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return mDetailListUsers == null ? 0 : mDetailListUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return mDetailListUsers == null ? null : mDetailListUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup arg2) {
            // Positions at or past the count return the passed view unchanged.
            if (position < getCount()) {
                if (view == null) {
                    view = mInflater.inflate(R.layout.detail_list_item, null);
                    ViewHolder holder = new ViewHolder();
                    holder.avatar = (ImageView)view.findViewById(R.id.user_avatar);
                    holder.arrowBtn = (ImageView)view.findViewById(R.id.arrow);
                    holder.audioBtn = (ImageView)view.findViewById(R.id.audio);
                    holder.telephoneNumber = (TextView)view.findViewById(R.id.contact_info_name);
                    holder.phoneMsg = (TextView)view.findViewById(R.id.telephone_type);
                    holder.line = view.findViewById(R.id.line);

                    // The holder is stored under a numeric key so the plain tag stays free for the
                    // row's User, set below.
                    view.setTag(2130903179, holder);
                }
                final ViewHolder vWrapper = (ViewHolder) view.getTag(2130903179);
                resetViewHolder(vWrapper);
                final User user = (User) getItem(position);
                view.setTag(user);
                view.setOnClickListener(null);
                vWrapper.telephoneNumber.setText(VTPhoneNumUtils.formatPhoneNum(user.getPhoneNumber()));

                if (position == getCount() - 1) {
                    vWrapper.line.setVisibility(View.GONE);
                }

                // Users with a VoIP id get a blue number, an avatar that opens the image viewer,
                // and call and message buttons; other users get a black number, the default avatar
                // and an invite label without buttons.
                if (user.getVoipID() > 0) {
                    vWrapper.telephoneNumber.setTextColor(getResources().getColor(R.color.blue_online));
                    if (!TextUtils.isEmpty(user.getAvatarUrl())) {
                        // The thumbnail URL is the one loaded, with the full avatar URL passed
                        // alongside, and the cache's default bitmap shows while it loads.
                        HttpImage hi = new HttpImage(AvatarUtils.getAvatarThumbnailUrl_320(user.getAvatarUrl()),
                                user.getAvatarUrl());
                        hi.filter = new RoundAvatarFilter();
                        hi.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
                        mImageWorker.loadImage(hi, vWrapper.avatar);
                    } else {
                        vWrapper.avatar.setImageResource(R.drawable.vt_team_default_avatar);
                    }

                    vWrapper.avatar.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.C2_BTN_SHOW_USER_IMG, 1L);
                            UserProfileImageViewDataAdapter profileImageViewDataAdapter = new UserProfileImageViewDataAdapter(user.getAvatarUrl());
                            profileImageViewDataAdapter.setMemCacheKeyComputer(new ContactProfileMemKeyComputer());
                            final Intent intent = new Intent(getActivity(), ImageViewAndDownloadActivity.class);
                            intent.putExtra("ext_data_adapter", profileImageViewDataAdapter);
                            intent.putExtra("ext_doodle", false);
                            getActivity().startActivity(intent);
                        }
                    });

                    // The first row adds the open_voip_friend label only when more than one listed
                    // user has a VoIP id.
                    if (mOpenVoipFriends.size() > 1 && position == 0) {
                        vWrapper.phoneMsg.setText(getTelephoneType(user) + " " + getString(R.string.open_voip_friend));
                    } else {
                        vWrapper.phoneMsg.setText(getTelephoneType(user));
                    }

                    // One listener serves the arrow, the audio button and the whole row: the arrow
                    // opens the message feed and any other view starts an audio call, with fast
                    // double clicks ignored after the call-out hook runs.
                    View.OnClickListener l = new View.OnClickListener() {
                        public void onClick(View v) {
                            StaticticsWorkerHelper.detectCallOut();
                            if (!CommonUtils.isFastDoubleClick()) {
                                if (v.getId() == R.id.arrow) {
                                    MessageFeedsFragment.openMessageFeedsFragment(getActivity(),
                                            user.getVoipID(), user.getBuddyType());
                                } else {
                                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.C2_BTN_MAKE_CALL, 1L);

                                    MakeCallController.callToUser(user, true, getActivity());
                                }
                            }
                        }
                    };

                    vWrapper.arrowBtn.setVisibility(View.VISIBLE);
                    vWrapper.arrowBtn.setOnClickListener(l);
                    vWrapper.audioBtn.setVisibility(View.VISIBLE);
                    vWrapper.audioBtn.setOnClickListener(l);
                    view.setOnClickListener(l);

                } else {
                    vWrapper.telephoneNumber.setTextColor(getResources().getColor(R.color.black));
                    vWrapper.avatar.setImageResource(R.drawable.default_avatar);
                    vWrapper.phoneMsg.setText(getString(R.string.user_type_invite, getTelephoneType(user)));
                    vWrapper.arrowBtn.setVisibility(View.GONE);
                    vWrapper.audioBtn.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    /**
     * Holds a row's child views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public ImageView arrowBtn;
        public ImageView audioBtn;
        public ImageView avatar;
        public TextView telephoneNumber;
        public TextView phoneMsg;
        public View line;
    }

    /**
     * Explains that contacts permission is missing; OK opens the permission manager screen and
     * cancel just closes the dialog.
     */
    private void showPermissionConfirmDialog() {
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.contact_permission_toast));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionManager.startPermissionManager(getActivity());
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        V6AlertDialog dlg = builder.create();
        dlg.show();
    }

}
