// Stand-in for the schedule API's message sender interface.
package kd.bos.schedule.api;

public interface MessageSender {
	void send(MessageInfo message);
}
