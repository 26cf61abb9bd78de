/*
 * Drives the contact upload from end to end against the stub messaging server. A contacts provider
 * registered here serves the rows in mPhone. checkNeedUpload is expected to start
 * ContactsUploadService, and the test runs that intent service by hand. Results are then read back
 * as user types from UserCache and UserDao: 2 for a user with an account, 1 for a phone contact
 * without one, and 0 once the contact is deleted. mPhone is shared between the test and the
 * provider, so each edit to it must come before the upload call that should see it.
 */
package com.mi.suliao.contacts;

import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.UserDao;
import com.mi.suliao.stub.server.MessagingServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ContactsManagerTest {
    /** The phone's contacts: name, number, raw contact id, number type. */
    private final List<Object[]> mPhone = new ArrayList<Object[]>();

    @Test
    public void uploadMarksAppUsersAndANewFriendArrives() throws Exception {
        SignedInApp.signInAccount("+8613800000301");
        long user2 = MessagingServer.get().addUser("+8613800000302");
        // the phone's contacts: user 2, and user 3 who has no account yet
        mPhone.add(new Object[] {"User Two", "138 0000 0302", 11L, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
        // This number is written with spaces and dashes, unlike the first row. The lookup by the
        // plain form further down only passes if the upload stores it in that form.
        mPhone.add(new Object[] {"User Three", "+86 138-0000-0303", 12L, ContactsContract.CommonDataKinds.Phone.TYPE_HOME});
        // The provider reads mPhone on each query instead of copying it, so the row removed later
        // is already gone at the second upload.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // Columns come from the caller's projection. Selection, args and order are
                // ignored, so every row is returned whatever filter the manager passes.
                MatrixCursor c = new MatrixCursor(projection);
                for (Object[] row : mPhone) {
                    c.addRow(row);
                }
                return c;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                // Writes are accepted and ignored: insert gives null, and delete and update report
                // zero rows.
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });

        // a change of the phone's contacts starts the upload service, which the test runs
        Callable<Void> upload = () -> {
            ContactsManager.getInstance().checkNeedUpload();
            Intent[] started = new Intent[1];
            waitFor(() -> {
                for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
                    // Only intents aimed at the upload service are kept. If it was started several
                    // times, the last one in the list wins.
                    started[0] = ContactsUploadService.class.getName().equals(i.getComponent().getClassName()) ? i : started[0];
                }
                return started[0] != null;
            });
            // Clearing the started services keeps the second call of upload from finding this old
            // intent, so it must see a fresh start.
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            // The intent service's work runs on the test thread between create and destroy, so the
            // upload has been sent when this returns.
            Robolectric.buildIntentService(ContactsUploadService.class, started[0]).create().handleIntent().destroy();
            return null;
        };
        upload.call();
        // the answer marks user 2 as an app user; user 3 stays a phone contact
        waitFor(() -> UserCache.getInstance().getUserByVoipId(user2) != null);
        assertEquals(2, UserCache.getInstance().getUserByVoipId(user2).getType());
        assertEquals("User Two", UserCache.getInstance().getUserByVoipId(user2).getName());
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, UserCache.getInstance().getUserByVoipId(user2).getPhoneNumberType());
        assertEquals(1, UserDao.getInstance().getUserByPhoneNumber("+8613800000303").getType());

        // user 3 joins: the next pull of new friends makes it an app user
        long user3 = MessagingServer.get().addUser("+8613800000303");
        ContactsManager.getInstance().sendGetNewFriendsReqAsync();
        waitFor(() -> UserDao.getInstance().getUserByPhoneNumber("+8613800000303").getType() == 2);
        assertEquals(user3, UserCache.getInstance().getUserByVoipId(user3).getVoipID());

        // user 3 deleted from the phone: once the server has the deletion, it is kept as a stranger
        mPhone.remove(1);
        upload.call();
        // Only the removed contact changes: its local contact id is reset to 0, while user 2 keeps
        // type 2.
        waitFor(() -> UserDao.getInstance().getUserByVoipID(user3).getType() == 0);
        assertEquals(0, UserDao.getInstance().getUserByVoipID(user3).getLocalContactId());
        assertEquals(2, UserDao.getInstance().getUserByVoipID(user2).getType());
    }
}
