/*
 * Client-side wrapper that forwards calls to a remote IService obtained through the
 * MiLinkServiceHost base class. Each method fetches the remote service, calls it, and on a null
 * service or RemoteException logs the problem and falls back to a default (false, "", null or no
 * action) instead of throwing. The init variants first request that the service be started and
 * then forward to whatever remote service is available at that moment. sendSync builds a blocking
 * call on top of the asynchronous send with a FutureTask subclass that completes from the send
 * listener's callbacks.
 */
package com.mi.milink.sdk.client;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.mi.milink.sdk.aidl.IEventCallback;
import com.mi.milink.sdk.aidl.IPacketCallback;
import com.mi.milink.sdk.aidl.IService;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.internal.MiLinkServiceHost;
import com.mi.milink.sdk.client.internal.MnsSendPacketListener;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * mns service 远程调用封装
 */
public class MiLinkClient extends MiLinkServiceHost {

	private static final String TAG = "MiLinkClient";

	public MiLinkClient(Context context) {
		super(context);
	}

	/**
	 * 初始化MiLinkClient
	 * 
	 * @param userId
	 *            客户端唯一标识
	 * @param serviceToken
	 *            用户的serviceToken
	 * @param sSecurity
	 *            用户的sSecurity
	 * @param delayMillis
	 *            接收数据的回调间隔(ms为单位)
	 */
	public boolean initByAppLogin(IPacketCallback callback, IEventCallback eventCallback, String userId, String serviceToken, String sSecurity, byte[] fastLoginExtra, int delayMillis) {
		// serviceToken and sSecurity must be non-null here, since their lengths are logged before
		// anything else runs.
		ClientLog.v(TAG, "init service by app login, app user id is " + userId + ", serviceToken.length= " + serviceToken.length() + ", security.length= "
				+ sSecurity.length());

		// The start listener does nothing, and the code below does not wait for it. If the remote
		// service is not yet bound, getRemoteService returns null and this call returns false.
		this.startService(new OnServiceStartListener() {

			@Override
			public void onServiceStarted(ServiceStartResult startResult) {
			}
		}, 1);

		try {
			IService remoteService = getRemoteService();

			if (null != remoteService) {
				remoteService.initByAppLogin(callback, eventCallback, userId, serviceToken, sSecurity, fastLoginExtra, delayMillis);
				// true means only that the call reached the remote service, not that login
				// succeeded. The outcome is reported through the supplied callbacks.
				return true;
			} else {
				ClientLog.v(TAG, "initByAppLogin but remote service = null");
			}
		} catch (RemoteException ex) {
			ClientLog.e(TAG, "error when initByAppLogin", ex);
		}

		return false;
	}

	/**
	 * 初始化MiLinkClient（使用fast login）
	 * 
	 * @param userId
	 *            客户端唯一标识
	 * @param serviceToken
	 *            用户的serviceToken
	 * @param sSecurity
	 *            用户的sSecurity
	 * @param delayMillis
	 *            接收数据的回调间隔(ms为单位)
	 */
	public boolean initUseFastLogin(IPacketCallback callback, IEventCallback eventCallback, String userId, String serviceToken, String sSecurity, byte[] fastLoginExtra,
			int delayMillis) {
		ClientLog.v(TAG, "init service use fast login, app user id is " + userId + ", serviceToken.length= " + serviceToken.length() + ", security.length= "
				+ sSecurity.length());

		this.startService(new OnServiceStartListener() {

			@Override
			public void onServiceStarted(ServiceStartResult startResult) {
			}
		}, 1);

		try {
			IService remoteService = getRemoteService();

			if (null != remoteService) {
				remoteService.initUseFastLogin(callback, eventCallback, userId, serviceToken, sSecurity, fastLoginExtra, delayMillis);
				return true;
			} else {
				ClientLog.v(TAG, "initUseFastLogin but remote service = null");
			}
		} catch (RemoteException ex) {
			ClientLog.e(TAG, "error when initUseFastLogin", ex);
		}

		return false;
	}

	/**
	 * 初始化MiLinkClient
	 * 
	 * @param userId
	 *            客户端唯一标识
	 * @param serviceToken
	 *            用户的serviceToken
	 * @param sSecurity
	 *            用户的sSecurity
	 */
	public boolean init(IPacketCallback callback, IEventCallback eventCallback, String userId, String serviceToken, String sSecurity) {
		ClientLog.v(TAG, "init service, app user id is " + userId + ", serviceToken.length= " + serviceToken.length() + ", security.length= " + sSecurity.length());

		this.startService(new OnServiceStartListener() {

			@Override
			public void onServiceStarted(ServiceStartResult startResult) {
			}
		}, 1);

		try {
			IService remoteService = getRemoteService();

			if (null != remoteService) {
				remoteService.init(callback, eventCallback, userId, serviceToken, sSecurity);
				return true;
			} else {
				ClientLog.v(TAG, "init but remote service = null");
			}
		} catch (RemoteException ex) {
			ClientLog.e(TAG, "error when init", ex);
		}

		return false;
	}

	/**
	 * 初始化MiLinkClient
	 * 
	 * @param userId
	 *            客户端唯一标识
	 * @param serviceToken
	 *            用户的serviceToken
	 * @param sSecurity
	 *            用户的sSecurity
	 */
	public boolean initUseLoginByAppLogin(IPacketCallback callback, IEventCallback eventCallback, String userId, String serviceToken, String sSecurity) {
		ClientLog.v(TAG, "init service, app user id is " + userId + ", serviceToken.length= " + serviceToken.length() + ", security.length= " + sSecurity.length());

		this.startService(new OnServiceStartListener() {

			@Override
			public void onServiceStarted(ServiceStartResult startResult) {
			}
		}, 1);

		try {
			IService remoteService = getRemoteService();

			if (null != remoteService) {
				remoteService.initUseLoginByAppLogin(callback, eventCallback, userId, serviceToken, sSecurity);
				return true;
			} else {
				ClientLog.v(TAG, "init but remote service = null");
			}
		} catch (RemoteException ex) {
			ClientLog.e(TAG, "error when init", ex);
		}

		return false;
	}

	/**
	 * set packet call back
	 * 
	 * @param callback
	 */
	public void setPacketCallBack(IPacketCallback callback) {
		// Same forwarding pattern as init, with no return value, so a null service or
		// RemoteException is visible only in the log.
		try {
			IService remoteService = getRemoteService();

			if (null != remoteService) {
				remoteService.setPacketCallBack(callback);
			} else {
				ClientLog.v(TAG, "setPacketCallBack but remote service = null");
			}
		} catch (RemoteException ex) {
			ClientLog.e(TAG, "error when setPacketCallBack", ex);
		}
	}

	/**
	 * MiLinkClient 离线
	 */
	public void logoff() {
		// Forwards the logoff to the remote service, and is silently skipped when no service is
		// bound.
		try {
			IService remoteService = getRemoteService();

			if (null != remoteService) {
				remoteService.logoff();
			} else {
				ClientLog.v(TAG, "logoff but remote service = null");
			}
		} catch (RemoteException ex) {
			ClientLog.e(TAG, "error when logoff", ex);
		}
	}

	/**
	 * 设置手动模式下的IP和端口
	 */
	public void setIpAndPortInManualMode(String ip, int port) {
		try {
			IService remoteService = getRemoteService();

			if (null != remoteService) {
				remoteService.setIpAndPortInManualMode(ip, port);
			} else {
				ClientLog.v(TAG, "setIpAndPortInManualMode but remote service = null");
			}
		} catch (RemoteException ex) {
			ClientLog.e(TAG, "error when setIpAndPortInManualMode", ex);
		}
	}

	/**
	 * 强制重连MNS服务
	 */
	public void forceReconnet() {
		try {
			IService remoteService = getRemoteService();

			if (null != remoteService) {
				remoteService.forceReconnet();
			} else {
				ClientLog.v(TAG, "forceReconnet but remote service = null");
			}
		} catch (RemoteException ex) {
			ClientLog.e(TAG, "error when forceReconnet", ex);
		}
	}

	/**
	 * 发送绑定包到MNS服务
	 */
	public void fastLogin(String appUserId, String serviceToken, String sSecurity, byte[] fastLoginExtra) {
		// Unlike the init variants, this does not call startService first, so it has effect only
		// if the service is already bound.
		try {
			IService remoteService = getRemoteService();

			if (null != remoteService) {
				remoteService.fastLogin(appUserId, serviceToken, sSecurity, fastLoginExtra);
			} else {
				ClientLog.v(TAG, "registerBind but remote service = null");
			}
		} catch (RemoteException ex) {
			ClientLog.e(TAG, "error when registerBind", ex);
		}
	}

	/**
	 * get MiLinkService suid
	 */
	public String getSuid() {
		// Returns the remote suid, or "" when there is no service or the remote call fails.
		try {
			IService remoteService = getRemoteService();

			if (null != remoteService) {
				return remoteService.getSuid();
			} else {
				ClientLog.v(TAG, "getSuid but remote service = null");
			}
		} catch (RemoteException ex) {
			ClientLog.e(TAG, "error when getSuid", ex);
		}

		return "";
	}

	/**
	 * 发送消息异步方法，消息结果可能由onResponse或onFailed返回
	 */
	public void sendAsync(PacketData packet, int timeOutInMs, SendPacketListener outterListener) {
		// Argument checks run before any remote lookup, so a null packet or empty command throws
		// IllegalArgumentException even when the service is unavailable.
		if (null == packet) {
			throw new IllegalArgumentException("Ary you kidding me ? packet is null");
		}

		if (TextUtils.isEmpty(packet.getCommand())) {
			throw new IllegalArgumentException("Packet's command is null");
		}

		try {
			IService remoteService = getRemoteService();

			if (null != remoteService) {
				// The caller's listener is wrapped in MnsSendPacketListener before being passed
				// across the IService call. If there is no service, the listener is never called.
				remoteService.sendAsyncWithResponse(packet, timeOutInMs, new MnsSendPacketListener(outterListener));
			} else {
				ClientLog.v(TAG, "sendAsync three but remote service = null");
			}
		} catch (RemoteException ex) {
			ClientLog.e(TAG, "error when sendAsync", ex);
		}
	}

	/**
	 * 发送消息，不需要返回结果
	 */
	public void sendAsync(PacketData packet) {
		if (null == packet) {
			throw new IllegalArgumentException("Ary you kidding me ? packet is null");
		}

		if (TextUtils.isEmpty(packet.getCommand())) {
			throw new IllegalArgumentException("Packet's command is null");
		}

		try {
			IService remoteService = getRemoteService();

			if (null != remoteService) {
				// This overload gives no listener and no timeout, so nothing reports whether the
				// packet was delivered or answered.
				remoteService.sendAsync(packet);
			} else {
				ClientLog.v(TAG, "sendAsync one but remote service = null");
			}
		} catch (RemoteException ex) {
			ClientLog.e(TAG, "error when sendAsync", ex);
		}
	}

	/**
	 * 设置client所在app的后台标志
	 */
	public void setBackground(boolean background) {
		try {
			IService remoteService = getRemoteService();

			if (null != remoteService) {
				remoteService.setBackground(background);
			} else {
				ClientLog.v(TAG, "setBackground but remote service = null");
			}
		} catch (RemoteException ex) {
			ClientLog.e(TAG, "error when setBackground", ex);
		}
	}

	/**
	 * 设置连接方式为手动模式/自动模式
	 */
	public boolean enableConnectModeManual(boolean isManualMode) {
		try {
			IService remoteService = getRemoteService();

			if (null != remoteService) {
				// Returns the remote service's own answer, and false when there is no service or
				// the call fails.
				return remoteService.enableConnectionManualMode(isManualMode);
			} else {
				ClientLog.v(TAG, "enableConnectModeManual but remote service = null");
			}
		} catch (RemoteException ex) {
			ClientLog.e(TAG, "error when setConnectModeAuto", ex);
		}
		return false;
	}

	/**
	 * 发送同步消息，方法阻塞，返回可能有三种结果：1、timeout后返回，结果为null 2、失败返回，结果为null 3、成功返回，结果为返回的package
	 */
	public PacketData sendSync(PacketData packet, int timeOutInMs) {
		// The blocking form of sendAsync. It returns the response packet, or null on a missing
		// service, failure, timeout or interrupt.
		if (null == packet) {
			throw new IllegalArgumentException("Ary you kidding me ? packet is null");
		}

		if (TextUtils.isEmpty(packet.getCommand())) {
			throw new IllegalArgumentException("Packet's command is null");
		}

		PacketData result = null;
		// If the service is not available, nothing is sent and null is returned at once without
		// waiting.
		if (isServiceAvailable()) {
			// start() runs doSendWork on the calling thread, so the asynchronous send is issued
			// before getResult begins waiting.
			MessageFuture<PacketData> future = new MessageTask() {
				@Override
				public void doSendWork() {
					sendAsync(packet, timeOutInMs, new SendPacketListener() {
						@Override
						public void onResponse(PacketData packet) {
							// Guards against a late callback after the wait has ended: getResult's
							// finally cancels the task, so a response arriving after a timeout is
							// dropped.
							if (!isCancelled() && !isDone()) {
								set(packet);
							}
						}

						@Override
						public void onFailed(int errCode) {
							if (!isCancelled() && !isDone()) {
								// A send failure is stored as a TimeoutException. get therefore
								// throws an ExecutionException wrapping it, which is logged below,
								// and result stays null.
								TimeoutException ex = new TimeoutException("send failed errCode:" + errCode);
								setException(ex);
							}
						}
					});
				}
			}.start();

			try {
				// The wait is 5 seconds longer than the send timeout, giving the send's own
				// timeout time to report through onFailed first. For example, 10000 ms gives a
				// 15000 ms wait.
				long timeout = timeOutInMs + 5 * 1000;
				result = future.getResult(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ex) {
				ClientLog.e(TAG, "task InterruptedException", ex);
			} catch (ExecutionException ex) {
				ClientLog.e(TAG, "task ExecutionException", ex);
			} catch (CancellationException ex) {
				ClientLog.e(TAG, "task CancellationException", ex);
			} catch (TimeoutException ex) {
				ClientLog.e(TAG, "task TimeoutException, detailName=" + ex.getClass().getName());
			}
		}

		return result;
	}

	/**
	 * 返回数据的中转(Future)
	 */
	private interface MessageFuture<V> {
		public boolean cancel(boolean mayInterruptIfRunning);

		public boolean isCancelled();

		public boolean isDone();

		public V getResult(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, CancellationException, TimeoutException;
	}

	/**
	 * 发送消息(Task)-如果当前线程已被中断（而不是清除中断状态），则抛出InterruptedException异常<br>
	 * 如果计算抛出异常，则抛出 ExecutionException<br>
	 */
	private abstract class MessageTask extends FutureTask<PacketData> implements MessageFuture<PacketData> {
		/**
		 * The callable always throws. The task is completed only by set or setException from the
		 * listener in doSendWork, never by running it.
		 */
		public MessageTask() {
			// 应由doSendWork启动发送
			super(new Callable<PacketData>() {
				@Override
				public PacketData call() throws Exception {
					throw new IllegalStateException("this should never be called");
				}
			});
		}

		/**
		 * Calls doSendWork synchronously and returns this task as a future, so construction,
		 * sending and waiting read as one chain.
		 */
		public final MessageFuture<PacketData> start() {
			doSendWork();
			return this;
		}

		public abstract void doSendWork();

		/**
		 * 校验是否在主线程
		 */
		private void ensureNotOnMainThread() {
			// A blocking wait on the main looper's thread would stall it, since the response
			// callback may need that thread. The condition is logged on every target SDK and
			// thrown only from FROYO onward.
			Looper looper = Looper.myLooper();
			if (null != looper && looper == context.getMainLooper()) {
				IllegalStateException blowup = new IllegalStateException("calling this from your main thread can lead to deadlock");
				ClientLog.e(TAG, "calling this from your main thread can lead to deadlock and/or ANRs", blowup);
				if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.FROYO) {
					throw blowup;
				}
			}
		}

		/**
		 * 获取结果信息
		 */
		private PacketData internalGetResult(Long timeout, TimeUnit units) throws InterruptedException, ExecutionException, CancellationException, TimeoutException {
			// The main-thread check is skipped when the result is already present, because get
			// then returns without blocking.
			if (!isDone()) {
				ensureNotOnMainThread();
			}

			try {
				// A null timeout waits without limit. getResult always passes a value, so only the
				// timed branch is reached from sendSync.
				if (null == timeout) {
					return get();
				} else {
					return get(timeout, units);
				}
			} catch (CancellationException e) {
				throw e;
			} catch (TimeoutException e) {
				throw e;
			} catch (InterruptedException e) {
				throw e;
			} catch (ExecutionException e) {
				throw e;
			} finally {
				// Cancelling in finally marks an unfinished task as cancelled after a timeout or
				// interrupt, so later listener callbacks see isCancelled and do nothing. On a
				// completed task it has no effect.
				cancel(true);
			}
		}

		@Override
		public PacketData getResult(long timeout, TimeUnit units) throws InterruptedException, ExecutionException, CancellationException, TimeoutException {
			// The long timeout is boxed to Long here, so it is never null on this path.
			return internalGetResult(timeout, units);
		}
	}
}
