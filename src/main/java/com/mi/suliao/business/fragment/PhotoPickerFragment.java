/*
 * Lets the user pick images from the device's MediaStore and hands the chosen file paths to a
 * FragmentDataListener. Two query types feed the screen: a camera-folder photo grid on the first
 * pager page, and an album list grouped by bucket on the second page. The album list loads only
 * when that page is first selected. Tapping an album switches to mode 2, where a second grid shows
 * that bucket's photos. Both grids share one selection list, whose order matches the thumbnail
 * strip at the bottom, and a running byte total for the high-quality size label. Confirming, a
 * single-select tap or an OK result from the multi-image preview sends the list to the listener
 * set by initDataResult, then pops this fragment.
 */
package com.mi.suliao.business.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.activity.ShowPicToSubmitOrCancel;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.manager.ImageCacheManager;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.ImageUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.PhotoPickerViewPager;
import com.mi.suliao.business.view.ThumbnailImage;
import com.mi.suliao.business.view.TopButtonV6;
import com.mi.suliao.business.view.listview.MLBaseListView;
import com.mi.suliao.log.VoipLog;

import java.io.File;
import java.util.ArrayList;

/**
 * 选图的Fragment
 */
public class PhotoPickerFragment extends VoipBaseFragment implements FragmentDataListener, FragmentListener {

    /**
     * 当前可见
     */
    public static boolean isShown = false;
    private View mRootView;

    private View cancelView;
    private TopButtonV6 okView;
    private TextView titleView;
    /**
     * Grid of camera photos on the first pager page; its rows come from photoAdapter.
     */
    private MLBaseListView photoView;
    /**
     * Feeds photoListView with the photos of the album opened in mode 2, so that grid has its own
     * cursor apart from photoAdapter's.
     */
    private PhotoAdapter libDetailAdapter;
    private PhotoAdapter photoAdapter;
    private MLBaseListView libView;
    private LibAdapter libAdapter;
    /**
     * Album list cursor with one row per bucket; refreshLib replaces and closes it, and onDestroy
     * closes the last one.
     */
    private Cursor libCursor;
    private PhotoPickerViewPager mViewPager;
    private CheckedTextView checkedTextView;
    private TextView mPreviewTv;

    // 多图预览的请求码
    final int REQUEST_FOR_PREVIEW = 11002;

    /**
     * When true, selectPhoto refuses any GIF that ImageUtils.isGIFSizeExceed reports as too large.
     */
    private boolean gifSizeLimit = false;
    // 最多能选多少张
    private int maxSelectedCount = 0;
    private ImageWorker imageWorker;
    /**
     * Side length in pixels of each grid cell, computed in createView so that three cells plus
     * four 2dp gaps fill the screen width.
     */
    private int imageSize;
    // 是否发高清原图
    private boolean mIsHighQuality = false;

    /**
     * Set once the album page has started refreshLib, so later switches to that page do not query
     * again.
     */
    private boolean libLoaded = false;

    private View emptyMsg;

    private HorizontalScrollView scrollView;
    private View scrollViewContainer;
    private LinearLayout selectedView;
    /**
     * Selected file paths in selection order. The child order of selectedView must match this
     * list, because selectPhoto removes a thumbnail by the path's index in this list.
     */
    private ArrayList<String> selectedSet;
    /**
     * Records whether the thumbnail strip is shown, so checkBottomVisibility animates only when
     * the state really changes.
     */
    private boolean isBottomShown = false;
    /**
     * In single-select mode a tap on a photo submits it at once, and the check marks, OK button
     * and bottom strip are not used.
     */
    private boolean mIsSingleSelected = false;

    /**
     * 图片浏览相关
     */
    private View backView;
    private View mPhotoDetailArea;
    private TextView mPhotoDetailTitle;
    private ListView photoListView;

    /**
     * 不同的模式下不同的显示效果。1：照片和相册分页 2：相册中的照片列表
     */
    private int mode;

    /**
     * Request code passed back to mDataListener together with the result.
     */
    private int mRequestCode;
    private FragmentDataListener mDataListener;
    /**
     * Loads the album list lazily the first time page index 1 is selected.
     */
    private PhotoPickerViewPager.OnPageSelectedListener mListener = new PhotoPickerViewPager.OnPageSelectedListener() {
        @Override
        public void onPageSelected(int index) {
            if (index == 1 && !libLoaded) {
                //懒加载相册数据
                refreshLib();
                libLoaded = true;
            }
        }
    };

    private TextView showSizesTView;
    /**
     * Sum in bytes of File.length() for the selected files, shown while high quality is on; zero
     * means nothing is selected or the sum is not yet computed (see refreshPicTotalSize).
     */
    private int totalSeltectedSize = 0;
    /**
     * Set in onDestroy so that a photo query finishing later closes its cursor instead of binding
     * it.
     */
    private boolean mDestroyed = false;

    /**
     * Must be called before the user confirms; without a listener, onClickOk only logs an error
     * and still closes the fragment.
     */
    public void initDataResult(int requestCode, FragmentDataListener l) {
        mRequestCode = requestCode;
        mDataListener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With no parent container nothing is inflated and none of the views below are set up.
        if (container == null) {
            return null;
        }
        mRootView = inflater.inflate(2130903140, container, false);
        createView();

        blockEvent(mRootView);
        return mRootView;
    }

    /**
     * Builds both list pages, reads the launch arguments, wires every click handler and starts the
     * first camera-photo query. Thumbnails for any preselected paths from the selected_photo
     * argument are added to the strip here, so the strip and selectedSet start in the same order.
     */
    private void createView() {
        mode = 1;

        mViewPager = (PhotoPickerViewPager) mRootView.findViewById(R.id.pager);
        photoView = new MLBaseListView(getActivity(), null);
        libView = new MLBaseListView(getActivity(), null);
        photoView.setPullDownEnabled(false);
        libView.setPullDownEnabled(false);
        // Page 0 is the photo grid and page 1 the album list; mListener relies on this order when
        // it checks for index 1.
        mViewPager.addPage(getString(2131428060), photoView);
        mViewPager.addPage(getString(2131427787), libView);
        mViewPager.registerPageSelListener(mListener);

        photoListView = (ListView) mRootView.findViewById(R.id.photos_detail_view);
        showSizesTView = (TextView) mRootView.findViewById(R.id.picture_sizes);
        cancelView = mRootView.findViewById(R.id.cancel_btn);
        okView = (TopButtonV6) mRootView.findViewById(R.id.ok_btn);
        titleView = (TextView) mRootView.findViewById(R.id.title_area);

        mPhotoDetailArea = mRootView.findViewById(R.id.photos_detail_area);
        backView = mRootView.findViewById(R.id.back_view);
        mPhotoDetailTitle = (TextView) mRootView.findViewById(R.id.tv_title);
        selectedView = (LinearLayout) mRootView.findViewById(R.id.selected_photos_view);
        scrollView = (HorizontalScrollView) mRootView.findViewById(R.id.scroll_view);
        scrollViewContainer = mRootView.findViewById(R.id.scroll_view_container);

        emptyMsg = mRootView.findViewById(R.id.no_photos);

        // Defaults when an argument is absent: up to 20 selections, no GIF size limit,
        // multi-select and normal quality.
        maxSelectedCount = getArguments().getInt("max_selected_count", 20);
        gifSizeLimit = getArguments().getBoolean("gif_size_limit", false);
        mIsSingleSelected = getArguments().getBoolean(
                "extra_single_selected", false);
        // Example: on a screen 1080 pixels wide where dip2px(2) returns 6, each cell is (1080 -
        // 24) / 3 = 352 pixels.
        imageSize = (GlobalData.screenWidth - DisplayUtils.dip2px(2) * 4) / 3;
        mIsHighQuality = getArguments().getBoolean(
                "result_is_high_quality", false);

        // One worker, backed by the common_image_cache_2 cache from ImageCacheManager, loads every
        // thumbnail in the grids, album list and strip; onDestroy stops it.
        imageWorker = new ImageWorker(getActivity());
        imageWorker.setImageCache(ImageCacheManager
                .get(getActivity(), "common_image_cache_2"));
        mPreviewTv = (TextView) mRootView.findViewById(R.id.preview);
        checkedTextView = (CheckedTextView) mRootView.findViewById(R.id.checked_view);
        // Toggles high-quality sending; the size label is visible only while this flag is on.
        checkedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsHighQuality = !mIsHighQuality;
                checkedTextView.setChecked(mIsHighQuality);
                refreshPicTotalSize();
            }
        });

        // The preview text toggles the same quality flag as the check box.
        mPreviewTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsHighQuality = !mIsHighQuality;
                checkedTextView.setChecked(mIsHighQuality);
                refreshPicTotalSize();
            }
        });

        // The back view is only reachable in mode 2, so this steps back to mode 1.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMode(mode - 1);
            }
        });

        photoAdapter = new PhotoAdapter();
        photoView.setAdapter(photoAdapter);

        libDetailAdapter = new PhotoAdapter();
        photoListView.setAdapter(libDetailAdapter);

        // Pausing image loads during a fling avoids decoding thumbnails for rows that only scroll
        // past.
        photoView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {// 快速滑动时
                    imageWorker.pause();
                } else {
                    imageWorker.resume();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
        // A null bucket id makes refreshPhoto run the camera-folder query and bind the result to
        // photoAdapter.
        refreshPhoto(null);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOk(selectedSet);
            }
        });

        // libCursor is still null here; refreshLib swaps in the real cursor when the album page is
        // first selected.
        libAdapter = new LibAdapter(getActivity(), 2130903142, libCursor, false);
        libView.setAdapter(libAdapter);
        libView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked list position maps to cursor row position - 1, and the cursor must
                // be moved there before the bucket name and id are read from it.
                libCursor.moveToPosition(position - 1);
                changeMode(2);
                String titleName = libCursor.getString(libCursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
                if (!TextUtils.isEmpty(titleName) && null != mPhotoDetailTitle) {
                    mPhotoDetailTitle.setText(titleName);
                }
                // A non-empty bucket id routes the query result to libDetailAdapter, the grid
                // shown in mode 2.
                refreshPhoto(libCursor.getString(libCursor
                        .getColumnIndex(Media.BUCKET_ID)));
            }
        });
        // 已选择中的队列
        selectedSet = getArguments().getStringArrayList(
                "selected_photo");
        // Without preselected paths the selection starts empty. Otherwise each path gets a 46.67dp
        // thumbnail in the strip, appended in list order.
        if (selectedSet == null) {
            selectedSet = new ArrayList<String>();
        } else {
            for (final String path : selectedSet) {
                ImageView photoIv = new ImageView(getActivity());
                LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
                        DisplayUtils.dip2px(46.67f), DisplayUtils.dip2px(46.67f));
                para.setMargins(DisplayUtils.dip2px(3.33f), 0, DisplayUtils.dip2px(3.33f), 0);
                photoIv.setLayoutParams(para);
                photoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ThumbnailImage image = new ThumbnailImage(path, imageSize, imageSize);
                image.loadingImage =
                        ((BitmapDrawable) getResources().getDrawable(2130837763))
                                .getBitmap();
                imageWorker.loadImage(image, photoIv);
                selectedView.addView(photoIv);
                // Tapping a strip thumbnail deselects its path. The index comes from the clicked
                // child, and the bytes are subtracted only if the path is still selected.
                photoIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int idx = selectedView.indexOfChild(v);
                        if (selectedSet.contains(path)) {
                            File file = new File(path);
                            totalSeltectedSize -= file.length();
                            refreshPicTotalSize();
                        }
                        selectedSet.remove(path);
                        selectedView.removeViewAt(idx);
                        getPhotoAdapter().notifyDataSetChanged();
                        setTitleText();
                        refreshPicTotalSize();
                    }
                });
            }
            // Posted so the scroll runs after the new thumbnails are laid out, leaving the newest
            // one visible at the right end.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
        // Sets the title count, the OK button state and the strip visibility for the preselected
        // list.
        setTitleText();
        checkedTextView.setChecked(mIsHighQuality);
        refreshPicTotalSize();
    }

    /**
     * Updates the size label from totalSeltectedSize. The total is rebuilt from the files only
     * when it is zero while paths are selected, as with paths passed in as arguments; for example,
     * files of 300000 and 200000 bytes give 500000. An empty list forces the total back to 0. The
     * label shows the count and the formatted size while high quality is on.
     */
    void refreshPicTotalSize() {
        // 有时候会刷新，避免计算, 启动app未选择图片,再加图片时需要重新计算
        if (totalSeltectedSize == 0 && selectedSet != null && selectedSet.size() > 0) {
            for (final String path : selectedSet) {
                File file = new File(path);
                totalSeltectedSize += file.length();
            }
        }
        // 不选图片的时候重置为0
        if (selectedSet == null || (selectedSet != null && selectedSet.size() == 0)) {
            totalSeltectedSize = 0;
        }
        if (mIsHighQuality) {
            showSizesTView.setVisibility(View.VISIBLE);

            String sizeStr = ShowPicToSubmitOrCancel.getFormatFileSize(totalSeltectedSize);
            showSizesTView.setText(getString(2131427789, selectedSet.size(), sizeStr));
        } else {
            // INVISIBLE rather than GONE keeps the label's space in the layout.
            showSizesTView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes the list as a parameter because the preview result submits its own list. An empty list
     * only shows a toast and keeps the picker open. Otherwise the paths and the quality flag go to
     * mDataListener under mRequestCode with RESULT_OK, and the fragment is popped even when no
     * listener was set.
     */
    private void onClickOk(ArrayList<String> selectedSet) {
        if (selectedSet.size() <= 0) {
            ToastUtils.showToast(getActivity(), 2131427784);
        } else {
            if (null != mDataListener) {
                Bundle resultBd = new Bundle();
                resultBd.putStringArrayList("selected_photo",
                        selectedSet);
                resultBd.putBoolean(
                        "result_is_high_quality", mIsHighQuality);
                mDataListener.onFragmentResult(mRequestCode, Activity.RESULT_OK, resultBd);
            } else {
                VoipLog.e("PhotoPickerFragment", "mDataListener is null");
            }
            finish();
        }
    }

    /**
     * Returns the adapter of the grid in view: photoAdapter in mode 1, libDetailAdapter otherwise.
     * Selection changes redraw it so the visible check marks stay current.
     */
    PhotoAdapter getPhotoAdapter() {
        if (mode == 1) {
            return photoAdapter;
        } else {
            return libDetailAdapter;
        }
    }

    /**
     * Runs after every selection change. OK is enabled only with at least one selection. Its
     * visibility is applied last, so single-select mode always ends with it hidden, even right
     * after changeMode has made it visible.
     */
    private void setTitleText() {
        titleView.setText(getString(2131427788, selectedSet.size()));
        if (!mIsSingleSelected) {
            checkBottomVisibility();
        }
        okView.setEnabled(selectedSet.size() != 0);
        // 单选模式下点击一张照片就直接选择，不显示确定按钮
        okView.setVisibility(mIsSingleSelected ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Mode 1 shows the pager with both pages; mode 2 hides the pager and shows the album detail
     * list with its title bar. Any other value only stores the mode.
     */
    private void changeMode(int mode) {
        this.mode = mode;
        switch (mode) {
            case 1:
                mViewPager.setVisibility(View.VISIBLE);
                photoListView.setVisibility(View.GONE);
                cancelView.setVisibility(View.VISIBLE);
                okView.setVisibility(View.VISIBLE);
                mPhotoDetailArea.setVisibility(View.GONE);
                setTitleText();
                break;
            case 2:
                mViewPager.setVisibility(View.GONE);
                photoListView.setVisibility(View.VISIBLE);
                cancelView.setVisibility(View.VISIBLE);
                okView.setVisibility(View.VISIBLE);
                setTitleText();
                mPhotoDetailArea.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Closes every cursor that is still open and stops the image worker. mDestroyed tells a
     * refreshPhoto task that is still running to close its result instead of binding it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isShown = false;
        mDestroyed = true;
        if (null != photoAdapter && photoAdapter.photoCursor != null
                && !photoAdapter.photoCursor.isClosed()) {
            photoAdapter.photoCursor.close();
        }
        if (null != libDetailAdapter && libDetailAdapter.photoCursor != null
                && !libDetailAdapter.photoCursor.isClosed()) {
            libDetailAdapter.photoCursor.close();
        }
        if (null != libCursor && !libCursor.isClosed()) {
            libCursor.close();
        }
        imageWorker.stop();
        // Unregistering stops the pager from calling back into this fragment after it is
        // destroyed.
        mViewPager.unRegisterPageSelListener(mListener);
    }

    /**
     * Queries images in the bucket named Camera whose path contains the DCIM directory name,
     * newest first by _id. It runs on the AsyncTask worker thread started by refreshPhoto.
     */
    @SuppressLint("NewApi")
    private Cursor loadPhoto() {
        String[] projection = new String[]{
                Media._ID,
                Media.DATA,
                Media.BUCKET_ID,
                Media.BUCKET_DISPLAY_NAME
        };

        String selection = Media.BUCKET_DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.DATA + " like ?";
        // The % wildcards let the DCIM name match anywhere in the stored path.
        String[] selectionArgs = new String[]{"Camera", "%" + Environment.DIRECTORY_DCIM + "%"};
        String sortOrder = "_id DESC"; // 要注意这里的写法，DESC 要写到后面

        ContentResolver resolver = getActivity().getContentResolver();
        Cursor cursor = resolver.query(
                Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder);

        return cursor;
    }

    /**
     * Uses the same columns and sort order as the camera query, limited to the rows of one bucket
     * id.
     */
    private Cursor loadPhoto(String bucket_id) {
        String[] projection = new String[]{
                Media._ID,
                Media.DATA,
                Media.BUCKET_ID,
                Media.BUCKET_DISPLAY_NAME
        };

        String selection = Media.BUCKET_ID + "=?";
        String[] selectionArgs = new String[]{bucket_id};
        String sortOrder = "_id DESC";// 要注意这里的写法，DESC 要写到后面
        ContentResolver resolver = getActivity().getContentResolver();
        Cursor cursor = resolver.query(
                Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder);
        return cursor;
    }

    /**
     * Runs the query off the main thread and binds the result on the main thread. An empty or null
     * bucket id selects the camera query and photoAdapter; any other id selects the bucket query
     * and libDetailAdapter. That adapter's previous cursor is closed before the new one is set,
     * and a null result shows an error toast.
     */
    private void refreshPhoto(final String bucket_id) {
        new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(Void... params) {
                if (TextUtils.isEmpty(bucket_id)) {
                    return loadPhoto();
                } else {
                    return loadPhoto(bucket_id);
                }
            }

            @Override
            protected void onPostExecute(Cursor result) {
                super.onPostExecute(result);
                // After onDestroy the adapters' cursors are already closed, so the new cursor is
                // closed here and nothing is bound.
                if (mDestroyed) {
                    if (result != null) {
                        result.close();
                    }
                    return;
                }
                if (result != null) {
                    // The adapter follows the bucket id of the query, so the result goes to the
                    // list that started the query.
                    PhotoAdapter adapter = TextUtils.isEmpty(bucket_id) ? photoAdapter : libDetailAdapter;
                    Cursor c = adapter.photoCursor;
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                    adapter.photoCursor = result;
                    adapter.notifyDataSetChanged();
                    // emptyMsg follows whichever grid received the latest result.
                    if (result.getCount() == 0) {
                        emptyMsg.setVisibility(View.VISIBLE);
                    } else {
                        emptyMsg.setVisibility(View.GONE);
                    }
                } else {
                    String errorMsg = getString(2131427964);
                    ToastUtils.showToast(getActivity(), errorMsg);
                }
            }
        }.execute();
    }

    /**
     * Builds the album list with one row per bucket and count(_id) as column 0; LibAdapter reads
     * that column with getInt(0). The selection closes the parenthesis the provider puts around
     * the WHERE text and appends a GROUP BY, giving in effect WHERE (0=0) GROUP BY (bucket_id).
     */
    private Cursor loadLib() {
        String[] projection = new String[]{
                "count(_id)",
                Media._ID,
                Media.DATA,
                Media.BUCKET_ID,
                Media.BUCKET_DISPLAY_NAME
        };

        // 借助 selection 拼出按相册分组的查询
        String selection = "0=0) GROUP BY (" + Media.BUCKET_ID;
        // Albums are ordered by date_modified, newest first.
        String sortOrder = "date_modified DESC";
        ContentResolver resolver = getActivity().getContentResolver();
        return resolver.query(Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);
    }

    /**
     * Loads the album cursor off the main thread. On success it closes the previous libCursor and
     * hands the new one to libAdapter; a null result shows the same error toast as refreshPhoto.
     */
    private void refreshLib() {
        new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(Void... params) {
                return loadLib();
            }

            @Override
            protected void onPostExecute(Cursor result) {
                super.onPostExecute(result);
                if (result != null) {
                    if (libCursor != null && !libCursor.isClosed()) {
                        libCursor.close();
                    }
                    libCursor = result;
                    libAdapter.changeCursor(libCursor);
                    libAdapter.notifyDataSetChanged();
                } else {
                    String errorMsg = getString(2131427964);
                    ToastUtils.showToast(getActivity(), errorMsg);
                }
            }
        }.execute();
    }

    /**
     * Toggles one path. Removal relies on selectedSet and the strip sharing one order: the path at
     * index 2 has its thumbnail at child 2. Adding stops with a toast at maxSelectedCount, or when
     * gifSizeLimit is on and the GIF is too large. Otherwise the path is appended, its bytes are
     * added to the total, and a 50dp thumbnail is appended to the strip.
     */
    private void selectPhoto(final String path) {
        if (selectedSet.contains(path)) {
            // The index is read before removal because it locates the thumbnail removed below.
            int idx = selectedSet.indexOf(path);
            selectedSet.remove(path);
            File file = new File(path);
            totalSeltectedSize -= file.length();
            refreshPicTotalSize();
            selectedView.removeViewAt(idx);
        } else {
            // Example: with the default limit of 20 and 20 paths already selected, a 21st path is
            // refused.
            if (selectedSet.size() >= maxSelectedCount) {
                ToastUtils.showToast(getActivity(),
                        getString(2131427783, maxSelectedCount));
                return;
            }
            if (gifSizeLimit && ImageUtils.isGIFSizeExceed(getActivity(), Uri.fromFile(new
                    File(path))
            )) {
                ToastUtils.showToast(getActivity(), getString(2131427552, 8));
                return;
            }
            selectedSet.add(path);

            File mFile = new File(path);
            totalSeltectedSize += mFile.length();
            refreshPicTotalSize();

            ImageView photoIv = new ImageView(getActivity());
            LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
                    DisplayUtils.dip2px(50), DisplayUtils.dip2px(50));
            para.setMargins(DisplayUtils.dip2px(2), 0, DisplayUtils.dip2px(2), 0);
            photoIv.setLayoutParams(para);
            photoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ThumbnailImage image = new ThumbnailImage(path, imageSize, imageSize);
            imageWorker.loadImage(image, photoIv);
            selectedView.addView(photoIv);
            // indexOfChild is used instead of a captured index because earlier removals shift the
            // strip's children.
            photoIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int idx = selectedView.indexOfChild(v);
                    if (selectedSet.contains(path)) {
                        File file = new File(path);
                        totalSeltectedSize -= file.length();
                        refreshPicTotalSize();
                    }
                    selectedSet.remove(path);
                    selectedView.removeViewAt(idx);
                    getPhotoAdapter().notifyDataSetChanged();
                    setTitleText();
                    refreshPicTotalSize();
                }
            });
            // Scrolls after layout so the newly added thumbnail is visible.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
        // Both branches end by redrawing the visible grid's check marks and the title.
        getPhotoAdapter().notifyDataSetChanged();
        setTitleText();
    }

    /**
     * 勾选了图片以后才出底部图片列表并向上顶块
     */
    private void checkBottomVisibility() {
        // With nothing selected, the strip slides out and is hidden; with a selection, it is shown
        // and slides in. isBottomShown makes each animation start only when the state changes, not
        // on every call.
        if (null == selectedSet || selectedSet.size() <= 0) {
            if (isBottomShown) {
                Animation doutStart = AnimationUtils.loadAnimation(GlobalData.app(),
                        2130968582);
                doutStart.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                scrollViewContainer.startAnimation(doutStart);
                scrollViewContainer.setVisibility(View.GONE);
                isBottomShown = false;
            }
        } else {
            if (!isBottomShown) {
                Animation doutStart = AnimationUtils.loadAnimation(GlobalData.app(),
                        2130968583);
                doutStart.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                });
                scrollViewContainer.startAnimation(doutStart);
                scrollViewContainer.setVisibility(View.VISIBLE);
                isBottomShown = true;
            }
        }
    }

    /**
     * 首先将已经选的列表和当前相册选的列表组织,范围是所有相册和已经选的相册
     */
    private void gotoMultiPreviewAct(String path, Cursor c) {
        // Builds the preview list: every path in the tapped grid's cursor in cursor order, then
        // any selected path the cursor lacks. position is the tapped path's row, for example 4 if
        // it is the fifth newest, and stays 0 if the path is not found. A null cursor opens
        // nothing.
        if (c != null) {
            ArrayList<String> allList = new ArrayList<String>();
            int cnt = c.getCount();
            int position = 0;
            for (int i = 0; i < cnt; i++) {
                c.moveToPosition(i);
                String p = c.getString(c
                        .getColumnIndex(Media.DATA));
                allList.add(p);
                // 计算当前是相册的第几个
                if (p.equals(path)) {
                    position = i;
                }
            }
            // 如果是通过已经选的列表发起的大图预览,第一层相册可能没有包括选过的相册的所有内容,需要再次添加进去
            for (String p : selectedSet) {
                if (!allList.contains(p)) {
                    allList.add(p);
                }
            }

            // The preview gets the limit, both lists, the start index and the quality flag, and
            // reports back to onFragmentResult with REQUEST_FOR_PREVIEW.
            Bundle bd = new Bundle();
            bd.putInt("max_selected_count", maxSelectedCount);
            bd.putStringArrayList("extra_image_list", allList);
            bd.putStringArrayList("extra_chosed_list", selectedSet);
            bd.putInt("extra_position", position);
            bd.putBoolean(
                    "result_is_high_quality", mIsHighQuality);
            Fragment fragment = FragmentNaviUtils.addFragment(getActivity(),
                    android.R.id.content, MultiImagePreviewFragment.class, bd,
                    true, true, true);
            // The result listener can only be set when the added fragment is of the preview type.
            if (fragment instanceof MultiImagePreviewFragment) {
                ((MultiImagePreviewFragment) fragment).initDataResult
                        (REQUEST_FOR_PREVIEW, this);
            }
        }
    }

    /**
     * Handles only preview results. RESULT_OK adopts the returned quality flag and submits the
     * returned list directly, which may differ from selectedSet. RESULT_CANCELED clears the
     * selection, strip and byte total, then re-adds each returned path through selectPhoto, so
     * thumbnails, limits and totals are rebuilt in the returned order.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        // 从多图预览返回的选择列表，直接相册的总大小和发送
        if (requestCode == REQUEST_FOR_PREVIEW) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> chosedList = data
                        .getStringArrayList("result_image_list");
                mIsHighQuality = data
                        .getBoolean("result_is_high_quality", false);
                checkedTextView.setChecked(mIsHighQuality);
                refreshPicTotalSize();
                onClickOk(chosedList);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // 从多图预览返回的选择列表，对照相册已经选的列表并添加
                ArrayList<String> chosedList = data
                        .getStringArrayList("result_image_list");
                mIsHighQuality = data
                        .getBoolean("result_is_high_quality", false);
                checkedTextView.setChecked(mIsHighQuality);
                selectedSet.clear();
                selectedView.removeAllViews();
                // Zeroed so that the total comes only from the selectPhoto calls below.
                totalSeltectedSize = 0;
                refreshPicTotalSize();
                setTitleText();
                getPhotoAdapter().notifyDataSetChanged();
                // 下面主要是为了添加底部的缩略图
                for (String p : chosedList) {
                    selectPhoto(p);
                }
            }
        }
    }

    /**
     * Removes this fragment from the activity's back stack through FragmentNaviUtils.
     */
    private void finish() {
        FragmentNaviUtils.popFragmentFromStack(getActivity());
    }

    /**
     * Returns false in mode 1 so the host handles back; in mode 2 it returns to mode 1 and
     * consumes the event.
     */
    @Override
    public boolean onBackPressed() {
        if (this.mode == 1) {
            return false;
        } else {
            changeMode(mode - 1);
            return true;
        }
    }

    @Override
    public boolean onHomePressed() {
        return false;
    }

    /**
     * Binds each album row to a thumbnail of the row's DATA path and a title of the form
     * name(count), for example Camera(42) when column 0 holds 42.
     */
    private class LibAdapter extends ResourceCursorAdapter {

        public LibAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
            super(context, layout, c, autoRequery);
        }

        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            ImageView photoIv = (ImageView) view.findViewById(R.id.photo_iv);
            // CENTER_INSIDE applies while the placeholder shows; the completion listener switches
            // to CENTER_CROP once the real bitmap is loaded.
            photoIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ThumbnailImage image = new ThumbnailImage(
                    cursor.getString(cursor
                            .getColumnIndex(Media.DATA)), imageSize, imageSize);
            image.loadingImage =
                    ((BitmapDrawable) getResources()
                            .getDrawable(2130838293)).getBitmap();
            image.setCompletedListener(new ThumbnailImage.CompletedListener() {

                @Override
                public void onComplete(ImageView imageView, Bitmap bitmap) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

            });
            imageWorker.loadImage(image, photoIv);
            TextView titleTv = (TextView) view.findViewById(R.id.title_tv);
            titleTv.setText(cursor.getString(cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME))
                    + "(" + cursor.getInt(0) + ")");
        }
    }

    /**
     * 选图片界面维护在这个类中
     */
    private class PhotoAdapter extends BaseAdapter {
        /**
         * Cursor owned by this grid; refreshPhoto closes the old one before replacing it, and
         * onDestroy closes the last one.
         */
        private Cursor photoCursor;

        /**
         * Each list row holds three photos, so the count is rounded up: 7 photos give 7 / 3 = 2
         * full rows plus 1 for the remainder, which makes 3 rows.
         */
        @Override
        public int getCount() {
            return (photoCursor == null) ? 0 : photoCursor.getCount() % 3 == 0 ? photoCursor.getCount() / 3
                    : photoCursor.getCount() / 3 + 1;
        }

        /**
         * Rows are not backed by item objects; getView reads the cursor directly.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The row layout holds three cells with the ids one, two and three, which the loop
            // below fills.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater()
                        .inflate(2130903141, null);
            }
            int[] viewId = new int[]{R.id.one, R.id.two, R.id.three};
            for (int i = 0; i < 3; i++) {
                View imageView = convertView.findViewById(viewId[i]);
                ImageView photoIv = (ImageView) imageView.findViewById(R.id.photo_iv);
                ImageView checkIv = (ImageView) imageView.findViewById(R.id.check_iv);
                ImageView maskIv = (ImageView) imageView.findViewById(R.id.mask_iv);
                // Row r shows cursor rows 3r, 3r+1 and 3r+2. moveToPosition fails past the end, so
                // in the 7-photo example row 2 shows index 6 and hides the other two cells.
                if (photoCursor.moveToPosition(position * 3 + i)) {
                    imageView.setVisibility(View.VISIBLE);
                    photoIv.setVisibility(View.VISIBLE);
                    photoIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    checkIv.setVisibility(mIsSingleSelected ? View.INVISIBLE : View.VISIBLE);
                    // One layout params object sizes both the photo and its mask to an imageSize
                    // square.
                    ViewGroup.LayoutParams para = photoIv.getLayoutParams();
                    para.height = imageSize;
                    para.width = imageSize;
                    photoIv.setLayoutParams(para);
                    maskIv.setLayoutParams(para);
                    final String path = photoCursor.getString(photoCursor
                            .getColumnIndex(Media.DATA));
                    // Selected paths show the checked icon and the mask. Tapping the icon toggles
                    // selection without opening the preview.
                    if (selectedSet.contains(path)) {
                        checkIv.setImageDrawable(getResources().getDrawable(2130837769));
                        maskIv.setVisibility(View.VISIBLE);
                    } else {
                        checkIv.setImageDrawable(getResources().getDrawable(2130837768));
                        maskIv.setVisibility(View.GONE);
                    }
                    checkIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectPhoto(path);
                        }
                    });
                    ThumbnailImage image = new ThumbnailImage(path, imageSize, imageSize);
                    image.setCompletedListener(new ThumbnailImage.CompletedListener() {

                        @Override
                        public void onComplete(ImageView imageView, Bitmap bitmap) {
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }

                    });
                    image.loadingImage =
                            ((BitmapDrawable) getResources()
                                    .getDrawable(2130837763)).getBitmap();
                    imageWorker.loadImage(image, photoIv);
                    // Captures the cursor bound now, because photoCursor is replaced when a newer
                    // query finishes.
                    final Cursor c = photoCursor;
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // In single-select mode a tap selects the photo and submits it at
                            // once; otherwise it opens the preview at this photo.
                            if (mIsSingleSelected) {
                                selectedSet.add(path);
                                File mFile = new File(path);
                                totalSeltectedSize += mFile.length();
                                refreshPicTotalSize();
                                onClickOk(selectedSet);
                            } else {
                                gotoMultiPreviewAct(path, c);
                            }
                        }
                    });
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }

}
