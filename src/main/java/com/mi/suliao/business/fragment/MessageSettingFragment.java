/*
 * Shows and edits the settings of one conversation, whose peer id and buddy type come from the
 * fragment arguments: type 0 builds a single-user card and type 1 builds a group name row, a
 * member grid and a leave button. The set-top switch and the clear-records dialog write straight
 * to ThreadDao. Renaming and leaving a group go through GroupSettingManager, and the results come
 * back through onTaskExecuteSuccess. Group members load off the UI thread into mGroupMemberList,
 * which the inner grid adapter reads. The view refreshes on user-cache events from EventBus and on
 * GroupMemberDao changes; createView registers both and onDestroy removes them.
 */
package com.mi.suliao.business.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.cache.AvatarDataCache;
import com.mi.suliao.business.cache.GroupCache;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.DatabaseDataChangeListener;
import com.mi.suliao.business.database.GroupDao;
import com.mi.suliao.business.database.GroupMemberDao;
import com.mi.suliao.business.database.ThreadDao;
import com.mi.suliao.business.database.pojo.Group;
import com.mi.suliao.business.database.pojo.GroupMember;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.manager.GroupSettingManager;
import com.mi.suliao.business.manager.ImageCacheManager;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.utils.AvatarUtils;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.RoundAvatarFilter;
import com.mi.suliao.business.utils.StatisticWorkerKey;
import com.mi.suliao.business.utils.StatisticsWorker;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.business.view.HttpImage;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.SwitchButton;
import com.mi.suliao.business.view.VoipTitleBar;
import com.mi.suliao.business.view.dialog.V6AlertDialog;
import com.mi.suliao.eventbus.VtalkEvent;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

/**
 * Serves as the click listener for several rows, and as the delegate GroupSettingManager reports
 * to, so one class owns both user actions and their asynchronous results.
 */
public class MessageSettingFragment extends BaseTabHostFragment implements View.OnClickListener,
        GroupSettingManager.GroupSettingDelegate {
    private SwitchButton mSetTop;
    /**
     * Voip id of the user or group this screen configures; stays 0 when no arguments were passed.
     */
    private long mTarget;
    /**
     * 0 selects the single-user layout and 1 the group layout; any other value leaves both areas
     * as inflated and skips member loading.
     */
    private int mBuddyType;
    private ImageWorker mImageWorker;
    private View mClearRecords;
    private GridViewAdapter mGridViewAdapter;
    private TextView mName;
    /**
     * Filled from the user cache only, so it stays null until that user is cached; click handlers
     * check it before use.
     */
    private User mInfo;
    private VoipTitleBar mTitleBar;
    private ImageView mImage;
    private View mGroupOnlyArea;
    private View mExitGroup;
    private RelativeLayout mGroupName;
    private Group mGroup;
    /**
     * Null until the first load finishes, then replaced as a whole by each load; the adapter
     * treats null as an empty grid.
     */
    private List<GroupMember> mGroupMemberList;
    private GridView mGroupMemberGridView;
    /**
     * Set while a member load is running so that overlapping loadData calls are dropped instead of
     * run in parallel.
     */
    private boolean mIsLoading = false;
    private RelativeLayout mAddContact;
    private View mUserOnlyArea;
    /**
     * Keeps the number between starting the contact picker and its result in onActivityResult,
     * because the result intent does not carry it.
     */
    private String mTelephoneNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The worker and its cache must exist before createView, because updateView and the grid
        // adapter load avatars through it.
        mImageWorker = new ImageWorker(getActivity());
        mImageWorker.setImageCache(ImageCacheManager.get(getActivity(), "common_image_cache_2"));
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Without arguments, target and type keep their defaults of 0, so the single-user layout
        // is shown for target 0.
        if (getArguments() != null) {
            mTarget = getArguments().getLong("extra_target");
            mBuddyType = getArguments().getInt("extra_buddy_type");
        }
        View view = inflater.inflate(R.layout.fragment_message_setting, null);
        // Returning true from onTouch consumes every touch on the root, so taps on empty space
        // don't reach views stacked beneath this fragment.
        view.setOnClickListener(null);
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mTitleBar = (VoipTitleBar) view.findViewById(R.id.title_bar);
        mSetTop = (SwitchButton) view.findViewById(R.id.message_set_top);
        mClearRecords = view.findViewById(R.id.area_clear_message);
        mUserOnlyArea = view.findViewById(R.id.user_only_area);
        mGroupOnlyArea = view.findViewById(R.id.group_only_area);
        mExitGroup = view.findViewById(R.id.exit_group);
        // title
        mTitleBar.setTitle(R.string.msg_setting);
        mTitleBar.getRightImageBtn().setVisibility(View.GONE);
        mTitleBar.setBackBtnOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                mTitleBar.setEnableBackButton(false);
            }
        });
        mTitleBar.setOnClickListener(null);
        // user info
        mImage = (ImageView) view.findViewById(R.id.iv_avatar);
        mName = (TextView) view.findViewById(R.id.tv_name);
        // add contact
        mAddContact = (RelativeLayout) view.findViewById(R.id.add_contact_area);
        // group
        mGroupMemberGridView = (GridView) view.findViewById(R.id.group_member);
        mGroupName = (RelativeLayout) view.findViewById(R.id.group_name);
        mGridViewAdapter = new GridViewAdapter(getActivity());
        mGroupMemberGridView.setAdapter(mGridViewAdapter);
        mGroupMemberGridView.setOnItemClickListener(null);

        mClearRecords.setOnClickListener(this);
        // The stored set-top flag is applied before the change listener is attached below, so
        // setting the initial state sends no statistics and writes nothing back.
        if (ThreadDao.getInstance().isThreadSetTopByTarget(mTarget, mBuddyType)) {
            mSetTop.setChecked(true);
        } else {
            mSetTop.setChecked(false);
        }
        mSetTop.setOnClickListener(this);
        mSetTop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The statistics key depends on whether this is a one-to-one or a group
                // conversation; the new state is then persisted on every toggle.
                if (mBuddyType == 0) {
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                            StatisticWorkerKey.D3_1V1_BTN_TOP, 1L);
                } else if (mBuddyType == 1) {
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                            StatisticWorkerKey.D3_GROUP_BTN_TOP, 1L);
                }
                ThreadDao.getInstance().setThreadSetTopStatusByTarget(isChecked, mTarget, mBuddyType);

            }
        });
        // updateView fills everything it can from caches at once; group members need a database
        // query, so only groups start loadData.
        updateView();
        if (mBuddyType == 1) {
            loadData();
        }
        // Both registrations are undone in onDestroy; the database listener reloads members and
        // the EventBus subscription refreshes the cached user and group data.
        GroupMemberDao.getInstance().addDatabaseDataChangeListener(mDatabaseDataChangeListener);
        EventBus.getDefault().register(this);
        return view;

    }

    /**
     * Removing a pending refresh before posting collapses a burst of cache events into one
     * updateView run, and posting to the UI handler moves the view work onto the main thread
     * whatever thread posted the event.
     */
    public void onEvent(VtalkEvent.UserCacheChangeEvent ucme) {
        GlobalData.globalUIHandler.removeCallbacks(mRefreshTask);
        GlobalData.globalUIHandler.post(mRefreshTask);
    }

    private Runnable mRefreshTask = new Runnable() {

        @Override
        public void run() {
            updateView();
        }
    };

    /**
     * Safe to call repeatedly, since it resets visibilities and listeners from scratch; cache
     * misses leave the affected views unchanged until the next cache event calls it again.
     */
    private void updateView() {
        if (mBuddyType == 0) {
            mGroupOnlyArea.setVisibility(View.GONE);
            mUserOnlyArea.setVisibility(View.VISIBLE);
            mAddContact.setVisibility(View.GONE);
            mExitGroup.setVisibility(View.GONE);
            mUserOnlyArea.setOnClickListener(this);
            mInfo = UserCache.getInstance().getUserByVoipIdOnlyInCache(mTarget);
            if (mInfo != null) {
                // Only a user of type 0 gets the add-contact row; for other types it stays hidden
                // from the reset above.
                if (mInfo.getType() == 0) {
                    mAddContact.setVisibility(View.VISIBLE);
                    mAddContact.setOnClickListener(this);
                }
                // The thumbnail url is derived from the full avatar url, and both are handed to
                // HttpImage; without a cached url the default avatar is shown.
                String url = AvatarDataCache.getInstance().getAvatarUrlByVoipId(mInfo.getVoipID());
                if (!TextUtils.isEmpty(url)) {
                    HttpImage hi = new HttpImage(AvatarUtils.getAvatarThumbnailUrl_320(url), url);
                    hi.filter = new RoundAvatarFilter();
                    hi.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
                    mImageWorker.loadImage(hi, mImage);
                } else {
                    mImage.setImageResource(R.drawable.default_avatar);
                }
                mName.setText(mInfo.getDisplayName());
            }
        } else if (mBuddyType == 1) {
            // Group data also comes only from the cache; when it is missing, the name row keeps
            // its inflated text and gets no click listener.
            mGroup = GroupCache.getInstance().getGroupByVoipIdOnlyInCache(mTarget);
            mGroupOnlyArea.setVisibility(View.VISIBLE);
            mUserOnlyArea.setVisibility(View.GONE);
            mExitGroup.setVisibility(View.VISIBLE);
            mExitGroup.setOnClickListener(this);
            if (mGroup != null) {
                if (!TextUtils.isEmpty(mGroup.getName())) {
                    ((TextView) mGroupName.findViewById(R.id.name)).setText(mGroup.getName());
                } else {
                    ((TextView) mGroupName.findViewById(R.id.name)).setText(R.string.group_chat);
                }
                // The rename listener is attached only once a group is known, which is the
                // precondition showSetGroupNameDialog relies on when it reads mGroup.
                mGroupName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                                StatisticWorkerKey.D3_GROUP_CHANGE_GROUP_NAME, 1L);
                        showSetGroupNameDialog();
                    }
                });
                // Re-renders the member grid so names and avatars pick up user-cache changes, even
                // when the member list itself did not change.
                mGridViewAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_contact_area:
                // Reached only from the row made visible for a cached type-0 user, so mInfo has
                // been set by updateView.
                addContactConfirmDialog(mInfo.getPhoneNumber());
                break;
            case R.id.area_clear_message:
                // The fast double-click guard keeps one tap from opening two dialogs.
                if (!CommonUtils.isFastDoubleClick()) {
                    String name = "";
                    if (mBuddyType == 0) {
                        if (mInfo != null) {
                            // The dialog names the person by their formatted name; with no cached
                            // user, or for a group without cached data, the name stays the empty
                            // string.
                            name = VTPhoneNumUtils.formatPhoneNum(mInfo.getName());
                        }
                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                                StatisticWorkerKey.D3_1V1_BTN_CLEAR, 1L);
                    } else if (mBuddyType == 1) {
                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                                StatisticWorkerKey.D3_GROUP_BTN_CLEAR, 1L);
                        // A non-empty group name wins; otherwise the group's default name is used.
                        if (mGroup != null && !TextUtils.isEmpty(mGroup.getName())) {
                            name = mGroup.getName();
                        } else if (mGroup != null) {
                            name = mGroup.getDefaultGroupName();
                        }
                    }
                    showDeleteDialog(name, mTarget, mBuddyType);
                }

                break;
            case R.id.user_only_area:
                if (!CommonUtils.isFastDoubleClick()) {
                    if (mInfo != null) {
                        // The second test also matches a type with bit 0x400 set: for type 0x402,
                        // 0x402 ^ 0x400 gives 2, so it opens the contact detail just like type 2;
                        // any other type offers to add the number as a contact.
                        if (mInfo.getType() == 2
                                || (mInfo.getType() ^ 0x400) == 2) {
                            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                                    StatisticWorkerKey.D3_1V1_BTN_USER_INFO_TOC2, 1L);
                            ContactDetailFragment.openContactDetailFragment(getActivity(),
                                    mInfo.getVoipID(), mInfo.getBuddyType(), mInfo.getLocalContactId(), mInfo.getPhoneNumber(),
                                    mInfo.getType(), true);
                        } else {
                            addContactConfirmDialog(mInfo.getPhoneNumber());
                        }
                    }
                }
                break;
            case R.id.exit_group:
                showExitGroupDialog();
                break;
        }
    }

    /**
     * Confirming asks GroupSettingManager to leave the group; success comes back as type 2 in
     * onTaskExecuteSuccess, and nothing happens if the group was never cached.
     */
    private void showExitGroupDialog() {
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.leave_group_prompt);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mGroup != null) {
                    GroupSettingManager.leaveGroup(MessageSettingFragment.this, mGroup.getVoipID());
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        V6AlertDialog dlg = builder.create();
        dlg.show();

    }

    /**
     * Reachable only through the name row listener, which updateView sets only when mGroup is
     * non-null, so mGroup can be dereferenced here.
     */
    private void showSetGroupNameDialog() {
        final V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.group_change_name);
        if (TextUtils.isEmpty(mGroup.getName())) {
            builder.setInputView("");
        } else {
            builder.setInputView(mGroup.getName());
        }
        final EditText editText = builder.getInputView();
        // The length filter caps input at 20 characters, and the watcher below shows the limit
        // toast once the text reaches 20; for example typing the 20th character triggers it, while
        // a 21st is blocked by the filter.
        editText.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(20)
        });
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() >= 20) {
                    ToastUtils.showToast(getActivity(), R.string.max_group_name);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.modify_name, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimming rejects whitespace-only names: "   " becomes "" and shows the
                // empty-name toast without calling the manager.
                String gn = builder.getInputView().getText().toString().trim();
                if (!TextUtils.isEmpty(gn)) {
                    GroupSettingManager.updateGroupName(MessageSettingFragment.this, mGroup.getVoipID(), gn);
                } else {
                    ToastUtils.showToast(getActivity(), R.string.group_name_cannot_be_empty);
                }
            }
        });
        final V6AlertDialog dialog = builder.create();

        // When the input gains focus, the dialog window asks for the soft keyboard to stay visible
        // so the user can type right away.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.hasFocus()) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }

            }
        });
        dialog.show();
    }

    /**
     * The target and type are passed as final parameters so the background runnable captures the
     * values shown in the dialog.
     */
    private void showDeleteDialog(String name, final long target, final int buddyType) {
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.clear_message_prompt_with_name, name));
        builder.setPositiveButton(R.string.shuanx_record, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The thread is deleted on the pool thread to keep the database write off the UI
                // thread; the success toast is shown from that same runnable.
                ThreadPool.runOnPool(new Runnable() {

                    @Override
                    public void run() {
                        ThreadDao.getInstance().deleteThreadByTarget(target, buddyType);
                        ToastUtils.showToast(getActivity(), R.string.clear_message_success);

                    }
                });
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        V6AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Each time the screen resumes, a view count is sent for the layout that was shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mBuddyType == 1) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                    StatisticWorkerKey.D3_GROUP_VIEW, 1L);
        } else if (mBuddyType == 0) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                    StatisticWorkerKey.D3_1V1_VIEW, 1L);
        }
    }

    /**
     * Undoes both registrations from createView, so a destroyed fragment no longer reloads members
     * or runs refreshes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        GroupMemberDao.getInstance().removeDatabaseDataChangeListener(mDatabaseDataChangeListener);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads the outer mGroupMemberList directly, so callers must call notifyDataSetChanged after
     * swapping or mutating that list.
     */
    private class GridViewAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public GridViewAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Recycled cells still show the previous member's avatar and name, so both are cleared
         * before the cell is filled again.
         */
        private void resetViewHolder(ViewHolder holder) {
            holder.avatar.setImageDrawable(null);
            holder.name.setText("");
        }

        @Override
        public int getCount() {
            // A null list, meaning not yet loaded, yields an empty grid.
            return mGroupMemberList == null ? 0 : mGroupMemberList.size();
        }

        @Override
        public Object getItem(int position) {
            return mGroupMemberList == null ? 0 : mGroupMemberList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions past the end return the view unchanged without filling it.
            if (position < getCount()) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.fragment_message_setting_group_member_item, null);
                    ViewHolder holder = new ViewHolder();
                    holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                    holder.name = (TextView) convertView.findViewById(R.id.tv_name);
                    // The holder is stored under the layout id key because the plain tag is later
                    // set to the user or member object and would otherwise overwrite it.
                    convertView.setTag(R.layout.fragment_message_setting_group_member_item, holder);
                }
                final ViewHolder holder = (ViewHolder) convertView
                        .getTag(R.layout.fragment_message_setting_group_member_item);
                resetViewHolder(holder);
                final GroupMember member = (GroupMember) getItem(position);
                // The cached user is preferred for display; when it is missing, the raw
                // GroupMember row supplies name and number.
                final User memberInfo = UserCache.getInstance().getUserByVoipIdOnlyInCache(member.getVoipID());
                String url = AvatarDataCache.getInstance().getAvatarUrlByVoipId(member.getVoipID());
                if (memberInfo != null) {
                    convertView.setTag(memberInfo);
                    // A member whose number contains the account's own number is labelled as me,
                    // and tapping the avatar opens the user's own info screen.
                    if (memberInfo.getPhoneNumber().contains(VTAccountManager.getInstance().getPhoneNumber())) {
                        holder.name.setText(R.string.me);
                        holder.avatar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                            	if(!CommonUtils.isFastDoubleClick()){
                            		FragmentNaviUtils.addFragment(getActivity(), R.id.main_content_root,
                                        MyInfoFragment.class, null, true, true, true);
                            }
                        }
                        });
                    } else {
                        // The name is used only when canUseName allows it; otherwise the phone
                        // number is formatted in its simple form.
                        holder.name.setText(memberInfo.canUseName() ? VTPhoneNumUtils.formatPhoneNum(memberInfo.getName())
                                : VTPhoneNumUtils.formatPhoneNumToSimple(memberInfo.getPhoneNumber()));
                        // As in the one-to-one screen, type 2 opens contact details; other members
                        // get the add-contact dialog, and only when they have a number.
                        if (memberInfo.getType() == 2) {
                            holder.avatar.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                	if(!CommonUtils.isFastDoubleClick()){
                                		StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                                            StatisticWorkerKey.D3_GROUP_BTN_USER_INFO_TOC2, 1L);
                                    ContactDetailFragment.openContactDetailFragment(getActivity(),
                                            memberInfo.getVoipID(), memberInfo.getBuddyType(), memberInfo.getLocalContactId(), memberInfo.getPhoneNumber(),
                                            memberInfo.getType(), true);
                                }
                            }
                            });
                        } else {
                            holder.avatar.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (!TextUtils.isEmpty(memberInfo.getPhoneNumber())) {
                                        addContactConfirmDialog(memberInfo.getPhoneNumber());
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // Uncached members still get a name, a tappable avatar and the add-contact
                    // offer, using the data stored on the member row.
                    convertView.setTag(member);
                    holder.name.setText(member.canUseName() ? VTPhoneNumUtils.formatPhoneNum(member.getName()) : VTPhoneNumUtils.formatPhoneNumToSimple(member.getPhoneNumber()));
                    holder.avatar.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(member.getPhoneNumber())) {
                                addContactConfirmDialog(member.getPhoneNumber());
                            }

                        }
                    });
                }
                // The cached avatar url decides whether an image is loaded, and it also supplies the
                // thumbnail and full urls passed to HttpImage.
                if (!TextUtils.isEmpty(url)) {
                    HttpImage hi = new HttpImage(AvatarUtils.getAvatarThumbnailUrl_320(url),
                            url);
                    hi.filter = new RoundAvatarFilter();
                    hi.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
                    mImageWorker.loadImage(hi, holder.avatar);
                } else {
                    holder.avatar.setImageResource(R.drawable.default_avatar);

                }
            }

            return convertView;
        }
    }

    static class ViewHolder {
        public ImageView avatar;
        public TextView name;

    }

    /**
     * Any change reported by GroupMemberDao triggers a full reload for group screens; the data
     * type and the changed ids are not examined.
     */
    private DatabaseDataChangeListener mDatabaseDataChangeListener = new DatabaseDataChangeListener() {

        @Override
        public void onDatabaseDataChanged(int dataType, HashSet<String> voipIds) {
            if (mBuddyType == 1) {
                loadData();
            }
        }
    };

    /**
     * onPreExecute runs on the calling thread before the task is queued, so the flag is set before
     * a second call can check it; calls made during a load are dropped, not queued.
     */
    private void loadData() {
        if (!mIsLoading) {
            AsyncTaskUtils.exe(new AsyncTask<Void, Void, List<GroupMember>>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mIsLoading = true;
                }

                @Override
                protected List<GroupMember> doInBackground(Void... params) {
                    // The query runs in the background for the group id in mTarget, and its result
                    // is passed to onPostExecute on the UI thread.
                    List<GroupMember> gmList = GroupMemberDao.getInstance().getGroupMembersFromGroup(mTarget);
                    return gmList;
                }

                @Override
                protected void onPostExecute(List<GroupMember> result) {
                    super.onPostExecute(result);
                    mIsLoading = false;
                    // The flag is cleared first so later loads can start; the result is applied
                    // only while the fragment is still attached, and a null result keeps the
                    // previous list.
                    if (!isDetached() && getActivity() != null && result != null) {
                        mGroupMemberList = result;
                        mGridViewAdapter.notifyDataSetChanged();
                    }
                }
            }, new Void[0]
                    );
        }
    }

    /**
     * Failures of rename or leave change nothing on screen and show no message.
     */
    @Override
    public void onTaskExecuteFailed(int type, Object arg) {

    }

    /**
     * Type 1 is handled as a rename carrying the new name as a String, and type 2 as a completed
     * leave.
     */
    @Override
    public void onTaskExecuteSuccess(int type, Object arg) {
        switch (type) {
            case 1:
                if (arg instanceof String) {
                    // 首次修改群名时，在扩展数据中记下 updated 标记
                    if (!mGroup.getGroupExtraData().toJSONObject().optBoolean("updated", false)) {
                        try {
                            // The new extra data is built by reading the current JSON, adding
                            // updated=true and serialising it again; it is stored both on the
                            // cached group and in the database. On a JSONException the break skips
                            // the name update below.
                            Group.GroupExtraData extraData = new Group.GroupExtraData(mGroup.getGroupExtraData().toJSONObject().put("updated", true).toString());
                            mGroup.setGroupExtraData(extraData);
                            GroupDao.getInstance().updateExtraDataByGroupId(mTarget, extraData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.showToast(getActivity(), R.string.group_name_cannot_be_empty);
                            break;
                        }
                    }
                    // The new name goes to the visible row, the cached group and the database, so
                    // the screen and later cache reads agree.
                    String gn = (String) arg;
                    ((TextView) mGroupName.findViewById(R.id.name)).setText(gn);
                    mGroup.setName(gn);
                    GroupDao.getInstance().updateGroupNameByGroupId(mTarget, gn);
                    ToastUtils.showToast(getActivity(), R.string.group_name_change_success);
                }
                break;
            case 2:
                // After leaving, the conversation thread is deleted on the pool thread, and two
                // fragments are popped from the stack: this one and the one beneath it.
                ThreadPool.runOnPool(new Runnable() {

                    @Override
                    public void run() {
                        ThreadDao.getInstance().deleteThreadByTarget(mTarget, mBuddyType);
                    }
                });
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 200 is the contact pick started by addContactConfirmDialog; after a
        // successful pick, the chosen contact is opened for editing with the saved number as the
        // "phone" extra.
        switch (requestCode) {
            case 200:
                if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(mTelephoneNumber)) {
                    Intent intent = new Intent(Intent.ACTION_EDIT, data.getData());
                    intent.putExtra("phone", mTelephoneNumber);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing for an empty number. Item 0 starts the system add-contact flow with the number;
     * item 1 saves the number in mTelephoneNumber and then starts a contact pick with request code
     * 200, which onActivityResult handles.
     */
    private void addContactConfirmDialog(final String phoneNumber) {

        if (!TextUtils.isEmpty(phoneNumber)) {
            V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.add_contact_prompt, VTPhoneNumUtils.formatPhoneNum(phoneNumber)));
            builder.setItems(R.array.add_contact,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case 0:
                                    CommonUtils.startSystemAddContact(getActivity(), phoneNumber);
                                    break;
                                case 1:
                                    mTelephoneNumber = phoneNumber;
                                    Intent intent = new Intent(Intent.ACTION_PICK);
                                    intent.setType(Contacts.CONTENT_TYPE);
                                    startActivityForResult(intent, 200);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
            builder.show();
        }
    }

}
