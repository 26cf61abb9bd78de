// Stand-in for the MiLink SDK: the MiLink service and its session, run in the app's process in
// place of the ":remote" service. It connects to nothing: the "connection" is the in-process
// messaging server (com.mi.suliao.stub.server.MessagingServer). It logs in with the account that
// MiAccountManager holds, hands every sent packet to the server, and delivers responses, pushes
// and events on its own handler thread; observers hear of state changes on the main thread.
package com.mi.milink.sdk.session;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.mi.milink.sdk.account.MiAccountManager;
import com.mi.milink.sdk.aidl.IEventCallback;
import com.mi.milink.sdk.aidl.IPacketCallback;
import com.mi.milink.sdk.aidl.IService;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.base.Global;
import com.mi.milink.sdk.client.MiLinkObserver;
import com.mi.milink.sdk.client.internal.MnsSendPacketListener;
import com.mi.milink.sdk.debug.MiLinkLog;
import com.mi.suliao.stub.server.MessagingServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager implements IService {
    private static final String TAG = "SessionManager";

    public static final int SERVER_STATE_DISCONNECTED = 0;
    public static final int SERVER_STATE_CONNECTING = 1;
    public static final int SERVER_STATE_CONNECTED = 2;
    public static final int LOGIN_STATE_NOT_LOGIN = 0;
    public static final int LOGIN_STATE_LOGINING = 1;
    public static final int LOGIN_STATE_LOGINED = 2;

    /** onFailed code: the server gave no response to the packet. */
    public static final int ERROR_NO_RESPONSE = 1;
    /** onFailed code: the server failed while handling the packet. */
    public static final int ERROR_SERVER = 2;
    /** onFailed code: the session logged off before the cached packet could be sent. */
    public static final int ERROR_LOGOFF = 3;

    /**
     * A sent packet reaches the server after this delay (real time), as over a network: the app's
     * code sets its own state right after sending (a call's state after its invite), before an
     * answer can come.
     */
    private static final long NETWORK_DELAY_MS = 20;

    private static SessionManager sInstance;

    private final Handler mHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<MiLinkObserver> mObservers = new CopyOnWriteArrayList<>();
    // packets marked need-cached, sent once logged in
    private final List<Object[]> mCachedPackets = new ArrayList<>();
    private volatile IPacketCallback mPacketCallback;
    private volatile IEventCallback mEventCallback;
    private volatile int mServerState = SERVER_STATE_DISCONNECTED;
    private volatile int mLoginState = LOGIN_STATE_NOT_LOGIN;
    private volatile String mSuid = "";
    private int mSeqNo;
    private String mManualIp;
    private int mManualPort;
    private boolean mManualMode;
    private boolean mBackground;

    public static synchronized SessionManager getInstance() {
        if (sInstance == null) {
            sInstance = new SessionManager();
        }
        return sInstance;
    }

    private SessionManager() {
        HandlerThread thread = new HandlerThread("MiLinkSession");
        thread.start();
        mHandler = new Handler(thread.getLooper());
        MessagingServer.get().setPushListener(new MessagingServer.PushListener() {
            @Override
            public void onPush(final PacketData push) {
                mHandler.post(() -> {
                    push.setIsPushPacket(true);
                    deliver(Collections.singletonList(push));
                });
            }
        });
    }

    public void addObserver(final MiLinkObserver observer) {
        mObservers.add(observer);
        final long now = System.currentTimeMillis();
        mMainHandler.post(() -> observer.onServiceConnected(now));
    }

    public int getServerState() {
        return mServerState;
    }

    public int getLoginState() {
        return mLoginState;
    }

    /** Logs in with the account's credentials; force logs in again even when logged in. */
    public void login(final boolean force) {
        mHandler.post(() -> {
            connect();
            if (force || mLoginState != LOGIN_STATE_LOGINED) {
                doLogin();
            }
        });
    }

    public void tryConnectIfNeed() {
        mHandler.post(() -> {
            connect();
            if (mLoginState != LOGIN_STATE_LOGINED) {
                doLogin();
            }
        });
    }

    // runs on mHandler
    private void connect() {
        if (mServerState == SERVER_STATE_CONNECTED) {
            return;
        }
        setServerState(SERVER_STATE_CONNECTING);
        mSuid = UUID.randomUUID().toString();
        setServerState(SERVER_STATE_CONNECTED);
    }

    // runs on mHandler
    private void doLogin() {
        MiAccountManager account = MiAccountManager.getInstance();
        if (TextUtils.isEmpty(account.getUserId()) || !account.appHasLogined()) {
            MiLinkLog.v(TAG, "login without an account, asking the app for its service token");
            setLoginState(LOGIN_STATE_NOT_LOGIN);
            if (mEventCallback != null) {
                try {
                    mEventCallback.onEventGetServiceToken();
                } catch (RemoteException e) {
                    MiLinkLog.e(TAG, "onEventGetServiceToken failed", e);
                }
            }
            return;
        }
        setLoginState(LOGIN_STATE_LOGINING);
        try {
            MessagingServer.get().setSignedIn(Long.parseLong(account.getUserId()));
        } catch (NumberFormatException e) {
            MiLinkLog.e(TAG, "the user id is not a voip id: " + account.getUserId(), e);
            setLoginState(LOGIN_STATE_NOT_LOGIN);
            return;
        }
        // the session's own token and key, issued for this login
        account.loginMiLink(UUID.randomUUID().toString().getBytes(), UUID.randomUUID().toString().getBytes());
        MiLinkLog.v(TAG, "logged in as " + account.getUserId());
        setLoginState(LOGIN_STATE_LOGINED);
        List<Object[]> cached = new ArrayList<>(mCachedPackets);
        mCachedPackets.clear();
        for (Object[] item : cached) {
            send((PacketData) item[0], (MnsSendPacketListener) item[1]);
        }
    }

    private void setServerState(final int state) {
        final int old = mServerState;
        mServerState = state;
        if (old != state) {
            mMainHandler.post(() -> {
                for (MiLinkObserver observer : mObservers) {
                    observer.onServerStateUpdate(old, state);
                }
            });
        }
    }

    private void setLoginState(final int state) {
        mLoginState = state;
        mMainHandler.post(() -> {
            for (MiLinkObserver observer : mObservers) {
                observer.onLoginStateUpdate(state);
            }
        });
    }

    // runs on mHandler
    private void send(PacketData packet, MnsSendPacketListener listener) {
        try {
            Thread.sleep(NETWORK_DELAY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        connect();
        if (packet.isNeedCached() && mLoginState != LOGIN_STATE_LOGINED) {
            mCachedPackets.add(new Object[] {packet, listener});
            return;
        }
        packet.setSeqNo(++mSeqNo);
        PacketData response;
        try {
            response = MessagingServer.get().handle(packet);
        } catch (RuntimeException e) {
            MiLinkLog.e(TAG, "server failed on " + packet.getCommand(), e);
            for (MiLinkObserver observer : mObservers) {
                mMainHandler.post(() -> observer.onInternalError(ERROR_SERVER, String.valueOf(e)));
            }
            if (listener != null) {
                listener.onFailed(ERROR_SERVER);
            }
            return;
        }
        if (response == null) {
            if (listener != null) {
                listener.onFailed(ERROR_NO_RESPONSE);
            }
            return;
        }
        response.setSeqNo(packet.getSeqNo());
        if (listener != null) {
            listener.onResponse(response);
        } else {
            deliver(Collections.singletonList(response));
        }
    }

    // runs on mHandler: to the app's callback, or, without one, as the broadcast that starts the app
    private void deliver(List<PacketData> packets) {
        IPacketCallback callback = mPacketCallback;
        if (callback != null) {
            try {
                callback.onReceive(new ArrayList<>(packets));
            } catch (RemoteException e) {
                MiLinkLog.e(TAG, "onReceive failed", e);
            }
        } else {
            Context context = Global.getContext();
            Intent intent = new Intent("com.mi.milink.ACTION_MSG").setPackage(context.getPackageName());
            intent.putParcelableArrayListExtra("extra_msg_ary", new ArrayList<>(packets));
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void init(IPacketCallback callback, IEventCallback eventCallback, String userId, String serviceToken, String sSecurity) {
        mPacketCallback = callback;
        mEventCallback = eventCallback;
        MiAccountManager.getInstance().login(userId, serviceToken, sSecurity);
    }

    @Override
    public void initUseLoginByAppLogin(IPacketCallback callback, IEventCallback eventCallback, String userId, String serviceToken, String sSecurity) {
        mPacketCallback = callback;
        mEventCallback = eventCallback;
        MiAccountManager.getInstance().login(userId, serviceToken, sSecurity, false, null, true);
    }

    @Override
    public void initByAppLogin(IPacketCallback callback, IEventCallback eventCallback, String userId, String serviceToken, String sSecurity,
            byte[] fastLoginExtra, int delayMillis) {
        mPacketCallback = callback;
        mEventCallback = eventCallback;
        MiAccountManager.getInstance().login(userId, serviceToken, sSecurity, false, fastLoginExtra, true);
    }

    @Override
    public void initUseFastLogin(IPacketCallback callback, IEventCallback eventCallback, String userId, String serviceToken, String sSecurity,
            byte[] fastLoginExtra, int delayMillis) {
        mPacketCallback = callback;
        mEventCallback = eventCallback;
        fastLogin(userId, serviceToken, sSecurity, fastLoginExtra);
    }

    @Override
    public void fastLogin(String userId, String serviceToken, String sSecurity, byte[] fastLoginExtra) {
        MiAccountManager.getInstance().login(userId, serviceToken, sSecurity, true, fastLoginExtra, false);
    }

    @Override
    public void setPacketCallBack(IPacketCallback callback) {
        mPacketCallback = callback;
    }

    @Override
    public void logoff() {
        mHandler.post(() -> {
            MiAccountManager.getInstance().logoff();
            MessagingServer.get().setSignedIn(0);
            for (Object[] item : mCachedPackets) {
                if (item[1] != null) {
                    ((MnsSendPacketListener) item[1]).onFailed(ERROR_LOGOFF);
                }
            }
            mCachedPackets.clear();
            setLoginState(LOGIN_STATE_NOT_LOGIN);
            setServerState(SERVER_STATE_DISCONNECTED);
        });
    }

    @Override
    public void forceReconnet() {
        mHandler.post(() -> {
            setServerState(SERVER_STATE_DISCONNECTED);
            connect();
            if (MiAccountManager.getInstance().appHasLogined()) {
                doLogin();
            }
        });
    }

    /** Only recorded: the session connects to nothing. */
    @Override
    public void setIpAndPortInManualMode(String ip, int port) {
        mManualIp = ip;
        mManualPort = port;
        MiLinkLog.v(TAG, "manual server set to " + ip + ":" + port);
    }

    @Override
    public boolean enableConnectionManualMode(boolean isManualMode) {
        mManualMode = isManualMode;
        MiLinkLog.v(TAG, "manual mode " + isManualMode + ", server " + mManualIp + ":" + mManualPort);
        return true;
    }

    @Override
    public void setBackground(boolean background) {
        mBackground = background;
        MiLinkLog.v(TAG, "app in background: " + mBackground);
    }

    @Override
    public String getSuid() {
        return mSuid;
    }

    @Override
    public void sendAsync(final PacketData packet) {
        mHandler.post(() -> send(packet, null));
    }

    @Override
    public void sendAsyncWithResponse(final PacketData packet, int timeOutInMs, final MnsSendPacketListener listener) {
        mHandler.post(() -> send(packet, listener));
    }
}
