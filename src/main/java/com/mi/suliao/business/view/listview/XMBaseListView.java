/*
 * A ListView base that turns off overscroll effects on API 14 and above in each constructor. It
 * also swallows index exceptions thrown during touch dispatch.
 */
package com.mi.suliao.business.view.listview;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class XMBaseListView extends ListView{

    public XMBaseListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setOverScrollMode(OVER_SCROLL_NEVER);
        }
    }

    public XMBaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setOverScrollMode(OVER_SCROLL_NEVER);
        }
    }

    public XMBaseListView(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setOverScrollMode(OVER_SCROLL_NEVER);
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When an exception is caught, this stays false, so the event is reported as not handled.
        // Under standard ViewGroup dispatch, a DOWN reported this way means the rest of that
        // gesture may not be delivered to this view.
        boolean result = false;
        try {
            result = super.dispatchTouchEvent(ev);
        } catch (ArrayIndexOutOfBoundsException e) {
            // index errors thrown by the framework during touch dispatch are ignored
        } catch (IndexOutOfBoundsException e) {
            // index errors thrown by the framework during touch dispatch are ignored
        }
        return result;
    }
}
