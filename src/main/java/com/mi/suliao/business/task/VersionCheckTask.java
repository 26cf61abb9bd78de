package com.mi.suliao.business.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mi.suliao.R;
import com.mi.suliao.business.manager.VersionCheckManager;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.dialog.V6AlertDialog;

import java.lang.ref.WeakReference;

/**
 * Runs the update check off the UI thread, then offers a newer release in a dialog whose button
 * opens its download page. A check the user asked for (manual) also reports a failure, or that the
 * installed version is the latest.
 */
public class VersionCheckTask extends AsyncTask<Void, Void, Boolean> {
    private final WeakReference<Activity> mActivity;
    private final boolean mManual;

    public VersionCheckTask(Activity activity, boolean manual) {
        mActivity = new WeakReference<Activity>(activity);
        mManual = manual;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return VersionCheckManager.getInstance().checkVersion();
    }

    @Override
    protected void onPostExecute(Boolean checked) {
        final Activity activity = mActivity.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!checked) {
            if (mManual) {
                ToastUtils.showToast(activity, R.string.http_request_failed);
            }
            return;
        }
        final VersionCheckManager.NewVersion newVersion = VersionCheckManager.getInstance().getNewVersion();
        if (newVersion == null && mManual) {
            ToastUtils.showToast(activity, R.string.update_latest_version);
        }
        if (newVersion == null || TextUtils.isEmpty(newVersion.url)) {
            return;
        }
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(activity);
        builder.setTitle(newVersion.versionName);
        builder.setMessage(newVersion.description);
        builder.setPositiveButton(R.string.update_download_version, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newVersion.url)));
            }
        });
        if (!newVersion.force) {
            builder.setNegativeButton(R.string.cancel, null);
        }
        // a forced update has no Cancel, and back or a tap outside does not close it either
        builder.show().setCancelable(!newVersion.force);
    }
}
