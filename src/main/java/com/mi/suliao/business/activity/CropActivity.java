/*
 * Shows an image from the intent's data URI inside a ClipImageLayout and, when the cut button is
 * pressed, saves the cropped region to the path given in the "storepath" extra. Loading waits for
 * a layout pass because the image is decoded to fit the layout's measured size. setCutView then
 * reads the image through InputStreamLoader and ImageUtils.getBitmapWithMax. The result intent
 * carries "cropSuccess", and the back button returns RESULT_CANCELED.
 */
package com.mi.suliao.business.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.utils.ImageUtils;
import com.mi.suliao.business.utils.InputStreamLoader;
import com.mi.suliao.business.view.ClipImageLayout;
import com.mi.suliao.log.VoipLog;

public class CropActivity extends BaseActivity implements View.OnClickListener
{

    private ClipImageLayout mClipImageLayout;
    private TextView cutBtn;
    private ImageView returnBackBtn;
    private TextView mTitle;

    private Bitmap mBitmap = null;
    private Uri uri;
    /**
     * A value of -1 means not yet measured; the layout listener relies on this to load the image
     * only once.
     */
    private int mCutViewWidth = -1;
    private int mCutViewHeight = -1;
    private String mCutImageStorePath = null;

    @Override
    protected String getTag() {
        return "CropActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_crop);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        if(intent != null)
        {
            uri = intent.getData();
            mCutImageStorePath = intent.getStringExtra("storepath");
        }
        mClipImageLayout = (ClipImageLayout) findViewById(R.id.id_cliplayout);
        cutBtn = (TextView) findViewById(R.id.cut_btn);
        cutBtn.setOnClickListener(this);
        returnBackBtn = (ImageView) findViewById(R.id.title_btn_back);
        returnBackBtn.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.dialog_title);
        mTitle.setOnClickListener(this);
        // The listener is never removed, so it runs on every layout pass; the size check inside
        // limits loading to the first one.
        mClipImageLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                 // Load the image once, as soon as the clip layout has been measured
                 if(mCutViewHeight < 0 || mCutViewWidth < 0)
                 {
                     mCutViewWidth = mClipImageLayout.getMeasuredWidth();
                     mCutViewHeight = mClipImageLayout.getMeasuredHeight();
                     VoipLog.d("cutView cutView.getMeasuredWidth() == " + mClipImageLayout.getMeasuredWidth() +" cutView.getMeasuredHeight() == " + mClipImageLayout.getMeasuredHeight());
                     setCutView(uri, mCutViewWidth, mCutViewHeight);
                }
            }
        });
     }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_btn_back:
            setResult(RESULT_CANCELED);
            this.finish();
            break;
        case R.id.cut_btn:
            boolean success = false;
            // With no store path the cut button does nothing and the screen stays open.
            if (mCutImageStorePath != null) {
                VoipLog.d("cutView mCutImageStorePath == " + mCutImageStorePath);
                success = mClipImageLayout.doCutImage(mCutImageStorePath);
                Intent it = new Intent();
                it.putExtra("cropSuccess", success);
                // RESULT_OK is returned even when cutting failed, so callers have to read the
                // cropSuccess extra.
                this.setResult(RESULT_OK,it);
                this.finish();
            }
            break;
        }
    }

    public void setCutView(Uri cutImageURI, int maxWidth, int maxHeight) {
        InputStreamLoader loader = null;
        try {
            loader = new InputStreamLoader(GlobalData.app().getApplicationContext(), cutImageURI);
            // The smaller side is the decode limit: a measured size of 1080 by 1600 passes 1080.
            mBitmap = ImageUtils.getBitmapWithMax(loader, maxWidth < maxHeight ? maxWidth
                    : maxHeight);

            // If decoding returns null, the layout is left without a bitmap.
            if (mBitmap != null) {
                mClipImageLayout.setBitmap(mBitmap);
            }

        } finally {
            // Closes the loader even when decoding throws.
            if (loader != null)
                loader.close();
        }
    }
}
