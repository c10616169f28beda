// Stand-in for the schedule API's message: a JSON bean that carries one job.
package kd.bos.schedule.api;

public class MessageInfo {
	private MessageType messageType;
	private String tenantId;
	private String accountId;
	private String taskId;
	private String messageMQId;
	private String target;
	private JobInfo jobInfo;

	public JobInfo fetchJobInfo() {
		return jobInfo;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getMessageMQId() {
		return messageMQId;
	}

	public void setMessageMQId(String messageMQId) {
		this.messageMQId = messageMQId;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public JobInfo getJobInfo() {
		return jobInfo;
	}

	public void setJobInfo(JobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}

	@Override
	public String toString() {
		return "MessageInfo[type=" + messageType + ", tenant=" + tenantId + ", account=" + accountId + ", task=" + taskId
				+ ", job=" + (jobInfo == null ? null : jobInfo.getTaskClassname()) + "]";
	}
}
