// Stand-in for the schedule runtime's message builder.
package kd.bos.schedule.message;

import kd.bos.schedule.api.MessageInfo;

public class MessageCreator {
	/** A message about the same task; this stand-in's MessageInfo has no field for the status or the error. */
	public static MessageInfo createStatusMessage(MessageInfo message, String status, String error) {
		MessageInfo statusMessage = new MessageInfo();
		statusMessage.setMessageType(message.getMessageType());
		statusMessage.setTenantId(message.getTenantId());
		statusMessage.setAccountId(message.getAccountId());
		statusMessage.setTaskId(message.getTaskId());
		return statusMessage;
	}
}
