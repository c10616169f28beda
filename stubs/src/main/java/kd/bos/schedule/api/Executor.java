// Stand-in for the schedule API's executor interface.
package kd.bos.schedule.api;

import kd.bos.mq.MessageAcker;

public interface Executor {
	void registHandler(MessageType messageType, MessageHandler handler);

	void unRegistHandler(MessageType messageType, MessageHandler handler);

	void registHandler(MessageType messageType, Class<? extends MessageHandler> handlerClass);

	void unRegistHandler(MessageType messageType, Class<? extends MessageHandler> handlerClass);

	void processMessage(MessageInfo message, MessageAcker acker);
}
