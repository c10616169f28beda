// Stand-in for the schedule API's message watcher interface.
package kd.bos.schedule.api;

import kd.bos.mq.MessageAcker;

public interface MessageWatcher {
	void setRunAt(String runAt);

	void start();

	void stop();

	void startToWatchMessage(MessageType messageType);

	void dispatch(MessageInfo message, MessageAcker acker);

	ObjectFactory getObjectFactory();
}
