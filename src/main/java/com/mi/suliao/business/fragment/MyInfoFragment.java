/*
 * Shows the signed-in account's avatar and formatted phone number, and lets the user replace the
 * avatar. Tapping the photo area opens a two-item dialog that either picks a gallery image
 * (request 2) or captures a camera photo into a per-account temp file (request 1).
 * onActivityResult hands either image URI to CropActivity (request 3), and the cropped file's path
 * then goes to UserLoginManager.startUploadTask. The fragment is registered on EventBus from
 * onCreate to onDestroy, and an account-change event of type 3 reloads the avatar through
 * setAvatar.
 */
package com.mi.suliao.business.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.activity.CropActivity;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.manager.UserLoginManager;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.Constants;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.RoundAvatarFilter;
import com.mi.suliao.business.utils.StatisticWorkerKey;
import com.mi.suliao.business.utils.StatisticsWorker;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.business.view.HttpImage;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.VoipTitleBar;
import com.mi.suliao.business.view.dialog.V6AlertDialog;
import com.mi.suliao.eventbus.VtalkEvent;

import de.greenrobot.event.EventBus;

import java.io.File;

public class MyInfoFragment extends BaseTabHostFragment implements
        View.OnClickListener {

    /**
     * Extensions accepted by fileIsImage, each with its leading dot because startCropActivity cuts
     * the extension from the last '.' onward.
     */
    private static final String[] imageExts = { ".png", ".jpg", ".jpeg", ".bmp",
            ".gif" };

    private ImageView mContactImageView;

    /**
     * Taken from the main activity in onCreate; setAvatar uses it and its avatar bitmap cache, so
     * it must be set before createView calls setAvatar.
     */
    private ImageWorker mImageWorker;
    private View photoLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the main activity instance already exists when this fragment is created.
        mImageWorker = MiVTalkMainActivity.getsInstance().getImageWorker();
        // Paired with the unregister call in onDestroy; while registered, account-change events
        // arrive at onEventMainThread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        final View v = inflater.inflate(R.layout.my_info_top, null);
        // Returning true consumes every touch on the root view, so touches do not fall through to
        // views behind this fragment.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        final VoipTitleBar titleBar = (VoipTitleBar) v
                .findViewById(R.id.titleBar);
        titleBar.setTitle(2131427722);
        titleBar.getRightImageBtn().setVisibility(View.GONE);
        titleBar.setBackBtnOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                titleBar.setEnableBackButton(false);
            }
        });
        photoLayout = v.findViewById(R.id.photo_layout);
        photoLayout.setOnClickListener(this);
        mContactImageView = (ImageView) v.findViewById(R.id.contact_photo);
        // Must run after mContactImageView is looked up, since setAvatar writes into that view.
        setAvatar();
        TextView phoneNumber = (TextView) v.findViewById(R.id.phone_number);
        // The raw account number is normalized first and only then formatted for display.
        String myPhoneNum = VTPhoneNumUtils.normalizePhoneNumber(VTAccountManager
                .getInstance().getPhoneNumber());
        myPhoneNum = VTPhoneNumUtils.formatPhoneNum(myPhoneNum);
        phoneNumber.setText(myPhoneNum);
        final String RELEASE_CHANNEL = Constants.RELEASE_CHANNEL;
        // The long-press toast showing the account's Voip id is only installed when the release
        // channel is "DEBUG".
        if (RELEASE_CHANNEL.equals("DEBUG")) {
            phoneNumber.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    ToastUtils.showToast(GlobalData.app(), "您的Vuid:" + VTAccountManager.getInstance().getVoipId());
                    return true;
                }
            });
        }
        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // The photo area is the only view handled here; it records one tap of the change-avatar
        // button in statistics before opening the dialog.
        case R.id.photo_layout:
            StatisticsWorker.getsInstance().sendCommand(
                    "commandAddTimes",
                    "ac_button_times",
                    StatisticWorkerKey.M1_BTN_CHANGE_MYIMG, 1L);
            showChangeAvatarDialog();
        }
    }

    private void showChangeAvatarDialog() {
        final V6AlertDialog.Builder builder = new V6AlertDialog.Builder(
                getActivity());
        builder.setTitle(R.string.change_avatar_hint);
        builder.setItems(R.array.change_avatar,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Indexes follow the order of R.array.change_avatar: 0 picks from the
                        // gallery, 1 takes a photo, and any other index does nothing.
                        switch (which) {
                        case 0:
                            onPickClick();
                            break;

                        case 1:
                            onTakeClick();
                            break;
                        }
                    }
                });
        builder.show();
    }

    private void onTakeClick() {
        // Removes the previous capture, so whatever is at this path after the camera returns was
        // written by this capture.
        final File tempFile = new File(getTakeImagePath());
        if (tempFile.exists()) {
            tempFile.delete();
        }
        final Intent takeIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full image to tempFile, which is why
        // onActivityResult rebuilds this same path instead of reading the returned Intent.
        takeIntent
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        // Requests the front-facing camera; 1 is the front value of Camera.CameraInfo facing.
        takeIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        startActivityForResult(takeIntent, 1);
    }

    private void onPickClick() {
        final Intent pickIntent = new Intent();
        // The chosen image comes back as data.getData() under request code 2.
        pickIntent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                "image/*");
        pickIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(pickIntent, 2);
    }

    /**
     * Public and static so the same path can be rebuilt elsewhere; for MiId 123 it yields
     * <external storage>/VoipTalk/images/temp/avatar_temp_take_123.jpg.
     */
    public static String getTakeImagePath() {
        return getImageTempPath("avatar_temp_take_"
                + VTAccountManager.getInstance().getMiId());
    }

    private static String getImageTempPath(final String name) {
        // mkdirs creates every missing parent directory; its boolean result is not checked.
        final File tempPath = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath(), "/VoipTalk/images/temp");
        if (!tempPath.exists()) {
            tempPath.mkdirs();
        }
        return new File(tempPath.getAbsolutePath(), name + ".jpg")
                .getAbsolutePath();
    }

    /**
     * EventBus delivers this on the main thread, so setAvatar can update the ImageView directly.
     */
    public void onEventMainThread(VtalkEvent.VoipAccountChangeEvent event) {
        // 3: avatar changed
        if (event.getEventType() == 3) {
            setAvatar();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for all three request codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // The camera's returned Intent is not used; the image is read from the file named
                // in EXTRA_OUTPUT.
                final Uri uri = Uri.fromFile(new File(getTakeImagePath()));
                startCropActivity(uri, true);
            } else if (requestCode == 2) {
                final Uri uri = data.getData();
                startCropActivity(uri, false);
            } else if (requestCode == 3) {
                // CropActivity was told to write to getCropImagePath through the "storepath"
                // extra, so that file is what gets uploaded.
                UserLoginManager.startUploadTask(getCropImagePath());
            }
        }
    }

    private void startCropActivity(final Uri uri, boolean fromTakePhoto) {
        // For "/x/avatar_temp_take_7.jpg" the extension ".jpg" passes; for "/a/b.txt" a toast is
        // shown and nothing is cropped. A path with no dot, or a dot only at index 0, skips the
        // check and goes on to the crop.
        final String fName = uri.getPath();
        int dotIndex = fName.lastIndexOf(".");
        if (dotIndex > 0) {
            String fileExt = fName.substring(dotIndex, fName.length())
                    .toLowerCase();
            if (!fileIsImage(fileExt)) {
                ToastUtils.showToast(GlobalData.app(), R.string.not_supports_pic_type);
                return;
            }
        }
        // Deletes any earlier crop output, so the file read after request 3 comes from this crop.
        final File tempFile = new File(getCropImagePath());
        if (tempFile.exists())
            tempFile.delete();
        final Intent intent = new Intent(getActivity(), CropActivity.class);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("storepath", tempFile.getAbsolutePath());
        startActivityForResult(intent, 3);
    }

    /**
     * Linear, case-insensitive scan of imageExts; returns true on the first match.
     */
    private boolean fileIsImage(String fileExt) {
        boolean is_img = false;
        for (String ext : imageExts) {
            if (ext.equalsIgnoreCase(fileExt)) {
                is_img = true;
                break;
            }
        }
        return is_img;
    }

    /**
     * Same temp directory as the camera file, with the prefix avatar_temp_crop_ and the account's
     * MiId.
     */
    public static String getCropImagePath() {
        return getImageTempPath("avatar_temp_crop_"
                + VTAccountManager.getInstance().getMiId());
    }

    private void setAvatar() {
        final String myAvatar = VTAccountManager.getInstance()
                .getAvatarUrl();
        // A null or empty avatar URL shows the bundled default avatar instead of loading anything.
        if (!TextUtils.isEmpty(myAvatar)) {
            final HttpImage hi = new HttpImage(myAvatar);
            // The image is drawn through a round filter, with the cache's default loading bitmap
            // shown until the load finishes.
            hi.filter = new RoundAvatarFilter();
            hi.loadingBitmap = mImageWorker.avatarBmpCache
                    .getDefaultLoadingBmp();
            mImageWorker.loadImage(hi, mContactImageView);
        } else {
            mContactImageView.setImageResource(R.drawable.default_avatar);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
