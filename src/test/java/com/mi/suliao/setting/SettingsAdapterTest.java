/*
 * Tests two settings flows against the stub server, each after a fresh sign-in. An avatar upload
 * must set the account's avatar URL, appear in another user's profile pull and be served over
 * HTTP. The sealed flag set on the server must read back through getMyAccountStatus into
 * VTAccountManager.
 */
package com.mi.suliao.setting;

import static com.mi.suliao.SignedInApp.offMain;
import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.manager.UserLoginManager;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.AvatarUtils;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.proto.UploadContactsProto;
import com.mi.suliao.stub.server.MessagingServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsAdapterTest {
    /**
     * The signed-in account's id, compared with the vuids in profile answers.
     */
    private long mMe;

    /** The account saved as login saves it, on Wi-Fi, and MiLink logged in with it. */
    @Before
    public void signIn() {
        // VTAccountManager is a singleton, so a URL left by an earlier test would pass the wait
        // below at once. Clearing it first means only this upload can pass it.
        VTAccountManager.getInstance().setAvatarUrl("");
        mMe = SignedInApp.signInAccount("+8613800000601");
    }

    @Test
    public void newAvatarIsBoundOnTheServerAndOthersReadItBack() throws Exception {
        File crop = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop.jpg");
        try (FileOutputStream out = new FileOutputStream(crop)) {
            // A real 64 by 64 JPEG gives the upload valid image bytes to send.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        UserLoginManager.startUploadTask(crop.getPath());
        waitFor(() -> !TextUtils.isEmpty(VTAccountManager.getInstance().getAvatarUrl()));
        String avatar = VTAccountManager.getInstance().getAvatarUrl();
        // The URL is the avatar prefix followed by my id and an underscore.
        assertTrue(avatar.startsWith(AvatarUtils.avatarPrefix + mMe + "_"));

        // user 2's profile pull names my avatar, and its URL serves the picture
        long user2 = MessagingServer.get().addUser("+8613800000602");
        PacketData pull = new PacketData();
        pull.setCommand("on.relation.updateuserprofile");
        // The request is made as user 2, so the answer lists contacts as user 2 sees them.
        pull.setData(UploadContactsProto.UpdateUserProfileReq.newBuilder().setReqId(1).setVuid(user2).setProfileWl(0)
                .build().toByteArray());
        UploadContactsProto.UpdateUserProfileRsp profiles = UploadContactsProto.UpdateUserProfileRsp.parseFrom(
                offMain(() -> MiLinkClientAdapter.getsInstance().sendSync(pull, 10000)).getData());
        UploadContactsProto.UpdateUserProfileRsp.Contact mine = null;
        for (UploadContactsProto.UpdateUserProfileRsp.Contact c : profiles.getUpdatedIconListList()) {
            // The last contact with my vuid is kept. If none is listed, mine stays null and the
            // next line throws.
            mine = c.getVuid() == mMe ? c : mine;
        }
        // Rebuilding the URL from the key and type in the profile must give exactly the URL stored
        // at upload.
        assertEquals(avatar, AvatarUtils.genAvatarUrl(mMe, mine.getAvatarKey(), mine.getAvatarType()));
        // The loopback server must answer 200 for the stored URL, so the picture is really there.
        assertEquals(200, ((HttpURLConnection) new URL(avatar).openConnection()).getResponseCode());
    }

    @Test
    public void accountSealedOnTheServerReadsBackAsClosed() throws Exception {
        // The flag is checked in both directions, so a value stuck either way fails. Each read
        // runs off the main thread and finishes before the check.
        MessagingServer.get().setSealed(mMe, true);
        offMain(() -> SettingsAdapter.getInstance().getMyAccountStatus());
        assertTrue(VTAccountManager.getInstance().isAccountClosed());

        MessagingServer.get().setSealed(mMe, false);
        offMain(() -> SettingsAdapter.getInstance().getMyAccountStatus());
        assertFalse(VTAccountManager.getInstance().isAccountClosed());
    }
}
