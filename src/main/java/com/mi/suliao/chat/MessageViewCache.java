/*
 * Recycles inflated message-bubble views by layout resource id, so a bubble container can swap
 * content without inflating again. Each inflated view is tagged with its layout id. When a
 * container is refilled, its current first child is detached and filed under that id. A live
 * cached view of the requested layout is then reused, or a new one is inflated. Cached views are
 * held by soft references, so the garbage collector may clear any of them.
 */
package com.mi.suliao.chat;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mi.suliao.R;
import com.mi.suliao.log.VoipLog;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class MessageViewCache {
    private SparseArray<List<SoftReference<View>>> mViewCache;

    public MessageViewCache() {
        mViewCache = new SparseArray<List<SoftReference<View>>>();
    }

    public View addMsgView(LayoutInflater mInflate, int layoutResId, ViewGroup bubbleArea) {
        if (bubbleArea == null || mInflate == null) {
            return null;
        }
        if (bubbleArea.getChildCount() > 0) {
            View childView = bubbleArea.getChildAt(0);
            if (childView != null) {
                try {
                    // If the child has no layout tag, toString throws here and the exception is
                    // logged; removeAllViews is then skipped, so the old children stay and the new
                    // view is appended after them.
                    int id = Integer.valueOf(childView.getTag(R.id.viewcache_layout_id).toString());
                    // Every child is removed, but only the first one is put back into the cache.
                    bubbleArea.removeAllViews();
                    List<SoftReference<View>> vList = getViewListOfType(id);
                    vList.add(new SoftReference<View>(childView));
                } catch (Exception e) {
                    VoipLog.e(e);
                }
            }
        }
        List<SoftReference<View>> vList = getViewListOfType(layoutResId);
        if (vList.size() > 0) {
            // References the garbage collector has cleared are dropped from the front of the list
            // until a live view turns up; if none does, the loop empties the list and falls
            // through to inflation.
            do {
                SoftReference<View> sv = vList.remove(0);
                View cached = sv.get();
                if (cached != null) {
                    cached.setVisibility(View.VISIBLE);
                    bubbleArea.addView(cached);
                    return cached;
                }
            } while (vList.size() > 0);
        }
        View view = mInflate.inflate(layoutResId, null, false);
        // This tag is what lets a later call file the view under its layout id when it is
        // replaced.
        view.setTag(R.id.viewcache_layout_id, layoutResId);
        view.setVisibility(View.VISIBLE);
        bubbleArea.addView(view);
        return view;
    }

    private List<SoftReference<View>> getViewListOfType(int id) {
        List<SoftReference<View>> vList = null;
        if (mViewCache.get(id) != null) {
            vList = mViewCache.get(id);
        } else {
            vList = new ArrayList<SoftReference<View>>();
            mViewCache.put(id, vList);
        }
        return vList;
    }
}
