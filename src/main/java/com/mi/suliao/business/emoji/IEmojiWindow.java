/*
 * Contract for showing and dismissing a popup tied to an Animemoji item.
 */
package com.mi.suliao.business.emoji;

import android.view.View;

import com.mi.suliao.business.common.Animemoji;

public interface IEmojiWindow {
    boolean showPopupWindow(Animemoji item, View view, int horizontalOffset);

    void dismissPopupWindow(Animemoji item);
}
