// Stand-in for the schedule runtime's worker pool of a message type: as many threads as its queue holds; full, it refuses.
package kd.bos.schedule.message;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.KDException;
import kd.bos.resource.balancer.ResourceBalanceErrorCode;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.zk.ZkConfig;

public class SchThreadPoolWrapper {
	private final MessageType messageType;
	private final ThreadPoolExecutor pool;

	public SchThreadPoolWrapper(MessageType messageType) {
		this.messageType = messageType;
		int size = ZkConfig.getMaxNumOfWorkThread(messageType);
		AtomicInteger count = new AtomicInteger();
		pool = new ThreadPoolExecutor(size, size, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(size), r -> {
			Thread thread = new Thread(r, "BOSSchedule-" + messageType + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
	}

	/** A job counts as running from when the pool takes it, so the worker never hands the pool more than it holds. */
	public void execute(Runnable runnable) {
		MessageInfo message = ((JobProcessor) runnable).getMessage();
		RunningTasks.getInstance(messageType).add(message);
		try {
			pool.execute(runnable);
		} catch (RejectedExecutionException e) {
			RunningTasks.getInstance(messageType).remove(message);
			throw new KDException(e, ResourceBalanceErrorCode.rejectedException);
		}
	}

	public void shutdown() {
		pool.shutdown();
	}
}
