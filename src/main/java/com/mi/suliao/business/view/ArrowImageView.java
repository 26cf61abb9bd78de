/*
 * Loops an upward-moving, fading arrow hint on this image view and stops it on request. The
 * animator set is built once, on the first play, and reused. Each 1200 ms cycle moves the view up
 * 180 px and fades it in and out. Listeners show the view when the set starts and hide it when it
 * ends. A cancel is delayed by 200 ms before it stops the set and hides the view.
 */
package com.mi.suliao.business.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ArrowImageView extends ImageView {
	/**
	 * Created on the first playArrowTranslateAnimator call and kept for later plays and cancels.
	 */
	private AnimatorSet translate;

	// 箭头向上移动180像素
	private final static float TRANSLATE_DISTANCE = 180;

	// 箭头移动时间是1200ms
	private final static int TRANSLATE_TIME = 1200;

	public ArrowImageView(Context context) {
		super(context);
	}

	public ArrowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ArrowImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 设置向上移动并且透明度逐渐改变的动画
	 */
	public void playArrowTranslateAnimator() {

		if (translate == null) {

			translate = new AnimatorSet();
			
			// Fractions are of one cycle: the arrow rises during the first 80% and holds at -180
			// px for the rest.
			Keyframe translateKey1 = Keyframe.ofFloat(0f, 0f);
			Keyframe translateKey2 = Keyframe.ofFloat(.8f, -TRANSLATE_DISTANCE);
			Keyframe translateKey3 = Keyframe.ofFloat(1f, -TRANSLATE_DISTANCE);
			
			PropertyValuesHolder pvhHolder = PropertyValuesHolder.ofKeyframe(TRANSLATION_Y, translateKey1, translateKey2,  
                    translateKey3); 
			
			ObjectAnimator translateY = ObjectAnimator.ofPropertyValuesHolder(this, pvhHolder);
			// Both child animators repeat forever, so the set ends only through
			// cancelArrowTranslateAnimator.
			translateY.setRepeatCount(ValueAnimator.INFINITE);

			
			// Alpha fades in over the first 10%, stays opaque until 70%, and fades out by 80%. The
			// arrow is invisible while it holds at the top and when it jumps back to 0.
			Keyframe alphaKey1 = Keyframe.ofFloat(0f, 0f);
			Keyframe alphaKey2 = Keyframe.ofFloat(.1f, 1f);
			Keyframe alphaKey3 = Keyframe.ofFloat(.7f, 1f);
			Keyframe alphaKey4 = Keyframe.ofFloat(.8f, 0f);
			Keyframe alphaKey5 = Keyframe.ofFloat(1f, 0f);
			
			PropertyValuesHolder pv = PropertyValuesHolder.ofKeyframe(ALPHA, alphaKey1,
                        alphaKey2, alphaKey3, alphaKey4, alphaKey5);
			
			ObjectAnimator alpha = ObjectAnimator.ofPropertyValuesHolder(this, pv);

			alpha.setRepeatCount(ValueAnimator.INFINITE);
			
			translate.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationEnd(Animator animation) {
				    super.onAnimationEnd(animation);
				    setVisibility(View.GONE);
				}
			});

			// A duration set on the AnimatorSet applies to each child, so both cycles last 1200 ms
			// and stay in step.
			translate.setDuration(TRANSLATE_TIME);
			translate.playTogether(translateY, alpha);

		}

		// Prevents restarting a running set, which would make the arrow jump back to its start.
		if (!translate.isStarted()) {
			translate.start();
		}

	}

	/**
	 * 取消向上移动和透明度改变的动画
	 */
	public void cancelArrowTranslateAnimator() {
		if (translate != null && translate.isStarted()) {
			//防止动画闪现，加个小延迟
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					translate.cancel();
					setVisibility(View.GONE);
				}
			}, 200);
		}
	}
}
