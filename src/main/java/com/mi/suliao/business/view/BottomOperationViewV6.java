/*
 * Builds a horizontal bottom bar of DoudouViewV6 items, either from up to four ddIcon/ddName
 * attribute slots in XML or at runtime from OperationViewData entries. Runtime items are inflated
 * once per OperationViewData instance and kept in mDouDouViewCache, so later calls passing the
 * same instance reuse, relabel or animate that same child view. changeOperationViews swaps the
 * item set behind a slide-down/slide-up translation run by the inner ShowHideAnimator, while
 * changeOperationViewsWithoutAnimation swaps it directly. Items built from XML attributes or by
 * genDoudouView never enter the cache, so updateOperationView and the loading-animation methods
 * ignore them.
 */
package com.mi.suliao.business.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;

import java.util.ArrayList;
import java.util.HashMap;

public class BottomOperationViewV6 extends LinearLayout {
	/**
	 * Runs the whole-bar slide used by changeOperationViews; there is one instance per bar, so a
	 * new show or hide can cancel the one already running.
	 */
	private ShowHideAnimator mShowHideAnimator = new ShowHideAnimator();
	
	/**
	 * Keyed by OperationViewData, which does not override equals or hashCode, so lookups match
	 * only the exact instance that was added, not a copy with equal fields; entries stay until
	 * onDestory clears them.
	 */
	private HashMap<OperationViewData, DoudouViewV6> mDouDouViewCache = new HashMap<OperationViewData, DoudouViewV6>();
	/**
	 * Describes one bar item: addOperationView needs ddIconResId and ddNameStringId above zero,
	 * ddNameStringText is read only by updateOperationView, and ddBgResId above zero moves the
	 * background onto the icon image.
	 */
	public static class OperationViewData {
		public int ddIconResId = 0;
		public int ddNameStringId = 0;
		public String ddNameStringText ;
		public int ddBgResId = 0;
		public String ddTag = null;
		public OnClickListener	listener = null;
		
		public OperationViewData() {}
		
		public OperationViewData(int iconResId, int nameStringId, int bgResId, String tag, OnClickListener l) {
			ddIconResId = iconResId;
			ddNameStringId = nameStringId;
			ddBgResId = bgResId;
			ddTag = tag;
			listener = l;
		}
	}
	
	/**
	 * Pixel height from R.dimen.bottom_operation_height; ShowHideAnimator uses it as the
	 * translation distance, so the bar moves exactly one bar height off and back.
	 */
	private final int mOperationViewHeight;
	public int getOperationViewHeight() {
		return mOperationViewHeight;
	}
	
	public BottomOperationViewV6(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setOrientation(LinearLayout.HORIZONTAL);
		
		Drawable bgDrawable = null;
		// Reads the standard android:background attribute so a background set in XML wins;
		// setDefaultBg applies only when it is absent.
		int[] attrsArray = new int[] {
			    android.R.attr.background
			};
		TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);
		if(ta != null) {
			bgDrawable = ta.getDrawable(0);
		}
		if(bgDrawable == null) {
			setDefaultBg();
		} else {
			this.setBackgroundDrawable(bgDrawable);
		}
		if(ta != null) {
			ta.recycle();
		}
		mOperationViewHeight = context.getResources().getDimensionPixelSize(R.dimen.bottom_operation_height); 
		// Four fixed slots are read in order and a slot is added only when both its icon and name
		// resource ids are above zero, so a skipped slot shifts later items down in child index
		// (slots 1, 3 and 4 present give indices 0, 1 and 2).
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomOperationView);
		int firstDDIconSrcResId = a.getResourceId(R.styleable.BottomOperationView_ddIcon1, 0);
		if(firstDDIconSrcResId > 0) {
			int firstDDNameStringId = a.getResourceId(R.styleable.BottomOperationView_ddName1, 0);
			if(firstDDNameStringId > 0) {
				DoudouViewV6 view = (DoudouViewV6)LayoutInflater.from(context).inflate(R.layout.bottom_doudou_item_view_v6, null);
				String tag = a.getString(R.styleable.BottomOperationView_ddTag1);
				view.setTag(tag);
				view.getDoudouImageView().setImageResource(firstDDIconSrcResId);
				view.getDoudouNameTv().setText(firstDDNameStringId);
				int firstDDBgResId = a.getResourceId(R.styleable.BottomOperationView_ddBgDrawable1, 0);
				// Unlike genDoudouView, the XML path puts the background on the item itself and
				// keeps the item's inflated orientation.
				if(firstDDBgResId > 0) {
					view.setBackgroundResource(firstDDBgResId);
				}
				addView(view);
			}
		}
		
		int secondDDIconSrcResId = a.getResourceId(R.styleable.BottomOperationView_ddIcon2, 0);
		if(secondDDIconSrcResId > 0) {
			int secondDDNameStringId = a.getResourceId(R.styleable.BottomOperationView_ddName2, 0);
			if(secondDDNameStringId > 0) {
				DoudouViewV6 view = (DoudouViewV6)LayoutInflater.from(context).inflate(R.layout.bottom_doudou_item_view_v6, null);
				String tag = a.getString(R.styleable.BottomOperationView_ddTag2);
				view.setTag(tag);
				view.getDoudouImageView().setImageResource(secondDDIconSrcResId);
				view.getDoudouNameTv().setText(secondDDNameStringId);
				int secondDDBgResId = a.getResourceId(R.styleable.BottomOperationView_ddBgDrawable2, 0);
				if(secondDDBgResId > 0) {
					view.setBackgroundResource(secondDDBgResId);
				}
				addView(view);
			}
		}
		
		int thirdDDIconSrcResId = a.getResourceId(R.styleable.BottomOperationView_ddIcon3, 0);
		if(thirdDDIconSrcResId > 0) {
			int thirdDDNameStringId = a.getResourceId(R.styleable.BottomOperationView_ddName3, 0);
			if(thirdDDNameStringId > 0) {
				DoudouViewV6 view = (DoudouViewV6)LayoutInflater.from(context).inflate(R.layout.bottom_doudou_item_view_v6, null);
				String tag = a.getString(R.styleable.BottomOperationView_ddTag3);
				view.setTag(tag);
				view.getDoudouImageView().setImageResource(thirdDDIconSrcResId);
				view.getDoudouNameTv().setText(thirdDDNameStringId);
				int thirdDDBgResId = a.getResourceId(R.styleable.BottomOperationView_ddBgDrawable3, 0);
				if(thirdDDBgResId > 0) {
					view.setBackgroundResource(thirdDDBgResId);
				}
				addView(view);
			}
		}
		
		int fourthDDIconSrcResId = a.getResourceId(R.styleable.BottomOperationView_ddIcon4, 0);
		if(fourthDDIconSrcResId > 0) {
			int fourthDDNameStringId = a.getResourceId(R.styleable.BottomOperationView_ddName4, 0);
			if(fourthDDNameStringId > 0) {
				DoudouViewV6 view = (DoudouViewV6)LayoutInflater.from(context).inflate(R.layout.bottom_doudou_item_view_v6, null);
				String tag = a.getString(R.styleable.BottomOperationView_ddTag4);
				view.setTag(tag);
				view.getDoudouImageView().setImageResource(fourthDDIconSrcResId);
				view.getDoudouNameTv().setText(fourthDDNameStringId);
				int fourthDDBgResId = a.getResourceId(R.styleable.BottomOperationView_ddBgDrawable4, 0);
				if(fourthDDBgResId > 0) {
					view.setBackgroundResource(fourthDDBgResId);
				}
				addView(view);
			}
		}
		// Recycled only after all four slots are read, since every getResourceId and getString
		// above reads from this array.
		a.recycle();
	}
	
	public void setDefaultBg() {
		this.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_doudou_bottom_bg_v6));
	}
	
	/**
	 * Children are collected before removeAllViews because afterwards getChildCount is zero and
	 * they can no longer be reached; the list keeps their left-to-right order.
	 */
	public ArrayList<View> removeAllViewsAndReturn() {
		ArrayList<View> removedViews = new ArrayList<View>();
		for(int i = 0 ; i < this.getChildCount() ;i++) {
			View v = this.getChildAt(i);
			removedViews.add(v);
		}
		this.removeAllViews();
		return removedViews;
	}
	
	/**
	 * An out-of-range index is ignored instead of throwing; indices follow the current child
	 * order, which changes whenever the item set is swapped.
	 */
	public void setOperationViewOnClickListener(int index, OnClickListener listener) {
		if(index < this.getChildCount() && index >= 0) {
			View child = this.getChildAt(index);
			child.setOnClickListener(listener);
		}
	}
	
	/**
	 * Returns null for an index outside 0 to getChildCount()-1; the cast expects every child to be
	 * a DoudouViewV6, as all views this class adds are.
	 */
	public DoudouViewV6 getOperationView(int index) {
		if(index < this.getChildCount() && index >= 0) {
			return (DoudouViewV6)this.getChildAt(index);
		}
		return null;
	}
	
	private void addViewToCache(OperationViewData data, DoudouViewV6 view) {
		if(data != null && view != null) {
			mDouDouViewCache.put(data, view);
		}
	}
	
	/**
	 * Only the label changes, taken from ddNameStringText, so a caller edits that field on the
	 * same instance it passed to addOperationView and then calls this; uncached data does nothing.
	 */
	public void updateOperationView(OperationViewData data) {
		if(data != null && mDouDouViewCache.containsKey(data)) {
			DoudouViewV6 view = mDouDouViewCache.get(data);
			view.getDoudouNameTv().setText(data.ddNameStringText);
		}
	}
	
	public void startOperationLoadingAnimation(OperationViewData data) {
		if(data != null && mDouDouViewCache.containsKey(data)) {
			DoudouViewV6 view = mDouDouViewCache.get(data);
			ImageView imageView = view.getDoudouImageView();
			// Rotates from 0 to 36000 degrees (100 turns) about the icon centre over 80000 ms, so
			// with the linear interpolator one turn takes 0.8 s at a steady 450 degrees per
			// second, and INFINITE repeat restarts after the 100 turns.
			Animation rotateAnimation = new RotateAnimation(0.0f, 360 * 100,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);
			rotateAnimation.setDuration(80000);
			rotateAnimation.setInterpolator(new LinearInterpolator());
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			rotateAnimation.setFillAfter(true);
			rotateAnimation.setFillEnabled(true);
			imageView.startAnimation(rotateAnimation);
		}
	}
	
	/**
	 * clearAnimation removes the rotation, so the icon draws unrotated again even though fillAfter
	 * was set.
	 */
	public void stopOperationLoadingAnimation(OperationViewData data) {
		if(data != null && mDouDouViewCache.containsKey(data)) {
			DoudouViewV6 view = mDouDouViewCache.get(data);
			ImageView imageView = view.getDoudouImageView();
			imageView.clearAnimation();
		}
	}
	
	/**
	 * Builds an item with the application context from GlobalData.app(); the view is neither
	 * cached nor added, so the caller places it, and data must be non-null.
	 */
	static public DoudouViewV6 genDoudouView(OperationViewData data) {
		DoudouViewV6 view = (DoudouViewV6)LayoutInflater.from(GlobalData.app()).inflate(R.layout.bottom_doudou_item_view_v6, null);
		view.setTag(data.ddTag);
		view.getDoudouImageView().setImageResource(data.ddIconResId);
		view.getDoudouNameTv().setText(data.ddNameStringId);
		// With a background resource the item drops its own default background, stacks vertically
		// and centred, and draws the resource behind the icon only.
		if(data.ddBgResId > 0) {
			view.clearDefaultBackground();
			view.setBackgroundDrawable(null);
			view.setOrientation(LinearLayout.VERTICAL);
			view.setGravity(Gravity.CENTER_HORIZONTAL);
			view.getDoudouImageView().setBackgroundResource(data.ddBgResId);
		}
		if(data.listener != null) {
			view.setOnClickListener(data.listener);
		}
		return view;
	}
	
	/**
	 * Returns the cached view for this exact instance, or inflates, configures and caches a new
	 * one; null data gives null.
	 */
	private DoudouViewV6 getViewFromCache(OperationViewData data) {
		DoudouViewV6 view = null;
		if(data != null) {
			if(mDouDouViewCache.containsKey(data)) {
				view = mDouDouViewCache.get(data);
				// A cached view may still be attached from an earlier item set, and a View can
				// have only one parent, so it is detached before addView reuses it.
				ViewGroup parent = (ViewGroup) view.getParent();
				if(parent != null) {
					parent.removeView(view);
				}
				// Clears any offset left by setChildViewsTranslationY so a reused item starts at
				// its resting position.
				view.setTranslationY(0.0f);
			} else {
				view =  (DoudouViewV6)LayoutInflater.from(getContext()).inflate(R.layout.bottom_doudou_item_view_v6, null);
				view.setTag(data.ddTag);
				view.getDoudouImageView().setImageResource(data.ddIconResId);
				view.getDoudouNameTv().setText(data.ddNameStringId);
				if(data.ddBgResId > 0) {
					view.clearDefaultBackground();
					view.setBackgroundDrawable(null);
					view.setOrientation(LinearLayout.VERTICAL);
					view.setGravity(Gravity.CENTER_HORIZONTAL);
					view.getDoudouImageView().setBackgroundResource(data.ddBgResId);
				}
				if(data.listener != null) {
					view.setOnClickListener(data.listener);
				}
				addViewToCache(data, view);
			}
		}
		return view;
	}
	
	public void addOperationView(OperationViewData data) {
		// Entries lacking an icon or name resource id are skipped rather than shown blank; because
		// cached views are reused, the same instance listed twice detaches and re-appends one
		// view, leaving a single child.
		if(data != null && data.ddIconResId > 0 && data.ddNameStringId > 0) {
			DoudouViewV6 view = getViewFromCache(data);
			addView(view);
		}
	}

	/**
	 * Removes all children even when the list is null or empty, leaving an empty bar.
	 */
	public void changeOperationViewsWithoutAnimation(ArrayList<OperationViewData> viewDataList) {
		this.removeAllViews();
		if(viewDataList != null && viewDataList.size() > 0) {
			for(OperationViewData data : viewDataList) {
				addOperationView(data);
			}
		}
	}
	
	/**
	 * hide() starts sliding the bar down, the children are swapped at once, then show() runs the
	 * bar from one bar height back to 0 over 250 ms; a null or empty list only empties the bar,
	 * with no animation.
	 */
	public void changeOperationViews(ArrayList<OperationViewData> viewDataList) {
		if(viewDataList != null && viewDataList.size() > 0) {
			mShowHideAnimator.hide();
			this.removeAllViews();
			for(OperationViewData data : viewDataList) {
				addOperationView(data);
			}
			mShowHideAnimator.show();
		} else {
			this.removeAllViews();
		}
	}
	
	/**
	 * Sets each child's height in pixels and passes the params back through setLayoutParams so the
	 * change triggers a new layout.
	 */
	public void setChildViewsHeight(int height) {
		for(int i = 0; i < this.getChildCount(); i++) {
			ViewGroup.LayoutParams params = this.getChildAt(i).getLayoutParams();
			params.height = height;
			this.getChildAt(i).setLayoutParams(params);
		}
	}
	
	/**
	 * Shifts the items, not the bar; getViewFromCache resets this to 0 when a cached item is
	 * reused.
	 */
	public void setChildViewsTranslationY(float y) {
		for(int i = 0; i < this.getChildCount(); i++) {
			this.getChildAt(i).setTranslationY(y);
		}
	}
	
	/**
	 * Animates the bar's own translationY; mCurrentAnimator is set in onAnimationStart and cleared
	 * in onAnimationEnd, so cancel() stops whichever run is current before show or hide starts
	 * another.
	 */
	class ShowHideAnimator implements Animator.AnimatorListener {
		ValueAnimator mShowAnimator ;
		ValueAnimator mHideAnimator ;
		Animator mCurrentAnimator ;
		
		void show() {
			cancel();
			mShowAnimator = ValueAnimator.ofFloat(mOperationViewHeight, 0.0f);
			mShowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// The animated value is a Float and goes through toString and parseFloat
					// unchanged; at mid-duration with a 120 px bar it is 60.0, halfway back into
					// place.
					BottomOperationViewV6.this.setTranslationY(Float.parseFloat((animation.getAnimatedValue().toString())));
				}
			});
			mShowAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			mShowAnimator.setDuration(250);
			mShowAnimator.addListener(this);
			mShowAnimator.start();
		}
		
		void hide() {
			cancel();
			// Moves the bar down by its own height, from 0 to mOperationViewHeight over 250 ms,
			// pushing it below its resting position.
			mHideAnimator = ValueAnimator.ofFloat(0.0f, mOperationViewHeight);
			mHideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					BottomOperationViewV6.this.setTranslationY(Float.parseFloat((animation.getAnimatedValue().toString())));
				}
			});
			mHideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			mHideAnimator.setDuration(250);
			mHideAnimator.addListener(this);
			mHideAnimator.start();
		}
		
		/**
		 * Nulls the reference as well, so a repeated cancel() does nothing.
		 */
		void cancel() {
			if(mCurrentAnimator != null) {
				mCurrentAnimator.cancel();
				mCurrentAnimator = null;
			}
		}
		
		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			mCurrentAnimator = null;
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationStart(Animator animation) {
			mCurrentAnimator = animation;
		}
	}
	
	/**
	 * Drops the cached item views so they are not reused; views currently in the bar stay
	 * attached.
	 */
	public void onDestory() {
		mDouDouViewCache.clear();
	}
}
