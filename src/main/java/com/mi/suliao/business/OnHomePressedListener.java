/*
 * Callback contract for reacting to short and long presses of the home key.
 */
package com.mi.suliao.business;

public interface OnHomePressedListener {
    public void onHomePressed();

    public void onHomeLongPressed();

}
