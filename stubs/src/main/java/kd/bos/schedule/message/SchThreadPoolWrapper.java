// Stand-in for the schedule runtime's worker pool of a message type: as many threads as its queue holds; full, it refuses.
package kd.bos.schedule.message;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.KDException;
import kd.bos.resource.balancer.ResourceBalanceErrorCode;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.zk.ZkConfig;

public class SchThreadPoolWrapper {
	private final ThreadPoolExecutor pool;

	public SchThreadPoolWrapper(MessageType messageType) {
		int size = ZkConfig.getMaxNumOfWorkThread(messageType);
		AtomicInteger count = new AtomicInteger();
		pool = new ThreadPoolExecutor(size, size, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(size), r -> {
			Thread thread = new Thread(r, "BOSSchedule-" + messageType + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
		pool.prestartAllCoreThreads();
	}

	public void execute(Runnable runnable) {
		try {
			pool.execute(runnable);
		} catch (RejectedExecutionException e) {
			throw new KDException(e, ResourceBalanceErrorCode.rejectedException);
		}
	}

	public void shutdown() {
		pool.shutdown();
	}
}
