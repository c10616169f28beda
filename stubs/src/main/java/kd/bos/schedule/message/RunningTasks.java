// Stand-in for the schedule runtime's messages now running, by message type.
package kd.bos.schedule.message;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;

public class RunningTasks {
	private static final Map<MessageType, RunningTasks> instances = new ConcurrentHashMap<>();
	private final Set<MessageInfo> running = ConcurrentHashMap.newKeySet();

	public static RunningTasks getInstance(MessageType messageType) {
		return instances.computeIfAbsent(messageType, k -> new RunningTasks());
	}

	public void add(MessageInfo message) {
		running.add(message);
	}

	public void remove(MessageInfo message) {
		running.remove(message);
	}

	public int size() {
		return running.size();
	}
}
