// Stand-in for the schedule API's sharding task interface.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;

public interface ShardingTask {
	void execute(RequestContext rc, Map<String, Object> params, String shardingParam);
}
