/*
 * Full-screen gallery over a list of image paths. It lets the user mark images to send, up to a
 * limit, and toggle a high-quality flag, then reports the choice through a FragmentDataListener.
 * onCreateView inflates the layout, and createView reads the arguments (image list, preselected
 * paths, limit, start position, quality flag) before building the buttons and the gallery; a
 * missing or empty image list pops the fragment at once. The click handlers and the gallery's
 * selection listener share the chosen list, its total byte size and the current position.
 * initDataResult must be called for results to reach anyone. The done, cancel and back paths pop
 * the fragment.
 */
package com.mi.suliao.business.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.Gallery;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.activity.ShowPicToSubmitOrCancel;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.manager.ImageCacheManager;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.ImageUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.ComposeFileImage;
import com.mi.suliao.business.view.ImageNavigatorView;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.MultiTouchView;
import com.mi.suliao.business.view.TopButtonV6;
import com.mi.suliao.log.VoipLog;
import com.xiaomi.channel.common.giflib.GifDrawable;
import com.xiaomi.channel.common.giflib.GifImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MultiImagePreviewFragment extends VoipBaseFragment implements
        FragmentListener {

    private TopButtonV6 mBackBtn;
    private TopButtonV6 mSendBtn;
    private TextView mTitleIndexTv;
    private CheckedTextView mHighQualityCtv;
    private TextView mHighQualitySizeTv;
    private CheckBox mIsChosedCb;
    private View mRootView;
    private ImageNavigatorView mFullImageGallery;
    /**
     * Every image shown in the gallery, in order; mPosition indexes into it.
     */
    private List<String> mImageList;
    /**
     * Paths the user marked, in the order they were added; addPathToChosedList keeps out
     * duplicates. Its size drives the done-button counter, and it is returned as result_image_list
     * on both done and cancel.
     */
    private ArrayList<String> mChosedList = new ArrayList<String>();
    private FullImageAdapter mFullImageAdapter;
    private int mPosition = 0;
    private boolean mIsHighQuality = false;
    /**
     * Sum of the file sizes of chosen paths that exist on disk, adjusted on every add and remove;
     * a missing file contributes nothing.
     */
    private long mTotalSize = 0;
    private ImageWorker mImgWorker;
    /**
     * Weak references to the page views handed out by the adapter, so onDestroy can detach their
     * drawables without keeping views alive. WeakReference uses identity equality, so each getView
     * call adds a new entry even for a reused view.
     */
    private HashSet<WeakReference<MultiTouchView>> mViewSet = new HashSet<WeakReference<MultiTouchView>>();
    private int mRequestCode;
    private FragmentDataListener mDataListener;
    /**
     * Defaults to 20 when the argument is absent, and is checked before every add.
     */
    int maxSelectedCount = 0;
    boolean isFromWall = false;
    /**
     * Prefix for the done button; updateDoneBtnText appends the count, so 3 chosen with a limit of
     * 20 shows the prefix followed by (3/20).
     */
    String titleText = "";

    /**
     * The caller supplies the request code and listener here; the code is echoed back in
     * onFragmentResult. Without this call, done only logs and cancel reports nothing.
     */
    public void initDataResult(int requestCode, FragmentDataListener dataListener) {
        this.mRequestCode = requestCode;
        this.mDataListener = dataListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is built and no setup runs.
        if (container == null) {
            return null;
        }
        mRootView = inflater.inflate(R.layout.fragment_multi_image_preview,
                container, false);
        createView();

        blockEvent(mRootView);
        return mRootView;

    }

    /**
     * Order matters here. The arguments are read before initView, gallery setup needs the views
     * found in initView, and updateDoneBtnText needs both mSendBtn and titleText.
     */
    public void createView() {
        mImageList = this.getArguments().getStringArrayList(
                "extra_image_list");
        mIsHighQuality = getArguments().getBoolean("result_is_high_quality", false);
        // Nothing to preview, so the fragment is popped and setup returns before any view is
        // looked up; mImgWorker stays null in that case.
        if (mImageList == null || mImageList.size() == 0) {
            finish();
            VoipLog.e("MultiImagePreviewFragment no image!");
            return;
        }
        maxSelectedCount = getArguments().getInt("max_selected_count", 20);
        isFromWall = getArguments().getBoolean("extra_is_from_wall", false);
        ArrayList<String> extraChoseList = getArguments().getStringArrayList(
                "extra_chosed_list");
        // Preselected paths are copied in so the caller's list is not modified by later toggles.
        if (extraChoseList != null && extraChoseList.size() > 0) {
            mChosedList.addAll(extraChoseList);
        }
        titleText = getString(isFromWall ? R.string.btn_done : R.string.btn_send);

        mImgWorker = new ImageWorker(getActivity());
        mImgWorker.setImageCache(ImageCacheManager.get(getActivity(),
                "common_image_cache_2"));
        initView();
        setupFullImageGallery();
        updateDoneBtnText();
        // Computes the starting total from disk for the preselected paths, replacing the initial
        // 0.
        computeTotalSize();
    }

    private void updateDoneBtnText() {
        int selSize = mChosedList.size();
        mSendBtn.setText(titleText + "(" + selSize + "/" + maxSelectedCount
                + ")");
    }

    private void computeTotalSize() {
        long size = 0;
        for (String path : mChosedList) {
            File file = new File(path);
            if (file.exists()) {
                size += file.length();
            }
        }

        updateTotalSize(size);
    }

    private void initView() {
        mBackBtn = (TopButtonV6) mRootView
                .findViewById(R.id.multiimagepreview_back_btn);
        mSendBtn = (TopButtonV6) mRootView.findViewById(R.id.btn_done);
        mTitleIndexTv = (TextView) mRootView.findViewById(R.id.tv_title);
        mHighQualityCtv = (CheckedTextView) mRootView.findViewById(R.id.ctv_high_quality);
        mHighQualitySizeTv = (TextView) mRootView.findViewById(R.id.tv_high_quality_size);
        mIsChosedCb = (CheckBox) mRootView.findViewById(R.id.cb_is_chose);
        mBackBtn.setOnClickListener(mClickListener);
        mSendBtn.setOnClickListener(mClickListener);
        mHighQualityCtv.setOnClickListener(mClickListener);
        mIsChosedCb.setOnClickListener(mClickListener);
        int padding = DisplayUtils.dip2px(10);
        mSendBtn.setPadding(padding, 0, padding, 0);
    }

    private void onClickDone() {
        if (mDataListener != null) {
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("result_image_list", mChosedList);
            bundle.putBoolean("result_is_high_quality", mIsHighQuality);
            mDataListener.onFragmentResult(mRequestCode,
                    Activity.RESULT_OK, bundle);
        } else {
            VoipLog.e("MultiImagePreviewFragment", "mDataListener is null");
        }
        finish();
    }

    /**
     * Turning the quality option on while nothing is chosen also tries to pick the image being
     * viewed, under the same limits as a manual pick. Turning it off never deselects anything.
     */
    private void onClickChangeQuality() {
        mIsHighQuality = !mIsHighQuality;
        mHighQualityCtv.setChecked(mIsHighQuality);
        if (mIsHighQuality && mChosedList.size() == 0) {
            String path = mImageList.get(mPosition);
            addPathToChosedList(path);
            updateChosedCb();
        }
    }

    private void onClickChangeChosed() {
        String path = mImageList.get(mPosition);
        if (mChosedList.contains(path)) {
            removePathFromChosedList(path);
        } else {
            addPathToChosedList(path);
        }
        // Re-reads the list after the toggle, so the checkbox stays unchecked when an add was
        // refused by the limit or the GIF size check.
        updateChosedCb();
    }

    private void updateChosedCb() {
        String path = mImageList.get(mPosition);
        mIsChosedCb.setChecked(mChosedList.contains(path));
    }

    private void updateTotalSize(long size) {
        // Stores the running total; the only visible effect here is reapplying the quality check
        // state.
        mTotalSize = size;
        mHighQualityCtv.setChecked(mIsHighQuality);
    }

    private void onCancel() {
        if (mDataListener != null) {
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("result_image_list",
                    mChosedList);
            bundle.putBoolean("result_is_high_quality", mIsHighQuality);
            // Cancel still hands back the current chosen list and quality flag, only with
            // RESULT_CANCELED instead of RESULT_OK.
            mDataListener.onFragmentResult(mRequestCode,
                    getActivity().RESULT_CANCELED, bundle);
        }

        finish();
    }

    private void removePathFromChosedList(String path) {
        // A path not in the list is ignored, so a repeated remove cannot skew mTotalSize or the
        // counter.
        if (mChosedList.contains(path)) {
            mChosedList.remove(path);
            File file = new File(path);
            if (file.exists()) {
                updateTotalSize(mTotalSize - file.length());
            }
            updateDoneBtnText();
        }
    }

    private void addPathToChosedList(String path) {
        // An already chosen path is skipped silently. Otherwise the add is refused with a toast
        // when the list already holds maxSelectedCount entries or when ImageUtils reports the GIF
        // as too large. With a limit of 20 and 20 chosen, a 21st tap shows the limit toast and
        // changes nothing.
        if (!mChosedList.contains(path)) {
            if (mChosedList.size() < maxSelectedCount) {
                if(ImageUtils.isGIFSizeExceed(getActivity(), Uri.fromFile(new File(path)))) {
                    ToastUtils.showToast(getActivity(), getString(R.string.progress_extra_large_gif, 8));
                } else {
                    mChosedList.add(path);
                    File file = new File(path);
                    if (file.exists()) {
                        updateTotalSize(mTotalSize + file.length());
                    }
                    if (mChosedList.size() > 0) {
                        mSendBtn.setEnabled(true);
                    }
                    updateDoneBtnText();
                }
            } else {
                ToastUtils.showToast(getActivity(),
                        getString(R.string.tip_max_selected, maxSelectedCount));
            }
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dispatches by view id; the same listener is attached to all four controls in
            // initView.
            switch (v.getId()) {
            case R.id.multiimagepreview_back_btn:
                onCancel();
                break;
            case R.id.btn_done:
                onClickDone();
                break;
            case R.id.ctv_high_quality:
                onClickChangeQuality();
                break;
            case R.id.cb_is_chose:
                onClickChangeChosed();
                break;
            default:
                break;
            }
        }
    };

    boolean isGif(String path) {
        // Extension check only, case-insensitive, so GIF content saved under another extension is
        // handled as a still image.
        return !TextUtils.isEmpty(path) && path.toLowerCase().endsWith(".gif");
    }

    private void setupFullImageGallery() {
        mFullImageAdapter = new FullImageAdapter(getActivity());

        mFullImageGallery = (ImageNavigatorView) mRootView.findViewById(R.id.full_gallery);
        mFullImageGallery.setAdapter(mFullImageAdapter);
        mFullImageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection moves the shared mPosition and brings the index title and
                // checkbox into line. The size hint is shown only for files that exist.
                mPosition = position;
                mTitleIndexTv.setText((position + 1) + "/" + mImageList.size());
                updateChosedCb();

                String path = mImageList.get(position);
                File file = new File(path);
                if (file.exists()) {
                    String sizeStr = ShowPicToSubmitOrCancel.getFormatFileSize(file.length());
                    String tip = getString(R.string.info_orig_title);
                    String picSize = String.format(getString(R.string.choose_original_picture), sizeStr);
                    String showText = tip + picSize;
                    mHighQualitySizeTv.setText(showText);
                    mHighQualityCtv.setChecked(mIsHighQuality);
                }
                // GIFs are rebound to the gallery's current child so the page in view plays its
                // animation.
                if (isGif(path)) {
                    bindGif(mFullImageGallery.getCurrentMultiTouchViewChild(), path);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Starting page comes from extra_position and defaults to 0.
        mPosition = this.getArguments().getInt("extra_position", 0);
        mFullImageGallery.setSelection(mPosition);
    }

    /**
     * Each page is a MultiTouchView that the gallery reuses. Binding reads paths straight from
     * mImageList rather than through getItem.
     */
    private class FullImageAdapter extends BaseAdapter {

        private final Context mContext;

        public FullImageAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return mImageList.size();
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
            if (convertView == null) {
                convertView = new MultiTouchView(mContext);
            }

            if (position < mImageList.size()) {
                String path = mImageList.get(position);
                MultiTouchView touchView = (MultiTouchView) convertView;
                // Recorded so onDestroy can detach this view's drawables later.
                mViewSet.add(new WeakReference<MultiTouchView>(touchView));
                if (!TextUtils.isEmpty(path)) {
                    bindView(touchView, path);
                }
            }

            return convertView;
        }
    }

    /**
     * Tries to decode the file as an animated GIF and start it. If the decoder throws IOException,
     * ImageWorker loads the file as a still image sized to the screen.
     */
    private void bindGif(GifImageView convertView, String path) {
        GifDrawable drawable = null;
        try {
            drawable = new GifDrawable(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (drawable != null) {
            convertView.setImageDrawable(drawable);
            convertView.startDrawableAnimation();
        } else {
            mImgWorker.loadImage(new ComposeFileImage(path, GlobalData.screenWidth, GlobalData.screenHeight, ""), convertView);
        }
    }

    private void bindView(MultiTouchView convertView, String path) {
        convertView.setLayoutParams(new Gallery.LayoutParams(
                Gallery.LayoutParams.FILL_PARENT,
                Gallery.LayoutParams.FILL_PARENT));
        // A recycled view may still hold a playing GIF from another page; it is stopped and
        // recycled before new content is bound.
        Drawable drawable = convertView.getDrawable();
        if (drawable != null && drawable instanceof GifDrawable) {
            GifDrawable gifDrawable = (GifDrawable) drawable;
            if (gifDrawable.isPlaying()) {
                gifDrawable.stop();
                gifDrawable.recycle();
            }
        }

        if (!TextUtils.isEmpty(path)) {
            // The tag records which path the view now shows.
            convertView.setTag(path);
            if (isGif(path)) {
                bindGif(convertView, path);
            } else {
                ComposeFileImage fileImage = new ComposeFileImage(path, GlobalData.screenWidth, GlobalData.screenHeight, "");
                mImgWorker.loadImage(fileImage, convertView);
           }
        }
    }

    /**
     * Recursively clears drawable callbacks on the view and, for groups, on every child, then
     * removes the children, so drawables no longer point back at views after destroy.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof MultiTouchView) {
            MultiTouchView multiTouchView = (MultiTouchView) view;
            Drawable drawable = multiTouchView.getDrawable();
            if (drawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) drawable;
                if (layerDrawable != null) {
                    layerDrawable.setCallback(null);
                }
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
    public void onDestroy() {
        super.onDestroy();
        // Only views still reachable are cleaned; collected ones are skipped. The worker is null
        // when createView returned early, hence the check.
        for (WeakReference<MultiTouchView> mv : mViewSet) {
            MultiTouchView v = mv.get();
            if (v != null) {
                unbindDrawables(v);
            }
        }

        mViewSet.clear();
        if (mImgWorker != null) {
            mImgWorker.stop();
        }
    }

    private void finish() {
        FragmentNaviUtils.popFragmentFromStack(getActivity());
    }

    @Override
    public boolean onBackPressed() {
        // The back key behaves like the back button: it reports a cancel and consumes the event.
        onCancel();
        return true;
    }

    @Override
    public boolean onHomePressed() {
        // Returning false leaves the home key to the caller's default handling.
        return false;
    }
}
