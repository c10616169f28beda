/*
 * Every execute variant goes through record, which counts concurrent runs, sleeps for sleepMillis,
 * then queues a line such as "101 plain 7" for tests to poll. The static queue and counters are
 * shared by all instances and tests in a JVM, so tests clear runs themselves and read maxRunning
 * as a high-water mark. Plain covers a class that implements only Task, and Abstract a class that
 * cannot be created.
 */
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.ShardingTask;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.schedule.api.Task;

/** A test task: records "taskId how value" for every run, and how many ran at once. */
public class RecordingTask implements Task, ShardingTask, BroadcastTask {
	public static final BlockingQueue<String> runs = new LinkedBlockingQueue<>();
	static final AtomicInteger running = new AtomicInteger();
	static final AtomicInteger maxRunning = new AtomicInteger();
	String taskId;

	@Override
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	@Override
	public void setMessageHandle(MessageHandler handler) {
	}

	@Override
	public void execute(RequestContext rc, Map<String, Object> params) {
		record("plain", params);
	}

	@Override
	public void execute(RequestContext rc, Map<String, Object> params, String shardingParam) {
		record("sharding " + shardingParam, params);
	}

	@Override
	public void execute(RequestContext rc, Map<String, Object> params, ShardingUtil.BroadcastVO vo) {
		record("broadcast " + vo.getIndex() + "/" + vo.getTotal(), params);
	}

	void record(String how, Map<String, Object> params) {
		// Raises maxRunning to the new count atomically, so two threads entering together still
		// record 2.
		maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
		try {
			Thread.sleep(((Number) params.getOrDefault("sleepMillis", 0)).longValue());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			// The count drops before the line is queued, so a test that sees every run queued also
			// sees running back at 0.
			running.decrementAndGet();
		}
		runs.add(taskId + " " + how + " " + params.get("value"));
	}

	/** A task that is neither a sharding nor a broadcast task. */
	public static class Plain implements Task {
		static volatile String lastTaskId;
		private String taskId;

		@Override
		public void setTaskId(String taskId) {
			this.taskId = taskId;
			// Stored statically so a test can learn a task id that the executor generated itself.
			lastTaskId = taskId;
		}

		@Override
		public void setMessageHandle(MessageHandler handler) {
		}

		@Override
		public void execute(RequestContext rc, Map<String, Object> params) {
			runs.add(taskId + " plain " + params.get("value"));
		}
	}

	/** A task class that cannot be created. */
	public abstract static class Abstract implements Task {
	}
}
