/*
 * Owns the single MiLinkClient, wires its packet and event callbacks, and starts the SDK session
 * with the stored account credentials. The constructor creates the client, attaches the status
 * observer, queues the packet handlers on the dispatcher and registers with EventBus, so all of
 * this happens on first use of getsInstance. Received packets go straight to the dispatcher
 * thread. A kick-off or an expired token clears the account, logs off, removes notifications and
 * posts a UserLogOffEvent. Both init paths run on the thread pool and only when the service token
 * and security are non-empty; sendSync calls initCallBack again when the client is not logged in.
 */
package com.mi.suliao.milinkclient;

import android.os.RemoteException;
import android.text.TextUtils;

import com.mi.milink.sdk.aidl.IEventCallback;
import com.mi.milink.sdk.aidl.IPacketCallback;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.MiLinkClient;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.event.CheckUpdateEvent;
import com.mi.suliao.business.event.UserLogOffEvent;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.NotificationUtils;
import com.mi.suliao.chat.ChatManager;
import com.mi.suliao.contacts.ContactsManager;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.group.GroupHandler;
import com.mi.suliao.log.LogHandler;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.signal.SignalHandler;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * milink sdk 相关的逻辑
 */
public class MiLinkClientAdapter {

    /**
     * Created lazily inside the synchronized getsInstance, so concurrent first calls still build a
     * single instance.
     */
    private static MiLinkClientAdapter sInstance = null;
    private MiLinkClient mMilinkclient = null;

    /**
     * Binder callback from the SDK; it only hands the list to the dispatcher, so packet handling
     * happens on the dispatcher thread and not on the binder thread.
     */
    private final IPacketCallback mPacketListener = new IPacketCallback.Stub() {

        @Override
        public void onReceive(List<PacketData> packetDatas) {
            VoipLog.v("PacketProcessService onReceive packetDatas.size=" + packetDatas.size());
            VoipMnsPacketDispatcher.getInstance().processReceivePacket(packetDatas);
        }

    };

    private final IEventCallback mEventListener = new IEventCallback.Stub() {

        @Override
        public void onEventGetServiceToken() throws RemoteException {
            // When the SDK asks for a service token, init is rerun with whatever credentials the
            // account manager holds at that moment.
            initCallBack();
        }

        @Override
        public void onEventKickedByServer(int code, long time, String reason) throws RemoteException {
            VoipLog.v("VoipLogOff", "MsgReceiver onReceive kick off, start logoff" + " i=" + code + " l=" + time + " s=" + reason);
            // The account is cleared before logoff, so the log line below shows whether the token
            // and security are now empty.
            VTAccountManager.getInstance().clearAccount();
            VTAccountManager.getInstance().recordMyAccount();
            // Goes through getsInstance, which returns this same singleton, so it is the same
            // client as mMilinkclient.
            MiLinkClientAdapter.getsInstance().getMilinkclient().logoff();
            NotificationUtils.removeAllNotification(GlobalData.app());
            VoipLog.v("VoipLogOff", "logoff success, received iEvent" + " kick off, serviceToken empty = "
                    + TextUtils.isEmpty(VTAccountManager.getInstance().getServiceToken()) + " security empty = "
                    + TextUtils.isEmpty(VTAccountManager.getInstance().getSecurity()));
            EventBus.getDefault().post(new UserLogOffEvent(" IEvent callback for kick off"));
        }

        @Override
        public void onEventServiceTokenExpired() throws RemoteException {
            // Same logoff sequence as the kick-off case; only the log text and the event reason
            // differ.
            VoipLog.v("onEventServiceTokenExpired  service token expired, start logoff");
            VoipLog.v("VoipLogOff", "MsgReceiver onReceive service token expired, start logoff");
            VTAccountManager.getInstance().clearAccount();
            VTAccountManager.getInstance().recordMyAccount();
            MiLinkClientAdapter.getsInstance().getMilinkclient().logoff();
            NotificationUtils.removeAllNotification(GlobalData.app());
            VoipLog.v("VoipLogOff", "logoff success, received iEvent" + ", serviceToken empty = "
                    + TextUtils.isEmpty(VTAccountManager.getInstance().getServiceToken()) + " security empty = "
                    + TextUtils.isEmpty(VTAccountManager.getInstance().getSecurity()));
            EventBus.getDefault().post(new UserLogOffEvent(" IEvent callback for service token expired"));

        }

        @Override
        public void onEventShouldCheckUpdate() throws RemoteException {
            VoipLog.v("CheckUpdate", "receive check update iEvent");
            EventBus.getDefault().post(new CheckUpdateEvent());
        }

        @Override
        public void onEventInvalidPacket() throws RemoteException {
            VoipLog.v("onEventInvalidPacket invalid packet");
            // The event carries the time the invalid packet was reported, taken here on the
            // callback thread.
            EventBus.getDefault().post(new VtalkEvent.InvalidPacketEvent(System.currentTimeMillis()));
        }

    };

    public static synchronized MiLinkClientAdapter getsInstance() {
        if (sInstance == null) {
            sInstance = new MiLinkClientAdapter();
        }
        return sInstance;
    }

    public void initCallBack() {
        VoipLog.v("MiLinkClientAdapter initCallBack");
        // The credentials are read when the pool task runs, not when initCallBack is called, and
        // the caller returns before init happens.
        ThreadPool.runOnPool(new Runnable() {
            public void run() {
                String voipId = VTAccountManager.getInstance().getVoipId();
                String serviceToken = VTAccountManager.getInstance().getServiceToken();
                String security = VTAccountManager.getInstance().getSecurity();
                VoipLog.w("milinkclient init" + " voipId=" + voipId + ",serviceToken empty=" + TextUtils.isEmpty(serviceToken)
                        + ",securit empty=" + TextUtils.isEmpty(security));
                // With an empty token or security, init is skipped with only the log line above;
                // the voip id is not checked on this path.
                if (!TextUtils.isEmpty(serviceToken)
                        && !TextUtils.isEmpty(security)) {
                    mMilinkclient.init(mPacketListener, mEventListener, voipId, serviceToken,
                            security);
                }
            }
        });

    }

    /**
     * EventBus calls this method on the main thread because the method is named onEventMainThread;
     * only event type 8 restarts init, through the app-login variant.
     */
    public void onEventMainThread(VtalkEvent.VoipAccountChangeEvent event) {
        if (event != null && event.getEventType() == 8) {
            VoipLog.v("EVENT_TYPE_CHANGED");
            initCallBackFirst();
        }
    }

    /**
     * Same guard and threading as initCallBack, but it calls initUseLoginByAppLogin instead of
     * init.
     */
    public void initCallBackFirst() {
        VoipLog.v("MiLinkClientAdapter initCallBackFirst");
        ThreadPool.runOnPool(new Runnable() {
            public void run() {
                String voipId = VTAccountManager.getInstance().getVoipId();
                String serviceToken = VTAccountManager.getInstance().getServiceToken();
                String security = VTAccountManager.getInstance().getSecurity();
                VoipLog.w("milinkclient initUseLoginByAppLogin" + " voipId=" + voipId + ",serviceToken empty=" + TextUtils.isEmpty(serviceToken)
                        + ",securit empty=" + TextUtils.isEmpty(security));
                if (!TextUtils.isEmpty(serviceToken)
                        && !TextUtils.isEmpty(security))
                    mMilinkclient.initUseLoginByAppLogin(mPacketListener, mEventListener, voipId, serviceToken, security);
            }
        });
    }


    private MiLinkClientAdapter() {
        mMilinkclient = new MiLinkClient(VTalkApplication.getInstance());
        // The observer is attached before any init call, so the first connection and login
        // callbacks already reach MLinkStatusObserver.
        mMilinkclient.addObserver(MLinkStatusObserver.getInstance());
        // Each add is queued as a message on the dispatcher thread, and handlers are offered
        // packets in this same order.
        VoipMnsPacketDispatcher.getInstance().addPacketDataHandler(new SignalHandler());
        VoipMnsPacketDispatcher.getInstance().addPacketDataHandler(new GroupHandler());
        VoipMnsPacketDispatcher.getInstance().addPacketDataHandler(ContactsManager.getInstance());
        VoipMnsPacketDispatcher.getInstance().addPacketDataHandler(ChatManager.getInstance());
        VoipMnsPacketDispatcher.getInstance().addPacketDataHandler(new LogHandler());

        // Registration comes last, after the client and handlers exist, so onEventMainThread can
        // rely on mMilinkclient being set.
        EventBus.getDefault().register(this);
    }


    public MiLinkClient getMilinkclient() {
        return mMilinkclient;
    }

    public PacketData sendSync(PacketData packet, int timeout) {
        // When the client is not logged in but the token, security and a positive voip id are
        // present, init is queued asynchronously. The send below does not wait for it, so this
        // packet may still go out before login completes.
        if (!mMilinkclient.isMiLinkLogined() && !TextUtils.isEmpty(VTAccountManager.getInstance().getServiceToken())
                && !TextUtils.isEmpty(VTAccountManager.getInstance().getSecurity())
                && VTAccountManager.getInstance().getVoipIdAsLong() > 0) {
            initCallBack();
            VoipLog.v("Recall initCallBack");
        }
        return mMilinkclient.sendSync(packet, timeout);
    }
}
