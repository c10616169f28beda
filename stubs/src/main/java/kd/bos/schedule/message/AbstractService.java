// Stand-in for the schedule runtime's service base: the object factory, the store and one worker pool a message type.
package kd.bos.schedule.message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;

public abstract class AbstractService {
	protected ObjectFactory objectFactory;
	protected ActiveKeyValueStore zkStore;
	protected volatile boolean isStart;
	private final Map<MessageType, SchThreadPoolWrapper> threadPools = new ConcurrentHashMap<>();

	public static String getRunServerName() {
		return System.getProperty("Schedule.runServerName", ZkConfig.getExecutorServerName());
	}

	public abstract String getName();

	protected abstract ObjectFactory createObjectFactory(String messageMode);

	public void start() {
		objectFactory = createObjectFactory(ZkConfig.getMessageMode());
		zkStore = ActiveKeyValueStore.create();
	}

	public void stop() {
		isStart = false;
		threadPools.values().forEach(SchThreadPoolWrapper::shutdown);
	}

	public boolean isStarted() {
		return isStart;
	}

	public ObjectFactory getObjectFactory() {
		return objectFactory;
	}

	public SchThreadPoolWrapper getThreadPool(MessageType messageType) {
		return threadPools.computeIfAbsent(messageType, SchThreadPoolWrapper::new);
	}
}
