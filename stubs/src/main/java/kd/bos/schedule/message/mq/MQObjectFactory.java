// Stand-in for the platform MQ and the schedule's task store: an in-process queue a message type, one consumer thread each.
package kd.bos.schedule.message.mq;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.schedule.api.Executor;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageSender;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.MessageWatcher;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.executor.SchExecutorMessageCustomer;

public class MQObjectFactory implements ObjectFactory, MessageWatcher, MessageSender, TaskDao, MessageAcker {
	private static final Log log = LogFactory.getLog(MQObjectFactory.class);
	private static final long REDELIVERY_DELAY_MILLIS = 1000;
	private final Map<MessageType, LinkedBlockingQueue<Delivery>> queues = new ConcurrentHashMap<>();
	private final Map<MessageType, Thread> consumers = new ConcurrentHashMap<>();
	private final Map<String, Delivery> unacked = new ConcurrentHashMap<>();
	private final Map<String, List<String>> statuses = new ConcurrentHashMap<>();
	private Executor executor;
	private String runAt;

	private static class Delivery {
		final String id = UUID.randomUUID().toString();
		final MessageType type;
		final String body;
		volatile boolean resend;
		volatile boolean denied;

		Delivery(MessageType type, String body) {
			this.type = type;
			this.body = body;
		}
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	@Override
	public MessageWatcher getMessageWatcher() {
		return this;
	}

	@Override
	public MessageSender getMessageSender() {
		return this;
	}

	@Override
	public TaskDao getTaskDao() {
		return this;
	}

	@Override
	public ObjectFactory getObjectFactory() {
		return this;
	}

	@Override
	public void setRunAt(String runAt) {
		this.runAt = runAt;
	}

	@Override
	public void start() {
		log.info("Schedule***MQ watcher started for {}", runAt);
	}

	@Override
	public void stop() {
		consumers.values().forEach(Thread::interrupt);
		consumers.clear();
	}

	@Override
	public void send(MessageInfo message) {
		queue(message.getMessageType()).add(new Delivery(message.getMessageType(), SerializationUtils.toJsonString(message)));
	}

	@Override
	public void startToWatchMessage(MessageType messageType) {
		consumers.computeIfAbsent(messageType, type -> {
			Thread thread = new Thread(() -> consume(queue(type)), "BOSSchedule-MQ-" + type);
			thread.setDaemon(true);
			thread.start();
			return thread;
		});
	}

	private void consume(LinkedBlockingQueue<Delivery> queue) {
		SchExecutorMessageCustomer consumer = new SchExecutorMessageCustomer();
		try {
			while (!Thread.currentThread().isInterrupted()) {
				Delivery delivery = queue.take();
				delivery.denied = false;
				unacked.put(delivery.id, delivery);
				consumer.onMessage(delivery.body, delivery.id, delivery.resend, this);
				if (delivery.denied) {
					Thread.sleep(REDELIVERY_DELAY_MILLIS);
				}
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}

	@Override
	public void dispatch(MessageInfo message, MessageAcker acker) {
		executor.processMessage(message, acker);
	}

	@Override
	public void ack(String messageId) {
		unacked.remove(messageId);
	}

	@Override
	public void deny(String messageId) {
		Delivery delivery = unacked.remove(messageId);
		if (delivery != null) {
			delivery.resend = true;
			delivery.denied = true;
			queue(delivery.type).add(delivery);
		}
	}

	/** Messages of watched types not yet acked: queued, in delivery or given back. */
	public int pending() {
		int pending = unacked.size();
		for (MessageType type : consumers.keySet()) {
			pending += queue(type).size();
		}
		return pending;
	}

	@Override
	public void updateStatus(String taskId, String status) {
		updateStatus(taskId, status, null);
	}

	@Override
	public void updateStatus(String taskId, String status, String reason) {
		statuses.computeIfAbsent(String.valueOf(taskId), k -> new CopyOnWriteArrayList<>()).add(reason == null ? status : status + ": " + reason);
		log.info("Schedule***task {} status {}{}", taskId, status, reason == null ? "" : " (" + reason + ")");
	}

	/** Every status the task has had, oldest first, each with its reason when one was given. */
	public List<String> getStatuses(String taskId) {
		return statuses.getOrDefault(String.valueOf(taskId), List.of());
	}

	private LinkedBlockingQueue<Delivery> queue(MessageType type) {
		return queues.computeIfAbsent(type, k -> new LinkedBlockingQueue<>());
	}
}
