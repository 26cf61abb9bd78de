package com.mi.suliao.business.fragment;

import android.os.Bundle;

/**
 * For a fragment, when the parent fragment w/ activity want to get result from the child fragment,
 * the data listener is a bridge over the call.
 */
public interface FragmentDataListener {
    /**
     * resultCode follows Activity codes; callers route results on their own requestCode.
     */
    void onFragmentResult(int requestCode, int resultCode, Bundle res);
}
