/*
 * Back and home key callbacks, each returning a boolean result.
 */
package com.mi.suliao.business.fragment;

public interface FragmentListener {
    boolean onBackPressed();

    boolean onHomePressed();
}
