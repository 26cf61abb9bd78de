/*
 * Builder setters only record values, and create turns them into a dialog, applying only what was
 * set. A list of items takes the content area ahead of a text field. dismiss wraps the platform
 * dismiss with an optional callback on each side.
 */
package com.mi.suliao.business.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

/**
 * The app's alert dialog: title, message, an optional list of items or a text field, and up to
 * two buttons. Built with its Builder.
 */
public class V6AlertDialog extends AlertDialog {
    /**
     * Copied from the builder by create. It may be null, and then dismiss sends no callbacks.
     */
    private DismissCallBack mDismissCallBack;

    /**
     * Told right before and right after the dialog goes away.
     */
    public interface DismissCallBack {
        void beforeDismissCallBack();

        void afterDismissCallBack();
    }

    protected V6AlertDialog(Context context) {
        super(context);
    }

    public void setDismissCallBack(DismissCallBack callBack) {
        mDismissCallBack = callBack;
    }

    @Override
    public void dismiss() {
        // The before hook runs while the dialog is still showing, and the after hook runs once
        // super.dismiss has returned.
        if (mDismissCallBack != null) {
            mDismissCallBack.beforeDismissCallBack();
        }
        super.dismiss();
        if (mDismissCallBack != null) {
            mDismissCallBack.afterDismissCallBack();
        }
    }

    /**
     * Each setter returns the builder for chaining. The int overloads look up the text through the
     * context and pass it to the CharSequence versions.
     */
    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;
        private CharSequence[] mItems;
        private DialogInterface.OnClickListener mItemsListener;
        /**
         * Null until setInputView is called. Through getInputView the caller can read the typed
         * text, for example in a button listener.
         */
        private EditText mInputView;
        private DismissCallBack mDismissCallBack;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleId) {
            // getText keeps any styling the string resource has.
            return setTitle(mContext.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(mContext.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(mContext.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(mContext.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        /**
         * A tapped item is reported with its index, then the dialog closes.
         */
        public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            // getTextArray turns the array resource into the CharSequence items the other overload
            // takes.
            return setItems(mContext.getResources().getTextArray(itemsId), listener);
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            mItems = items;
            mItemsListener = listener;
            return this;
        }

        /**
         * Adds a text field holding text, cursor at its end.
         */
        public Builder setInputView(String text) {
            mInputView = new EditText(mContext);
            mInputView.setSingleLine(true);
            mInputView.setText(text);
            mInputView.setSelection(mInputView.getText().length());
            return this;
        }

        public EditText getInputView() {
            return mInputView;
        }

        public Builder setDismissCallBack(DismissCallBack callBack) {
            mDismissCallBack = callBack;
            return this;
        }

        public V6AlertDialog create() {
            // Each call builds a new dialog from the values recorded so far.
            final V6AlertDialog dialog = new V6AlertDialog(mContext);
            if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            // When both items and a text field are set, only the list is shown.
            if (mItems != null) {
                ListView list = new ListView(mContext);
                list.setAdapter(new ArrayAdapter<CharSequence>(mContext,
                        android.R.layout.simple_list_item_1, mItems));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mItemsListener != null) {
                            // The tapped position goes to the listener as its which argument. The
                            // dialog closes afterwards even when there is no listener, which also
                            // fires the dismiss callbacks.
                            mItemsListener.onClick(dialog, position);
                        }
                        dialog.dismiss();
                    }
                });
                dialog.setView(list);
            } else if (mInputView != null) {
                dialog.setView(mInputView);
            }
            // A button is added only when it has text. A null listener still gives a button.
            if (mPositiveText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            }
            if (mNegativeText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
            }
            // This is set even when the callback is null, so a builder without one leaves the
            // dialog with none.
            dialog.setDismissCallBack(mDismissCallBack);
            return dialog;
        }

        public V6AlertDialog show() {
            // create and show in one step. The dialog is returned so the caller can dismiss it
            // later.
            V6AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
