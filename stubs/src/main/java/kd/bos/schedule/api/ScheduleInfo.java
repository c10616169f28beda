// Stand-in for the schedule API's observed schedule record.
package kd.bos.schedule.api;

public class ScheduleInfo {
	private String tenantId;
	private String accountId;
	private ScheduleTypeNextEnums scheduleType;
	private JobInfo jobInfo;

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setScheduleType(ScheduleTypeNextEnums scheduleType) {
		this.scheduleType = scheduleType;
	}

	public void setJobInfo(JobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}
}
