// Stand-in for the schedule server's executor statistic, which is the registered node's record.
package kd.bos.schedule.server;

import kd.bos.schedule.api.ExecutorServerInfo;

public class ExecutorServerStatistic extends ExecutorServerInfo {
	public ExecutorServerInfo toExecutorServerInfo() {
		return this;
	}
}
