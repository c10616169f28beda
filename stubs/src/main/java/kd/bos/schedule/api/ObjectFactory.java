// Stand-in for the schedule API's factory of the message runtime.
package kd.bos.schedule.api;

public interface ObjectFactory {
	MessageWatcher getMessageWatcher();

	MessageSender getMessageSender();

	TaskDao getTaskDao();
}
