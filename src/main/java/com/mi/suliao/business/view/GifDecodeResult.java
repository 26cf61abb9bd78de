package com.mi.suliao.business.view;

import com.mi.suliao.business.utils.GifDecoder;

/**
 * 用以动画展示的返回的gif解析结果
 */
class GifDecodeResult {

    /** 解析是否成功 */
    boolean mIsDecodeOk = false;
    /** gif 解码器 */
    GifDecoder mGifDecoder = null;
}
