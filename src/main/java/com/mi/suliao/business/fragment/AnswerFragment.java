/*
 * Deprecated incoming-call panel: reject and answer buttons sit in a sliding-up layout, slide in
 * staggered, then bounce until touched. The flow is onViewCreated inflating the stub, then init
 * filling two parallel lists, then showAnswerUi(true) starting the translate-in set. When that set
 * ends, the Handler gets message 100 and starts the bounce. Touch callbacks from the buttons hide
 * the other button and make the touched one the panel's drag view. Dragging the panel open calls
 * onReject or onAnswer, chosen by which button was released. Pause and resume from the shared
 * AnimatorObservable stop and restart the bounce.
 */
package com.mi.suliao.business.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mi.suliao.R;
import com.mi.suliao.business.base.OnAnimatorChanged;
import com.mi.suliao.business.view.AnimatorObservable;
import com.mi.suliao.business.view.ArrowImageView;
import com.mi.suliao.business.view.CircleImageView;
import com.mi.suliao.controller.MakeCallController;

import java.util.ArrayList;

@Deprecated
public class AnswerFragment extends Fragment implements OnAnimatorChanged, SlidingUpPanelLayout.PanelSlideListener {
    private static final String TAG = AnswerFragment.class.getSimpleName();
    private Context mContext;
    private View mRootView;
    private SlidingUpPanelLayout mSlidingUpLayout;
    private View mAnswerOperView;
    private RelativeLayout mOperateLayout;
    private CircleImageView mRejectImg;
    private CircleImageView mAnswerImg;
    private ArrowImageView mRejectArrow;
    private ArrowImageView mAnswerArrow;

    private AnimatorSet mOperateAnimatorSet;

    /**
     * mOperateList and mArrowList run in parallel, with index 0 for reject and 1 for answer, so a
     * button's index also finds its arrow.
     */
    private ArrayList<CircleImageView> mOperateList = new ArrayList<CircleImageView>();
    private ArrayList<ImageView> mArrowList = new ArrayList<ImageView>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_answer, container, false);
        // The shared observable holds this fragment until onDestroyView unregisters it.
        AnimatorObservable.createInstacne().registerListener(this);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Making Answer Operate layout.
        mSlidingUpLayout = (SlidingUpPanelLayout) mRootView.findViewById(R.id.sliding_up_layout);
        mSlidingUpLayout.setSlidingEnabled(false);
        mSlidingUpLayout.setOverlayed(false);
        mSlidingUpLayout.setPanelSlideListener(this);

        ViewStub viewStub = (ViewStub) mRootView.findViewById(R.id.answer_oper_stub);
        // A ViewStub can be inflated only once; a second inflate() on the same stub throws
        // IllegalStateException, so this relies on a fresh root view each time.
        mAnswerOperView = viewStub.inflate();
        mOperateLayout = (RelativeLayout) mAnswerOperView.findViewById(R.id.oper_layout);
        mRejectImg = (CircleImageView) mAnswerOperView.findViewById(R.id.reject);
        mAnswerImg = (CircleImageView) mAnswerOperView.findViewById(R.id.answer);
        mRejectArrow = (ArrowImageView) mAnswerOperView.findViewById(R.id.reject_arrow);
        mAnswerArrow = (ArrowImageView) mAnswerOperView.findViewById(R.id.answer_arrow);

        init();
    }

    /**
     * The Handler is bound to the thread that builds the fragment. Message 100 is the only one
     * handled, and it starts the bounce loop.
     */
    protected Handler mHandler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case 100:
                    playOperateBounceAnimator();
                    break;
                default:
                    break;
            }
        };
    };

    void init() {
        boolean isShowText = true;
        // The argument is not used by showTextButton; the call matters because it fills both
        // lists. It must run before showAnswerUi(true), because the translate-in animator only
        // covers buttons that are in mOperateList.
        showTextButton(!isShowText);

        showAnswerUi(true);
    }

    @Override
    public void onDestroyView() {
        if (mRootView != null) {
            mRootView = null;
        }
        super.onDestroyView();
        AnimatorObservable.createInstacne().unRegisterListener(this);
        // Clearing the lists drops references to the destroyed views; showTextButton refills them
        // with new views only when they are empty.
        mOperateList.clear();
        mArrowList.clear();

    }

    private void hideOperateItems() {
        if (mAnswerOperView != null) {
            stopOperateBounceAnimator();

            mOperateLayout.setVisibility(View.GONE);
            mRejectImg.setVisibility(View.INVISIBLE);
            mAnswerImg.setVisibility(View.INVISIBLE);
            mRejectArrow.setVisibility(View.INVISIBLE);
            mAnswerArrow.setVisibility(View.INVISIBLE);
        }
    }

    public void stopOperateBounceAnimator() {
        // Each button releases its own bounce set first, then the translate-in set is ended and
        // dropped.
        for (CircleImageView circleImageView : mOperateList) {
            circleImageView.releaseBounceAnimatorSet();
        }

        if (mOperateAnimatorSet != null) {
            mOperateAnimatorSet.end();
            mOperateAnimatorSet = null;
        }
    }

    public void showAnswerUi(boolean show) {
        if (show) {
            // The collapsed panel height comes from the incoming_bottom_height dimension, which
            // leaves room for the button row.
            mSlidingUpLayout.setPanelHeight(getResources().getDimensionPixelSize(
                    R.dimen.incoming_bottom_height));

            mSlidingUpLayout.collapsePanelManual();
            mOperateLayout.setVisibility(View.VISIBLE);
            playOperateTranslateInAnimator();
        } else {
            mSlidingUpLayout.setSlidingUpLayoutPaddingTop(0);
            mSlidingUpLayout.expandPanelManual();

            hideOperateItems();
            // After hiding, the lists are empty, so showTextButton must run again before the
            // buttons can animate once more.
            mOperateList.clear();
            mArrowList.clear();
        }
    }

    public void showTextButton(boolean isShow) {
        // Filling only when empty keeps repeat calls from adding duplicates; the add order sets
        // reject as index 0 and answer as index 1.
        if (mOperateList.size() == 0) {
            mOperateList.add(mRejectImg);
            mOperateList.add(mAnswerImg);
        }
        if (mArrowList.size() == 0) {
            mArrowList.add(mRejectArrow);
            mArrowList.add(mAnswerArrow);
        }
    }

    public void onReject() {
        MakeCallController.cancelCall();
    }

    public void onAnswer() {

    }

    private void playArrowAnimator(View touchItem) {
        if (touchItem != null) {
            // indexOf returns -1 for any view that is not one of the buttons, and then no arrow is
            // touched.
            int index = mOperateList.indexOf(touchItem);
            if (index != -1) {
                ArrowImageView arrowImg = (ArrowImageView) mArrowList.get(index);
                if (arrowImg != null) {
                    arrowImg.playArrowTranslateAnimator();
                }
            }
        }
    }

    public void cancelArrowAnimator(View touchItem) {
        if (touchItem != null) {
            int index = mOperateList.indexOf(touchItem);
            if (index != -1) {
                ArrowImageView arrowImg = (ArrowImageView) mArrowList.get(index);
                if (arrowImg != null) {
                    arrowImg.cancelArrowTranslateAnimator();
                }
            }
        }
    }

    public void playOperateTranslateInAnimator() {
        // Slide each operate button up into place, staggered, then start bouncing.
        mOperateAnimatorSet = new AnimatorSet();
        // Example: reject (i=0) starts after 200 ms and answer (i=1) after 300 ms; each rises from
        // 328 px below to 0 over 500 ms with overshoot. Each button becomes visible only when its
        // own animator starts.
        ObjectAnimator[] fadeOutInList = new ObjectAnimator[mOperateList.size()];
        for (int i = 0; i < mOperateList.size(); i++) {
            final CircleImageView view = mOperateList.get(i);
            fadeOutInList[i] = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 328f, 0f);
            fadeOutInList[i].setDuration(500);
            fadeOutInList[i].setInterpolator(new OvershootInterpolator());
            fadeOutInList[i].addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setVisibility(View.VISIBLE);
                }
            });
            fadeOutInList[i].setStartDelay(i * 100 + 200);
        }
        mOperateAnimatorSet.playTogether(fadeOutInList);

        mOperateAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing a pending message first keeps only one bounce start queued, 300 ms
                // after the buttons land.
                mHandler.removeMessages(100);
                mHandler.sendEmptyMessageDelayed(100, 300);
            }
        });

        mOperateAnimatorSet.start();
    }

    public void playOperateBounceAnimator() {
        // start bounce
        for (int i = 0; i < mOperateList.size(); i++) {
            CircleImageView view1 = mOperateList.get(i);
            // indexOf(view1) equals i here. With exactly two buttons the offset is 0, giving 0 for
            // reject and 1 for answer; any other size shifts every value by 1.
            AnimatorSet bounceAniSet = view1
                    .getBounceAnimatorSet(mOperateList.indexOf(view1) + (mOperateList.size() == 2 ? 0 : 1));

            // A set that has already started is skipped, so a resume does not restart a bounce
            // that is in progress.
            if (bounceAniSet != null && !bounceAniSet.isStarted()) {
                bounceAniSet.start();
            }
        }
    }

    public void pauseOperateBounceAnimator() {
        for (int i = 0; i < mOperateList.size(); i++) {
            CircleImageView view = mOperateList.get(i);
            // The same index as in playOperateBounceAnimator is used, so this reaches the same set
            // for each button.
            AnimatorSet bounceAniSet = view.getBounceAnimatorSet(mOperateList.indexOf(view)
                    + (mOperateList.size() == 2 ? 0 : 1));

            if ((bounceAniSet != null) && (bounceAniSet.isStarted() || bounceAniSet.isRunning())) {
                // Cancelling here stops the bounce; onAnimatorResume starts it again through
                // playOperateBounceAnimator.
                bounceAniSet.cancel();
            }
        }
    }

    @Override
    public void onAnimatorPause() {
        pauseOperateBounceAnimator();
    }

    @Override
    public void onAnimatorResume() {
        playOperateBounceAnimator();
    }

    @Override
    public void onViewTouchDown(View touchItem, boolean isNeedArrowAnimate) {
        if (mOperateList != null) {
            int index = mOperateList.indexOf(touchItem);
            if (index != -1) {
                // The list is cloned so that removing the touched button hides only the others and
                // leaves the shared list whole.
                @SuppressWarnings("unchecked")
                ArrayList<CircleImageView> operList = (ArrayList<CircleImageView>) mOperateList
                        .clone();
                operList.remove(index);
                for (int i = 0; i < operList.size(); i++) {
                    CircleImageView otherItem = operList.get(i);
                    otherItem.setVisibility(View.INVISIBLE);
                }
            }
        }

        // The touched button becomes the panel's drag view, so moving it drives the slide.
        setSlidingView(touchItem, true);

        if (isNeedArrowAnimate) {
            playArrowAnimator(touchItem);
        }

    }

    @Override
    public void onViewTouchUp(View touchItem) {
        if (mOperateList != null) {
            // All buttons are shown again, which undoes the hiding done in onViewTouchDown.
            for (int i = 0; i < mOperateList.size(); i++) {
                CircleImageView otherItem = mOperateList.get(i);
                otherItem.setVisibility(View.VISIBLE);
            }
        }

        setSlidingView(null, false);

        cancelArrowAnimator(touchItem);
    }

    @Override
    public void onViewMove(View touchItem) {
        // Any move cancels the arrow hint, because the user is already dragging.
        cancelArrowAnimator(touchItem);
    }

    void setSlidingView(View view, boolean isSliding) {
        mSlidingUpLayout.setTouchDragView(view, isSliding);
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
    }

    @Override
    public void onPanelCollapsed(View releaseView) {
        // A collapsed panel means the drag was let go before it opened, so it is handled like a
        // touch-up on that view.
        onViewTouchUp(releaseView);
    }

    @Override
    public void onPanelExpanded(View releaseView) {
        // The released view decides the action; a view that is neither button does nothing.
        if (releaseView == mRejectImg) {
            onReject();
        } else if (releaseView == mAnswerImg) {
            onAnswer();
        }
    }

    @Override
    public void onPanelViewExpandReleased(View releaseView) {
        // When a drag is released toward opening, the whole button row is hidden.
        mOperateLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPanelViewCollapsedReleased(View releaseView) {
        // When a release falls back to collapsed, the row is shown again only if it was hidden.
        if (mOperateLayout != null && mOperateLayout.getVisibility() == View.GONE) {
            mOperateLayout.setVisibility(View.VISIBLE);
        }
    }

}
