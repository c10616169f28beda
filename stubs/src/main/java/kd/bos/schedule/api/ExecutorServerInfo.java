// Stand-in for the schedule API's record of a registered executor node: a JSON bean.
package kd.bos.schedule.api;

import java.util.Map;

public class ExecutorServerInfo {
	private String id;
	private String name;
	private long startTime;
	private boolean started = true;
	private Map<String, String> detail;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public Map<String, String> getDetail() {
		return detail;
	}

	public void setDetail(Map<String, String> detail) {
		this.detail = detail;
	}
}
