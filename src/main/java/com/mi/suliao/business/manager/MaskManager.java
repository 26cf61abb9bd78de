package com.mi.suliao.business.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mi.suliao.R;
import com.mi.suliao.business.adapter.MaskGalleryAdapter;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.utils.ImageLoader;
import com.mi.suliao.business.utils.LRUCache;
import com.mi.suliao.engine.EnginePluginManager;
import com.mi.suliao.preference.PreferenceUtils;

import java.io.File;
import java.util.Arrays;

/**
 * The video masks: the images under files/mask (copied from the assets at start), their index
 * being the engine's filter type. The camera screen's chooser previews a mask on a tap; confirming
 * makes it the mask that calls use (kept across runs). Whether the mask is worn in a call is
 * maskOn, told to the other side by getMaskViewIndexJson.
 */
public class MaskManager {
    private static final String KEY_MASK_INDEX = "key_mask_index";
    private static final int ICON_PIXELS = 250 * 190;

    private static MaskManager sInstance;

    private int mIndex;
    private int mPreviewIndex;
    private boolean mMaskOn = true;
    private boolean mPreviewMaskOn = true;

    private HorizontalScrollView mChooseView;
    private LinearLayout mGallery;
    private MaskGalleryAdapter mGalleryAdapter;
    private LRUCache<Integer, Bitmap> mIconCache;

    public static synchronized MaskManager getInstance() {
        if (sInstance == null) {
            sInstance = new MaskManager();
        }
        return sInstance;
    }

    private MaskManager() {
        mIndex = PreferenceUtils.getSettingInt(GlobalData.app(), KEY_MASK_INDEX, 0);
        mPreviewIndex = mIndex;
    }

    private static File[] getMaskFiles() {
        File[] files = new File(GlobalData.app().getFilesDir(), "mask").listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** Puts the (hidden) mask chooser at the bottom of the activity's mask panel. */
    public void initView(Activity activity) {
        ViewGroup panel = (ViewGroup) activity.findViewById(R.id.mask_pager_rl);
        mChooseView = new HorizontalScrollView(activity);
        mChooseView.setVisibility(View.GONE);
        mGallery = new LinearLayout(activity);
        mGallery.setOrientation(LinearLayout.HORIZONTAL);
        mChooseView.addView(mGallery);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        panel.addView(mChooseView, lp);
    }

    /** Fills the chooser with one item per mask, in index order, the chosen one selected. */
    public void initGalleryAdapter() {
        File[] masks = getMaskFiles();
        int count = masks.length;
        int[] order = new int[count];
        int[] iconIds = new int[count];
        String[] names = new String[count];
        mIconCache = new LRUCache<Integer, Bitmap>(Math.max(count, 1));
        for (int i = 0; i < count; i++) {
            order[i] = i;
            iconIds[i] = R.drawable.ic_group_float_mask;
            names[i] = String.valueOf(i + 1);
            mIconCache.put(i, ImageLoader.getBitmap(masks[i].getPath(), ICON_PIXELS));
        }
        mGalleryAdapter = new MaskGalleryAdapter(mIconCache, iconIds, names, this, order);
        mGallery.removeAllViews();
        for (int i = 0; i < count; i++) {
            mGallery.addView(mGalleryAdapter.getView(i));
        }
        selectItem(mIndex);
    }

    private void selectItem(int index) {
        if (mGalleryAdapter != null && index >= 0 && index < mGallery.getChildCount()) {
            mGalleryAdapter.onViewSelected(mGallery.getChildAt(index), index);
        }
    }

    public void showMaskChooseView() {
        if (mChooseView != null) {
            mChooseView.setVisibility(View.VISIBLE);
        }
    }

    public void hideMaskChooseView() {
        if (mChooseView != null) {
            mChooseView.setVisibility(View.GONE);
        }
    }

    public boolean isMaskChoosePanOnShow() {
        return mChooseView != null && mChooseView.getVisibility() == View.VISIBLE;
    }

    /** Shows the mask of index on the preview, while choosing. */
    public void setPreviewMask(int index) {
        mPreviewIndex = index;
        if (mPreviewMaskOn) {
            EnginePluginManager.getInstance().setFilterOn(index, true);
        }
    }

    /** Goes back to the mask of index in the chooser and on the preview. */
    public void setMaskPage(int index) {
        selectItem(index);
        setPreviewMask(index);
    }

    /** The chosen mask. */
    public int getIndex() {
        return mIndex;
    }

    /** The mask that calls use: the chosen one. */
    public int getDisplayOrder() {
        return mIndex;
    }

    public void onChooseMaskConfirm() {
        mIndex = mPreviewIndex;
        PreferenceUtils.setSettingInt(GlobalData.app(), KEY_MASK_INDEX, mIndex);
    }

    public void setPreviewMaskOn(boolean on) {
        mPreviewMaskOn = on;
        EnginePluginManager.getInstance().setFilterOn(mPreviewIndex, on);
    }

    public void setMaskOn(boolean on) {
        mMaskOn = on;
    }

    public boolean getMaskOn() {
        return mMaskOn;
    }

    /** {"maskIndex": the worn mask's index + 1, or 0 with no mask}, for the other side. */
    public String getMaskViewIndexJson() {
        return "{\"maskIndex\":" + (mMaskOn ? mIndex + 1 : 0) + "}";
    }

    /** Lets go of the camera screen's views and icons; the choice stays. */
    public void clear() {
        if (mChooseView != null && mChooseView.getParent() != null) {
            ((ViewGroup) mChooseView.getParent()).removeView(mChooseView);
        }
        if (mIconCache != null) {
            mIconCache.clear();
        }
        mChooseView = null;
        mGallery = null;
        mGalleryAdapter = null;
        mIconCache = null;
    }
}
