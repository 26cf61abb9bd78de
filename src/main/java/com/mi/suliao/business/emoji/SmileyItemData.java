/*
 * A plain holder with public fields pairing an Animemoji with an image resource id and text.
 */
package com.mi.suliao.business.emoji;

import com.mi.suliao.business.common.Animemoji;

public class SmileyItemData {

    public Animemoji mAnimemoji;

    public int mImageResId;

    public String mText;
}
