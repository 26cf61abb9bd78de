/*
 * "About" menu whose entries open the privacy policy, user agreement, official site or FAQ in an
 * AboutAllFragment added on top of the activity content. Each entry maps to a fixed URL that is
 * passed under the "AboutUrlName" key, which AboutAllFragment reads. Clicks are debounced. Cancel
 * pops this fragment even when offline, while the other entries first check the network.
 */
package com.mi.suliao.business.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.suliao.R;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.NetAvailableUtils;
import com.mi.suliao.log.VoipLog;

public class AboutFragment extends BaseTabHostFragment implements View.OnClickListener {
    private static final String TAG = AboutFragment.class.getSimpleName();

    private TextView cancelTextView;
    private TextView privacyPolicy;
    private TextView userAgreement;
    private TextView visitOfficial;
    private TextView commonProblem;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.about, null);
        // The empty click listener and the touch listener that returns true together consume
        // touches on the background. Children still get their clicks, but taps do not pass through
        // this overlay to the screen beneath.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        cancelTextView = (TextView) view.findViewById(R.id.cancel_text);
        cancelTextView.setOnClickListener(this);

        privacyPolicy = (TextView) view.findViewById(R.id.privacy_policy);
        privacyPolicy.setOnClickListener(this);

        userAgreement = (TextView) view.findViewById(R.id.user_agreement);
        userAgreement.setOnClickListener(this);

        visitOfficial = (TextView) view.findViewById(R.id.visit_official);
        visitOfficial.setOnClickListener(this);

        commonProblem = (TextView) view.findViewById(R.id.common_problem);
        commonProblem.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // Drops a second tap that comes too soon, so one double tap cannot push two pages.
        if (CommonUtils.isFastDoubleClick()) {
            return;
        }

        // Cancel is handled before the network check, so the menu can be closed without a
        // connection.
        if (view.getId() == R.id.cancel_text) {
            // Clearing the listener stops a repeated cancel from popping a second fragment.
            cancelTextView.setOnClickListener(null);
            FragmentNaviUtils.popFragmentFromStack(getActivity());
            return;

        }
        // Every remaining entry loads a web page, so without a network a short toast is shown
        // instead of an empty page.
        if (!NetAvailableUtils.netAvailable(getActivity())) {
            Toast.makeText(getActivity(), "当前无网络连接", Toast.LENGTH_SHORT).show();
            return;
        } // network is ok.
        // The key must match the one AboutAllFragment reads in createView, or the opened page
        // stays blank.
        Bundle bundle = new Bundle();
        switch (view.getId()) {
            case R.id.privacy_policy:
                bundle.putString("AboutUrlName", "http://shortlink.example/down302?c=app_privacy_policy");
                break;
            case R.id.user_agreement:
                bundle.putString("AboutUrlName", "http://shortlink.example/down302?c=app_user_agreement");
                break;
            case R.id.visit_official:
                bundle.putString("AboutUrlName", "http://www.product.example/");
                break;
            case R.id.common_problem:
                bundle.putString("AboutUrlName", "http://shortlink.example/down302?c=app_faq");
                break;
            // Any other id leaves the bundle empty and returns here, so nothing is pushed.
            default:
                return;
        }
        if (!bundle.isEmpty()) {
            // The page is added over android.R.id.content, so it covers the whole activity rather
            // than one tab container.
            FragmentNaviUtils.addFragment(getActivity(), android.R.id.content,
                    AboutAllFragment.class, bundle, true, true);
        } else {
            VoipLog.d(TAG, "bundle is empty and can not jump to another fragment");
        }
    }
}
