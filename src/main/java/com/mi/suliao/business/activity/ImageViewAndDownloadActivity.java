/*
 * Shows a full-screen, swipeable viewer for images that a serialized data adapter supplies through
 * the starting intent. Each page is a zoomable MultiTouchView. A larger or original version of an
 * image is downloaded when the user asks for it. The gallery adapter reuses one view per page and
 * binds it either as an animated GIF or as a still image, loaded through the shared ImageWorker
 * and its cache. A content observer on the attachment download provider rebinds the current page
 * once its download is complete. Download callbacks change the view-original button only while
 * their page is still the one at mPosition. Taps toggle an operation overlay between modes 0 and
 * 1. For burn-after-reading images (a TTL above zero), pressing back returns the TTL, the message
 * id and whether anything was shown.
 */
package com.mi.suliao.business.activity;

import com.mi.suliao.R;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.DiskLruCache;
import com.mi.suliao.business.common.IModeSwitchable;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.data.ImageViewData;
import com.mi.suliao.business.manager.ImageCacheManager;
import com.mi.suliao.business.utils.AttachmentManagerUtils;
import com.mi.suliao.business.utils.AttachmentUtils;
import com.mi.suliao.business.utils.HttpDownloader;
import com.mi.suliao.business.utils.HttpUtils;
import com.mi.suliao.business.utils.ImageLoader;
import com.mi.suliao.business.utils.InputStreamLoader;
import com.mi.suliao.business.utils.Network;
import com.mi.suliao.business.view.BaseImage;
import com.mi.suliao.business.view.ComposeFileImage;
import com.mi.suliao.business.view.ComposeHttpImage;
import com.mi.suliao.business.view.HttpImage;
import com.mi.suliao.business.view.ImageNavigatorView;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.MultiTouchView;
import com.mi.suliao.business.view.ScablableFileImage;
import com.mi.suliao.business.view.TopButtonV6;
import com.mi.suliao.upload.AttachmentDownloadProvider;
import com.xiaomi.channel.common.giflib.GifDrawable;
import com.xiaomi.channel.common.giflib.GifImageView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class ImageViewAndDownloadActivity extends BaseActivity implements
        IModeSwitchable {

    @Override
    protected boolean isDoSetStausBar() {
        return false;
    }

    @Override
    protected String getTag() {
        return this.getClass().getName();
    }

    /**
     * Current overlay mode, either 0 (operation view hidden) or 1 (shown unless a burn TTL is
     * set); only setMode writes it, and it rejects any other value.
     */
    private int mMode;
    /**
     * A single toast, created on the first no-network failure and shown again on later ones, so
     * repeated failures never stack several toasts.
     */
    private Toast mToast;
    private View mTitleBar;
    /**
     * Message id and TTL read from the starting intent; a TTL above zero marks a
     * burn-after-reading image, and onBackPressed then returns both values to the caller.
     */
    private long mResultMsgId;
    private int mResultTTL;
    private int mTTL;
    private long mInitialSeq;

    private boolean mResultHasShown;

    private View mOperationView;
    private TopButtonV6 mViewOriginPicBtn;
    private ImageWorker mImgWorker;
    private View mLocateArea;
    /**
     * True from setLoadingUI until setDownloadingEndUI; while it is set, switchMode ignores taps
     * so the overlay cannot toggle during a download.
     */
    private boolean isLoadingOriPic = false;
    /**
     * Weak references to each page view the adapter hands out, so onDestroy can detach drawable
     * callbacks without keeping recycled views alive; getView adds a new reference on every call,
     * so one view can be referenced more than once.
     */
    private HashSet<WeakReference<MultiTouchView>> mViewSet = new HashSet<>();

    @Override
    public void onBackPressed() {
        // A positive TTL means a burn-after-reading message: the caller gets RESULT_OK with TTL,
        // message id and shown flag; otherwise it gets RESULT_CANCELED and no data.
        if (mResultTTL > 0) {
            Intent intent = new Intent();
            intent.putExtra("extra_ttl", mResultTTL);
            intent.putExtra("extra_burn_msg_id",
                    mResultMsgId);
            intent.putExtra("extra_has_shown", mResultHasShown);
            // mResultHasShown is set once a page has put a drawable on screen.

            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        // Goes through the overridden finish, so the close transition plays here too.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Recursively clears drawable callbacks so drawables stop referring to the view tree.
     * Backgrounds are cleared on every view; for a MultiTouchView only a LayerDrawable content
     * drawable is detached. Children are visited before removeAllViews, which would otherwise make
     * them unreachable from here.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof MultiTouchView) {
            MultiTouchView mt = ((MultiTouchView) view);
            Drawable d = mt.getDrawable();
            if (d instanceof LayerDrawable) {
                LayerDrawable lDrawable = ((LayerDrawable) d);
                if (lDrawable != null)
                    lDrawable.setCallback(null);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected void onDestroy() {
        // Stop observing downloads first, so onChange cannot schedule a rebind while page views
        // are being torn down.
        getContentResolver().unregisterContentObserver(mAttObserver);
        // References whose view was already collected yield null and are skipped.
        for (WeakReference<MultiTouchView> mv : mViewSet) {
            MultiTouchView v = mv.get();
            if (v != null) {
                unbindDrawables(v);
            }
        }
        mViewSet.clear();
        // The worker is stopped and its layer drawables recycled only after all page views have
        // been unbound.
        mImgWorker.stop();
        mImgWorker.recycleLayerDrawable();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // show when locked | turn screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Window flags are added before super.onCreate, so they are in place before the base class
        // creates the content.
        super.onCreate(savedInstanceState);
        overridePendingTransition(2130968580, 0);
        // Source defaults to 3 when missing. Value 1 shows the source row in refreshImageInfo and
        // the locate area; 2 and every other value show the save area instead.
        mSource = getIntent().getIntExtra("extra_source", 3);
        mResultTTL = getIntent().getIntExtra("extra_ttl", 0);
        // Copy of the TTL as received at creation.
        mTTL = mResultTTL;
        mResultMsgId = getIntent().getLongExtra("extra_burn_msg_id", 0L);
        mInitialSeq = getIntent().getLongExtra("extra_initial_seq", 0L);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // Screen metrics are filled before any page is bound, because bindImageView and each
        // ScablableFileImage size images from them.
        getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        if (mResultTTL > 0) {
            // burn-after-reading images must not be captured
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The content view must exist before initImageDataAdapter, which looks up the gallery by
        // id.
        setCurrentActivityContentView();
        mImgWorker = new ImageWorker(this);
        mImgWorker.setImageFadeIn(false);
        // The same named cache is opened in bindGif, so GIF lookups and still-image loads share
        // one disk cache.
        mImgWorker.setImageCache(ImageCacheManager.get(getBaseContext(), "common_image_cache_2"));
        // After the worker: selecting the first picture reads its cache.
        initImageDataAdapter();
        mOperationView = findViewById(2131296792);
        // An empty listener still makes that view clickable, so taps on it are consumed rather
        // than passed on.
        mOperationView.findViewById(2131296795).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        setupClickEvents();
        // Stays hidden until refreshViewOriginBtn finds a page whose original is not on disk.
        mViewOriginPicBtn = (TopButtonV6) findViewById(2131296791);
        mViewOriginPicBtn.setVisibility(View.GONE);
        mTitleBar = findViewById(2131296298);
        // Starts in mode 0 with the operation view invisible.
        setMode(0);
        if (isMIUIV6) {
        }
    }

    /**
     * Protected so a subclass can supply another layout; that layout must still contain every id
     * looked up in onCreate, setupFullImageGallery, refreshImageInfo and setupClickEvents, since
     * none of those lookups is null-checked.
     */
    protected void setCurrentActivityContentView() {
        setContentView(R.layout.activity_image_view_download);
    }

    /**
     * Each instance of this activity holds its own adapter, gallery and data source.
     */
    private FullImageAdapter mFullImageAdapter;
    private ImageNavigatorView mFullImageGallery;
    private ImageViewDataAdapter mDataAdapter;

    private final DisplayMetrics mMetrics = new DisplayMetrics();

    private ImageView mMoreIv;

    /**
     * Index the data adapter chooses at start; setupFullImageGallery passes it to setSelection.
     */
    private int mCurrentSelectIndex;
    /**
     * Data of the last selected page; refreshImageInfo, getFilePathOfAttachment and the save
     * action all read it.
     */
    private ImageViewData mCurrentData;
    
    /**
     * Position of the selected page, set in onItemSelected. Each async callback compares its own
     * data object with getData(mPosition), so results for pages no longer shown are ignored.
     */
    private int mPosition; 

    /**
     * Serializable, so it can travel inside the data adapter through the intent extras; it
     * computes the memory-cache key for a page's thumbnail.
     */
    public static abstract class MemCacheKeyComputer implements Serializable {
        public abstract String computeMemCachKey(ImageViewData data);
    }

    /**
     * Abstract source of the images, passed serialized in the intent extra ext_data_adapter;
     * subclasses supply the count, each item and the index shown first.
     */
    public static abstract class ImageViewDataAdapter implements Serializable {

        public abstract int getCount();

        public abstract ImageViewData getData(int postion);

        public abstract int getDefaultSelection();

        private ImageDatasetChangedListener mDataChangeListener;

        private void setImageDatasetChangeListener(
                ImageDatasetChangedListener listener) {
            mDataChangeListener = listener;
        }

        protected MemCacheKeyComputer mMemCacheKeyComputer;

        public void setMemCacheKeyComputer(MemCacheKeyComputer computer) {
            mMemCacheKeyComputer = computer;
        }

        /**
         * Default does nothing; initImageDataAdapter calls it once, and only when needAsyncLoading
         * returns true.
         */
        public void loadDataAysnc() {
        }

        public boolean needAsyncLoading() {
            return false;
        }

        /**
         * Hook called with every newly selected position; the base implementation ignores it.
         */
        public void setCurrentPosition(int pos) {
        }

        // an empty string is returned if no key can be computed
        public String getThumbnailMemCacheKey(ImageViewData data) {
            if (mMemCacheKeyComputer != null) {
                String result = mMemCacheKeyComputer.computeMemCachKey(data);
                if (!TextUtils.isEmpty(result)) {
                    return result;
                }
            }

            return "";
        }
    }

    private interface ImageDatasetChangedListener {

    }

    /**
     * Zero only until onCreate reads extra_source, which defaults to 3.
     */
    private int mSource = 0;

    private Animation mFadeOutAnim = null;

    @Override
    public boolean onTouchDown() {
        return false;
    }

    /**
     * Gallery adapter that mirrors the data adapter's count and builds or reuses one
     * MultiTouchView per page, binding it through bindView.
     */
    private class FullImageAdapter extends BaseAdapter {
        private final Context mContext;

        public FullImageAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mDataAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;

            // Reused views are cast to MultiTouchView, which holds because this adapter creates
            // only that type.
            if (convertView == null) {
                view = new MultiTouchView(mContext);
            } else {
                view = convertView;
            }

            final ImageViewData data = mDataAdapter.getData(position);

            final MultiTouchView touchView = (MultiTouchView) view;
            Drawable drawable = touchView.getDrawable();
            if (drawable != null && drawable instanceof GifDrawable) {// stop a
                                                                      // playing
                                                                      // gif
                GifDrawable gifDrawable = (GifDrawable) drawable;
                // Only a playing GIF is stopped and recycled; a stopped one is left as it is.
                if (gifDrawable.isPlaying()) {
                    gifDrawable.stop();
                    gifDrawable.recycle();
                }
            }

            // The tag records which position the view now shows; downloadGif's completion compares
            // it to decide whether the view still belongs to the same page.
            touchView
                    .setTag(Integer.valueOf(position));
            // Reset the reused view: stop any animation, cancel a pending worker load so a late
            // result cannot land on the new page, and clear the old image.
            touchView.stopDrawableAnimation();
            mImgWorker.cancel(touchView);
            touchView.setImageDrawable(null);
            // Registered so onDestroy can unbind it later.
            mViewSet.add(new WeakReference<MultiTouchView>(touchView));

            // A null item leaves the page blank.
            if (data != null) {
                bindView(touchView, data, position);
            }

            return touchView;
        }

    }

    private Intent intent;
    private String mDesc;
    private boolean mIsShowDoodle = false;
    private boolean mIsFromAlbum = false;
    private final int HIDE_AVATAR = 3321;
    private final int SHOW_SENDER_INFO = 3322;

    /**
     * Reads the caption and the data adapter from the intent, selects the default page, builds the
     * gallery and starts observing downloads. The ext_data_adapter extra is required, because it
     * is dereferenced without a null check.
     */
    private void initImageDataAdapter() {
        intent = getIntent();
        mDesc = intent.getStringExtra("txt_msg");

        mDataAdapter = (ImageViewDataAdapter) intent
                .getSerializableExtra("ext_data_adapter");

        mDataAdapter
                .setImageDatasetChangeListener(new ImageDatasetChangedListener() {

                });
        // The default index and its data are read before the gallery is built, so
        // setupFullImageGallery can jump to that page.
        mCurrentSelectIndex = mDataAdapter.getDefaultSelection();

        mCurrentData = mDataAdapter.getData(mCurrentSelectIndex);

        setupFullImageGallery();

        if (mDataAdapter.needAsyncLoading()) {
            mDataAdapter.loadDataAysnc();
        }

        // Watches the provider URI and all URIs below it (the true argument), and delivers
        // onChange on the UI handler given to the observer.
        getContentResolver().registerContentObserver(
                AttachmentDownloadProvider.CONTENT_URI, true, mAttObserver);
    }

    /**
     * On any change in the download provider, checks whether the current page's attachment has
     * finished downloading and, if so, rebinds that page half a second later.
     */
    private ContentObserver mAttObserver = new ContentObserver(
            GlobalData.globalUIHandler) {

        @Override
        public void onChange(boolean selfChange) {

            super.onChange(selfChange);

            ImageViewData data = mDataAdapter.getData(mPosition);
            if (data != null) {
                Attachment att = data.getAttachment();
                if (att != null) {
                    // getResId falls back to the url when the attachment has no resource id,
                    // matching how downloads are keyed here.
                    if (AttachmentManagerUtils.isResourceDownloading(getResId(att))) {
                        long downloaded = AttachmentManagerUtils
                                .getResourceDownloadingProgress(getResId(att));
                        if (downloaded > 0 && att.fileSize > 0) {
                            // Only a complete download rebinds, and not while the gallery is
                            // flinging. Example: with fileSize 2048, a progress of 2048 rebinds,
                            // while 2000 does not.
                            if (downloaded == att.fileSize
                                    && !mFullImageGallery.isFling()) {
                                // Posted on the UI handler after 500 ms; by then the user may have
                                // moved on, so the runnable re-reads the page at mPosition and
                                // rebinds only if it is the same data object and the activity is
                                // not finishing.
                                GlobalData.globalUIHandler
                                        .postDelayed(new Runnable() {
                                            public void run() {
                                                if (!isFinishing()
                                                        && mDataAdapter != null
                                                        && mFullImageGallery != null) {
                                                    ImageViewData ivd = mDataAdapter
                                                            .getData(mPosition);
                                                    MultiTouchView v = mFullImageGallery
                                                            .getCurrentMultiTouchViewChild();
                                                    if (data == ivd
                                                            && v != null
                                                            && ivd != null) {
                                                        bindView(v, data,
                                                                mPosition);
                                                    }
                                                }
                                            }
                                        }, 500);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Creates the gallery adapter, attaches it, and wires tap, long-press and selection handling
     * before jumping to the default page.
     */
    private void setupFullImageGallery() {
        mFullImageAdapter = new FullImageAdapter(this);
        mFullImageGallery = (ImageNavigatorView) findViewById(R.id.gallery);
        mFullImageGallery.setAdapter(mFullImageAdapter);
        mFullImageGallery.setHostActivity(this);

        mFullImageGallery
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

                        // In mode 0 a tap closes the viewer; in mode 1 it calls switchMode, which
                        // returns to mode 0 unless an original is loading.
                        if (mMode == 0) {
                            finish();
                        } else {
                            switchMode();
                        }

                    }
                });

        mFullImageGallery
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                            View view, int position, long id) {

                        // A long press acts only in mode 0, switching to mode 1 and consuming the
                        // event; in mode 1 it is reported as unhandled.
                        if (mMode == 0) {
                            switchMode();
                            return true;
                        }

                        return false;
                    }
                });

        mFullImageGallery
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    Set set = new HashSet();

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                            View view2, int position, long id) {
                    	if(!set.contains(position)){
                    		set.add(position);
                    	}

                        // mCurrentData must be set before refreshImageInfo, which reads it;
                        // mPosition is updated after, and callbacks then match against the new
                        // page.
                        mCurrentData = mDataAdapter.getData(position);

                        refreshImageInfo();

                        mDataAdapter.setCurrentPosition(position);
                        mPosition = position;
                        // The current child can be null, and the view-original button then keeps
                        // its previous state until a later selection or load refreshes it.
                        MultiTouchView mv = mFullImageGallery
                                .getCurrentMultiTouchViewChild();
                        if (mv != null && mCurrentData != null
                                && mCurrentData.getAttachment() != null) {
                            refreshViewOriginBtn(mCurrentData, position, mv);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        // Jumps to the default page; the selection listener handles that page once the gallery
        // reports it.
        mFullImageGallery.setSelection(mCurrentSelectIndex);

    }

    /**
     * Shows the view-original button only when the image has a url but neither the cached file for
     * that url nor the attachment's localPath exists on disk. GIFs and pages without an attachment
     * hide it.
     */
    private void refreshViewOriginBtn(final ImageViewData data,
            final int position, MultiTouchView gv) {
        Attachment att = data.getAttachment();
        if (att == null || isGIF(att.mimeType)) {
            mViewOriginPicBtn.setVisibility(View.GONE);
            return;
        }

        // big picture download button
        boolean isOriginFileExist = false;
        if (!TextUtils.isEmpty(att.url)) {
            HttpImage hi = new HttpImage(att.url);
            String originPath = hi.getLocalFilePath(mImgWorker
                    .getImageCache());
            if (!TextUtils.isEmpty(originPath)
                    && new File(originPath).exists()) {
                isOriginFileExist = true;
            } else {
                isOriginFileExist = false;
            }
        }
        if (!isOriginFileExist
                && (TextUtils.isEmpty(att.localPath) || !new File(
                        att.localPath).exists())
                && !TextUtils.isEmpty(att.url)) {
            mViewOriginPicBtn.setVisibility(View.VISIBLE);
            // With no download running, the label includes the formatted size when known and a tap
            // starts downloadOriginImage; during a download it shows a percentage and ignores
            // taps.
            if (!AttachmentUtils.isResourceDownloading(att.resourceId)) {
                if (att.fileSize > 0) {
                    mViewOriginPicBtn.setText(getString(
                            R.string.image_big_picture, " "
                                    + Formatter.formatFileSize(this,
                                            att.fileSize)));
                } else {
                    mViewOriginPicBtn.setText(getString(
                            R.string.image_big_picture, ""));
                }
                mViewOriginPicBtn
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                downloadOriginImage(att, data, position, gv);
                            }
                        });
            } else {
                long progress = AttachmentUtils
                        .getResourceDownloadingProgress(att.resourceId);
                int rate = 0;
                if (att.fileSize > 0) {
                    // Example: 600 of 2000 bytes gives 600 * 100 / 2000 = 30, shown as "30%"; the
                    // product is computed in long, because progress is a long.
                    rate = (int) (progress * 100 / att.fileSize);
                }
                mViewOriginPicBtn.setText(rate + "%");
                mViewOriginPicBtn.setOnClickListener(null);
            }
        } else {
            mViewOriginPicBtn.setVisibility(View.GONE);
        }
    }

    void hideLoadingPb() {
    }

    void showLoadingPb() {
    }

    /**
     * Looks for a local copy of the GIF in this order: the image cache entry for its url, the
     * attachment's localPath, then the path AttachmentUtils derives from the resource id and MIME
     * type. A file that is found is played as a GifDrawable; otherwise a download starts, and its
     * completion calls this method again.
     */
    private void bindGif(Attachment att, final int position, GifImageView gv) {
        if (att != null && isGIF(att.mimeType)) {
            HttpImage image = new HttpImage(att.url);
            new File(ImageCacheManager.get(this,
                    "common_image_cache_2").getDiskLruCache()
                    .getDirectory(), image.getFullImgDiskCacheKey());
            String path = image.getLocalFilePath(mImgWorker.getImageCache());
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                if (!TextUtils.isEmpty(att.localPath)
                        && new File(att.localPath).exists()) {
                    path = att.localPath;
                } else {
                    path = AttachmentUtils.getGifFilePath(att.resourceId,
                            att.mimeType);
                }
            }
            // if the file exists, show it directly
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                // The found path is stored on the attachment, so later lookups such as
                // getFilePathOfAttachment take it first.
                if (TextUtils.isEmpty(att.localPath)) {
                    att.localPath = path;
                }

                GifDrawable drawable = null;
                // A decoding failure is only logged; drawable stays null and the still-bitmap
                // branch below takes over.
                try {
                    drawable = new GifDrawable(path);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (drawable != null) {
                    gv.setImageDrawable(drawable);
                    gv.startDrawableAnimation();
                } else {
                    // fall back to loading the gif as a still bitmap
                    ComposeFileImage fileImage = new ComposeFileImage(path,
                            GlobalData.screenWidth, GlobalData.screenHeight, "");
                    mImgWorker.loadImage(fileImage, gv);
                }
            } else {// else begin download
                // Marks loading, so switchMode stays blocked until a download callback calls
                // setDownloadingEndUI.
                setLoadingUI();

                downloadGif(att, mDataAdapter.getData(position), position, gv);
            }
        }
    }

    /**
     * Loads the full-size version (argument 2, the same value initDownloadCallBack uses when
     * showing the original) through the worker, with callbacks that update the button while this
     * page stays current.
     */
    private void downloadOriginImage(final Attachment mNeedDownloadAtt,
            final ImageViewData data, final int position, final MultiTouchView gv) {
        Attachment att = data.getAttachment();

        String originPath = "";
        if (!TextUtils.isEmpty(att.url)) {
            HttpImage hi = new HttpImage(att.url);
            originPath = hi.getLocalFilePath(mImgWorker.getImageCache());
        }
        @SuppressWarnings("unused")
        String localPath = (!TextUtils.isEmpty(originPath)) ? originPath
                : (!TextUtils.isEmpty(att.localPath)) ? att.localPath : "";

        ScablableFileImage fileImage = new ScablableFileImage(att,
                data.getMsgId(), mMetrics, 2);
        fileImage
                .setLoadImageListener(new BaseImage.LoadImageSuccessListener() {

                    // Acts only for the page still shown: it refreshes the info panel, ends the
                    // loading state, and hides the button, since the original is now local.
                    @Override
                    public void successLoadImage(int width, int height) {

                        ImageViewData ivd = mDataAdapter.getData(mPosition);
                        if (ivd != null && data == ivd) {
                            refreshImageInfo();
                            setDownloadingEndUI(data);

                            mViewOriginPicBtn.setVisibility(View.GONE);
                        }
                    }
                });
        fileImage
                .setAdditionDownloadProgress(new HttpDownloader.OnDownloadDiskCacheProgress() {

                    @Override
                    public void onFailed() {
                        // With no network, ending the loading state and showing the shared toast
                        // are posted to the UI thread; otherwise the download button comes back
                        // for the current page so the user can retry.
                        if (!Network.hasNetwork(GlobalData.app())) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    setDownloadingEndUI(data);
                                    if (mToast == null) {
                                        mToast = Toast
                                                .makeText(
                                                        GlobalData.app(),
                                                        R.string.permission_no_network,
                                                        Toast.LENGTH_SHORT);
                                    }

                                    mToast.show();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    ImageViewData ivd = mDataAdapter
                                            .getData(mPosition);
                                    if (ivd != null && data == ivd) {

                                        mViewOriginPicBtn
                                                .setVisibility(View.VISIBLE);
                                        mViewOriginPicBtn
                                                .setText(R.string.image_download_big_picture);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onDownloaded(final long downloaded,
                            final long totalLength) {

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                ImageViewData ivd = mDataAdapter
                                        .getData(mPosition);
                                if (ivd != null && data == ivd
                                        && downloaded > 0 && totalLength > 0) {
                                    hideLoadingPb();
                                    setLoadingUI();
                                    // Example: 512 of 1024 gives 50, shown as "50%" with taps
                                    // disabled; at 100 the button is hidden instead.
                                    int rate = (int) (downloaded * 100 / totalLength);
                                    if (rate < 100) {
                                        mViewOriginPicBtn.setText(rate + "%");
                                        mViewOriginPicBtn.setOnClickListener(null);
                                    } else {
                                        mViewOriginPicBtn.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onCompleted(DiskLruCache.Snapshot snapShot) {
                    }
                });
        // The bitmap already on screen is reused as the loading placeholder; other drawable types,
        // such as GIFs or layered drawables, are not.
        Drawable oldDrawable = gv.getDrawable();
        if (oldDrawable != null && oldDrawable instanceof BitmapDrawable) {
            fileImage.loadingBitmap = ((BitmapDrawable) oldDrawable).getBitmap();
        }
        mImgWorker.loadImage(fileImage, gv);
    }

    /**
     * Starts a resource download for the GIF attachment and reports progress through the shared
     * onDownloaded. On completion, the view is rebound only if its tag still equals the requested
     * position, because the gallery may have reused it for another page.
     */
    private void downloadGif(final Attachment mNeedDownloadAtt,
            final ImageViewData data, final int position, final GifImageView gv) {
        setLoadingUI();

        HttpUtils.OnDownloadProgress callback = new HttpUtils.OnDownloadProgress() {

            @Override
            public void onDownloaded(long downloaded, long totalLength) {
                ImageViewAndDownloadActivity.this.onDownloaded(downloaded, totalLength, data);
            }

            @Override
            public void onCompleted(String localPath) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null) {
                            setDownloadingEndUI(data);
                        }
                        // getView stores the tag as an Integer, and parsing its string form gives
                        // the position back.
                        if (gv.getTag() != null
                                && Integer.parseInt(String.valueOf(gv.getTag())) == position) {
                            refreshImageInfo();
                            bindGif(mNeedDownloadAtt, position, gv);
                        }
                    }
                });
            }

            @Override
            public void onCanceled() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDownloadingEndUI(data);
                    }
                });
            }

            @Override
            public void onFailed() {
                if (!Network.hasNetwork(GlobalData.app())) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            setDownloadingEndUI(data);
                            if (mToast == null) {
                                mToast = Toast.makeText(GlobalData.app(),
                                        R.string.permission_no_network,
                                        Toast.LENGTH_SHORT);
                            }

                            mToast.show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ImageViewData ivd = mDataAdapter.getData(mPosition);
                            if (ivd != null && data == ivd) {

                                mViewOriginPicBtn.setVisibility(View.VISIBLE);
                                mViewOriginPicBtn
                                        .setText(R.string.image_download_big_picture);
                            }
                        }
                    });
                }
            }
        };
        AttachmentUtils.downloadResource(
                this.getBaseContext(),
                mNeedDownloadAtt,
                0,
                AttachmentUtils.getMessageTypeFromMimeType(mNeedDownloadAtt
                        .mimeType), callback);
    }

    /**
     * Fills the info panel for mCurrentData from its local file. It shows the name (the
     * attachment's filename, or else the file name), the dimensions read through ImageLoader, and
     * the file size. When no local path can be resolved, every info row is hidden. The description
     * row is shown only when a caption was passed in.
     */
    private void refreshImageInfo() {
        if (mCurrentData != null) {
            Attachment att = mCurrentData.getAttachment();

            final String filePath = getFilePathOfAttachment(att);

            if (!TextUtils.isEmpty(filePath)) {

                final File file = new File(filePath);

                TextView nameTv = (TextView) findViewById(R.id.info_name);
                nameTv.setText(getResources().getText(R.string.info_filename)
                        + (TextUtils.isEmpty(att.filename) ? file.getName()
                                : att.filename));
                nameTv.setVisibility(View.VISIBLE);

                TextView sourceTv = (TextView) findViewById(R.id.info_source);

                if (mSource == 1) {
                    sourceTv.setVisibility(View.VISIBLE);

                } else {
                    sourceTv.setVisibility(View.GONE);
                }

                TextView dimensionTv = (TextView) findViewById(R.id.info_dimension);

                // Width and height come from the options that ImageLoader.getBitmapSize returns,
                // formatted like "1080x1920".
                InputStreamLoader inputStreamLoader = new InputStreamLoader(
                        filePath);
                BitmapFactory.Options options = ImageLoader
                        .getBitmapSize(inputStreamLoader);
                int mWidth = options.outWidth;
                int mHeight = options.outHeight;
                dimensionTv.setVisibility(View.VISIBLE);
                dimensionTv.setText((String) getResources().getText(
                        R.string.info_dimension)
                        + String.format("%dx%d", mWidth, mHeight));

                TextView fileSizeTv = (TextView) findViewById(R.id.info_filesize);
                fileSizeTv
                        .setText(getString(R.string.info_filesize)
                                + Formatter.formatFileSize(this, file.length()));
                fileSizeTv.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(mDesc)) {
                    TextView descTv = (TextView) findViewById(R.id.info_desc);
                    descTv.setText(getString(R.string.info_desc, mDesc));
                    descTv.setVisibility(View.VISIBLE);
                }

            } else {

                TextView nameTv = (TextView) findViewById(R.id.info_name);
                nameTv.setVisibility(View.GONE);

                TextView sourceTv = (TextView) findViewById(R.id.info_source);
                sourceTv.setVisibility(View.GONE);

                TextView dimensionTv = (TextView) findViewById(R.id.info_dimension);
                dimensionTv.setVisibility(View.GONE);

                TextView fileSizeTv = (TextView) findViewById(R.id.info_filesize);
                fileSizeTv.setVisibility(View.GONE);

                TextView descTv = (TextView) findViewById(R.id.info_desc);
                descTv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null-safe prefix test: "image/gif" matches, and other MIME types or null give false.
     */
    public static boolean isGIF(String mMimeType) {
        return mMimeType != null ? mMimeType
                .startsWith("image/gif") : false;
    }

    /**
     * Sets full-size layout params and the drawable listener, then binds by type. GIFs show the
     * memory-cached thumbnail first and then go through bindGif; other images go through
     * bindImageView. An item without an attachment gets no image.
     */
    private void bindView(MultiTouchView touchView, ImageViewData data,
            int position) {
        final Attachment att = data.getAttachment();

        touchView.setLayoutParams(new Gallery.LayoutParams(
                Gallery.LayoutParams.FILL_PARENT,
                Gallery.LayoutParams.FILL_PARENT));
        touchView.setOnSetImageDrawableListener(mSetImageListener);

        showLoadingPb();

        if (att != null) {
            if (isGIF(att.mimeType)) {
                String key = mDataAdapter.getThumbnailMemCacheKey(data);
                Bitmap thumbnail = mImgWorker.getImageCache()
                        .getBitmapFromMemCache(key);
                // show the thumbnail first
                touchView.setImageBitmap(thumbnail);
                bindGif(att, position, touchView);

            } else {
                // An image with no url gets a placeholder resource first; bindImageView may still
                // replace it from localPath.
                if (TextUtils.isEmpty(att.url)
                        && data.getType() == ImageViewData.TYPE_IMAGE) {
                    touchView.setImageResource(R.drawable.ic_bisnet);
                }
                bindImageView(data, att, touchView, position);
            }
        }
    }

    /**
     * Prefers an existing file at localPath, scaled to the screen metrics, with the cached
     * thumbnail as placeholder. Otherwise, when there is a url, initDownloadCallBack chooses
     * between full and scaled loading. With neither, nothing is loaded.
     */
    private void bindImageView(ImageViewData data, Attachment att,
            MultiTouchView i, int position) {
        String key = mDataAdapter.getThumbnailMemCacheKey(data);
        Bitmap thumbnail = mImgWorker.getImageCache().getBitmapFromMemCache(
                key);

        if (!TextUtils.isEmpty(att.localPath)
                && new File(att.localPath).exists()) {

            ComposeFileImage fileImage = new ComposeFileImage(att.localPath,
                    mMetrics.widthPixels, mMetrics.heightPixels, "");
            fileImage.loadingBitmap = thumbnail;
            mImgWorker.loadImage(fileImage, i);

        } else if (!TextUtils.isEmpty(att.url)) {

            // The disk cache is read synchronously on the UI thread, and only when the memory
            // cache had no thumbnail.
            if (thumbnail == null) {
                ComposeHttpImage chi = new ComposeHttpImage(att,
                        data.getMsgId(), true);
                thumbnail = chi.getBmpFromDiskCacheInUi(mImgWorker
                        .getImageCache());
            }
            showLoadingPb();

            ScablableFileImage fileImage = initDownloadCallBack(data, position,
                    i);

            String localPath = fileImage
                    .getLocalFilePath(mImgWorker.getImageCache());
            localPath = (!TextUtils.isEmpty(localPath)) ? localPath
                    : (!TextUtils.isEmpty(att.localPath)) ? att.localPath : "";

            fileImage.loadingBitmap = thumbnail;

            mImgWorker.loadImage(fileImage, i);
        }
    }

    /**
     * Every exit, including back and tap-to-close, plays the close transition after finishing.
     */
    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(0, R.anim.activity_close_enter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resolves a local path in order: localPath when that file exists, then the cache path for the
     * url, then the cache path of a ComposeHttpImage built with 1 for the current message. Only
     * the localPath candidate is checked on disk. The last step reads mCurrentData, so it must be
     * non-null when a url is present.
     */
    private String getFilePathOfAttachment(Attachment att) {
        String localPath = "";
        if (att != null) {
            localPath = "";

            if (!TextUtils.isEmpty(att.localPath)
                    && new File(att.localPath).exists()) {
                localPath = att.localPath;
            } else if (!TextUtils.isEmpty(att.url)) {
                HttpImage hi = new HttpImage(att.url);
                localPath = hi.getLocalFilePath(mImgWorker.getImageCache());

                if (TextUtils.isEmpty(localPath)) {
                    ComposeHttpImage chi = new ComposeHttpImage(att,
                            mCurrentData.getMsgId(),
                            1);
                    localPath = chi.getLocalFilePath(mImgWorker.getImageCache());
                }
            }
        }
        return localPath;
    }

    /**
     * Key for download-progress lookups: the resource id, or the url when the resource id is
     * empty.
     */
    public static String getResId(Attachment att) {
        return TextUtils.isEmpty(att.resourceId) ? att.url : att.resourceId;
    }

    /**
     * The threshold in initDownloadCallBack is 50 * 3 * 1024 = 153600 bytes: a file of 153600
     * bytes loads in full, and one of 153601 bytes starts scaled.
     */
    private final int SIZE_WIDTH_CUTTER = 50;

    /**
     * Images that are already cached or at most 150 KB are loaded in full,
     * larger ones start from the scaled version.
     */
    private ScablableFileImage initDownloadCallBack(final ImageViewData data,
            final int position, final MultiTouchView mv) {
        Attachment att = data.getAttachment();
        String originPath = "";
        if (!TextUtils.isEmpty(att.url)) {
            HttpImage hi = new HttpImage(att.url);
            originPath = hi.getLocalFilePath(mImgWorker.getImageCache());
        }
        originPath = (!TextUtils.isEmpty(originPath)) ? originPath
                : (!TextUtils.isEmpty(att.localPath)) ? att.localPath : "";
        // An unknown size (fileSize 0) also satisfies the threshold, so such images load in full.
        boolean showOrigin = (!TextUtils.isEmpty(originPath) && new File(
                originPath).exists())
                || (att.fileSize <= SIZE_WIDTH_CUTTER * 3 * 1024);

        ScablableFileImage fileImage;
        // Argument 2 requests the full image and 1 the scaled one; downloadOriginImage later uses
        // 2 to fetch the original.
        if (showOrigin) {
            fileImage = new ScablableFileImage(att, data.getMsgId(), mMetrics,
                    2);
        } else {
            fileImage = new ScablableFileImage(att, data.getMsgId(), mMetrics,
                    1);
        }
        fileImage
                .setLoadImageListener(new BaseImage.LoadImageSuccessListener() {

                    // After a load for the page still shown, it refreshes the info panel, ends
                    // loading, and re-evaluates the view-original button, which reappears when
                    // only the scaled version is local.
                    @Override
                    public void successLoadImage(int width, int height) {
                        ImageViewData ivd = mDataAdapter.getData(mPosition);
                        if (ivd != null && data == ivd) {
                            refreshImageInfo();
                            setDownloadingEndUI(data);
                            refreshViewOriginBtn(data, position, mv);
                        }
                    }
                });
        fileImage
                .setAdditionDownloadProgress(new HttpDownloader.OnDownloadDiskCacheProgress() {

                    @Override
                    public void onFailed() {
                        if (!Network.hasNetwork(GlobalData.app())) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    setDownloadingEndUI(data);
                                    if (mToast == null) {
                                        mToast = Toast
                                                .makeText(
                                                        GlobalData.app(),
                                                        R.string.permission_no_network,
                                                        Toast.LENGTH_SHORT);
                                    }

                                    mToast.show();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    ImageViewData ivd = mDataAdapter
                                            .getData(mPosition);
                                    if (ivd != null && data == ivd) {

                                        mViewOriginPicBtn
                                                .setVisibility(View.VISIBLE);
                                        mViewOriginPicBtn
                                                .setText(R.string.image_download_big_picture);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onDownloaded(long downloaded, long totalLength) {
                        // Forwarded to the shared handler, which posts its work to the UI thread.
                        ImageViewAndDownloadActivity.this.onDownloaded(downloaded, totalLength, data);
                    }

                    @Override
                    public void onCompleted(DiskLruCache.Snapshot snapShot) {
                    }
                });

        return fileImage;
    }

    /**
     * Shared progress handler for GIF and image downloads, acting only for the data at mPosition.
     * Below 100% it shows the button with the percentage and disables taps; at 100% it clears and
     * hides the button. It also marks loading, so mode switching stays blocked.
     */
    private void onDownloaded(final long downloaded, final long totalLength,
            final ImageViewData data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data != null) {
                    ImageViewData ivd = mDataAdapter.getData(mPosition);
                    if (ivd != null && data == ivd && downloaded > 0
                            && totalLength > 0) {
                        hideLoadingPb();
                        setLoadingUI();
                        // Example: 3 of 4 gives 3 * 100 / 4 = 75; long arithmetic keeps downloaded
                        // * 100 from overflowing an int on large files.
                        int rate = (int) (downloaded * 100 / totalLength);
                        if (rate < 100) {
                            if (mViewOriginPicBtn.getVisibility() != View.VISIBLE) {
                                mViewOriginPicBtn.setVisibility(View.VISIBLE);
                            }
                            mViewOriginPicBtn.setText(rate + "%");
                            mViewOriginPicBtn.setOnClickListener(null);
                        } else {
                            mViewOriginPicBtn.setText("");
                            mViewOriginPicBtn.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Clears the loading flag whichever page finished, so a completed download on another page
     * also unblocks switchMode.
     */
    private void setDownloadingEndUI(ImageViewData data) {
        isLoadingOriPic = false;
        ImageViewData ivd = mDataAdapter.getData(mPosition);
        if (ivd != null && data == ivd) {
        }
    }

    private void setLoadingUI() {
        isLoadingOriPic = true;
    }

    /**
     * Toggles between modes 0 and 1 (1 - 0 = 1, 1 - 1 = 0), and is ignored while an original is
     * loading.
     */
    public void switchMode() {
        if (!isLoadingOriPic) {
            setMode(1 - mMode);
        }
    }

    /**
     * Mode 1 shows the operation view only for images without a burn TTL; with a TTL it stays
     * invisible. Any value other than 0 or 1 throws, and mMode is stored only after that check.
     */
    protected void setMode(int mode) {
        if (mode == 0) {
            mOperationView.setVisibility(View.INVISIBLE);
        } else {
            if (mode != 1) {
                throw new IllegalArgumentException("the mode is invalid " + mode);
            }
            if (mResultTTL == 0) {
                mOperationView.setVisibility(View.VISIBLE);
            }
        }
        mMode = mode;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * After a configuration change, the current page, if any, gets zoomTo(1.0F, 0.0F).
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MultiTouchView currentChild = mFullImageGallery.getCurrentMultiTouchViewChild();
        if (currentChild != null) {
            currentChild.zoomTo(1.0F, 0.0F);
        }
    }

    /**
     * Reads the doodle and album flags, wires the save views and the more icon to mClickListener,
     * and shows areas by source; mLocateArea is shown only if it has been set.
     */
    private void setupClickEvents() {

        mIsShowDoodle = getIntent().getBooleanExtra(
                "ext_doodle", true);
        mIsFromAlbum = getIntent().getBooleanExtra(
                "ext_is_from_album", false);

        mMoreIv = (ImageView) findViewById(R.id.more_iv);
        View saveArea = findViewById(R.id.save_area);
        saveArea.setOnClickListener(mClickListener);
        View saveIv = findViewById(R.id.save_iv);
        saveIv.setOnClickListener(mClickListener);

        mMoreIv.setOnClickListener(mClickListener);

        switch (mSource) {
        case 1:
            if (mLocateArea != null) {
                mLocateArea.setVisibility(View.VISIBLE);
            }
            break;
        case 2:
            saveArea.setVisibility(View.VISIBLE);
            if (mIsShowDoodle) {
            }
            break;
        default:
            saveArea.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * Both save ids save the current page: they resolve a local path, store it on the attachment,
     * and pass it to AttachmentUtils.saveMultimedia with the filename and MIME type. Nothing
     * happens without a current page or a local path; other ids, such as the more icon, fall to
     * default and do nothing.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.save_area:
            case R.id.save_iv: {
                if (mCurrentData == null) {
                    break;
                }
                Attachment att = mCurrentData.getAttachment();
                String localPath = getFilePathOfAttachment(att);
                if (!TextUtils.isEmpty(localPath)) {
                    att.localPath = localPath;
                    AttachmentUtils.saveMultimedia(localPath,
                            mCurrentData.getAttachment().filename, mCurrentData
                                    .getAttachment().mimeType);
                }
                break;
            }
            default:
                break;
            }
        }
    };

    /**
     * Called whenever a page sets its drawable; the first non-null drawable marks the image as
     * shown, and onBackPressed reports that for burn messages.
     */
    private MultiTouchView.OnSetImageDrawableListener mSetImageListener = new MultiTouchView.OnSetImageDrawableListener() {

        @Override
        public void onImageDrawableSet(Drawable drawable) {
            if (drawable != null) {
                mResultHasShown = true;
            }
            hideLoadingPb();
        }
    };

}
