/*
 * Picks the address to send requests to by racing UDP ping packets against candidate addresses and
 * keeping the fastest reply. pingCandidates orders candidates with sortAddresses, then startPing
 * builds one PingTask per address and schedules them staggered in time, plus a timeout. Replies
 * reach onReceive, which routes ping IDs to their task. Each success or failure calls
 * scheduleNext, which either waits briefly for a faster reply through fastestTask or ends the
 * round when all tasks failed. onPingResult ends the round, cancels pending work and sets
 * currentAddress, which createAccess uses for each new request.
 */
package com.dianping.nvnetwork.ping;

import com.dianping.nvnetwork.packet.PingPacket;
import com.dianping.nvnetwork.packet.RequestPacket;
import com.dianping.nvnetwork.packet.ResponseChunk;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * 通过Ping候选地址, 选出响应最快的地址作为当前地址. <p>
 *
 * 记忆上次最快的地址. <p>
 */
public abstract class AddressPinger extends UdpTunnel {

	SocketAddress currentAddress;
	/**
	 * Non-null only while a ping round runs; timeoutTask, fastestTask, scheduleNext and onReceive
	 * check it first, so late callbacks do nothing after cancel.
	 */
	PingTask[] tasks;
	long startTime;

	/**
	 * Last non-null winner, kept across rounds and passed to sortAddresses as the remembered
	 * address.
	 */
	SocketAddress fallbackAddress;
	/**
	 * Winner of the latest round, null when it found none; ensurePinged re-pings while it is null.
	 */
	SocketAddress resultAddress;
	int lastNetworkType = -1;

	/** 超时放弃 */
	private final Runnable timeoutTask = new Runnable() { @Override
    public void run() {
		if (tasks != null) {
			onPingResult(null, 0);
		}
	}};

	/** 检查最快 */
	private final Runnable fastestTask = new Runnable() { @Override
    public void run() {
		PingTask[] ts = tasks;
		if (tasks != null) {
			SocketAddress fastestAddress = null;
			long minTime = Long.MAX_VALUE;
			for (PingTask task : ts) {
				// Waiting tasks have pingTime 0 and failed ones -1, so only answered tasks
				// compete.
				if (task.pingTime > 0 && task.pingTime < minTime) {
					minTime = task.pingTime;
					fastestAddress = task.address;
				}
			}
			onPingResult(fastestAddress, minTime);
		}
	}};

	public SocketAddress getCurrentAddress() {
		return this.currentAddress;
	}
	
	public void setCurrentAddress(SocketAddress currentAddress) {
		this.currentAddress = currentAddress;
	}

	@Override
	public boolean isReady() {
		return this.currentAddress != null && super.isReady();
	}

	private Random random = new Random(timestamp());
	
	public boolean hasTasks() {
		return this.tasks != null;
	}

	/**
	 * The loop below only runs when the list is longer than front, so list.get(j) stays in range.
	 */
	private static List<SocketAddress> sortAddresses(List<SocketAddress> src, SocketAddress last, int front, Random random) {
		// 随机打乱顺序
		List<SocketAddress> list = new ArrayList<SocketAddress>(src);
		Collections.shuffle(list, random);
		
		// 如果有上次最快的地址, 移到末尾
		if (last != null) {
			list.remove(last);
			list.add(last);
		}

		// 对前front个之后的地址: 与前front个同网段的移除, 否则移到第2位
		for (int i = list.size()-1; i >= front; --i) {
			SocketAddress a = list.get(i);
			if (a instanceof InetSocketAddress) {
				InetSocketAddress inetA = (InetSocketAddress)a;
				if (inetA.getAddress() != null) {
					String ipp = inetA.getAddress().getHostAddress();
					int dot = ipp.lastIndexOf('.');
					if (dot > 0) {
						ipp = ipp.substring(0, dot+1);
						boolean skip = false;

						// 检测前n个是否有在同网段的地址
						for (int j = 0; j < front; ++j) {
							SocketAddress aj = list.get(j);
							if (aj instanceof InetSocketAddress) {
								InetSocketAddress inetAj = (InetSocketAddress)aj;
								if (inetAj.getAddress() != null) {
									String ippj = inetAj.getAddress().getHostAddress();
									if (ippj.startsWith(ipp)) {
										skip = true; break;
									}
								}
							}
						}
						
						// 移到第2尝试位置
						list.remove(i);
						if (!skip) {
							list.add(1, a);
						}
					}
				}
			}
		}
		
		return list;
	}

	protected abstract List<SocketAddress> getCandidateAddresses();
	protected abstract int getNetworkType();

	protected List<SocketAddress> buildAddressList() {
		List<SocketAddress> list = getCandidateAddresses();
		// 默认前5次尝试
		return sortAddresses(list, fallbackAddress, 5, random);
	}

	/** 确保当前有可用的连接 */
    public void ensurePinged() {
        if (!hasTasks()) {
            // Re-pings after a network type change or when the last round found nothing; otherwise
            // only once the refresh interval has passed since the last round started. With 30000
            // ms, an elapsed 29999 ms already triggers because of the +1.
            if (lastNetworkType != getNetworkType() || resultAddress == null) {
                pingCandidates();
            } else if (getRefreshInterval() > 0 && (timestamp() - startTime + 1) >= getRefreshInterval()) {
                this.pingCandidates();
            }
        }
    }

	/** 重新Ping所有的候选地址, 以选出最佳的地址 */
	public void pingCandidates() {
		// 按网络类型选择超时时间(ms)
		int n;
		// Round timeout in ms chosen per network type value; unlisted values get the longest,
		// 8000.
		switch (getNetworkType()) {
		case 3:
			n = 5000; break;
		case 1:
			n = 6000; break;
		case 2:
			n = 4000; break;
		default:
			n = 8000;
		}

		startPing(buildAddressList().toArray(new SocketAddress[0]), n);
	}

	public void startPing(SocketAddress[] addresses, long timeout) {
		synchronized (this) {
			// A running round is cancelled first so its tasks and timers cannot report into the
			// new one.
			cancel();

			int count = addresses.length;
			PingTask[] ts = new PingTask[count];
			int net = getNetworkType(); int delay;

			int from = 200;

			switch (net) {
			case 0: delay = 150; break;
			case 2: delay = 60; break;
			case 3: delay = 80; break;
			default: delay = 120; break;
			}

			for (int i = 0; i < count; ++i) {
				PingTask pt = createTask(addresses[i]);
				// With 3 addresses and delay 120, sends go out at 0, 120 and 240 ms and the waits
				// are 440, 320 and 200 ms. Equally fast replies therefore all trigger the check at
				// 440 ms plus their ping time.
				pt.delay = (count - i - 1) * delay + from;
				ts[i] = pt;
			}

			tasks = ts;
			// ensurePinged later compares against startTime and lastNetworkType.
			startTime = timestamp();
			lastNetworkType = net;

			for (int i = 0; i < count; ++i) {
				PingTask pt = ts[i];
				schedule(pt, i * delay);
			}

			// 超时
			if (timeout > 0) {
				schedule(timeoutTask, timeout);
			}
		}
	}

	public void cancel() {
		synchronized (this) {
			PingTask[] ts = this.tasks;
			// Clearing tasks first makes callbacks that run afterward see no round.
			this.tasks = null;
			if (ts != null) {
				for (PingTask task : ts) {
					unschedule(task);
				}
				unschedule(this.fastestTask);
				unschedule(this.timeoutTask);
			}
		}
	}
	
	@Override
	public int sendRequest(RequestPacket request, Object tag) {
		synchronized (this) {
			int id = super.sendRequest(request, tag);
			// Each request may start a new ping round, under the same lock as startPing and
			// cancel.
			ensurePinged();
			return id;
		}
	}
	
	/** 请求失败 */ @Override
	protected void onFailure(Access access) {
		// Only status -2 starts a new round, and only when none is running.
		if (access.status == -2) {
			// 会自动进入检查状态
			if (!hasTasks()) {
				pingCandidates();
			}
		}
	}
	
	@Override
	protected void onReceive(ResponseChunk pkg) {
		// 受理Ping响应包
		if (RequestIds.isPingId(pkg.id)) {
			PingTask[] ts = this.tasks;
			if (ts != null) {
				for (PingTask task : ts) {
					// Only the current round is searched; replies for a cancelled round find no
					// task and are dropped.
					if (task.request.id == pkg.id) {
						task.onResponse(pkg);
						return;
					}
				}
				return;
			}
		} else {
			super.onReceive(pkg);
		}
	}
	
	protected PingTask createTask(SocketAddress address) {
		PingPacket request = new PingPacket();
		request.id = RequestIds.newPingId();
		request.networkType = getNetworkType();
		return new PingTask(address, request);
	}

	/**
	 * A success in the current round schedules fastestTask after that task's delay; once all tasks
	 * have failed, the round ends with no address.
	 */
	private void scheduleNext(PingTask from) {
		PingTask[] ts = tasks;
		if (ts != null) {
			boolean hasFrom = false;
			int unrelated = 0;
			for (PingTask task : ts) {
				if (task == from) {
					hasFrom = true;
				}

				// 检测失败的任务
				if (task.pingTime < 0) {
					++unrelated;
				}
			}

			if (hasFrom && from.pingTime > 0) {
				// 延时执行以等待更快的
				schedule(fastestTask, from.delay);
			} else if (unrelated == ts.length) {
				// 全部失败
				onPingResult(null, 0);
			}
		}
	}

	/** 确定了最佳地址 */
	protected void onPingResult(SocketAddress address, long minTime) {
		if (loggable()) log("PING RESULT: " + address);

		// A failed round keeps the old fallbackAddress but still sets currentAddress to null, so
		// isReady returns false until a later round succeeds.
		if (address != null) {
			this.fallbackAddress = address;
		}

		// 结束检测
		this.resultAddress = address;
		cancel();

		// 更新当前地址
		setCurrentAddress(address);
	}
	
	@Override
	protected Access createAccess(RequestPacket request, Object tag) {
		// A fresh message ID never has the ping bit, so onReceive passes its reply on to super.
		request.id = (request.id == 0 ? RequestIds.newMessageId() : request.id);
		request.networkType = getNetworkType();
		return new Access(this.currentAddress, request);
	}
	
    public int getRefreshInterval() {
        return 30 * 1000;
    }

	/** Ping Task */ private class PingTask implements Runnable {
		final SocketAddress address;
		final PingPacket request;
		long startTime;
		int delay;
		long pingTime;
		
		public PingTask(SocketAddress address, PingPacket request) {
			this.address = address;
			this.request = request;
		}
		
		@Override
		public void run() {
			// startTime doubles as a run-once flag, so a repeated run sends nothing.
			if (startTime == 0) {
				startTime = timestamp();
				
				try {
					send();
				} catch (Exception e) {
					if (loggable()) {
						if (e instanceof SocketException) {
							log("PING SOCK ERR: " + e.getMessage());
						} else {
							log("PING ERR: " + e.getClass() + " " + e.getMessage());
						}
					}

					// The -1 marks the task failed, which scheduleNext counts toward the
					// all-failed case.
					this.pingTime = -1;
					scheduleNext(this);
				}
			}
		}

		void send() throws Exception {
			synchronized (this) {
				if (loggable()) log("PING SEND: " + this.address);
				DatagramPacket packet = this.request.toPacket();
				packet.setSocketAddress(this.address);
				socket.send(packet);
			}
		}
		
		void onResponse(ResponseChunk response) {
			synchronized (this) {
				// Only the first reply counts; a reply arriving before the send marks the task
				// failed.
				if (this.pingTime == 0) {
					if (this.startTime == 0) {
						this.pingTime = -1;
					} else {
						this.pingTime = timestamp() - this.startTime;
					}

					if (loggable()) log("PING RECV: " + this.address + " " + this.pingTime + "ms");
					scheduleNext(this);
				}
			}
		}
	}
}
