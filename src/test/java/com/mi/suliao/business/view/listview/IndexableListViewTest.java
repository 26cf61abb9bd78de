/*
 * Lays out an IndexableListView at 480 by 800 pixels over 40 rows in four sections, then simulates
 * taps. A tap on the index bar near the right edge, at a letter's height, scrolls the list to that
 * section's first row without calling the focus-clear listener. A tap on the rows calls the
 * listener. layout has to run again after a touch so the scroll shows in getFirstVisiblePosition.
 */
package com.mi.suliao.business.view.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.utils.DisplayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IndexableListViewTest {

    @Test
    public void touchingALetterJumpsToItsSection() {
        Application app = RuntimeEnvironment.getApplication();
        GlobalData.initialize(app);
        // Four sections of ten rows each.
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 40; i++) {
            // Row i starts with letter i / 10, so rows 0 to 9 are A, 10 to 19 are B, and so on.
            rows.add("ABCD".charAt(i / 10) + " " + i);
        }
        // A one-element array lets the anonymous listener record that it was called.
        final boolean[] focusCleared = {false};
        IndexableListView list = new IndexableListView(app, null);
        list.setAdapter(new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1, rows));
        list.setSectionIndexer(new SectionIndexer() {
            public Object[] getSections() {
                return new String[] {"A", "B", "C", "D"};
            }

            public int getPositionForSection(int section) {
                // Section s starts at row s * 10, matching the rows built above.
                return section * 10;
            }

            public int getSectionForPosition(int position) {
                return position / 10;
            }
        });
        list.setOnTouchFocusClearListener(new IndexableListView.OnTouchEventFocusListener() {
            public void onTouchClearFocus() {
                focusCleared[0] = true;
            }
        });
        // The list is laid out before touching, so the index bar has a size to hit.
        layout(list);

        // The bar spans the height less 8dp at each end; "C" is its third quarter.
        float margin = DisplayUtils.dip2px(8);
        // Each of the four letters gets a quarter of the bar's length.
        float step = (800 - 2 * margin) / 4;
        // x = 478 is 2 px inside the right edge. margin + 2.5 steps is the middle of the third
        // quarter, the letter C.
        touch(list, 478, margin + step * 2.5f);
        layout(list);
        // C is section 2, whose first row is 2 * 10 = 20.
        assertEquals(20, list.getFirstVisiblePosition());
        // A y of 5000 lies far below the bar and is expected to map to the last section, 3.
        assertEquals(3, list.getSectionAt(5000));
        assertTrue(!focusCleared[0]);

        // A touch on the rows is not an index touch.
        touch(list, 100, 100);
        assertTrue(focusCleared[0]);
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // An up event 10 ms after the down, at the same point, makes a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
