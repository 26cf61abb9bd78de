/*
 * Lets the user pick local images from the media store and returns their file paths, plus a
 * high-quality flag, to the calling activity. The pager's first page is a grid of camera photos
 * and its second lists albums; tapping an album switches to mode 2, where a separate grid shows
 * that bucket. Both grids use PhotoAdapter, which packs three cursor rows into each list row.
 * selectedSet, the bottom thumbnail strip selectedView and the byte total totalSeltectedSize are
 * changed together by selectPhoto and the strip's click handlers. Tapping a photo opens
 * MultiImagePreviewActivity, and its result either finishes the picker or rebuilds the selection.
 */
package com.mi.suliao.business.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import android.widget.Toast;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.manager.ImageCacheManager;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.utils.ImageUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.PhotoPickerViewPager;
import com.mi.suliao.business.view.ThumbnailImage;
import com.mi.suliao.business.view.TopButtonV6;
import com.mi.suliao.business.view.listview.MLBaseListView;
import com.mi.suliao.controller.CallActionController;
import com.mi.suliao.log.VoipLog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

public class PhotoPickerActivity extends BaseActivity {
    /**
     * Request code for MultiImagePreviewActivity; onActivityResult acts only on results that carry
     * it.
     */
    final int REQUEST_FOR_PREVIEW = 11002;

    private ImageWorker imageWorker;
    /**
     * When true, selectPhoto refuses any GIF that ImageUtils.isGIFSizeExceed reports as too large;
     * read from the gif_size_limit extra.
     */
    private boolean gifSizeLimit = false;
    /**
     * Cap on selectedSet in multi-select, read in onCreate with a default of 20 and passed on to
     * the preview screen.
     */
    private int maxSelectedCount = 0;

    /**
     * Album cursor with one row per bucket. Each finished refreshLib closes the old one and
     * replaces it, and the album click handler positions it before reading bucket columns.
     */
    private Cursor libCursor;
    private LibAdapter libAdapter;
    private PhotoAdapter photoAdapter;

    private PhotoPickerViewPager mViewPager;
    private MLBaseListView photoView;
    private MLBaseListView libView;
    /**
     * Picked file paths in the order they were added. This order matches the children of
     * selectedView, so selectPhoto uses an index from one to remove from the other. The same list
     * is returned to the caller.
     */
    private ArrayList<String> selectedSet;
    /**
     * 1 shows the pager with the camera grid and album list; 2 shows the album detail grid. Back
     * steps from 2 to 1.
     */
    private int mode;

    private TopButtonV6 okView;
    private HorizontalScrollView scrollView;
    private View scrollViewContainer;
    private LinearLayout selectedView;
    private TextView titleView;
    private TextView showSizesTView;
    private CheckedTextView checkedTextView;

    /**
     * Edge length in pixels of each grid thumbnail, computed once in onCreate from the screen
     * width.
     */
    private int imageSize;
    /**
     * Whether the caller should send originals. The check box and the preview label toggle it, it
     * is returned with the result, and it decides whether the size line is shown.
     */
    private boolean mIsHighQuality = false;
    /**
     * Set once the album query has been started, so paging back to the album list does not query
     * again.
     */
    private boolean libLoaded = false;
    /**
     * Lets checkBottomVisibility animate only when the selection changes between empty and
     * non-empty, not on every change.
     */
    private boolean isBottomShown = false;
    /**
     * In single-select mode a tap returns one photo at once, check icons and OK are hidden, and
     * checkBottomVisibility is skipped.
     */
    private boolean mIsSingleSelected = false;
    /**
     * Makes OK show the send label and its colour, and is passed on to the preview screen.
     */
    boolean isFromWall = false;

    private View backView;
    private TextView mPreviewTv;
    private TextView mPhotoDetailTitle;
    private View mPhotoDetailArea;
    private ListView photoListView;
    /**
     * Adapter for the album detail list in mode 2. It is separate from photoAdapter, so the camera
     * grid keeps its cursor while an album is open.
     */
    private PhotoAdapter mLibDetailAdapter;

    private View cancelView;
    /**
     * Shared by both grids; it reflects whichever refreshPhoto result arrived last.
     */
    private View emptyMsg;

    // Loads the album list the first time its page is shown
    private PhotoPickerViewPager.OnPageSelectedListener mListener =
            new PhotoPickerViewPager.OnPageSelectedListener() {
                @Override
                public void onPageSelected(int index) {
                    // Index 1 is the album list, the second page added in onCreate.
                    if (index == 1 && !libLoaded) {
                        refreshLib();
                        libLoaded = true;
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);  //可在锁屏界面上显示

        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.fm_photo_picker);

        // Unregistered in onDestroy; delivers CallActionEvent to onEventMainThread.
        EventBus.getDefault().register(this);

        // Starts on the pager, so getPhotoAdapter picks photoAdapter until an album is opened.
        mode = 1;
        mViewPager = (PhotoPickerViewPager) findViewById(R.id.container);

        photoView = new MLBaseListView(this, null);
        libView = new MLBaseListView(this, null);
        photoView.setPullDownEnabled(false);
        libView.setPullDownEnabled(false);
        // The order pages are added in sets the index mListener checks: camera photos are page 0
        // and albums are page 1.
        mViewPager.addPage(getString(R.string.photo), photoView);
        mViewPager.addPage(getString(R.string.dialog_avatar_library), libView);
        mViewPager.registerPageSelListener(mListener);

        photoListView = (ListView) findViewById(R.id.photo_detail_list);

        showSizesTView = (TextView) findViewById(R.id.show_sizes_picutures);
        cancelView = findViewById(R.id.list_back_btn);
        okView = (TopButtonV6) findViewById(R.id.ok);
        titleView = (TextView) findViewById(R.id.list_title);
        mPhotoDetailArea = findViewById(R.id.photo_detail_area);
        backView = findViewById(R.id.photo_detail_back_btn);
        mPhotoDetailTitle = (TextView) findViewById(R.id.photo_detail_title);

        selectedView = (LinearLayout) findViewById(R.id.selected);
        scrollView = (HorizontalScrollView) findViewById(R.id.scrollview);
        scrollViewContainer = findViewById(R.id.scrollview_container);
        emptyMsg = findViewById(R.id.empty_msg);

        // Caller options; each falls back to the default given here when the extra is absent.
        maxSelectedCount = getIntent().getIntExtra("max_selected_count", 20);
        isFromWall = getIntent().getBooleanExtra("extra_is_from_wall", false);
        gifSizeLimit = getIntent().getBooleanExtra("gif_size_limit", false);
        mIsSingleSelected = getIntent().getBooleanExtra("extra_single_selected", false);
        // Three columns with four 2dp gaps. For example, on a 1080px screen where 2dp is 6px,
        // (1080 - 24) / 3 = 352px.
        imageSize = (GlobalData.screenWidth - DisplayUtils.dip2px(2.0f) * 4) / 3;

        mIsHighQuality = getIntent().getBooleanExtra("result_is_high_quality", false);

        imageWorker = new ImageWorker(getApplicationContext());
        // The grids, the album list and the strip all load thumbnails through this one worker and
        // its named cache.
        imageWorker.setImageCache(ImageCacheManager.get(this, "common_image_cache_2"));

        mPreviewTv = (TextView) findViewById(R.id.preview);
        checkedTextView = (CheckedTextView) findViewById(R.id.check_text);
        // Toggling quality changes only the flag and the size line; the selection stays as it is.
        checkedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsHighQuality = !mIsHighQuality;
                checkedTextView.setChecked(mIsHighQuality);
                refreshPicTotalSize();
            }
        });
        // The preview label toggles the same flag as the check box, and the box is updated to keep
        // the two in step.
        mPreviewTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsHighQuality = !mIsHighQuality;
                checkedTextView.setChecked(mIsHighQuality);
                refreshPicTotalSize();
            }
        });
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow in the detail header goes from mode 2 to mode 1, as the system
                // back key does.
                changeMode(mode - 1);
            }
        });
        photoAdapter = new PhotoAdapter();
        photoView.setAdapter(photoAdapter);

        mLibDetailAdapter = new PhotoAdapter();
        photoListView.setAdapter(mLibDetailAdapter);

        // Only the camera grid has this listener. Loading pauses during a fling and resumes on
        // idle or touch scroll, so rows that fly past are not decoded.
        photoView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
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

        // A null bucket selects the camera query, and the result reaches photoAdapter
        // asynchronously.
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
                // Passes the live selectedSet, so OK returns exactly the paths the strip shows.
                onClickOk(selectedSet);
            }
        });

        // libCursor is still null here; refreshLib later swaps in the real cursor with
        // changeCursor.
        libAdapter = new LibAdapter(this, R.layout.ad_photo_lib_item, libCursor, false);
        libView.setAdapter(libAdapter);
        libView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions run one ahead of the cursor rows, so position 1 reads cursor row
                // 0. The cursor must be positioned before the bucket columns below are read.
                libCursor.moveToPosition(position - 1);
                // Shows the album detail grid, which refreshPhoto fills with this bucket's photos.
                changeMode(2);
                // The header title is left unchanged when the album name is empty.
                String photoDetailTitleName = libCursor.getString(libCursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
                if (!TextUtils.isEmpty(photoDetailTitleName) && mPhotoDetailTitle != null) {
                    mPhotoDetailTitle.setText(photoDetailTitleName);
                }
                // The bucket id comes from the same positioned cursor, and refreshPhoto loads that
                // album into mLibDetailAdapter.
                refreshPhoto(libCursor.getString(libCursor.getColumnIndex(Media.BUCKET_ID)));
            }
        });

        // Paths preselected by the caller fill the strip. Each gets a thumbnail and a
        // remove-on-click handler like those selectPhoto adds.
        selectedSet = getIntent().getStringArrayListExtra("selected_photo");
        if (selectedSet == null) {
            selectedSet = new ArrayList<String>();
        } else {
            for (final String path : selectedSet) {
                ImageView photoIv = new ImageView(this);
                LinearLayout.LayoutParams para =
                        new LinearLayout.LayoutParams(DisplayUtils.dip2px(46.67f),
                                DisplayUtils.dip2px(46.67f));
                para.setMargins(DisplayUtils.dip2px(3.33f), 0, DisplayUtils.dip2px(3.33f), 0);
                photoIv.setLayoutParams(para);
                photoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Decoded at grid size but shown in a 46.67dp view.
                ThumbnailImage image = new ThumbnailImage(path, imageSize, imageSize);
                image.loadingImage =
                        ((BitmapDrawable) this.getResources().getDrawable(R.drawable.userpic_shadow_2x))
                                .getBitmap();

                imageWorker.loadImage(image, photoIv);
                selectedView.addView(photoIv);
                photoIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index is looked up at click time because earlier removals shift the
                        // children.
                        int index = selectedView.indexOfChild(v);
                        // The byte total drops by the file's current length only while the path is
                        // still in the selection.
                        if (selectedSet.contains(path)) {
                            File file = new File(path);
                            totalSeltectedSize -= file.length();
                            refreshPicTotalSize();
                        }
                        selectedSet.remove(path);
                        selectedView.removeViewAt(index);
                        // Redraws whichever grid is showing, so the removed photo's check mark and
                        // mask clear.
                        getPhotoAdapter().notifyDataSetChanged();
                        setTitleText();
                        refreshPicTotalSize();
                    }
                });
            }

            // Posted so the scroll runs after the strip has laid out its new children. Scrolling
            // fully right brings the newest thumbnails into view.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }

        setTitleText();

        View titleHead = findViewById(R.id.titlebar_dummy);
        // The dummy title bar becomes visible but gets zero height.
        if (isMIUIV6) {
            titleHead.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(GlobalData.screenWidth, 0);
            titleHead.setLayoutParams(lp);
        }
        // The initial check state and size line come from the result_is_high_quality extra.
        checkedTextView.setChecked(mIsHighQuality);
        refreshPicTotalSize();
    }

    /**
     * Running sum in bytes of the selected files' lengths. selectPhoto, the strip handlers and
     * single-select taps keep it current, and refreshPicTotalSize rebuilds it when it is zero.
     */
    private int totalSeltectedSize = 0;

    /**
     * Shows the count and total size only in high-quality mode. A zero total with a non-empty
     * selection is recomputed from the files. This covers paths preselected in onCreate, which
     * never go through selectPhoto. An empty or null selection forces zero. Example: files of 1000
     * and 2500 bytes give 3500, which getFormatFileSize formats.
     */
    void refreshPicTotalSize() {
        if (mIsHighQuality) {
            showSizesTView.setVisibility(View.VISIBLE);
            if (totalSeltectedSize == 0 && selectedSet != null && selectedSet.size() > 0) {
                for (String path : selectedSet) {
                    File file = new File(path);
                    totalSeltectedSize += file.length();
                }
            }
            if (selectedSet == null || (selectedSet != null && selectedSet.size() == 0)) {
                totalSeltectedSize = 0;
            }
            String sizeStr = ShowPicToSubmitOrCancel.getFormatFileSize(totalSeltectedSize);
            // Reads selectedSet.size() directly, so the set must already be assigned; onCreate
            // assigns it before its own call.
            showSizesTView.setText(getString(R.string.picutures_size_num, selectedSet.size(), sizeStr));
        } else {
            // INVISIBLE rather than GONE keeps the line's space in the layout.
            showSizesTView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected boolean isDoSetStausBar() {
        return false;
    }

    /**
     * An empty list shows a toast and keeps the picker open. Otherwise the list and the quality
     * flag go back as RESULT_OK and the picker finishes. Preview results also arrive here with the
     * preview's own list, not selectedSet.
     */
    private void onClickOk(ArrayList<String> selectedSet) {
        if (selectedSet.size() <= 0) {
            Toast.makeText(this, R.string.pls_choose_one_photo_at_least, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("selected_photo", selectedSet);
            intent.putExtra("result_is_high_quality", mIsHighQuality);
            setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    /**
     * The grid on screen now: the camera grid in mode 1, the album detail grid in mode 2.
     */
    PhotoAdapter getPhotoAdapter() {
        return mode == 1 ? photoAdapter : mLibDetailAdapter;
    }

    /**
     * Refreshes the header count, the strip visibility and the OK button after any change to
     * selectedSet. OK is disabled when nothing is picked and hidden in single-select mode.
     */
    private void setTitleText() {
        titleView.setText(getString(R.string.has_choose_photos, selectedSet.size()));

        if (!mIsSingleSelected) {
            checkBottomVisibility();
        }

        okView.setEnabled(selectedSet.size() == 0 ? false : true);
        okView.setVisibility(mIsSingleSelected ? View.INVISIBLE : View.VISIBLE);
        // isFromWall overrides OK's label; in single-select mode the colour is the disabled shade.
        if (isFromWall) {
            okView.setText(getString(R.string.send));
            okView.setTextColor(mIsSingleSelected ? getResources().getColor(
                    R.color.button_disable_color_share) : getResources().getColor(
                    R.color.share_num_text_color));
        }
    }

    /**
     * Switches between the pager (1) and the album detail list (2) by visibility only; cursors and
     * adapters stay as they are. Any other value is stored without touching the views.
     * setTitleText runs after OK is made visible, so single-select mode can hide it again.
     */
    private void changeMode(int mode) {
        this.mode = mode;
        switch (this.mode) {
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
    public void onBackPressed() {
        // In mode 2 back returns to the pager instead of leaving the activity.
        if (mode == 1) {
            super.onBackPressed();
        } else {
            changeMode(mode - 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes each of the three cursors that is still open, then stops the image worker and
        // drops the page listener.
        if (photoAdapter != null && photoAdapter.photoCursor != null
                && !photoAdapter.photoCursor.isClosed()) {
            photoAdapter.photoCursor.close();
        }
        if (mLibDetailAdapter != null && mLibDetailAdapter.photoCursor != null
                && !mLibDetailAdapter.photoCursor.isClosed()) {
            mLibDetailAdapter.photoCursor.close();
        }
        if (libCursor != null && !libCursor.isClosed()) {
            libCursor.close();
        }
        imageWorker.stop();
        mViewPager.unRegisterPageSelListener(mListener);

        EventBus.getDefault().unregister(this);
    }

    // Only photos from the camera folder under DCIM
    @SuppressLint("NewApi")
    private Cursor loadPhoto() {
        // Ordered newest first by descending _ID. The grids read DATA; the bucket columns are
        // fetched as well.
        String[] projection = {Images.Media._ID, Images.Media.DATA,
                Images.Media.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME};
        String selection = Images.Media.BUCKET_DISPLAY_NAME + "=?" + " AND " + Images.Media.DATA + " like ?";
        String[] selectionArgs = {"Camera", "%" + Environment.DIRECTORY_DCIM + "%"};
        String sortOrder = Images.Media._ID + " DESC";
        return getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder);
    }

    /**
     * The album is matched by BUCKET_ID, bound as an argument. The projection and order are the
     * same as the camera query, so PhotoAdapter reads both alike.
     */
    private Cursor loadPhoto(String bucket_id) {
        String[] projection = {Images.Media._ID, Images.Media.DATA,
                Images.Media.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME};
        String selection = Images.Media.BUCKET_ID + "=?";
        String[] selectionArgs = {bucket_id};
        String sortOrder = Images.Media._ID + " DESC";
        return getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder);
    }

    /**
     * Queries off the main thread and swaps the cursor in onPostExecute on the main thread. An
     * empty or null bucket targets the camera grid and any other bucket targets the album grid. A
     * null cursor shows an error toast and leaves the old cursor in place.
     */
    private void refreshPhoto(final String bucket_id) {

        AsyncTask<Void, Void, Cursor> task = new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(Void... params) {
                return TextUtils.isEmpty(bucket_id) ? loadPhoto() : loadPhoto(bucket_id);
            }

            @Override
            protected void onPostExecute(Cursor result) {
                super.onPostExecute(result);
                if (result != null) {

                    // By the bucket asked for, not the mode: back may have left the album by now.
                    PhotoAdapter adapter = TextUtils.isEmpty(bucket_id) ? photoAdapter : mLibDetailAdapter;
                    // The old cursor is closed only once its replacement has arrived, on the same
                    // thread that binds rows.
                    Cursor c = adapter.photoCursor;
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                    adapter.photoCursor = result;
                    adapter.notifyDataSetChanged();
                    // The empty message follows the latest result, whichever grid it belongs to.
                    if (result.getCount() == 0) {
                        emptyMsg.setVisibility(View.VISIBLE);
                    } else {
                        emptyMsg.setVisibility(View.GONE);
                    }
                } else {
                    String errorMsg = getString(R.string.error_msg_read_local_photo);
                    Toast.makeText(PhotoPickerActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.execute();
    }

    // One row per bucket; the selection closes the WHERE clause to append a GROUP BY
    private Cursor loadLib() {
        // count(_ID) is column 0, and LibAdapter reads it by index as the album size. _ID, DATA
        // and the bucket columns come from a row of each group, and DATA gives the album cover.
        String[] projection = {
                "count(" + Images.Media._ID + ")", Images.Media._ID, Images.Media.DATA,
                Images.Media.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME
        };
        // Albums are ordered newest first by DATE_MODIFIED.
        String sortOrder = Images.Media.DATE_MODIFIED + " DESC";
        return getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                "0=0) GROUP BY (" + Images.Media.BUCKET_ID,
                null,
                sortOrder);
    }

    /**
     * Runs loadLib off the main thread, closes the previous libCursor and hands the new one to
     * libAdapter. A null result shows the same error toast as refreshPhoto. mListener starts it
     * once.
     */
    private void refreshLib() {
        AsyncTask<Void, Void, Cursor> task = new AsyncTask<Void, Void, Cursor>() {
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

                    // changeCursor rebinds the album list to the new rows.
                    libAdapter.changeCursor(libCursor);
                    libAdapter.notifyDataSetChanged();
                } else {
                    String errorMsg = getString(R.string.error_msg_read_local_photo);
                    Toast.makeText(PhotoPickerActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

        };

        task.execute();
    }

    /**
     * Binds one album row: a cover thumbnail from the row's DATA and a title of the form
     * name(count).
     */
    private class LibAdapter extends ResourceCursorAdapter {
        public LibAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
            super(context, layout, c, autoRequery);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ImageView photoIv = (ImageView) view.findViewById(R.id.main_image);
            // The placeholder sits CENTER_INSIDE, and the completed listener switches the view to
            // CENTER_CROP once the bitmap arrives.
            photoIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            ThumbnailImage image = new ThumbnailImage(
                    cursor.getString(cursor.getColumnIndex(Media.DATA)), imageSize, imageSize);
            image.loadingImage =
                    ((BitmapDrawable) getResources().getDrawable(R.drawable.contact_default_pic))
                            .getBitmap();
            image.setCompletedListener(new ThumbnailImage.CompletedListener() {
                @Override
                public void onComplete(ImageView imageView, Bitmap bitmap) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            });
            imageWorker.loadImage(image, photoIv);

            TextView titleTv = (TextView) view.findViewById(R.id.title);
            // Example: a bucket named Screenshots with 12 images shows Screenshots(12). Column 0
            // is the count from loadLib.
            titleTv.setText(cursor.getString(cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME))
                    + "(" + cursor.getInt(0) + ")");
        }

    }

    // Three photos per row
    private class PhotoAdapter extends BaseAdapter {
        /**
         * Rows of one image query. It is null until refreshPhoto delivers, and it is closed on
         * each refresh or in onDestroy.
         */
        private Cursor photoCursor;

        @Override
        public int getCount() {
            // Number of rows is the image count divided by 3, rounded up: 7 images give 7 / 3 + 1
            // = 3 rows and 6 give 2. No cursor gives 0.
            return photoCursor == null ? 0 : (photoCursor.getCount() % 3 == 0 ? photoCursor
                    .getCount() / 3 : photoCursor.getCount() / 3 + 1);
        }

        @Override
        public Object getItem(int position) {
            // Each cell handles its own clicks inside getView, so no item object is given.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused without clearing. Each cell's visibility, images and
            // listeners are set again below, in both branches.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.ad_photo_item, null);
            }

            int[] imageIds =
                    new int[] {
                            R.id.item1, R.id.item2, R.id.item3
                    };

            for (int i = 0; i < 3; i++) {
                final View imageView = convertView.findViewById(imageIds[i]);
                ImageView photoIv = (ImageView) imageView.findViewById(R.id.main_image);
                ImageView checkIv = (ImageView) imageView.findViewById(R.id.check_image);
                final ImageView maskIv = (ImageView) imageView.findViewById(R.id.picture_selected_mask);
                // Cell i of a row maps to cursor row position * 3 + i; for example, row 2, cell 1
                // is row 7. moveToPosition fails past the end, which hides the empty cells of the
                // last row.
                if (photoCursor.moveToPosition(position * 3 + i)) {
                    imageView.setVisibility(View.VISIBLE);
                    photoIv.setVisibility(View.VISIBLE);
                    photoIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    // Check icons are hidden in single-select, where a tap returns at once.
                    checkIv.setVisibility(mIsSingleSelected ? View.INVISIBLE : View.VISIBLE);
                    // Photo and mask share one params object, sized imageSize square.
                    ViewGroup.LayoutParams para = photoIv.getLayoutParams();
                    para.height = imageSize;
                    para.width = imageSize;
                    photoIv.setLayoutParams(para);
                    maskIv.setLayoutParams(para);
                    final String path = photoCursor.getString(photoCursor.getColumnIndex(Media.DATA));
                    // Selection is matched by path string, so a photo shows as selected in any
                    // grid where that path appears.
                    if (selectedSet.contains(path)) {
                        checkIv.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_moment_picture_selected));
                        maskIv.setVisibility(View.VISIBLE);//选中加蒙版
                    } else {
                        checkIv.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_moment_picture_unselected));
                        maskIv.setVisibility(View.GONE);//未选中去蒙版
                    }
                    // The check icon toggles selection. A tap elsewhere on the cell opens the
                    // preview, or in single-select returns the photo.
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
                            ((BitmapDrawable) getResources().getDrawable(R.drawable.userpic_shadow_2x))
                                    .getBitmap();
                    imageWorker.loadImage(image, photoIv);
                    // Captures the cursor this row was bound from, so the preview lists that
                    // grid's photos.
                    final Cursor c = photoCursor;
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Single-select adds the path and returns at once through onClickOk,
                            // skipping the cap and GIF checks in selectPhoto.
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

    /**
     * Toggles one path. Removing it drops the path from selectedSet and removes the strip child at
     * the same index. Adding it first checks the count cap and, when gifSizeLimit is set, the GIF
     * size. A rejected path shows a toast and changes nothing. After any change, the visible grid
     * and the header are refreshed.
     */
    private void selectPhoto(final String path) {
        if (selectedSet.contains(path)) {
            int index = selectedSet.indexOf(path);
            selectedSet.remove(path);
            File file = new File(path);
            totalSeltectedSize -= file.length();
            refreshPicTotalSize();
            selectedView.removeViewAt(index);
        } else {
            if (selectedSet.size() >= maxSelectedCount) {

                Toast.makeText(this,
                        getString(R.string.error_photo_share_toast_msg, maxSelectedCount),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            if (gifSizeLimit && ImageUtils.isGIFSizeExceed(this, Uri.fromFile(new File(path)))) {
                Toast.makeText(this, getString(R.string.error_gif_exceed_max_view_file_size, 8),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            selectedSet.add(path);
            File mFile = new File(path);
            totalSeltectedSize += mFile.length();
            refreshPicTotalSize();

            // Thumbnails added here are 50dp with 2dp margins. Those built for preselected paths
            // in onCreate are 46.67dp with 3.33dp margins.
            ImageView photoIv = new ImageView(this);
            LinearLayout.LayoutParams para =
                    new LinearLayout.LayoutParams(DisplayUtils.dip2px(50.0f), DisplayUtils.dip2px(50.0f));
            para.setMargins(DisplayUtils.dip2px(2.0f), 0, DisplayUtils.dip2px(2.0f), 0);
            photoIv.setLayoutParams(para);
            photoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Decoded at grid size, with no loading placeholder set.
            ThumbnailImage image = new ThumbnailImage(path, imageSize, imageSize);

            imageWorker.loadImage(image, photoIv);
            selectedView.addView(photoIv);
            photoIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = selectedView.indexOfChild(v);
                    if (selectedSet.contains(path)) {
                        File file = new File(path);
                        totalSeltectedSize -= file.length();
                        refreshPicTotalSize();
                    }
                    selectedSet.remove(path);
                    selectedView.removeViewAt(index);
                    getPhotoAdapter().notifyDataSetChanged();
                    setTitleText();
                    refreshPicTotalSize();
                }
            });

            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
        getPhotoAdapter().notifyDataSetChanged();

        setTitleText();
    }

    /**
     * Slides the strip container in when the selection becomes non-empty and out when it empties.
     * isBottomShown stops the animation from replaying on later changes.
     */
    private void checkBottomVisibility() {
        if (selectedSet != null && selectedSet.size() > 0) {
            if (!isBottomShown) {
                Animation bottomShowAnim = AnimationUtils
                        .loadAnimation(GlobalData.app(), R.anim.bottom_check_slide_in);
                bottomShowAnim.setAnimationListener(new Animation.AnimationListener() {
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
                scrollViewContainer.startAnimation(bottomShowAnim);
                scrollViewContainer.setVisibility(View.VISIBLE);
                isBottomShown = true;
            }

        } else {
            if (isBottomShown) {
                Animation bottomShowAnim = AnimationUtils
                        .loadAnimation(GlobalData.app(), R.anim.bottom_check_slide_out);
                bottomShowAnim.setAnimationListener(new Animation.AnimationListener() {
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

                scrollViewContainer.startAnimation(bottomShowAnim);
                scrollViewContainer.setVisibility(View.GONE);
                isBottomShown = false;
            }
        }
    }

    /**
     * Builds the preview list from every row of the tapped grid's cursor and remembers the tapped
     * path's index. It then appends selected paths the cursor lacks, such as picks from other
     * albums. Example: rows A, B, C with B tapped and selection C, X give the list A, B, C, X and
     * position 1. A null cursor does nothing.
     */
    private void gotoMultiPreviewAct(String path, Cursor photoCursor) {
        if (photoCursor != null) {
            ArrayList<String> allList = new ArrayList<String>();
            int cnt = photoCursor.getCount();
            int position = 0;
            for (int i = 0; i < cnt; i++) {
                // This moves the shared cursor's position, but getView calls moveToPosition again
                // for each cell it binds.
                photoCursor.moveToPosition(i);
                String p = photoCursor.getString(photoCursor.getColumnIndex(Media.DATA));
                allList.add(p);
                // If the path appears more than once the last match wins; if it is absent,
                // position stays 0.
                if (p.equals(path)) {
                    position = i;
                }
            }
            for (String p : selectedSet) {
                if (!allList.contains(p)) {
                    allList.add(p);
                }
            }
            Intent i = new Intent();
            i.setClass(PhotoPickerActivity.this, MultiImagePreviewActivity.class);
            i.putExtra("max_selected_count", maxSelectedCount);
            i.putExtra("extra_is_from_wall", isFromWall);
            i.putStringArrayListExtra("extra_image_list", allList);
            // The current selection goes along as the chosen list, so the preview can show which
            // photos are checked.
            i.putStringArrayListExtra("extra_chosed_list", selectedSet);
            i.putExtra("extra_position", position);
            i.putExtra("result_is_high_quality", mIsHighQuality);
            startActivityForResult(i, REQUEST_FOR_PREVIEW);
        }
    }

    /**
     * OK from the preview finishes the picker with the preview's list. Cancel replaces the local
     * selection with that list and stays open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_FOR_PREVIEW) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> chosedList =
                        data.getStringArrayListExtra("result_image_list");
                mIsHighQuality = data.getBooleanExtra("result_is_high_quality", false);
                checkedTextView.setChecked(mIsHighQuality);
                refreshPicTotalSize();
                onClickOk(chosedList);
            } else if (resultCode == RESULT_CANCELED) {
                ArrayList<String> chosedList =
                        data.getStringArrayListExtra("result_image_list");
                mIsHighQuality = data.getBooleanExtra("result_is_high_quality", false);
                checkedTextView.setChecked(mIsHighQuality);
                // Clearing the set and the strip and zeroing the total first keeps selectedSet,
                // selectedView and totalSeltectedSize aligned before the paths are added again.
                selectedSet.clear();
                selectedView.removeAllViews();
                totalSeltectedSize = 0;
                refreshPicTotalSize();
                setTitleText();
                getPhotoAdapter().notifyDataSetChanged();
                // Each path goes back through selectPhoto, so the strip and total are rebuilt.
                // Paths past maxSelectedCount or over the GIF limit are dropped with a toast.
                for (String p : chosedList) {
                    selectPhoto(p);
                }
            }
        }
    }

    @Override
    protected String getTag() {
        return "PhotoPickerActivity";
    }

    /**
     * Called by EventBus on the main thread. Action 100 shows the error_register_other_device
     * message and closes the picker; any other action is only logged.
     */
    public void onEventMainThread(CallActionController.CallActionEvent event) {
        if (event != null) {
            VoipLog.w(getTag() + " onEventMainThread: CallActionEvent action=" + event.action);
            switch (event.action) {
                case 100: {
                    ToastUtils.showToast(this, R.string.error_register_other_device);
                    finish();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

}
