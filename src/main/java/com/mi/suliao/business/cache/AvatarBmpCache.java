/*
 * Decodes default avatar and loading bitmaps from the app's resources on first request and keeps
 * them in fields, so later requests reuse the same Bitmap objects. Most public calls go through
 * getRoundBmp to getBmp. getBmp picks a field pair by resource id, fills the plain bitmap and its
 * rounded copy together, and then returns one of the two according to the round flag. Resource ids
 * that have no field pair are decoded again on every call. destory drops the avatar references so
 * that the next request decodes them afresh.
 */
package com.mi.suliao.business.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.utils.ImageUtils;

public class AvatarBmpCache {
    
    private Bitmap mDefaultBoyBmp = null;
    
    private Bitmap mDefaultGroupBmp = null;
    
    private Bitmap mLoadingIconBmp = null;
    
    private Bitmap mRoundedLoadingIconBmp = null;
    
    private Bitmap mRoundDefaultBoyBmp = null;
    
    private Bitmap mRoundDefaultGroupBmp = null;
    
    private Bitmap mDefaultBoyAltBmp = null;
    
    private Bitmap mRoundDefaultBoyAltBmp = null;
    
    private Bitmap mDefaultGroupAltBmp = null;
    
    private Bitmap mRoundDefaultGroupAltBmp = null;
    
    /**
     * Chooses the rounding style in getBmp: when true, ImageUtils.circleBitmap is called with the
     * width alone; when false, each branch uses its own alternative (three-argument circleBitmap
     * or getRoundedCornerBitmap).
     */
    private boolean isRoundWithPadding = false;
    
    private Bitmap mDefaultLoadingBmp;
    
    private Bitmap mCallDefaultLoadingBmp;
    
    private Bitmap mGroupDefaultLoadingBmp;

    /**
     * Only nulls the references; nothing is recycled here, so views that still hold one of these
     * bitmaps keep drawing it. After this call, getBmp finds the plain field null again and
     * rebuilds both plain and round copies. The loading-icon fields and the three
     * getDefault*LoadingBmp fields are not cleared.
     */
    public void destory() {
        if (null != mDefaultBoyBmp) {
            mDefaultBoyBmp = null;
        }

        if (null != mDefaultGroupBmp) {
            mDefaultGroupBmp = null;
        }

        if (null != mRoundDefaultBoyBmp) {
            mRoundDefaultBoyBmp = null;
        }

        if (null != mRoundDefaultGroupBmp) {
            mRoundDefaultGroupBmp = null;
        }

        if (null != mDefaultBoyBmp) {
            mDefaultBoyBmp = null;
        }
        if (null != mDefaultGroupBmp) {
            mDefaultGroupBmp = null;
        }
        mRoundDefaultBoyBmp = null;
        mRoundDefaultGroupBmp = null;
        mDefaultBoyAltBmp = null;
        mRoundDefaultBoyAltBmp = null;
        mDefaultGroupAltBmp = null;
        mRoundDefaultGroupAltBmp = null;
    }
    
    /**
     * The id passed here matches none of getBmp's cached branches, so each call decodes the
     * resource and builds a fresh rounded copy in the final else branch.
     */
    public Bitmap getDefaultBoyBmp(boolean round) {
        return getRoundBmp(2130837819, round);
    }
    
    /**
     * Only the plain field is tested before both plain and round fields are assigned, so for a
     * cached id both are built in one pass. A resource that is not a BitmapDrawable fails the cast
     * with ClassCastException, which is not caught. Only OutOfMemoryError is caught, and it turns
     * into a null return, so callers must handle a null bitmap.
     */
    private Bitmap getBmp(int resId, boolean round) {
        Bitmap res = null;
        try {
            if (2130837705 == resId) {
                
                if (null == mDefaultBoyBmp) {
                    mDefaultBoyBmp = ((BitmapDrawable) GlobalData.app().getResources()
                            .getDrawable(resId)).getBitmap();
                    
                    // Without padding the circle uses the shorter side: a 120x96 bitmap is cut to
                    // a 96-pixel circle, so a non-square image is not stretched.
                    mRoundDefaultBoyBmp =
                            isRoundWithPadding ? ImageUtils.circleBitmap(mDefaultBoyBmp,
                                    mDefaultBoyBmp.getWidth()) : ImageUtils.circleBitmap(
                                    mDefaultBoyBmp, Math.min(mDefaultBoyBmp.getWidth(),
                                            mDefaultBoyBmp.getHeight()), 0);
                }
                
                res = round ? mRoundDefaultBoyBmp : mDefaultBoyBmp;
                
            } else if (2130837706 == resId) {
                
                if (null == mDefaultBoyAltBmp) {
                    mDefaultBoyAltBmp = ((BitmapDrawable) GlobalData.app().getResources()
                            .getDrawable(resId)).getBitmap();
                    
                    mRoundDefaultBoyAltBmp =
                            isRoundWithPadding ? ImageUtils.circleBitmap(mDefaultBoyAltBmp,
                                    mDefaultBoyAltBmp.getWidth()) : ImageUtils.getRoundedCornerBitmap(
                                    mDefaultBoyAltBmp, mDefaultBoyAltBmp.getWidth());
                }
                res = round ? mRoundDefaultBoyAltBmp : mDefaultBoyAltBmp;
                
            } else if (2130837701 == resId) {
                
                if (null == mDefaultGroupBmp) {
                    mDefaultGroupBmp = ((BitmapDrawable) GlobalData.app().getResources()
                            .getDrawable(resId)).getBitmap();
                    
                    mRoundDefaultGroupBmp =
                            isRoundWithPadding ? ImageUtils.circleBitmap(mDefaultGroupBmp,
                                    mDefaultGroupBmp.getWidth()) : ImageUtils.getRoundedCornerBitmap(
                                    mDefaultGroupBmp, mDefaultGroupBmp.getWidth());
                }
                res = round ? mRoundDefaultGroupBmp : mDefaultGroupBmp;
                
            } else if (2130837702 == resId) {
                
                if (null == mDefaultGroupAltBmp) {
                    mDefaultGroupAltBmp = ((BitmapDrawable) GlobalData.app().getResources()
                            .getDrawable(resId)).getBitmap();
                    
                    mRoundDefaultGroupAltBmp = ImageUtils.getRoundedCornerBitmap(mDefaultGroupAltBmp,
                            mDefaultGroupAltBmp.getWidth());
                }
                res = round ? mRoundDefaultGroupAltBmp : mDefaultGroupAltBmp;
                
            } else if (2130837915 == resId) {
                
                if (null == mLoadingIconBmp) {
                    mLoadingIconBmp = ((BitmapDrawable) GlobalData.app().getResources()
                            .getDrawable(resId)).getBitmap();
                    
                    mRoundedLoadingIconBmp = ImageUtils.getRoundedCornerBitmap(mLoadingIconBmp,
                            mLoadingIconBmp.getWidth());
                }
                res = round ? mRoundedLoadingIconBmp : mLoadingIconBmp;
                
            } else {
                // Nothing is cached on this path, and the rounded copy is built even when round is
                // false and only the plain bitmap is returned.
                res = ((BitmapDrawable) GlobalData.app().getResources().getDrawable(resId))
                        .getBitmap();
                
                Bitmap result = null;
                
                result =
                        isRoundWithPadding ? ImageUtils.circleBitmap(res, res.getWidth())
                                : ImageUtils.getRoundedCornerBitmap(res, res.getWidth());
                
                res = round ? result : res;
                
            }
        } catch (OutOfMemoryError oom) {
            res = null;
        }
        return res;
    }

    public Bitmap getRoundBmp(int resId, boolean round) {
        return getBmp(resId, round);
    }
    
    /**
     * These getters cache their bitmaps separately from getBmp's fields and never round them, so
     * asking getBmp for the same id still decodes it again.
     */
    public Bitmap getDefaultLoadingBmp() {
        if (mDefaultLoadingBmp == null) {
            mDefaultLoadingBmp = ((BitmapDrawable) GlobalData.app().getResources()
                    .getDrawable(2130837819)).getBitmap();
        }
        return mDefaultLoadingBmp;
    }
    
    public Bitmap getGroupDefaultLoadingBmp() {
        if (mGroupDefaultLoadingBmp == null) {
            mGroupDefaultLoadingBmp = ((BitmapDrawable) GlobalData.app().getResources()
                    .getDrawable(2130837821)).getBitmap();
        }
        return mGroupDefaultLoadingBmp;
    }
    
    public Bitmap getCallDefaultLoadingBmp() {
        if (mCallDefaultLoadingBmp == null) {
            mCallDefaultLoadingBmp = ((BitmapDrawable) GlobalData.app().getResources()
                    .getDrawable(2130837820)).getBitmap();
        }
        return mCallDefaultLoadingBmp;
    }

}
