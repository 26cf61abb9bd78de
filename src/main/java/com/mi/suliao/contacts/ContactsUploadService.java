/*
 * An IntentService that runs the contact upload through ContactsUploader on its worker thread.
 * ContactsManager reads the static running flag so it does not start a second upload while one is
 * running.
 */
package com.mi.suliao.contacts;

import android.app.IntentService;
import android.content.Intent;

import com.mi.suliao.log.VoipLog;

public class ContactsUploadService extends IntentService {
    private static final String TAG = ContactsUploadService.class.getSimpleName();

    /**
     * Set when an intent starts being handled and cleared in onDestroy, which IntentService
     * reaches once its queue is empty.
     */
    private static boolean sIsRunning = false;

    public ContactsUploadService() {
        super(ContactsUploadService.class.getSimpleName());
    }

    public static boolean isRunning() {
        return sIsRunning;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sIsRunning = true;
        VoipLog.v(TAG + " is running");
        boolean isFirstUpload = intent.getBooleanExtra("extra_is_first_upload", false);
        long lastUploadWL = intent.getLongExtra("extra_upload_contact_wl", 0);
        ContactsUploader.upload(this);
        long endTime = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sIsRunning = false;
        Runtime.getRuntime().gc();
        VoipLog.v(TAG + " is destroyed");
    }
}
