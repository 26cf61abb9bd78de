/*
 * Lets the user replace their avatar by picking a gallery image or taking a front-camera photo,
 * then cropping it and uploading the result. Each step is started with startActivityForResult and
 * continued in onActivityResult: request code 1 is the camera, 2 is the gallery pick and 3 is the
 * crop. The camera output and the crop output go to fixed per-account temp files under external
 * storage. The crop result is uploaded through UserLoginManager and the activity finishes.
 */
package com.mi.suliao.business.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.manager.UserLoginManager;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.dialog.V6AlertDialog;

import java.io.File;

public class UserProfileImageActivity extends ImageViewAndDownloadActivity implements View.OnClickListener{

	/**
	 * Extensions accepted before cropping, compared ignoring case.
	 */
	private static final String[] imageExts = { ".png", ".jpg",".jpeg", ".bmp",
		".gif" };
	
	private View changeAvatarImage;
	
	@Override
	protected void setCurrentActivityContentView() {
		setContentView(R.layout.activity_user_profile_image);
    	// The content view is set by this hook, and the only extra wiring is the change-avatar
    	// button.
    	changeAvatarImage = findViewById(R.id.btn_change_avatar_photo);
    	changeAvatarImage.setOnClickListener(this);
	}

	@Override
	protected void setMode(int mode) {
		
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_change_avatar_photo:
			showChangeAvatarDialog();
			break;

		default:
			break;
		}
	}

	private void showChangeAvatarDialog() {
		V6AlertDialog.Builder builder  = new V6AlertDialog.Builder(this);
		builder.setTitle(R.string.user_info_change_avatar);
		
		builder.setItems(R.array.user_settings_change_avatar_list,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The positions follow the order of the items in the array resource: index
						// 0 picks an image and index 1 takes a photo.
						switch (which) {
						case 0:
							onPickClick();
							break;
						case 1:
							onTakeClick();
							break;
						default:
							break;
						}
					}
				});
		builder.show();
	}
	
	private void onTakeClick() {
		// Any earlier capture is deleted first, so onActivityResult cannot crop a stale photo if
		// the camera writes nothing new.
		File tempFile = new File(getTakeImagePath());
		if (tempFile.exists()) {
			tempFile.delete();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));

		// request the front-facing camera
		int camIdx = CameraInfo.CAMERA_FACING_FRONT;
		// Asks the camera app for the front camera through an intent extra; camera apps that do
		// not read this extra open their default camera.
		intent.putExtra("android.intent.extras.CAMERA_FACING", camIdx);

		// Request code 1 tells onActivityResult to crop the file at getTakeImagePath rather than
		// read returned data.
		startActivityForResult(intent, 1);
	}

	private void onPickClick() {
		Intent intent = new Intent();
		intent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
				"image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 2 makes onActivityResult take the image URI from the returned intent's
		// data.
		startActivityForResult(intent, 2);
	}

	public static String getTakeImagePath() {
		// The file name includes the account's id, so each account gets its own temp capture file.
		return getImageTempPath("avatar_temp_take_" + VTAccountManager.getInstance().getMiId());
	}

	
	/**
	 * Creates the temp directory if it is missing, then returns <external
	 * storage>/VoipTalk/images/temp/<name>.jpg; the file itself is not created here.
	 */
	private static String getImageTempPath(String name) {
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		File tempPath = new File(path, "/VoipTalk/images/temp");
		if (!tempPath.exists()) {
			tempPath.mkdirs();
		}
		File file = new File(tempPath.getAbsolutePath(), name + ".jpg");
		return file.getAbsolutePath();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed steps are ignored, and no file is cleaned up.
		if (resultCode != Activity.RESULT_OK) {
			return;
		} else {
			if (requestCode == 1) {
				Uri uri = Uri.fromFile(new File(getTakeImagePath()));
				startCropActivity(uri);
			} else if (requestCode == 2) {
				Uri uri = data.getData();
				startCropActivity(uri);
			} else if (requestCode == 3) {
				// The crop step wrote its output to getCropImagePath, so that path is what gets
				// uploaded.
				UserLoginManager.startUploadTask(getCropImagePath());
				finish();
			}
		}
	}
	
	private void startCropActivity(Uri uri) {
		String fName = uri.getPath();
		// The extension is checked only when the path has a dot after its first character:
		// "/sd/a.GIF" gives ".gif" and passes, "/sd/a.webp" is rejected with a toast, and a
		// content path without a dot skips the check.
		int dotIndex = fName.lastIndexOf(".");
		if (dotIndex > 0) {
			String fileExt = fName.substring(dotIndex, fName.length())
					.toLowerCase();
			if (!fileIsImage(fileExt)) {
				ToastUtils.showToast(GlobalData.app(), 
						R.string.toast_invalid_photo_format);
				return;
			}
		}
		// Any old crop output is removed so a previous avatar cannot be uploaded if the crop
		// writes nothing.
		File temp = new File(getCropImagePath());
		if (temp.exists()) {
			temp.delete();
		}
		Intent intent = new Intent(this, CropActivity.class);
		intent.setDataAndType(uri, "image/*");
		// CropActivity reads the output location from the "storepath" extra.
		intent.putExtra("storepath", temp.getAbsolutePath());
		startActivityForResult(intent, 3);
	}
	
	public static String getCropImagePath() {
		return getImageTempPath("avatar_temp_crop_" + VTAccountManager.getInstance().getMiId());
	}
	
	private boolean fileIsImage(String fileExt) {
		boolean isImage = false;
		for (String ext : imageExts) {
			if (ext.equalsIgnoreCase(fileExt)) {
				isImage = true;
				break;
			}
		}
		return isImage;
	}
}
