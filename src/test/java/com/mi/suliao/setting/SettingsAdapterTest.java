package com.mi.suliao.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.TextUtils;

import com.mi.milink.sdk.account.MiAccountManager;
import com.mi.milink.sdk.aidl.PacketData;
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
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SettingsAdapterTest {
    private long mMe;

    /** The account saved as login saves it, on Wi-Fi, and MiLink logged in with it. */
    @Before
    public void signIn() throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        mMe = MessagingServer.get().addUser("+8613800000601");
        VTAccountManager.getInstance().setVoipAndSecurityAndServiceToken(mMe, "security", "token");
        VTAccountManager.getInstance().setActivated(true);
        VTAccountManager.getInstance().setAvatarUrl("");
        VTAccountManager.getInstance().recordMyAccount();
        MiLinkClientAdapter.getsInstance().initCallBack();
        for (int i = 0; i < 300 && !(String.valueOf(mMe).equals(MiAccountManager.getInstance().getUserId())
                && MiLinkClientAdapter.getsInstance().getMilinkclient().isMiLinkLogined()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** MiLink requests block, so the app makes them off the main thread. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        Future<T> result = Executors.newSingleThreadExecutor().submit(call);
        // the main looper runs meanwhile: MiLink's session answers on the shadow clock
        for (int i = 0; i < 300 && !result.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return result.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void newAvatarIsBoundOnTheServerAndOthersReadItBack() throws Exception {
        File crop = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop.jpg");
        try (FileOutputStream out = new FileOutputStream(crop)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        UserLoginManager.startUploadTask(crop.getPath());
        for (int i = 0; i < 300 && TextUtils.isEmpty(VTAccountManager.getInstance().getAvatarUrl()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        String avatar = VTAccountManager.getInstance().getAvatarUrl();
        assertTrue(avatar.startsWith(AvatarUtils.avatarPrefix + mMe + "_"));

        // user 2's profile pull names my avatar, and its URL serves the picture
        long user2 = MessagingServer.get().addUser("+8613800000602");
        PacketData pull = new PacketData();
        pull.setCommand("on.relation.updateuserprofile");
        pull.setData(UploadContactsProto.UpdateUserProfileReq.newBuilder().setReqId(1).setVuid(user2).setProfileWl(0)
                .build().toByteArray());
        UploadContactsProto.UpdateUserProfileRsp profiles = UploadContactsProto.UpdateUserProfileRsp.parseFrom(
                offMain(() -> MiLinkClientAdapter.getsInstance().sendSync(pull, 10000)).getData());
        UploadContactsProto.UpdateUserProfileRsp.Contact mine = null;
        for (UploadContactsProto.UpdateUserProfileRsp.Contact c : profiles.getUpdatedIconListList()) {
            mine = c.getVuid() == mMe ? c : mine;
        }
        assertEquals(avatar, AvatarUtils.genAvatarUrl(mMe, mine.getAvatarKey(), mine.getAvatarType()));
        assertEquals(200, ((HttpURLConnection) new URL(avatar).openConnection()).getResponseCode());
    }

    @Test
    public void accountSealedOnTheServerReadsBackAsClosed() throws Exception {
        MessagingServer.get().setSealed(mMe, true);
        offMain(() -> {
            SettingsAdapter.getInstance().getMyAccountStatus();
            return null;
        });
        assertTrue(VTAccountManager.getInstance().isAccountClosed());

        MessagingServer.get().setSealed(mMe, false);
        offMain(() -> {
            SettingsAdapter.getInstance().getMyAccountStatus();
            return null;
        });
        assertFalse(VTAccountManager.getInstance().isAccountClosed());
    }
}
