/*
 * Helpers for the executor tests. message builds a MessageInfo for app bos, tenant t1 and account
 * acc1, with the task id set on both the message and its job. send and awaitStatus go through the
 * object factory of ExecutorService.getInstance(), cast to MQObjectFactory, so they need that
 * singleton to be started in MQ message mode. await is the polling loop behind every wait.
 */
package kd.bos.schedule.executor;

import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kd.bos.mq.MessageAcker;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.message.mq.MQObjectFactory;

class ExecutorTestSupport {

	static MessageInfo message(MessageType type, String taskId, String taskClassname, Map<String, Object> params) {
		JobInfo job = new JobInfo();
		job.setAppId("bos");
		job.setlName("test job");
		job.setTaskClassname(taskClassname);
		job.setParams(params);
		job.setTaskId(taskId);
		MessageInfo message = new MessageInfo();
		message.setMessageType(type);
		message.setTenantId("t1");
		message.setAccountId("acc1");
		message.setTaskId(taskId);
		message.setJobInfo(job);
		return message;
	}

	static MQObjectFactory mq() {
		return (MQObjectFactory) ExecutorService.getInstance().getObjectFactory();
	}

	static void send(MessageInfo message) {
		mq().send(message);
	}

	/** Waits until the task's last status starts with the given text; returns all its statuses. */
	static List<String> awaitStatus(String taskId, String status) {
		await(() -> {
			List<String> statuses = mq().getStatuses(taskId);
			return !statuses.isEmpty() && statuses.get(statuses.size() - 1).startsWith(status);
		}, "task " + taskId + " to reach " + status + ", it has " + mq().getStatuses(taskId));
		return mq().getStatuses(taskId);
	}

	/**
	 * Polls every 50 ms for up to 15 seconds and fails the test on timeout. An interrupt becomes
	 * an AssertionError, so the test ends instead of spinning.
	 */
	static void await(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 15_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Keeps the ids passed to ack and deny in thread-safe lists, so a test thread can read what
	 * other threads added.
	 */
	static class RecordingAcker implements MessageAcker {
		final List<String> acked = new CopyOnWriteArrayList<>();
		final List<String> denied = new CopyOnWriteArrayList<>();

		@Override
		public void ack(String messageId) {
			acked.add(messageId);
		}

		@Override
		public void deny(String messageId) {
			denied.add(messageId);
		}
	}

	/**
	 * A one-entry immutable map; RecordingTask reports this value and, with no sleepMillis key,
	 * sleeps 0 ms.
	 */
	static Map<String, Object> params(Object value) {
		return Collections.singletonMap("value", value);
	}
}
