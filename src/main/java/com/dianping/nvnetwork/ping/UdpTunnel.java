/*
 * Runs request and response exchanges over a single DatagramSocket. sendRequest registers an
 * Access under the request id, sends the packet and starts a timeout. A background thread parses
 * each incoming datagram as a ResponseChunk and passes it to onReceive, which assembles the
 * chunks, sends ack masks while chunks are missing, and ends the access through onResponse or
 * onFailure. Completion and timeout report only after removing the access from the accesses map
 * themselves, so they don't both report the same access. open must be called before sending.
 */
package com.dianping.nvnetwork.ping;

import com.dianping.nvnetwork.packet.AckMaskPacket;
import com.dianping.nvnetwork.packet.RequestPacket;
import com.dianping.nvnetwork.packet.PacketResponse;
import com.dianping.nvnetwork.packet.ResponseAssembler;
import com.dianping.nvnetwork.packet.ResponseChunk;
import com.dianping.nvnetwork.util.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One UDP socket shared by all requests: a request goes out as one datagram, its response comes
 * back in chunks matched by id; missing chunks are asked for again with an ack mask.
 */
public abstract class UdpTunnel {

	/** 未收齐时多久发送一次确认 */
	static final int ACK_INTERVAL = 200;
	/** 没有地址或发送失败 */
	public static final int STATUS_SEND_FAILED = -2;
	/** 超时 */
	public static final int STATUS_TIMEOUT = -1;

	protected DatagramSocket socket;
	/**
	 * Holds the live exchanges by request id; an id that is reused replaces the earlier entry.
	 */
	private final Map<Integer, Access> accesses = new ConcurrentHashMap<Integer, Access>();
	/**
	 * Keeps one pending future per task, so that rescheduling a task replaces its earlier run and
	 * unschedule can cancel it.
	 */
	private final Map<Runnable, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<Runnable, ScheduledFuture<?>>();
	/**
	 * A single scheduler thread runs every ack and timeout task for this tunnel.
	 */
	private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);

	/** 一个请求与它的应答 */
	public class Access {
		public final SocketAddress address;
		public final RequestPacket request;
		public Object tag;
		public int status;
		/**
		 * Creation time in milliseconds, used for the time field of the ack packets.
		 */
		final long startTime = timestamp();
		final ResponseAssembler assembler = new ResponseAssembler();
		final Runnable ackTask = new Runnable() { @Override
		public void run() {
			sendAck(Access.this);
		}};
		final Runnable timeoutTask = new Runnable() { @Override
		public void run() {
			// Removing and comparing lets the timeout report only if this access is still the live
			// one for its id; if a response has already finished it, nothing happens.
			if (accesses.remove(request.id) == Access.this) {
				unschedule(ackTask);
				status = STATUS_TIMEOUT;
				onFailure(Access.this);
			}
		}};

		public Access(SocketAddress address, RequestPacket request) {
			this.address = address;
			this.request = request;
		}
	}

	public boolean isReady() {
		return socket != null && !socket.isClosed();
	}

	/** 打开socket并开始接收 */
	public synchronized void open() throws SocketException {
		if (isReady()) {
			return;
		}
		// The receive thread captures this socket rather than the field, so it exits once this
		// socket closes, even if open has since made a new one.
		final DatagramSocket opened = new DatagramSocket();
		socket = opened;
		new Thread("udp_in") {
			@Override
			public void run() {
				// One 64 KiB buffer is reused for every receive; ResponseChunk.parse copies the
				// payload out of it before the next receive.
				byte[] buffer = new byte[65536];
				while (!opened.isClosed()) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try {
						opened.receive(packet);
						// A short or malformed datagram throws here; the error is logged and the
						// loop goes on.
						onReceive(ResponseChunk.parse(packet));
					} catch (Exception e) {
						if (loggable()) log("RECV ERR: " + e.getMessage());
					}
				}
			}
		}.start();
	}

	public void close() {
		if (socket != null) {
			socket.close();
		}
	}

	public int sendRequest(RequestPacket request, Object tag) {
		Access access = createAccess(request, tag);
		// The tag is set again after createAccess, so it holds even if the subclass didn't set it.
		access.tag = tag;
		// The access is registered before sending, so a reply that races the send still finds it.
		accesses.put(request.id, access);
		try {
			// A missing address or a socket that isn't open makes the send fail at once with
			// STATUS_SEND_FAILED.
			if (access.address == null || !isReady()) {
				throw new SocketException("no address");
			}
			DatagramPacket packet = request.toPacket();
			packet.setSocketAddress(access.address);
			socket.send(packet);
			// The timeout starts only after the datagram has gone out; it is 15000 ms unless
			// getTimeout is overridden.
			schedule(access.timeoutTask, getTimeout());
		} catch (Exception e) {
			if (loggable()) log("SEND ERR: " + e.getMessage());
			accesses.remove(request.id);
			access.status = STATUS_SEND_FAILED;
			onFailure(access);
		}
		// The id is returned whether or not sending worked; on failure, onFailure has already run
		// on the calling thread.
		return request.id;
	}

	protected abstract Access createAccess(RequestPacket request, Object tag);

	protected abstract void onFailure(Access access);

	protected abstract void onResponse(Access access, PacketResponse response);

	protected void onReceive(ResponseChunk pkg) {
		// Chunks for unknown or already finished ids, such as late resends, are dropped.
		Access access = accesses.get(pkg.id);
		if (access == null) {
			return;
		}
		PacketResponse response = null;
		synchronized (access) {
			// The lock is per access because the receive thread adds chunks while sendAck reads
			// them on the scheduler thread.
			access.assembler.addChunk(pkg);
			if (!access.assembler.isFinished()) {
				// Each new chunk pushes the next ack back by ACK_INTERVAL, so an ack goes out only
				// after 200 ms pass without a chunk.
				schedule(access.ackTask, ACK_INTERVAL);
				return;
			}
			// Only the caller that removes the access goes on to report it; a timeout that removed
			// it first wins.
			if (accesses.remove(pkg.id) != access) {
				return;
			}
			unschedule(access.ackTask);
			unschedule(access.timeoutTask);
			try {
				// A parse failure leaves response null, and it is reported as STATUS_SEND_FAILED.
				response = access.assembler.parseResponse();
			} catch (Exception e) {
				if (loggable()) log("PARSE ERR: " + e.getMessage());
			}
		}
		// The callbacks run outside the lock, on the receive thread.
		if (response != null) {
			onResponse(access, response);
		} else {
			access.status = STATUS_SEND_FAILED;
			onFailure(access);
		}
	}

	/** 告诉对端已收到哪些块，对端补发其余的 */
	void sendAck(Access access) {
		AckMaskPacket ack = new AckMaskPacket(access.request);
		ack.id = access.request.id;
		ack.networkType = access.request.networkType;
		synchronized (access) {
			// An access that has already finished or timed out gets no ack.
			if (accesses.get(access.request.id) != access) {
				return;
			}
			// set(i) is called for each chunk index already held: holding chunks 0 and 2 of 3
			// calls set(0) and set(2).
			for (int i = 0; i < access.assembler.totalChunks(); ++i) {
				if (access.assembler.chunks[i] != null) {
					ack.set(i);
				}
			}
		}
		// The number of milliseconds since the access began, cast to int.
		ack.time = (int) (timestamp() - access.startTime);
		try {
			DatagramPacket packet = ack.toPacket();
			packet.setSocketAddress(access.address);
			socket.send(packet);
			// Each ack schedules the next, so acks repeat every 200 ms until the access finishes
			// or times out; both of those paths unschedule ackTask.
			schedule(access.ackTask, ACK_INTERVAL);
		} catch (Exception e) {
			if (loggable()) log("ACK ERR: " + e.getMessage());
		}
	}

	public int getTimeout() {
		return 15 * 1000;
	}

	/** 同一任务再次安排时取代之前的 */
	protected void schedule(Runnable task, long delay) {
		// put returns the previous future, which is cancelled without interrupting, so a task has
		// at most one pending run.
		ScheduledFuture<?> previous = scheduled.put(task, scheduler.schedule(task, delay, TimeUnit.MILLISECONDS));
		if (previous != null) {
			previous.cancel(false);
		}
	}

	protected void unschedule(Runnable task) {
		ScheduledFuture<?> future = scheduled.remove(task);
		if (future != null) {
			future.cancel(false);
		}
	}

	protected long timestamp() {
		// nanoTime converted to milliseconds; it is monotonic and meaningful only for differences.
		return System.nanoTime() / 1000000L;
	}

	protected boolean loggable() {
		return com.dianping.util.LogConfig.isOpen();
	}

	protected void log(String msg) {
		Logger.d(msg);
	}
}
