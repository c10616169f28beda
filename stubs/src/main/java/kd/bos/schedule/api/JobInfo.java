// Stand-in for the schedule API's job: a JSON bean.
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
	private String appId;
	private String lName;
	private String taskClassname;
	private String taskType = "java";
	private Map<String, Object> params;
	private RouteMode routeMode;
	private String shardingParam;
	private String taskId;
	private boolean taskTrace;
	private JobType jobType;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getlName() {
		return lName;
	}

	public void setlName(String lName) {
		this.lName = lName;
	}

	public String getTaskClassname() {
		return taskClassname;
	}

	public void setTaskClassname(String taskClassname) {
		this.taskClassname = taskClassname;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public RouteMode getRouteMode() {
		return routeMode;
	}

	public void setRouteMode(RouteMode routeMode) {
		this.routeMode = routeMode;
	}

	public String getShardingParam() {
		return shardingParam;
	}

	public void setShardingParam(String shardingParam) {
		this.shardingParam = shardingParam;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public boolean isTaskTrace() {
		return taskTrace;
	}

	public void setTaskTrace(boolean taskTrace) {
		this.taskTrace = taskTrace;
	}

	public JobType getJobType() {
		return jobType;
	}

	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}
}
