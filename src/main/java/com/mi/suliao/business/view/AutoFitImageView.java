/*
 * Places its drawable through its own matrix instead of a built-in scale type. By default the
 * image fits inside the view; with a centerCrop scale type in XML it covers the view. Very tall
 * images fill the width and align to the top, and GIFs are never enlarged. setMeta resets state
 * and shows a placeholder at its natural size. updateThumbnail marks the view loaded and swaps in
 * a drawable. updateMatrix recomputes the placement after each drawable change, after each size
 * change, and on a draw where the meta orientation differs. Internal drawable swaps suppress
 * requestLayout.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mi.suliao.business.common.BaseMeta;
import com.xiaomi.channel.common.giflib.GifDrawable;
import com.xiaomi.channel.common.giflib.GifImageView;

public class AutoFitImageView extends GifImageView {
	private boolean mCropOutside = false;
	
	protected BaseMeta mMeta;
	protected Drawable mEmpty;
	protected boolean mLoaded;
	protected boolean mRequested;
	protected Matrix mBaseMatrix = new Matrix();
	protected int mMatrixOrientation;
	protected boolean mSuppressLayout = false;

	protected boolean isLongLengthPic = false; // 是否是长图
	private float standardHeightWidthScale = 2; // 长图标准高宽比例
	private boolean isGif = false; // 是否为gif图片
	private boolean play = true; // 设置图片时是否播放动画
	
	public AutoFitImageView(Context context) {
		super(context);
		init();
	}

	public AutoFitImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoFitImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}	
	
	public void setPlay(boolean play) {
		this.play = play;
	}
	
	public boolean isPlay() {
		return play;
	}
	
	public void setIsGif(boolean isGif) {
		this.isGif = isGif;
	}
	
    public boolean isGif() {
       return this.isGif;
    }
	
    public boolean isLongPic() {
    	return isLongLengthPic;
    }
    
	private void init() {
		// The XML scale type must be read here before it is replaced by MATRIX, because afterwards
		// only mCropOutside records it.
		mCropOutside = (ScaleType.CENTER_CROP == getScaleType());
		setScaleType(ScaleType.MATRIX);
	}

	public BaseMeta getMeta() {
		return mMeta;
	}

	@Override
	public void setMeta(BaseMeta meta, Drawable empty) {
		// Passing the current meta again is a no-op, so the loaded image isn't dropped.
		if (mMeta != meta) {
			mMeta = meta;
			mEmpty = empty;
			mLoaded = false;
			mRequested = false;
			mBaseMatrix.reset();
			mMatrixOrientation = 0;
			setImageMatrix(mBaseMatrix);
			if (empty != null) {
				setImageDrawableWithoutLayout(empty);
			}
		}
	}

    protected boolean updateMatrix() {
        boolean readyToDraw = true;
        int viewWidth = getWidth() - this.getPaddingLeft()
                - this.getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (viewWidth <= 0 || viewHeight <= 0) { // layout not ready yet.
            readyToDraw = false;
        } else {
            Drawable d = getDrawable();
            if (d != null) {
                mBaseMatrix.reset();
                isLongLengthPic = false;
                float drawableWidth = d.getIntrinsicWidth();
                float drawableHeight = d.getIntrinsicHeight();
                // Moves the drawable's center to the origin so that the scale below keeps it
                // centered; the last translate then moves it to the view's center.
                mBaseMatrix.preTranslate((-drawableWidth) / 2f,
                        (-drawableHeight) / 2f);
                float scale = 0f;
                // Until a thumbnail has loaded, no scale is applied, so the placeholder shows at
                // its intrinsic size.
                if (mLoaded) {
                    if (mMeta != null) {
                        mMatrixOrientation = mMeta.mOrientation;
                    }
                    float xScale = 0f, yScale = 0f;

                    // Orientations of 90 or 270 give an odd quotient, so view width is compared
                    // with drawable height. For example, a 1000x800 view and a 500x500 image give
                    // xScale 2 and yScale 1.6, so fit picks 1.6 and crop picks 2.
                    if (mMatrixOrientation / 90 % 2 == 0) {
                        xScale = viewWidth / drawableWidth;
                        yScale = viewHeight / drawableHeight;
                    } else {
                        xScale = viewHeight / drawableWidth;
                        yScale = viewWidth / drawableHeight;
                    }
                    // 根据图片中心点和view的center分别做scale 保证图片全图不会被截掉
                    if (mCropOutside) {
                        scale = Math.max(xScale, yScale);
                    } else {
                        scale = Math.min(xScale, yScale);
                    }
                    
                    // For example, 400x1000 gives 2.5, which is above 2, so the image counts as
                    // long and is scaled by xScale, so it fills the view width.
                    float heightWidthScale = drawableHeight/drawableWidth;
                    
                    if (heightWidthScale > standardHeightWidthScale) {
                    	isLongLengthPic = true;
                    	scale = xScale;
                    }
                    
                    if (isGif) { // 如果是gif图片，则当宽度小于view的宽度时不放大宽度，保持gif图原始大小，当gif图
                           // 宽度大于view的宽度时按比例缩小到view大小
                           scale = Math.min(scale, 1.0f);
                    }
                    mBaseMatrix.postScale(scale, scale);
                }
                
                if (isLongLengthPic) {
                	// Putting the center at half the scaled height places the image's top edge at
                	// y = 0.
                	mBaseMatrix.postTranslate(viewWidth / 2, scale*drawableHeight/ 2f); // 长图需要位置居图片顶部
                } else {
                    mBaseMatrix.postTranslate(viewWidth / 2, viewHeight / 2);
                }
                setImageMatrix(mBaseMatrix);
            }
        }
        return readyToDraw;
    }
    
	public void setImageDrawable(Drawable drawable, boolean doAnimation) {
		super.setImageDrawable(drawable);
		// doAnimation replaces the play flag here, and stopping first restarts the animation from
		// its first frame.
		if (drawable instanceof AnimationDrawable && doAnimation) {
			AnimationDrawable anim = (AnimationDrawable) drawable;
			anim.stop();
			anim.start();
		} else if (drawable instanceof GifDrawable && doAnimation) {
			GifDrawable gif = (GifDrawable) drawable;
			gif.stop();
			gif.start();
		}
		updateMatrix();
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Stopping even when play is false leaves a reused animation at rest instead of still
		// running.
		if (drawable instanceof AnimationDrawable) {
			AnimationDrawable anim = (AnimationDrawable) drawable;
			anim.stop();
			if (play) {
				anim.start();
			}
		} else if (drawable instanceof GifDrawable) {
			GifDrawable gif = (GifDrawable) drawable;
			gif.stop();
			if (play) {
				gif.start();
			}
		}
		
		updateMatrix();
	}

	private void setImageDrawableWithoutLayout(Drawable drawable) {
		// The flag is set only for the duration of this call, so any requestLayout raised by the
		// drawable change is dropped and only the matrix update applies.
		mSuppressLayout = true;
		setImageDrawable(drawable);
		mSuppressLayout = false;
	}

	@Override
	public void requestLayout() {
		if (!mSuppressLayout) {
			super.requestLayout();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// When the meta orientation has changed since the last placement, this pass only
		// recomputes the matrix and draws nothing.
		if (mMeta != null && mLoaded
				&& mMatrixOrientation != mMeta.mOrientation) {
			updateMatrix();
		} else {
			// Saving and restoring keeps any canvas state changed by the parent from leaking to
			// later drawing.
			int saveCount = canvas.save();
			super.onDraw(canvas);
			canvas.restoreToCount(saveCount);
		}
	}

	protected void updateThumbnail(Drawable thumbnail) {
	    
	    // Once loaded, a null thumbnail, or one narrower than the drawable shown, is ignored, so a
	    // smaller image never replaces a larger one. The first call is always accepted.
	    if (mLoaded) {
	        
	        Drawable visibleDrawable = this.getDrawable();
            if (thumbnail == null || 
                    ((null != visibleDrawable) 
                     && (visibleDrawable.getIntrinsicWidth() > thumbnail.getIntrinsicWidth())))
            {
                return;
            }
        }
	    
		// Setting this before the swap makes the updateMatrix it triggers apply full scaling.
		mLoaded = true;

		setImageDrawableWithoutLayout(thumbnail);
	}
}
