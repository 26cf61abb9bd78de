/*
 * Composes a feedback message from text, up to four attached images and a checkbox, then hands all
 * three to UpLoadLogTask. Images are added through PhotoPickerFragment, whose result arrives
 * through FragmentDataListener with request code 0. They are edited in ImageFilterActivity, whose
 * result arrives through onActivityResult with request code 1. Both results end up in
 * onFragmentResult. Every change to the shared list mImagePaths goes through loadImages, which
 * rebuilds the image grid and recomputes whether Send is enabled. Send is disabled only when the
 * text is empty, no images are attached and the checkbox is unchecked.
 */
package com.mi.suliao.business.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.activity.ImageFilterActivity;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.manager.ImageCacheManager;
import com.mi.suliao.business.task.UpLoadLogTask;
import com.mi.suliao.business.utils.AttachmentUtils;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.KeyBoardUtil;
import com.mi.suliao.business.utils.NetAvailableUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.MultiImageView;
import com.mi.suliao.business.view.dialog.V6AlertDialog;
import com.mi.suliao.log.VoipLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FeedBackInputFragment extends VoipBaseFragment implements View.OnClickListener,FragmentDataListener {

    private TextView mSendFeedBackCancel;
    private TextView mSendFeedBack;
    private EditText mInputEdit;
    private CheckedTextView mCheckedTv;
    private TextView mCount;
    private MultiImageView mImageView;
    /**
     * The character limit, used both by the input LengthFilter and by the remaining-characters
     * counter.
     */
    private final int mCharNum = 200;
    private ImageWorker mImageWorker;
    /**
     * Image paths in display order; the grid, the picker's preselection and the upload all read
     * this list.
     */
    private ArrayList<String> mImagePaths;
    private int uploadCounts = 0;
    /**
     * The output file chosen for the editor in editImage, and checked again when the editor's
     * result comes back.
     */
    private String mCapturedImagePath;
    /**
     * The index of the image sent to the editor, so the result replaces or deletes that same slot.
     */
    private int mEditPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = null;
        // With no container, no view is built and configView never runs, so the view fields stay
        // null.
        if (container == null) {
            return fragmentView;
        }
        fragmentView = inflater.inflate(R.layout.fragment_feedback_input, container, false);
        blockEvent(fragmentView);
        configView(fragmentView);
        return fragmentView;
    }

    private void configView(View v) {

        mSendFeedBackCancel = (TextView) v.findViewById(R.id.feedback_input_cancel);
        mSendFeedBackCancel.setOnClickListener(this);

        mSendFeedBack = (TextView) v.findViewById(R.id.feedback_input_send);
        mSendFeedBack.setOnClickListener(this);

        mInputEdit = (EditText) v.findViewById(R.id.feedback_edit);
        KeyBoardUtil.showKeyBoard(getActivity(),mInputEdit);
        // The filter caps typed text at mCharNum characters, so the counter normally stays at or
        // above zero.
        mInputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mCharNum)});

        mCheckedTv = (CheckedTextView) v.findViewById(R.id.feedback_checked);
        mCheckedTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckedTv.setChecked(!mCheckedTv.isChecked());
            }
        });

        mCount = (TextView) v.findViewById(R.id.feedback_count);
        mCount.setText(String.valueOf(mCharNum));

        mImageView = (MultiImageView) v.findViewById(R.id.feedback_image);
        // The grid width is the screen width minus a spacing dimension, and the grid has four
        // columns, one per allowed image.
        mImageView.setParams(GlobalData.screenWidth - getResources().getDimensionPixelSize(R.dimen.v5_attach_image_editor_item_space_2), getResources()
                .getDimensionPixelSize(R.dimen.compose_text_single_line_height), getResources()
                .getDimensionPixelSize(R.dimen.compose_text_single_line_height), false);
        mImageView.setColumnCount(4);

        // The box starts checked, so Send is enabled at first even with no text and no images.
        mCheckedTv.setChecked(true);

        mImageWorker = new ImageWorker(GlobalData.app());
        mImageWorker.setImageCache(ImageCacheManager.get(GlobalData.app(), "common_image_cache_2"));

        mImagePaths = new ArrayList<String>();

        // At this point mImagePaths is empty, so this draws the empty grid and sets Send's first
        // enabled state.
        loadImages();

        mInputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                // Example: 150 characters typed gives 200 − 150 = 50 left; any length over 200
                // would show 0.
                int left = content.length() > mCharNum ? 0 : mCharNum
                        - content.length();
                mCount.setText(String.valueOf(left));
                if (TextUtils.isEmpty(s.toString()) && (mImagePaths ==null || mImagePaths.size() == 0) && !mCheckedTv.isChecked()) {
                    mSendFeedBack.setEnabled(false);
                } else {
                    mSendFeedBack.setEnabled(true);
                }
            }
        });

        // This replaces the click listener set above. It toggles the box and re-applies the Send
        // rule, since unchecking may leave nothing to send.
        mCheckedTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCheckedTv.setChecked(!mCheckedTv.isChecked());
                if (TextUtils.isEmpty(mInputEdit.getText().toString()) && (mImagePaths ==null || mImagePaths.size() == 0) && !mCheckedTv.isChecked()) {
                    mSendFeedBack.setEnabled(false);
                } else {
                    mSendFeedBack.setEnabled(true);
                }
            }
        });
    }

    private void loadImages() {
        final List<Attachment> atts = new ArrayList<Attachment>();
        // Each path becomes an Attachment whose mime type is derived from the path.
        for (String mImagePath : mImagePaths) {
            Attachment att = new Attachment();
            att.localPath = mImagePath;
            att.mimeType = AttachmentUtils.getMimeType(2, mImagePath);
            atts.add(att);
        }
        boolean showEdit = true;
        // At four images showEdit is false, which matches the picker limit of four.
        if (mImagePaths.size() >= 4) {
            showEdit = false;
        }
        // The first listener handles taps on an existing image. The second handles the add action
        // and opens the picker.
        mImageView.startEditImages(atts, mImageWorker, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.isFastDoubleClick()) {
                    KeyBoardUtil.hideSoftInput(getActivity());
                    V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
                    // The tag holds the tapped image's index into atts, which mirrors mImagePaths
                    // as it was when the grid was built.
                    final Integer position = (Integer) v.getTag();
                    final boolean isGIF = AttachmentUtils.getMessageTypeFromMimeType(atts.get(position).mimeType) == 5;
                    if (isGIF) {
                        // GIFs cannot be edited, only the delete entry is offered
                        builder.setItems(new String[]{getResources().getStringArray(R.array.image_delete)[1]}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog has a single entry, so which is 0 only for delete.
                                switch (which) {
                                    case 0:
                                        deleteImage(position);
                                        break;
                                }
                            }
                        });
                        builder.show();
                    } else {
                        // Images that are not GIFs skip the dialog and go straight to the editor.
                        editImage(position);
                    }
                }
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!CommonUtils.isFastDoubleClick()) {
                    KeyBoardUtil.hideSoftInput(getActivity());
                    pickImageFromLib();
                }
            }
        }, showEdit);
        // The Send rule is re-applied after each rebuild, because the image count may have
        // changed.
        if (TextUtils.isEmpty(mInputEdit.getText().toString()) && (mImagePaths ==null || mImagePaths.size() == 0) && !mCheckedTv.isChecked()) {
            mSendFeedBack.setEnabled(false);
        } else {
            mSendFeedBack.setEnabled(true);
        }
    }

    private void pickImageFromLib() {
        Bundle pickOut = new Bundle();
        // The picker is capped at four images and gets the current paths as its selection.
        // initDataResult routes its answer to onFragmentResult with request code 0.
        pickOut.putInt("max_selected_count", 4);
        pickOut.putStringArrayList("selected_photo", mImagePaths);
        pickOut.putBoolean("gif_size_limit", true);
        Fragment pickerFragment = FragmentNaviUtils.addFragment(getActivity(), android.R.id.content,
                PhotoPickerFragment.class, pickOut, true, true, true);
        if (pickerFragment instanceof PhotoPickerFragment) {
            ((PhotoPickerFragment) pickerFragment).initDataResult(0, this);
        }
    }

    private void editImage(int position) {
        Intent intent = new Intent(getActivity(), ImageFilterActivity.class);
        // An index past the list end is only logged, and no editor is started.
        if (position >= mImagePaths.size()) {
            VoipLog.d("FeedBackInputFragment", "IndexOutOfBoundsException");
        } else {
            intent.setData(Uri.fromFile(new File(mImagePaths.get(position))));
            // The editor's output path is a unique name in the attachment directory, built from
            // the current day in yyyyMMdd form plus .jpg. It is kept in mCapturedImagePath for the
            // result.
            intent.putExtra("extra_save_file_path", mCapturedImagePath = CommonUtils.getUniqueFileName(AttachmentUtils.makeDirsIfNeeded(2), DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString()
                    + ".jpg"));
            // The thumbnail key uses size 320 when only one image is attached, otherwise 150.
            // Example: path /a.jpg with two images gives "thumbnail/a.jpg-150X150".
            int size = 150;
            if (mImagePaths.size() == 1) {
                size = 320;
            }
            final String thumbnailPath = "thumbnail" + mImagePaths.get(position) +"-"+size+"X"+ size;
            intent.putExtra("extra_thumbnail_key", thumbnailPath);
            mEditPosition = position;
            startActivityForResult(intent, 1);
        }
    }

    private void deleteImage(int position){
        // An out-of-range index removes nothing, but the grid is still rebuilt.
        if (mImagePaths.size() > position){
            mImagePaths.remove(position);
        }
        loadImages();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageWorker.stop();
    }

    /**
     * A null Intent becomes an empty Bundle, so onFragmentResult never reads from null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the editor's result, started from this fragment, goes where the picker's does
        onFragmentResult(requestCode, resultCode, data == null ? new Bundle() : data.getExtras());
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle res) {

        // Results that are not RESULT_OK are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                // The picker's list replaces the current list outright.
                mImagePaths = res.getStringArrayList("selected_photo");
                loadImages();
            } else if (requestCode == 1) {
                boolean isDeleted = res.getBoolean("result_is_deleted", false);
                // The result is applied only if an editor output path was set and the saved index
                // is non-negative.
                if (!TextUtils.isEmpty(mCapturedImagePath) && mEditPosition >= 0) {
                    if (isDeleted) {
                        deleteImage(mEditPosition);
                    } else {
                        File outFile = new File(mCapturedImagePath);
                        // The slot takes the new path only if the editor actually wrote the file;
                        // otherwise the original path stays.
                        if (outFile.isFile()) {
                            mImagePaths.set(mEditPosition, mCapturedImagePath);
                        }
                        loadImages();
                    }
                }
            }
        }
    }

    private void sendFeedBack(String content) {
        // The task receives false, the image list, the text and the checkbox state.
        UpLoadLogTask upLoadLogTask = new UpLoadLogTask(false, mImagePaths, content, mCheckedTv.isChecked());
        upLoadLogTask.execute();
        ToastUtils.showToast(GlobalData.app(), R.string.upload_log_data_need_to_wait_and_ready_to_upload);
        KeyBoardUtil.hideSoftInput(getActivity());
        // The fragment is popped right after the task starts and the toast is shown.
        FragmentNaviUtils.popFragmentFromStack(getActivity());
    }

    @Override
    public void onClick(View view) {
        if (!CommonUtils.isFastDoubleClick()) {
            switch (view.getId()) {
                case R.id.feedback_input_cancel:
                    KeyBoardUtil.hideSoftInput(getActivity());
                    FragmentNaviUtils.popFragmentFromStack(getActivity());
                    // The listener is removed after popping, so further taps on cancel do nothing.
                    mSendFeedBackCancel.setOnClickListener(null);
                    break;
                case R.id.feedback_input_send:
                    final boolean isConnected = NetAvailableUtils.netAvailable(getActivity());
                    // Without a network, only a toast is shown; the fragment stays open and Send
                    // stays enabled.
                    if (!isConnected) {
                        ToastUtils.showToast(GlobalData.app(),  R.string.network_exception);
                        break;
                    }
                    String content = mInputEdit.getText().toString();
                    sendFeedBack(content);
                    // Send is disabled after a submit, so a second tap cannot start another
                    // upload.
                    mSendFeedBack.setEnabled(false);
                    break;
                default:
                    break;
            }
        }
    }
}
