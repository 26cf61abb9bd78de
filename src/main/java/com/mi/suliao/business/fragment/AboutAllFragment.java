/*
 * Full-screen page that shows one URL in a WebView with JavaScript on and a close control that
 * pops the fragment. The URL comes from the "AboutUrlName" argument set by the caller. Links
 * clicked inside the page load in the same WebView.
 */
package com.mi.suliao.business.fragment;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mi.suliao.R;
import com.mi.suliao.business.utils.FragmentNaviUtils;

public class AboutAllFragment extends BaseTabHostFragment {
    private static final String TAG = AboutAllFragment.class.getSimpleName();
    private String url;
    private WebView aboutAllWeb;
    private View about_all_cancel;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // getArguments() returns null if no Bundle was set, which would throw here, so callers
        // must always pass one with this key.
        url = getArguments().getString("AboutUrlName");

        View view = inflater.inflate(R.layout.about_all, null);
        aboutAllWeb = (WebView) view.findViewById(R.id.about_all_web);
        aboutAllWeb.getSettings().setJavaScriptEnabled(true);
        // Below KitKat, image loading starts off and is turned on in onPageFinished, so text
        // renders before images; from KitKat on, images load at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            aboutAllWeb.getSettings().setLoadsImagesAutomatically(true);
        } else {
            aboutAllWeb.getSettings().setLoadsImagesAutomatically(false);
        }
        // A color of 0 is fully transparent, so the layout behind the WebView shows through.
        aboutAllWeb.setBackgroundColor(0);

        about_all_cancel = view.findViewById(R.id.about_all_cancel);
        about_all_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentNaviUtils.popFragmentFromStack(AboutAllFragment.this.getActivity());
                // Removing the listener after the pop keeps a second fast tap from popping another
                // fragment off the stack.
                about_all_cancel.setOnClickListener(null);
            }
        });
        // With no URL the WebView stays blank, but the close control still works.
        if (url != null) {
            loadUrl();
        }
        return view;
    }

    private void loadUrl() {
        aboutAllWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This only changes anything on pre-KitKat devices, where loading was deferred in
                // createView; afterwards it stays on for later pages.
                if (aboutAllWeb.getSettings().getLoadsImagesAutomatically() == false) {
                    aboutAllWeb.getSettings().setLoadsImagesAutomatically(true);
                }
                super.onPageFinished(view, url);
            }

        });
        aboutAllWeb.loadUrl(url);
    }
}
