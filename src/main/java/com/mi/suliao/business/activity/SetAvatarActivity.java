/*
 * Builds its screen in code (avatar image, change button, skip button) and runs a chain of
 * results. A click on the image or the change button opens a chooser, and the camera or gallery
 * answer goes to startCrop. The crop answer shows the picture, starts the upload and closes the
 * screen. The three request codes route each answer in onActivityResult, and a cancelled or failed
 * step stops the chain and leaves the screen open.
 */
package com.mi.suliao.business.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mi.suliao.R;
import com.mi.suliao.business.fragment.MyInfoFragment;
import com.mi.suliao.business.manager.UserLoginManager;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.view.dialog.V6AlertDialog;

import java.io.File;

/**
 * Last step of sign-up (LoginActivity starts it for a result): the user takes or picks a photo,
 * crops it in CropActivity, and the crop is uploaded and bound as the account's avatar through
 * UserLoginManager.startUploadTask. Returns RESULT_OK once the upload started, RESULT_CANCELED
 * when the user skips.
 */
public class SetAvatarActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes that tell onActivityResult which step answered; they only need to differ from
     * each other.
     */
    private static final int REQUEST_TAKE = 1;
    private static final int REQUEST_PICK = 2;
    private static final int REQUEST_CROP = 3;

    private ImageView mAvatar;
    private Button mSetButton;
    private Button mSkipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 24 dp of padding, doubled at the top to push the avatar down; the avatar itself is a 120
        // dp square.
        int padding = DisplayUtils.dip2px(24);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding * 2, padding, padding);
        mAvatar = new ImageView(this);
        mAvatar.setImageResource(R.drawable.default_avatar);
        mAvatar.setOnClickListener(this);
        int size = DisplayUtils.dip2px(120);
        root.addView(mAvatar, new LinearLayout.LayoutParams(size, size));
        mSetButton = new Button(this);
        mSetButton.setText(R.string.user_info_change_avatar);
        mSetButton.setOnClickListener(this);
        root.addView(mSetButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mSkipButton = new Button(this);
        mSkipButton.setText(R.string.dialog_later);
        mSkipButton.setOnClickListener(this);
        root.addView(mSkipButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        // Everything but the skip button, that is the avatar image and the change button, opens
        // the chooser.
        if (v == mSkipButton) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            showChooser();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving by back counts as skipping, so the caller sees RESULT_CANCELED just as with the
        // skip button.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Items follow R.array.change_avatar: 0 the gallery, 1 the camera.
     */
    private void showChooser() {
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(this);
        builder.setTitle(R.string.change_avatar_hint);
        builder.setItems(R.array.change_avatar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 asks any app that returns image content; every other index takes a
                // photo.
                if (which == 0) {
                    Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                    pick.setType("image/*");
                    startActivityForResult(pick, REQUEST_PICK);
                } else {
                    // A file from an earlier take is deleted first, so the fixed path holds only
                    // what the camera writes this time.
                    File photo = new File(MyInfoFragment.getTakeImagePath());
                    photo.delete();
                    Intent take = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    take.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                    startActivityForResult(take, REQUEST_TAKE);
                }
            }
        });
        builder.show();
    }

    private void startCrop(Uri uri) {
        // The crop target is cleared before CropActivity is told through the "storepath" extra to
        // write there, so no earlier crop is left at that path.
        File crop = new File(MyInfoFragment.getCropImagePath());
        crop.delete();
        Intent intent = new Intent(this, CropActivity.class);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("storepath", crop.getAbsolutePath());
        startActivityForResult(intent, REQUEST_CROP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera, gallery or crop step ends here, and the user can try again or skip.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_TAKE) {
            // The photo was written to the path passed as EXTRA_OUTPUT, so the crop reads it from
            // that path rather than from data.
            startCrop(Uri.fromFile(new File(MyInfoFragment.getTakeImagePath())));
        } else if (requestCode == REQUEST_PICK && data != null && data.getData() != null) {
            startCrop(data.getData());
        } else if (requestCode == REQUEST_CROP && data != null && data.getBooleanExtra("cropSuccess", false)) {
            String path = MyInfoFragment.getCropImagePath();
            mAvatar.setImageBitmap(BitmapFactory.decodeFile(path));
            UserLoginManager.startUploadTask(path);
            setResult(RESULT_OK);
            finish();
        }
    }
}
