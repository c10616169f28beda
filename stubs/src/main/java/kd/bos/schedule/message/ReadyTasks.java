// Stand-in for the schedule runtime's ready queue of a message type: bounded, waits to take.
package kd.bos.schedule.message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;

public class ReadyTasks {
	private static final Map<MessageType, ReadyTasks> instances = new ConcurrentHashMap<>();
	private final LinkedBlockingQueue<MessageInfo> queue = new LinkedBlockingQueue<>(1000);

	public static ReadyTasks getInstance(MessageType messageType) {
		return instances.computeIfAbsent(messageType, k -> new ReadyTasks());
	}

	public boolean in(MessageInfo message, long millis) {
		try {
			return queue.offer(message, millis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/** Waits for the next message; null when the thread is interrupted. */
	public MessageInfo take() {
		try {
			return queue.take();
		} catch (InterruptedException e) {
			return null;
		}
	}

	public int size() {
		return queue.size();
	}
}
