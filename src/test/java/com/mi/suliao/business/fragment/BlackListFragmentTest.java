/*
 * Drives the blacklist flow in MiVTalkMainActivity with an account signed in through the
 * SignedInApp rule and the stub MessagingServer. Each test blocks a user by handing the server an
 * addblacklist packet directly and opens a ContactDetailFragment for that user. It then taps the
 * title's right button and the popup's blacklist row to unblock the user, waiting for the success
 * toast. waitFor follows each step because list loads, fragment transactions and server replies
 * finish later. The first test also checks that the detail stacks above the blacklist; the second
 * checks the local user rows afterwards.
 */
package com.mi.suliao.business.fragment;

import static com.mi.suliao.SignedInApp.offMain;
import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.R;
import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.UserDao;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.proto.UserProfile;
import com.mi.suliao.stub.server.MessagingServer;
import com.mi.suliao.user.BlackListManager;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The blacklist screen: a blocked user's detail opens above it and takes the user off the blacklist. */
@RunWith(RobolectricTestRunner.class)
public class BlackListFragmentTest {
    @Rule
    public final SignedInApp app = new SignedInApp();

    @Test
    public void blockedUserIsRemovedFromItsDetail() throws Exception {
        long me = SignedInApp.signInAccount("+8613800000901");
        long user2 = MessagingServer.get().addUser("+8613800000902");
        // the account blocked user 2 on another phone: the blacklist screen pulls it from the server
        PacketData block = new PacketData();
        block.setCommand("on.blacklist.addblacklist");
        block.setData(UserProfile.AddBlacklistReq.newBuilder().setVuid(me).addBlocktVuids(user2).build().toByteArray());
        // The packet goes straight to the stub server, so the block exists only server-side and
        // the blacklist screen has to fetch it.
        MessagingServer.get().handle(block);
        ActivityController<MiVTalkMainActivity> main = Robolectric.buildActivity(MiVTalkMainActivity.class).setup();
        // the contacts tab's blacklist row opens it so
        BlackListFragment blackList = (BlackListFragment) FragmentNaviUtils.addFragment(main.get(),
                R.id.full_screen_frag_container, BlackListFragment.class, null, true, true, true);
        // Both the view and a list count of 2 must be present before row 0 is clicked, since the
        // list fills only after the server answers.
        waitFor(() -> blackList.getView() != null && blackList.getView().findViewById(R.id.content_list) != null
                && ((ListView) blackList.getView().findViewById(R.id.content_list)).getCount() == 2);
        ListView list = blackList.getView().findViewById(R.id.content_list);
        // onItemClick is called directly, with row 0's view taken from the adapter, instead of a
        // touch on the list.
        blackList.onItemClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> main.get().getSupportFragmentManager().findFragmentByTag(ContactDetailFragment.class.getName()) != null);
        View detail = main.get().getSupportFragmentManager().findFragmentByTag(ContactDetailFragment.class.getName()).getView();
        ViewGroup screen = (ViewGroup) ((View) blackList.getView().getParent()).getParent();
        // Both fragment containers share one parent; a higher child index for the detail's
        // container means it was added over the blacklist.
        assertTrue(screen.indexOfChild((View) detail.getParent()) > screen.indexOfChild((View) blackList.getView().getParent()));

        detail.findViewById(R.id.title_right_btn).performClick();
        PopupWindow menu = shadowOf(main.get().getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.black_list_layout).performClick();
        waitFor(() -> main.get().getString(R.string.move_out_blacklist_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, (int) offMain(() -> BlackListManager.getInstance().getBlackListSizeSync()));
        main.pause().stop().destroy();
    }

    @Test
    public void removingAContactFromTheBlacklistLeavesItsOtherNumberUnblocked() throws Exception {
        long me = SignedInApp.signInAccount("+8613800000911");
        long user2 = MessagingServer.get().addUser("+8613800000912");
        long user3 = MessagingServer.get().addUser("+8613800000913");
        PacketData block = new PacketData();
        block.setCommand("on.blacklist.addblacklist");
        block.setData(UserProfile.AddBlacklistReq.newBuilder().setVuid(me).addBlocktVuids(user2).build().toByteArray());
        MessagingServer.get().handle(block);
        // one phone contact holds both numbers: user 2, a friend now blocked, and user 3, a friend
        User blocked = UserCache.getInstance().getUserByVoipIdAndNew(user2, "+8613800000912");
        // Both rows get local contact id 31, making them two numbers of one phone contact, with
        // types 0x402 and 2.
        blocked.setType(0x402);
        blocked.setLocalContactId(31);
        User friend = UserCache.getInstance().getUserByVoipIdAndNew(user3, "+8613800000913");
        friend.setType(2);
        friend.setLocalContactId(31);
        UserDao.getInstance().bulkInsert(Arrays.asList(blocked, friend));
        ActivityController<MiVTalkMainActivity> main = Robolectric.buildActivity(MiVTalkMainActivity.class).setup();
        // The detail is opened for user 2 with the same contact id, number and type as the saved
        // row.
        ContactDetailFragment.openContactDetailFragment(main.get(), user2, 0, 31, "+8613800000912", 0x402, false);
        waitFor(() -> main.get().getSupportFragmentManager().findFragmentByTag(ContactDetailFragment.class.getName()) != null);
        View detail = main.get().getSupportFragmentManager().findFragmentByTag(ContactDetailFragment.class.getName()).getView();
        // Waiting for 4 detail items gives the fragment time to load the contact before its menu
        // is used.
        waitFor(() -> ((ListView) detail.findViewById(R.id.api_detail_items)).getAdapter().getCount() == 4);

        detail.findViewById(R.id.title_right_btn).performClick();
        PopupWindow menu = shadowOf(main.get().getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.black_list_layout).performClick();
        waitFor(() -> main.get().getString(R.string.move_out_blacklist_success).equals(ShadowToast.getTextOfLatestToast()));
        // After removal both rows have type 2: user 2's changed from 0x402 while user 3's stays as
        // it was.
        assertEquals(2, UserDao.getInstance().getUserByVoipID(user2).getType());
        assertEquals(2, UserDao.getInstance().getUserByVoipID(user3).getType());
        main.pause().stop().destroy();
    }
}
