/*
 * Base for compose screens. It combines BaseActivity with text, click and download-progress
 * callbacks that subclasses must implement, and it holds a process-wide cache of image size
 * limits. The cache is a static map filled on first request from dimension resources, with the min
 * and max sizes chosen by screen width.
 */
package com.mi.suliao.business.activity;

import android.content.Context;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.utils.HttpUtils;

import java.util.HashMap;

public abstract class BaseComposeActivity extends BaseActivity implements
        TextWatcher, View.OnClickListener, HttpUtils.OnDownloadProgress {

    /**
     * Keys are image_default_width, image_default_height, image_default_gif_width,
     * image_default_gif_height, image_min_size and image_max_size, all in pixels.
     */
    private static final HashMap<String, Integer> sImageSizeMap = new HashMap<String, Integer>();

    /**
     * Fills the map lazily on first use. Callers get the shared map itself, so any change one
     * caller makes is seen by every other caller.
     */
    public static HashMap<String, Integer> getImageSizeMap()
    {
        if (sImageSizeMap.size() == 0)
        {
            initImageSizeMap();
        }
        return sImageSizeMap;
    }

    public static void initImageSizeMap()
    {
        // The size check makes repeat calls a no-op. Values computed on the first call stay for
        // the life of the process, even if the display metrics later change.
        if (sImageSizeMap.size() == 0)
        {
            sImageSizeMap
                    .put("image_default_width", GlobalData.app()
                            .getResources()
                            .getDimensionPixelSize(2131099805));
            sImageSizeMap.put(
                    "image_default_height",
                    GlobalData.app().getResources()
                            .getDimensionPixelSize(2131099804));
            sImageSizeMap
                    .put("image_default_gif_width", GlobalData.app()
                            .getResources()
                            .getDimensionPixelSize(2131099750));
            sImageSizeMap
                    .put("image_default_gif_height", GlobalData.app()
                            .getResources()
                            .getDimensionPixelSize(2131099749));

            // 按屏幕宽度选择图片尺寸上下限
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) GlobalData.app()
                    .getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            // There are three width tiers: 1080 px and above, 720 to 1079 px, and below 720 px.
            // For example, a 900 px wide screen takes the middle pair of resources.
            if (width >= 1080)
            {
                sImageSizeMap
                        .put("image_min_size", GlobalData.app()
                                .getResources()
                                .getDimensionPixelSize(2131099796));
                sImageSizeMap
                        .put("image_max_size", GlobalData.app()
                                .getResources()
                                .getDimensionPixelSize(2131099793));
            } else if (width >= 720)
            {
                sImageSizeMap
                        .put("image_min_size", GlobalData.app()
                                .getResources()
                                .getDimensionPixelSize(2131099798));
                sImageSizeMap
                        .put("image_max_size", GlobalData.app()
                                .getResources()
                                .getDimensionPixelSize(2131099795));
            } else
            {
                sImageSizeMap
                        .put("image_min_size", GlobalData.app()
                                .getResources()
                                .getDimensionPixelSize(2131099797));
                sImageSizeMap
                        .put("image_max_size", GlobalData.app()
                                .getResources()
                                .getDimensionPixelSize(2131099794));
            }
        }
    }

}
