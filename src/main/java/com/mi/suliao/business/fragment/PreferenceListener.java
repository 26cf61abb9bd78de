/*
 * Callback a parent screen gives a child fragment to learn that a preference changed.
 */
package com.mi.suliao.business.fragment;

public interface PreferenceListener {
    public boolean onPreferenceChanged();
}
