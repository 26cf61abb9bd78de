/*
 * Shows three feedback choices: like, dislike and report. A tap records the choice in two flags,
 * swaps the feedback image and plays an 800 ms linear animation. The animation grows and fades the
 * image while pushing its container down, and at the end the fragment pops itself off the stack.
 * The target vuid from the arguments goes into a static field, so it persists across instances.
 */
package com.mi.suliao.business.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mi.suliao.R;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.log.VoipLog;

public class ChatFeedBackFragment extends VoipBaseFragment implements View.OnClickListener {

    private boolean islike = false;
    /**
     * The field is static, so it keeps the value from the last instance that had arguments. It
     * stays -1 until then.
     */
    private static long toVuid = -1;
    private boolean isReport = false;

    private ImageView feedbackView;
    private ValueAnimator valueAnimator;
    private View feedbackContainer;

    @Override
    public void onCreate(Bundle savedInstanceStatus) {
        super.onCreate(savedInstanceStatus);
        // extract target vuid from arguments
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The key is "chat vuid". A missing value gives -1.
            toVuid = bundle.getLong("chat vuid", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStatus) {
        View v = inflater.inflate(R.layout.chat_feed_back, container, false);
        feedbackContainer = v.findViewById(R.id.feedback_contain);
        feedbackView = (ImageView) v.findViewById(R.id.feedback_image);
        // Animates from 1 to 400dp in pixels. The update listener uses this value both as the
        // image size and as the progress.
        valueAnimator = ValueAnimator.ofFloat(1.0f, DisplayUtils.dip2px(400));
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(800);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = Float.parseFloat(animation.getAnimatedValue().toString());
                // The container moves only in the last stretch, once the value passes 400dp minus
                // the container height. For example, with 400dp at 1200 px and a 300 px container,
                // margins start past 900 and reach 1200 - 300 - 1200 = -300 at the end, pushing
                // the container down by its own height.
                if (value > DisplayUtils.dip2px(400) - feedbackContainer.getHeight()) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) feedbackContainer.getLayoutParams();
                    int margin = DisplayUtils.dip2px(400) - feedbackContainer.getHeight() - (int) value;
                    params.setMargins(0, 0, 0, margin);
                    feedbackContainer.setLayoutParams(params);
                }
                // Alpha falls linearly from almost 1 at the start to 0 at the end.
                feedbackView.setAlpha(1 - value / DisplayUtils.dip2px(400));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) feedbackView.getLayoutParams();
                // The image is square. Its side follows the animated value but never drops below
                // 40dp.
                params.width = (int) value > DisplayUtils.dip2px(40) ? (int) value : DisplayUtils.dip2px(40);
                params.height = params.width;
                VoipLog.v("CHAT_FEED_BACK", params.width + " " + params.height);
                feedbackView.setLayoutParams(params);
            }
        });

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the animation's end pops the fragment. Cancel and repeat do nothing.
                FragmentNaviUtils.popFragmentFromStack(getActivity());
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        blockEvent(v);
        v.findViewById(R.id.like).setOnClickListener(this);
        v.findViewById(R.id.dislike).setOnClickListener(this);
        v.findViewById(R.id.report).setOnClickListener(this);
        return v;

    }

    @Override
    public void onClick(View v) {
        // An id that matches no case keeps the previous flags and image but still starts the
        // animation.
        switch (v.getId()) {
            case R.id.like:
                islike = true;
                isReport = false;
                feedbackView.setImageResource(R.drawable.ic_emo_heart_normal);
                break;
            case R.id.dislike:
                islike = false;
                isReport = false;
                feedbackView.setImageResource(R.drawable.btn_broken_ash_disabled);
                break;
            case R.id.report:
                islike = false;
                isReport = true;
                feedbackView.setImageResource(R.drawable.ic_feedback);
                break;
            default:
                break;
        }
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
            }
        });
        valueAnimator.start();
    }
}
