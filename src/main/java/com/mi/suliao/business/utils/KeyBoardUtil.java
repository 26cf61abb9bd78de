/*
 * Shows and hides the soft keyboard and works out screen heights around it. Showing is delayed 200
 * ms through one shared static Handler. Each hide first cancels a show that is still pending, so a
 * show queued just before a hide cannot reopen the keyboard. getKeyboardHeight measures the
 * covered height from the decor view's visible frame, stores each nonzero result in preferences,
 * and falls back to the stored value or a dimension resource. getAboveLayoutHeight subtracts that
 * height, the status bar and the bottom bar from the screen height.
 */
package com.mi.suliao.business.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mi.suliao.R;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.preference.PreferenceUtils;

public abstract class KeyBoardUtil {

    /**
     * Preference key under which the last measured keyboard height is kept across runs.
     */
    private static final String PREF_KEY_KEBOARD_HEIGHT = "pref_key_keboard_height";

    /**
     * Lower bound for keyboard heights, loaded from R.dimen.keyboard_height on the first
     * getKeyboardHeight call with a non-null activity; 0 means it is not loaded yet.
     */
    private static int DEFAULT_PICKER_HEIGHT = 0;

    /**
     * Handler(Callback) binds to the looper of the thread that first loads this class, and throws
     * if that thread has none. Message 0 carries the EditText for which the input method is shown.
     */
    private static Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean ret = false;
            switch (msg.what) {
                case 0:
                    EditText target = (EditText) msg.obj;
                    InputMethodManager imm = (InputMethodManager) target.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
                    imm.showSoftInput(target, InputMethodManager.SHOW_FORCED);
                    ret = true;
                    break;
                default:
                    break;
            }
            return ret;
        }
    });

    /**
     * A show still pending is dropped first, so calls within 200 ms collapse into one show. The
     * EditText is held until the message runs.
     */
    public static void showKeyBoard(Context context, EditText editText) {
        // Focus is taken at once, so the EditText is already focused when the delayed show runs.
        editText.requestFocus();
        if (mHandler.hasMessages(0)) {
            mHandler.removeMessages(0);
        }
        Message msg = mHandler.obtainMessage();
        msg.what = 0;
        msg.obj = editText;
        mHandler.sendMessageDelayed(msg, 200);
    }

    public static void hideSoftInput(Context context, EditText editText) {
        // Removes every pending show message, whichever EditText it carries, then hides by the
        // window token of the given view.
        if (mHandler.hasMessages(0)) {
            mHandler.removeMessages(0);
        }
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void hideSoftInput(Context context, View view) {
        if (mHandler.hasMessages(0)) {
            mHandler.removeMessages(0);
        }
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideSoftInput(Activity act) {
        // Does nothing for a null activity, for no focused view, or when the focused view is not
        // an EditText.
        if (act != null && act.getCurrentFocus() != null && act.getCurrentFocus() instanceof EditText) {
            final EditText et = (EditText) act.getCurrentFocus();
            if (et != null) {
                KeyBoardUtil.hideSoftInput(act, et);
            }
        }
    }

    public static void forceLoseEditTextFocus(Context context, EditText editText) {
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // isActive() without an argument asks about any view in this process, not only this
        // EditText. HIDE_NOT_ALWAYS does not close a keyboard opened with SHOW_FORCED, as
        // showKeyBoard does.
        boolean isOpen = imm.isActive(); // isOpen若返回true，则表示输入法打开
        if (isOpen) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 取得展示部分的高度（EditText以上部分）
     * */
    public static int getAboveLayoutHeight(Activity activity) {
        // For example, a screen of 1920 with a status bar of 72, a keyboard of 800 and a bottom
        // bar of 0 leaves 1048.
        return getScreenHeight(activity) - getStatusBarHeight(activity)
                - getKeyboardHeight(activity) - getBottomBarHeight(activity);
    }

    public static int getScreenHeight(Activity activity) {
        Window window = activity.getWindow();
        WindowManager wm = window.getWindowManager();
        return wm.getDefaultDisplay().getHeight();
    }

    public static int getBottomBarHeight(Activity activity) {
        Window window = activity.getWindow();
        // Screen height minus decor view height: 0 when the decor view fills the display, and the
        // whole screen height before the decor view has been laid out.
        return getScreenHeight(activity) - window.getDecorView().getHeight();
    }

    public static boolean isSoftInputOpen(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This is true when the EditText is the input method's active target, which is not the
        // same as the keyboard being visible.
        return imm.isActive(editText);
    }

    public static int getKeyboardHeight(Activity activity) {
        if (DEFAULT_PICKER_HEIGHT == 0 && activity != null) {
            DEFAULT_PICKER_HEIGHT = (int) activity.getResources().getDimension(R.dimen.keyboard_height);
        }
        int keyboardHeight = 0;
        if (activity == null) {
            keyboardHeight = DEFAULT_PICKER_HEIGHT;
        } else {
            int savedHeight = PreferenceUtils.getSettingInt(activity, PREF_KEY_KEBOARD_HEIGHT, 0);
            Rect r = new Rect();
            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(r);
            int offsetTop = r.top;
            // The visible frame shrinks by the keyboard, so what is left is the covered part: 1920
            // - 72 - 1048 - 0 = 800.
            keyboardHeight = getScreenHeight(activity) - offsetTop - r.height()
                    - getBottomBarHeight(activity);
            VoipLog.d("getKeyboardHeight keyboardHeight=" + keyboardHeight + ",savedHeight=" + savedHeight);
            // A nonzero measurement, including a negative one, is raised to at least the floor and
            // saved. With nothing measured, the saved height, also floored, is used, or else the
            // floor itself. With a null activity the floor is returned, which is 0 if it was never
            // loaded.
            if (keyboardHeight != 0) {
                keyboardHeight = Math.max(keyboardHeight, DEFAULT_PICKER_HEIGHT);
                PreferenceUtils.setSettingInt(activity, PREF_KEY_KEBOARD_HEIGHT, keyboardHeight);
            } else if (keyboardHeight == 0 && savedHeight != 0) {
                savedHeight = Math.max(savedHeight, DEFAULT_PICKER_HEIGHT);
                keyboardHeight = savedHeight;
            } else {
                keyboardHeight = DEFAULT_PICKER_HEIGHT;
            }
        }
        return keyboardHeight;
    }

    public static int getStatusBarHeight(Activity activity) {
        Rect r = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r);
        // The top of the visible frame is the space taken above the window's content, such as the
        // status bar.
        return r.top;
    }
}
