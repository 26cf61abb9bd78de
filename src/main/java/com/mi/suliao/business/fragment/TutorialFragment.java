/*
 * Plays a scripted intro screen once and then dismisses itself. onCreateView finds the views,
 * wires the click handlers and builds two linear ValueAnimators. On the first resume, the
 * 16000-unit intro animator starts; its update listener positions a mask, two GIF characters, a
 * barrage strip, two speech bubbles and the enter and terms controls purely from the animated
 * value. When the intro ends or is cancelled, finishAnimation snaps everything to its final
 * layout. Tapping enter with the checkbox ticked starts a one-second exit animation that posts a
 * TutorialFinishedEvent and pops the fragment; the agreement and policy links open
 * AboutAllFragment when the network is up.
 */
package com.mi.suliao.business.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.event.TutorialFinishedEvent;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.NetAvailableUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.log.VoipLog;
import com.xiaomi.channel.common.giflib.GifImageView;

import de.greenrobot.event.EventBus;

/**
 * 介绍界面
 */
public class TutorialFragment extends Fragment {
    /**
     * These margins are computed once, when the class loads, from GlobalData.screenHeight, so the
     * screen size must already be set by then. When the growing mask reaches this height,
     * mianmian1 stops following it and switches to its floating image.
     */
    private final static int FINAL_MARGIN_TOP_FOR_MIANMIAN = GlobalData.screenHeight - DisplayUtils.dip2px(256.67f);
    private final static int FINAL_MARGIN_TOP_FOR_DANDAN = GlobalData.screenHeight - DisplayUtils.dip2px(266.67f);
    /**
     * Starting top margin for dandan; between animated values 9300 and 11000 it descends linearly
     * from here to FINAL_MARGIN_TOP_FOR_DANDAN.
     */
    private final static int INIT_MARGIN_TOP_FOR_DANDAN = DisplayUtils.dip2px(50);
    private final static int MARGIN_TOP_FOR_BARRAGE = DisplayUtils.dip2px(147);
    /**
     * Right margin at which dandan stops riding along with the barrage and stays pinned to the
     * right edge.
     */
    private final static int FINAL_MARGIN_RIGHT_FOR_DANDAN = DisplayUtils.dip2px(33.33f);

    private View rootView;

    private GifImageView mianmian1;
    private View mianMainBubble;

    private GifImageView dandan;
    private View danDanBubble;
    private View barrageView;

    private View enterButton;
    private View copyRightLayout; // 用户协议、隐私政策和checkBox


    private TextView userAgreement; // 用户协议
    private TextView privacyPolicy; // 隐私政策

    private CheckedTextView checkBox; // 选择框

    private View maskView;

    protected ValueAnimator mTutorialAnimator;
    protected ValueAnimator mFinishTutorialAnimator;

    /**
     * Makes the switch of mianmian1 to its floating image happen once per intro run;
     * onAnimationStart resets it.
     */
    boolean mianmianStatusChanged = false;
    boolean dandanStatusChanged = false;

    /**
     * Lets onResume start the intro only on the first resume, so returning to the fragment does
     * not replay it.
     */
    private boolean isInitial = true;
    private long lastClickTime = 0;
    private long currentClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);
        mianmian1 = (GifImageView) rootView.findViewById(R.id.mianmian1);
        mianmian1.setImageResource(R.drawable.mian_mian_gif);

        maskView = rootView.findViewById(R.id.tutorial_mask);

        barrageView = rootView.findViewById(R.id.tutorial_barrage);
        mianMainBubble = rootView.findViewById(R.id.mianmian_bubble);

        dandan = (GifImageView) rootView.findViewById(R.id.dandan);
        dandan.setImageResource(R.drawable.dan_dan_gif);
        danDanBubble = rootView.findViewById(R.id.dandan_bubble);

        enterButton = rootView.findViewById(R.id.enter);
        copyRightLayout = rootView.findViewById(R.id.copyright_layout);
        checkBox = (CheckedTextView) rootView.findViewById(R.id.checkbox);
        // The box starts ticked, and a CheckedTextView does not toggle itself on click, so the
        // listener below flips the state by hand.
        checkBox.setChecked(true);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        // for preventing that the click object behind here
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Returning true consumes every touch that reaches the root itself, so touches that no
        // child takes are not passed on to views behind this fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // One listener instance serves enter and both links, so all three share a single debounce
        // window.
        TutorialCopyRightClickListener copyrightListener = new TutorialCopyRightClickListener();
        enterButton.setOnClickListener(copyrightListener);
        userAgreement = (TextView) rootView.findViewById(R.id.user_agreement);
        userAgreement.getPaint().setFlags(TextPaint.UNDERLINE_TEXT_FLAG);
        userAgreement.setOnClickListener(copyrightListener);

        privacyPolicy = (TextView) rootView.findViewById(R.id.privacy_policy);
        privacyPolicy.getPaint().setFlags(TextPaint.UNDERLINE_TEXT_FLAG);
        privacyPolicy.setOnClickListener(copyrightListener);

        // Both animators must exist before onResume and the click listener use them.
        initTutorialAnimation();
        initFinishTutorialAnimation();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the first run isInitial stays false, so a later resume leaves the layout that
        // finishAnimation set when onPause cancelled the intro.
        if (isInitial) {
            mTutorialAnimator.start();
            isInitial = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling a running ValueAnimator calls onAnimationCancel and then onAnimationEnd, so
        // pausing mid-intro still runs finishAnimation.
        mTutorialAnimator.cancel();
    }

    private void initTutorialAnimation() {
        // With a linear interpolator and a 16000 ms duration, the animated value equals the
        // elapsed milliseconds, and every threshold below is a time in ms.
        mTutorialAnimator = ValueAnimator.ofFloat(0, 16000);
        mTutorialAnimator.setInterpolator(new LinearInterpolator());
        mTutorialAnimator.setDuration(16000);
        mTutorialAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = Float.parseFloat(animation.getAnimatedValue().toString());
                // Phase one, up to 5700: the mask grows by one screen height per 2800 units and is
                // clamped at full height. With screenHeight 1920 and value 1400 it is 960 px tall;
                // from value 2800 on it stays at 1920.
                if (value <= 5700) {
                    RelativeLayout.LayoutParams maskParam = (RelativeLayout.LayoutParams) maskView.getLayoutParams();
                    RelativeLayout.LayoutParams mianmianParam = (RelativeLayout.LayoutParams) mianmian1.getLayoutParams();
                    maskParam.height = (int) (GlobalData.screenHeight * value / 2800);
                    if (maskParam.height < GlobalData.screenHeight) {
                        maskParam.height = maskParam.height;
                    } else {
                        maskParam.height = GlobalData.screenHeight;
                    }
                    maskView.setLayoutParams(maskParam);

                    // mianmian1 rides the lower edge of the mask as its top margin until that edge
                    // passes the final margin; then it is fixed there and its image is swapped
                    // once, guarded by the flag.
                    if (maskParam.height < FINAL_MARGIN_TOP_FOR_MIANMIAN) {
                        mianmianParam.setMargins(60, maskParam.height, 0, 0);
                        mianmian1.setLayoutParams(mianmianParam);
                    } else {
                        if (!mianmianStatusChanged) {
                            mianmianParam.setMargins(60, FINAL_MARGIN_TOP_FOR_MIANMIAN, 0, 0);
                            mianmian1.setImageResource(R.drawable.mian_mian_floating);
                            mianmianStatusChanged = true;
                        }
                    }
                    // The mianmian bubble fades in linearly between 2700 and 3200 and is placed
                    // relative to the current size and top margin of mianmian1. At value 2950 its
                    // alpha is (2950 - 2700) / 500 = 0.5.
                    if (2700 <= value && value <= 3200) {
                        RelativeLayout.LayoutParams mianMianDanParam =
                                (RelativeLayout.LayoutParams) mianMainBubble.getLayoutParams();
                        mianMianDanParam.setMargins(mianmian1.getWidth() - DisplayUtils.dip2px(10),
                                mianmianParam.topMargin + DisplayUtils.dip2px(10) - mianmian1.getHeight(),
                                0,
                                0);
                        mianMainBubble.setLayoutParams(mianMianDanParam);
                        mianMainBubble.setVisibility(View.VISIBLE);
                        mianMainBubble.setAlpha((value - 2700) / 500);
                    }
                } else {

                    // Phase two, after 5700: the mianmian bubble is hidden on every frame of this
                    // phase.
                    mianMainBubble.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams barrageParam = (RelativeLayout.LayoutParams) barrageView.getLayoutParams();
                    RelativeLayout.LayoutParams danDanParam = (RelativeLayout.LayoutParams) dandan.getLayoutParams();
                    // The barrage crosses from the right edge until fully off the left edge, a
                    // path of screen width plus its own width, over 5300 units (5700 to 11000).
                    // With screenWidth 1080, barrage width 400 and value 8350, pathLength is 1480,
                    // curMargin is 740, and the left and right margins are both 340.
                    int pathLength = GlobalData.screenWidth + barrageView.getWidth();
                    int curMargin = (int) (pathLength * (value - 5700) / 5300);
                    barrageParam.setMargins(GlobalData.screenWidth - curMargin,
                            MARGIN_TOP_FOR_BARRAGE,
                            curMargin - barrageView.getWidth(),
                            0);
                    barrageView.setLayoutParams(barrageParam);
                    // dandan moves with the left edge of the barrage until its right margin would
                    // reach FINAL_MARGIN_RIGHT_FOR_DANDAN. After that the else branch pins it at
                    // that right margin.
                    if (curMargin - dandan.getWidth() < FINAL_MARGIN_RIGHT_FOR_DANDAN) {
                        danDanParam.setMargins(GlobalData.screenWidth - curMargin,
                                danDanParam.topMargin,
                                curMargin - dandan.getWidth(),
                                0);
                        dandan.setLayoutParams(danDanParam);
                    } else {
                        danDanParam.setMargins(GlobalData.screenWidth - FINAL_MARGIN_RIGHT_FOR_DANDAN - dandan.getWidth()
                                , danDanParam.topMargin
                                , FINAL_MARGIN_RIGHT_FOR_DANDAN
                                , 0);
                        dandan.setLayoutParams(danDanParam);
                    }
                    // Between 9300 and 11000, dandan's top margin is interpolated from INIT to
                    // FINAL over 1700 units, so value 10150 puts it halfway. The left margin
                    // becomes 0 here, leaving only the right margin to fix its horizontal
                    // position.
                    if (9300 < value && value < 11000) {
                        danDanParam.setMargins(0
                                , INIT_MARGIN_TOP_FOR_DANDAN + (int) (
                                (FINAL_MARGIN_TOP_FOR_DANDAN - INIT_MARGIN_TOP_FOR_DANDAN) * (value - 9300) / 1700)
                                , danDanParam.rightMargin
                                , 0);
                        dandan.setLayoutParams(danDanParam);
                    } else if (value >= 11000) {
                        danDanParam.setMargins(0, FINAL_MARGIN_TOP_FOR_DANDAN, danDanParam.rightMargin, 0);
                        dandan.setLayoutParams(danDanParam);
                    }

                    // The dandan bubble fades in between 11500 and 12000. It sits its own measured
                    // height plus 10dp above dandan's final top, with a right margin of a third of
                    // dandan's width plus the pinned margin. Between 12000 and 14200 nothing
                    // changes it, and after 14200 it is hidden.
                    if (11500 < value && value < 12000) {
                        RelativeLayout.LayoutParams danDanBubbleParam =
                                (RelativeLayout.LayoutParams) danDanBubble.getLayoutParams();
                        danDanBubbleParam.setMargins(0,
                                FINAL_MARGIN_TOP_FOR_DANDAN - danDanBubble.getMeasuredHeight()
                                        - DisplayUtils.dip2px(10),
                                dandan.getWidth() / 3 + FINAL_MARGIN_RIGHT_FOR_DANDAN,
                                0);
                        danDanBubble.setLayoutParams(danDanBubbleParam);
                        danDanBubble.setVisibility(View.VISIBLE);
                        danDanBubble.setAlpha((value - 11500) / 500);
                    } else if (14200 < value) {
                        danDanBubble.setVisibility(View.GONE);
                    }


                    // 文案区域展示
                    if (value > 14800) {
                        // Over the last 1200 units both controls fade in linearly, reaching alpha
                        // 1 at 16000; at 15400 the alpha is 0.5.
                        enterButton.setVisibility(View.VISIBLE);
                        copyRightLayout.setVisibility(View.VISIBLE);
                        enterButton.setAlpha((value - 14800) / 1200);
                        copyRightLayout.setAlpha((value - 14800) / 1200);
                    }
                }
            }
        });
        mTutorialAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Resets the state of each run: clears the flags, hides the controls and bubbles,
                // and places the barrage at a fixed pixel offset below dandan's current top
                // margin.
                mianmianStatusChanged = false;
                dandanStatusChanged = false;
                enterButton.setVisibility(View.GONE);
                copyRightLayout.setVisibility(View.GONE);
                danDanBubble.setVisibility(View.GONE);
                mianMainBubble.setVisibility(View.GONE);

                RelativeLayout.LayoutParams danDanParam = (RelativeLayout.LayoutParams) dandan.getLayoutParams();
                RelativeLayout.LayoutParams barrageParam = (RelativeLayout.LayoutParams) barrageView.getLayoutParams();
                barrageParam.setMargins(barrageParam.leftMargin, danDanParam.topMargin + 370, barrageParam.rightMargin, 0);
                VoipLog.v("dandan" + dandan.getHeight());
                barrageView.setLayoutParams(barrageParam);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs both on normal completion and after cancel, so the end layout is the same
                // however the intro stops.
                finishAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Sets every view to the state the intro's final frame would leave: mask at full height, both
     * characters at their final margins, mianmian1 on its floating image. The barrage is hidden
     * here rather than moved off-screen.
     */
    private void finishAnimation() {
        enterButton.setVisibility(View.VISIBLE);
        copyRightLayout.setVisibility(View.VISIBLE);
        danDanBubble.setVisibility(View.GONE);
        mianMainBubble.setVisibility(View.GONE);

        RelativeLayout.LayoutParams mianmianParam = (RelativeLayout.LayoutParams) mianmian1.getLayoutParams();
        mianmianParam.setMargins(60, FINAL_MARGIN_TOP_FOR_MIANMIAN, 0, 0);
        mianmian1.setLayoutParams(mianmianParam);
        mianmian1.setImageResource(R.drawable.mian_mian_floating);

        RelativeLayout.LayoutParams danDanParam = (RelativeLayout.LayoutParams) dandan.getLayoutParams();
        danDanParam.setMargins(0, FINAL_MARGIN_TOP_FOR_DANDAN, FINAL_MARGIN_RIGHT_FOR_DANDAN, 0);
        dandan.setLayoutParams(danDanParam);

        RelativeLayout.LayoutParams maskParam = (RelativeLayout.LayoutParams) maskView.getLayoutParams();
        maskParam.height = GlobalData.screenHeight;
        maskView.setLayoutParams(maskParam);

        barrageView.setVisibility(View.GONE);

    }

    private void initFinishTutorialAnimation() {
        // Runs 0 to 1000 over 1000 ms; the update divides by 1000 to get progress from 0 to 1.
        mFinishTutorialAnimator = ValueAnimator.ofFloat(0, 1000);
        mFinishTutorialAnimator.setInterpolator(new LinearInterpolator());
        mFinishTutorialAnimator.setDuration(1000);
        mFinishTutorialAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = Float.parseFloat(animation.getAnimatedValue().toString()) / 1000;

                RelativeLayout.LayoutParams mianMainParam = (RelativeLayout.LayoutParams) mianmian1.getLayoutParams();
                RelativeLayout.LayoutParams danDanParam = (RelativeLayout.LayoutParams) dandan.getLayoutParams();

                // The margins change by fixed pixel steps on each frame, not by progress, so the
                // total shift depends on how many frames run. mianmian1 drifts left and down,
                // dandan drifts right and down.
                mianMainParam.setMargins(mianMainParam.leftMargin - 5,
                        mianMainParam.topMargin + 7,
                        mianMainParam.rightMargin + 5,
                        mianMainParam.bottomMargin - 7);
                danDanParam.setMargins(danDanParam.leftMargin + 5,
                        danDanParam.topMargin + 7,
                        danDanParam.rightMargin - 5,
                        danDanParam.bottomMargin - 7);

                dandan.setLayoutParams(danDanParam);
                mianmian1.setLayoutParams(mianMainParam);

                // Characters, enter button and mask fade out linearly with progress.
                dandan.setAlpha(1 - value);
                mianmian1.setAlpha(1 - value);
                enterButton.setAlpha(1 - value);
                maskView.setAlpha(1 - value);
            }
        });
        mFinishTutorialAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Listeners of TutorialFinishedEvent are told first, then the fragment is popped,
                // which needs getActivity() to still return the host activity.
                EventBus.getDefault().post(new TutorialFinishedEvent());
                FragmentNaviUtils.popFragmentFromStack(getActivity());
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Handles the enter button and both text links. A tap counts only if it is the first one or at
     * least 300 ms after the last accepted tap; rejected taps do not move the timestamp.
     */
    class TutorialCopyRightClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Bundle bundle;
            currentClickTime = System.currentTimeMillis();
            if (lastClickTime == 0 || (currentClickTime - lastClickTime) >= 300) {
                lastClickTime = currentClickTime;
            } else {
                return;
            }
            switch (view.getId()) {
                case R.id.enter:
                    if (checkBox.isChecked()) {
                        // Making enter unclickable stops a second exit run. Cancelling the intro
                        // first runs finishAnimation through onAnimationEnd, so the exit animation
                        // starts from the final layout.
                        enterButton.setClickable(false);
                        mTutorialAnimator.cancel();
                        mFinishTutorialAnimator.start();
                    } else {
                        // With the box unticked, the user gets a prompt and the tutorial stays
                        // open.
                        ToastUtils.showToast(getActivity(), R.string.click_to_read);
                    }
                    break;
                default:
                    // Both links need a network connection; offline, a short toast is shown and
                    // nothing opens.
                    if (!NetAvailableUtils.netAvailable(getActivity())) {
                        Toast.makeText(getActivity(), "当前无网络连接", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    bundle = new Bundle();
                    // Each link id stores its own URL under the "AboutUrlName" key; any other id
                    // leaves without opening anything.
                    switch (view.getId()) {
                        case R.id.user_agreement:
                            bundle.putString("AboutUrlName", "http://shortlink.example/down302?c=suliao_user_agreement");
                            break;
                        case R.id.privacy_policy:
                            bundle.putString("AboutUrlName", "http://shortlink.example/down302?c=suliao_privacy_policy");
                            break;
                        default:
                            return;
                    }
                    if (!bundle.isEmpty()) {
                        // Opens AboutAllFragment in the activity's content container with that
                        // bundle.
                        FragmentNaviUtils.addFragment(getActivity(), android.R.id.content, AboutAllFragment.class,
                                bundle, true, true);
                    } else {
                        VoipLog.d("TutorialFragment", "bundle is empty and can not jump to another fragment");
                    }
                    break;
            }
        }
    }
}
