package com.mi.suliao.business.utils;

import android.app.Activity;
import android.content.DialogInterface;

import com.mi.suliao.business.view.dialog.V6AlertDialog;

public class DialogUtils {

    /** What a button of the dialog does; the dialog closes after it. */
    public interface IDialogCallback {
        void process(DialogInterface dialog, int which);
    }

    public static void showNormalDialog(Activity activity, int titleId, int messageId,
            int positiveId, int negativeId, IDialogCallback positive, IDialogCallback negative) {
        showNormalDialog(activity, titleId, messageId, positiveId, negativeId, positive, negative,
                null);
    }

    /**
     * Shows a dialog with the given texts; a text id of 0 leaves that part (title, message or
     * button) out, and a null callback makes its button just close the dialog. Nothing is shown
     * for an activity that is gone or finishing.
     */
    public static void showNormalDialog(Activity activity, int titleId, int messageId,
            int positiveId, int negativeId, IDialogCallback positive, IDialogCallback negative,
            V6AlertDialog.DismissCallBack dismissCallBack) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(activity);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        if (messageId != 0) {
            builder.setMessage(messageId);
        }
        if (positiveId != 0) {
            builder.setPositiveButton(positiveId, toListener(positive));
        }
        if (negativeId != 0) {
            builder.setNegativeButton(negativeId, toListener(negative));
        }
        if (dismissCallBack != null) {
            builder.setDismissCallBack(dismissCallBack);
        }
        builder.show();
    }

    private static DialogInterface.OnClickListener toListener(final IDialogCallback callback) {
        if (callback == null) {
            return null;
        }
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.process(dialog, which);
            }
        };
    }
}
